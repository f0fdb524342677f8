/*
 * Stand-in for POSLink's BatchRequest (PAX's SDK, which no registry serves): BATCHCLOSE.
 */
package com.pax.poslink;

public class BatchRequest extends Request {
}
