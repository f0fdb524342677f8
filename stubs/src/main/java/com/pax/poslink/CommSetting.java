/*
 * Stand-in for POSLink's CommSetting (PAX's SDK, which no registry serves): keeps what it is given.
 */
package com.pax.poslink;

public class CommSetting {
    String timeOut, type, destIP, destPort;

    public void setTimeOut(String timeOut) { this.timeOut = timeOut; }

    public void setType(String type) { this.type = type; }

    public void setDestIP(String destIP) { this.destIP = destIP; }

    public void setDestPort(String destPort) { this.destPort = destPort; }
}
