/*
 * Stand-in for POSLink's BatchResponse (PAX's SDK, which no registry serves): the totals of the closed batch.
 */
package com.pax.poslink;

public class BatchResponse {
    public String ResultCode, ResultTxt, BatchNum, CreditCount, CreditAmount, DebitCount, DebitAmount;
}
