/*
 * Stand-in for POSLink's PaymentResponse (PAX's SDK, which no registry serves): the terminal's answer
 * to a payment.
 */
package com.pax.poslink;

public class PaymentResponse {
    public String ResultCode, ResultTxt, Timestamp, RefNum, ApprovedAmount, BogusAccountNum, CardType, AuthCode, SignData, ExtData;
}
