/*
 * Passes each status update to the owner's status listener, then has the owner log it; with no
 * listener set, the event is dropped unlogged.
 */
package com.norvazo.csjposlib.c;

import com.norvazo.csjposlib.barcode.ErrorListener;

final class StatusEventAdapter implements ErrorListener
{
	private PosLibBase owner;

	public final void onStatusUpdateEvent(int status)
	{
		if (this.owner.statusListener != null)
		{
			this.owner.statusListener.onStatusUpdateEvent(status);
			this.owner.logSE(status);
		}
	}

	StatusEventAdapter(PosLibBase owner)
	{
		this.owner = owner;
	}
}
