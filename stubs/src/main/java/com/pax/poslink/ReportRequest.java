/*
 * Stand-in for POSLink's ReportRequest (PAX's SDK, which no registry serves): LOCALTOTALREPORT and
 * LOCALDETAILREPORT.
 */
package com.pax.poslink;

public class ReportRequest extends Request {
    public int EDCType, CardType, PaymentType;
    public String ECRRefNum;

    public int ParseEDCType(String name) {
        return code(EDC_TYPES, name);
    }

    public int ParsePaymentType(String name) {
        return ParseTransType(name);
    }
}
