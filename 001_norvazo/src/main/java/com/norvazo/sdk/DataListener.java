package com.norvazo.sdk;

/**
 * Data event of an event device: one block of data read from the device.
 */
public interface DataListener
{
	void onDataEvent(byte[] data);
}
