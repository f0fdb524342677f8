/*
 * Part of the POSLink stand-in (PAX's SDK, which no registry serves): what the requests share, the
 * transaction type and the names that their Parse* methods turn into codes. A known name gives its
 * place in the list, from 1; an unknown one gives -1, which PosLink.ProcessTrans refuses.
 */
package com.pax.poslink;

import java.util.Arrays;

public abstract class Request {
    static final String[] TRANS_TYPES = { "INIT", "PRINTER", "LOCALTOTALREPORT", "LOCALDETAILREPORT", "BATCHCLOSE", "SALE", "RETURN", "VOID", "ADJUST" };
    static final String[] TENDER_TYPES = { "CREDIT", "DEBIT" }, EDC_TYPES = { "CREDIT", "DEBIT", "ALL" };

    public int TransType;

    static int code(String[] names, String name) {
        int i = Arrays.asList(names).indexOf(name);
        return i < 0 ? -1 : i + 1;
    }

    static boolean is(int code, String name) {
        return code == code(TRANS_TYPES, name);
    }

    public int ParseTransType(String name) {
        return code(TRANS_TYPES, name);
    }
}
