/*
 * Stand-in for POSLink's ProcessTransResult (PAX's SDK, which no registry serves): the outcome of
 * PosLink.ProcessTrans, a code and a message.
 */
package com.pax.poslink;

public class ProcessTransResult {
    public enum ProcessTransResultCode { OK, ERROR }

    public ProcessTransResultCode Code;
    public String Msg;

    ProcessTransResult(ProcessTransResultCode code, String msg) {
        Code = code;
        Msg = msg;
    }
}
