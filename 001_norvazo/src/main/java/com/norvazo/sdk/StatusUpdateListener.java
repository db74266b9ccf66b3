package com.norvazo.sdk;

/**
 * Status update event of a device (for example 2001 online, 2002 off line).
 */
public interface StatusUpdateListener
{
	void onStatusUpdateEvent(int status);
}
