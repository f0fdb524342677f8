/*
 * Stand-in for POSLink's peripheries ProcessResult (PAX's SDK, which no registry serves): why a print failed.
 */
package com.pax.poslink.peripheries;

public class ProcessResult {
    final String message;

    ProcessResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
