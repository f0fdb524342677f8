/*
 * Stand-in for the PAX card terminal (a device) that POSLink talks to at CommSetting's DestIP:DestPort:
 * one per process. It reads no card; it keeps an open batch and computes each answer from the
 * requests. Its signature pad holds the strokes that a customer (a test) puts on it.
 */
package com.pax.poslink;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Terminal {
    public static final Terminal terminal = new Terminal();

    static final String APPROVED = "000000", DECLINED = "000100";
    static final int CARD_TYPE = 1; // the one card type of the stand-in
    static final int CREDIT = Request.code(Request.TENDER_TYPES, "CREDIT"), ALL = Request.code(Request.EDC_TYPES, "ALL");

    /** what the terminal's printer has printed */
    public final StringBuilder printed = new StringBuilder();
    final StringBuilder pad = new StringBuilder();
    final List<Record> batch = new ArrayList<>();
    int batchNum = 1, lastRefNum = 0;

    static class Record {
        PaymentRequest request;
        PaymentResponse response;
    }

    /** the customer draws on the pad: one point of a stroke, y 0xffff lifting the pen */
    public synchronized void sign(int x, int y) {
        pad.append(x).append(',').append(y).append('^');
    }

    synchronized void process(PosLink link) {
        if (null != link.ManageRequest) {
            if (Request.is(link.ManageRequest.TransType, "PRINTER")) printed.append(link.ManageRequest.PrintData);
        } else if (null != link.PaymentRequest) {
            link.PaymentResponse = pay(link.PaymentRequest);
        } else if (null != link.ReportRequest) {
            link.ReportResponse = report(link.ReportRequest);
        } else {
            link.BatchResponse = close();
        }
    }

    PaymentResponse pay(PaymentRequest request) {
        PaymentResponse response = new PaymentResponse();
        response.Timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        int type = request.TransType;
        boolean sale = Request.is(type, "SALE");
        if (sale || Request.is(type, "RETURN")) {
            if (!amount(request.Amount, response)) return response;
            Record record = new Record();
            record.request = request;
            record.response = response;
            response.RefNum = String.valueOf(++lastRefNum);
            response.ApprovedAmount = request.Amount;
            // Derived here from the count and amount, where a real card payment's auth code is
            // issued by the card's authorization; RefNum 1 with amount 1250 gives (7919 + 1250) %
            // 1000000 = 009169.
            response.AuthCode = String.format("%06d", (lastRefNum * 7919L + Long.parseLong(request.Amount)) % 1000000);
            response.CardType = String.valueOf(CARD_TYPE);
            if (sale && null != request.ExtData && request.ExtData.contains("<GetSign>1</GetSign>") && 0 < pad.length()) {
                response.SignData = pad.toString();
                pad.setLength(0);
            }
            batch.add(record);
            return approve(response);
        }
        Record record = find(request.OrigRefNum, true);
        if (null == record) return decline(response, "ORIGINAL TRANSACTION NOT FOUND");
        if (Request.is(type, "ADJUST")) {
            if (!amount(request.Amount, response)) return response;
            record.response.ApprovedAmount = request.Amount;
        } else {
            batch.remove(record);
        }
        response.RefNum = record.response.RefNum;
        response.ApprovedAmount = record.response.ApprovedAmount;
        response.AuthCode = record.response.AuthCode;
        response.CardType = record.response.CardType;
        return approve(response);
    }

    static boolean amount(String amount, PaymentResponse response) {
        if (null != amount && amount.matches("[0-9]+")) return true;
        decline(response, "INVALID AMOUNT");
        return false;
    }

    static PaymentResponse approve(PaymentResponse response) {
        response.ResultCode = APPROVED;
        response.ResultTxt = "APPROVED";
        return response;
    }

    static PaymentResponse decline(PaymentResponse response, String why) {
        response.ResultCode = DECLINED;
        response.ResultTxt = "DECLINED: " + why;
        return response;
    }

    /** the record whose RefNum (else ECRRefNum) is ref */
    Record find(String ref, boolean byRefNum) {
        for (Record record : batch)
            if (null != ref && ref.equals(byRefNum ? record.response.RefNum : record.request.ECRRefNum)) return record;
        return null;
    }

    /** {credit count, credit amount, debit count, debit amount} of the open batch; RETURNs count against the sums */
    int[] totals(int edcType, int cardType) {
        int[] totals = new int[4];
        if (0 != cardType && CARD_TYPE != cardType) return totals;
        for (Record record : batch) {
            int tender = record.request.TenderType;
            if (tender != edcType && ALL != edcType) continue;
            int i = CREDIT == tender ? 0 : 2;
            int amount = Integer.parseInt(record.response.ApprovedAmount);
            totals[i]++;
            totals[i + 1] += Request.is(record.request.TransType, "RETURN") ? -amount : amount;
        }
        return totals;
    }

    ReportResponse report(ReportRequest request) {
        ReportResponse response = new ReportResponse();
        response.ResultCode = APPROVED;
        response.ResultTxt = "OK";
        if (Request.is(request.TransType, "LOCALDETAILREPORT")) {
            Record record = find(request.ECRRefNum, false);
            if (null == record) {
                response.ResultCode = DECLINED;
                response.ResultTxt = "NOT FOUND";
                return response;
            }
            PaymentResponse found = record.response;
            response.Timestamp = found.Timestamp;
            response.RefNum = found.RefNum;
            response.ApprovedAmount = found.ApprovedAmount;
            response.CardType = found.CardType;
            response.AuthCode = found.AuthCode;
            return response;
        }
        int[] totals = totals(request.EDCType, request.CardType);
        response.BatchNum = String.valueOf(batchNum);
        response.CreditCount = String.valueOf(totals[0]);
        response.CreditAmount = String.valueOf(totals[1]);
        response.DebitCount = String.valueOf(totals[2]);
        response.DebitAmount = String.valueOf(totals[3]);
        return response;
    }

    BatchResponse close() {
        int[] totals = totals(ALL, 0);
        BatchResponse response = new BatchResponse();
        response.ResultCode = APPROVED;
        response.ResultTxt = "OK";
        response.BatchNum = String.valueOf(batchNum++);
        response.CreditCount = String.valueOf(totals[0]);
        response.CreditAmount = String.valueOf(totals[1]);
        response.DebitCount = String.valueOf(totals[2]);
        response.DebitAmount = String.valueOf(totals[3]);
        batch.clear();
        return response;
    }
}
