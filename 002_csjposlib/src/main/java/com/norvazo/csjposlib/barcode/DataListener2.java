/*
 * Receives the data blocks a polling device reads.
 */
package com.norvazo.csjposlib.barcode;

public interface DataListener2
{
    void onDataEvent(byte[] data);
}
