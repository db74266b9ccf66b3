/*
 * Receives the status updates a polling device reads.
 */
package com.norvazo.csjposlib.barcode;

public interface ErrorListener
{
    void onStatusUpdateEvent(int status);
}
