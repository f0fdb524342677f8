/*
 * Stand-in for POSLink's PaymentRequest (PAX's SDK, which no registry serves): SALE, RETURN, VOID and ADJUST.
 */
package com.pax.poslink;

public class PaymentRequest extends Request {
    public int TenderType;
    public String ECRRefNum, Amount, TipAmt, TaxAmt, CashBackAmt, SurchargeAmt, ExtData, OrigRefNum;

    public int ParseTenderType(String name) {
        return code(TENDER_TYPES, name);
    }
}
