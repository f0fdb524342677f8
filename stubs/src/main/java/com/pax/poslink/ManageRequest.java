/*
 * Stand-in for POSLink's ManageRequest (PAX's SDK, which no registry serves): INIT and PRINTER.
 */
package com.pax.poslink;

public class ManageRequest extends Request {
    public String PrintData;
}
