/*
 * Stand-in for POSLink's ReportResponse (PAX's SDK, which no registry serves): the terminal's answer
 * to a report, the batch's totals or one record.
 */
package com.pax.poslink;

public class ReportResponse {
    public String ResultCode, ResultTxt, Timestamp, RefNum, ApprovedAmount, BogusAccountNum, CardType, AuthCode, ExtData;
    public String BatchNum, CreditCount, CreditAmount, DebitCount, DebitAmount;
}
