/*
 * Stand-in for POSLink's PosLink (PAX's SDK, which no registry serves): takes the request that was set,
 * refuses it without a CommSetting or with an unknown type, else hands it to the terminal stand-in
 * and keeps its answer. Each transaction adds a line to LogSetting's file.
 */
package com.pax.poslink;

import android.content.Context;

import java.io.FileWriter;

public class PosLink {
    public ManageRequest ManageRequest;
    public PaymentRequest PaymentRequest;
    public ReportRequest ReportRequest;
    public BatchRequest BatchRequest;
    public PaymentResponse PaymentResponse;
    public ReportResponse ReportResponse;
    public BatchResponse BatchResponse;

    CommSetting comm;

    public PosLink(Context context) {
    }

    public void SetCommSetting(CommSetting comm) {
        this.comm = comm;
    }

    public ProcessTransResult ProcessTrans() {
        Request request = null != ManageRequest ? ManageRequest : null != PaymentRequest ? PaymentRequest : null != ReportRequest ? ReportRequest : BatchRequest;
        String error = null;
        if (null == comm) error = "no CommSetting";
        else if (null == request || request.TransType <= 0) error = "unknown TransType";
        else if (null != PaymentRequest && PaymentRequest.TenderType <= 0) error = "unknown TenderType";
        else if (null != ReportRequest && (ReportRequest.EDCType <= 0 || ReportRequest.PaymentType < 0)) error = "unknown EDCType or PaymentType";
        else Terminal.terminal.process(this);
        ProcessTransResult result = null == error ?
                new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, "OK") :
                new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, error);
        log((null == request || request.TransType <= 0 ? "?" : Request.TRANS_TYPES[request.TransType - 1]) + " " + result.Code + " " + result.Msg);
        return result;
    }

    static void log(String line) {
        if (null == LogSetting.logFileName) return;
        try (FileWriter out = new FileWriter(LogSetting.logFileName, true)) {
            out.write(line + "\n");
        } catch (Exception e) {
        }
    }
}
