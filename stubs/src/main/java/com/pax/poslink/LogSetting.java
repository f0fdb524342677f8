/*
 * Stand-in for POSLink's LogSetting (PAX's SDK, which no registry serves): names the file that PosLink
 * appends one line to for each transaction.
 */
package com.pax.poslink;

public class LogSetting {
    static String logFileName;

    public static void setLogFileName(String name) {
        logFileName = name;
    }
}
