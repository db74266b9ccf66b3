/*
 * Passes each data block to the owner's data listener, then logs it; with no listener set, it does
 * neither.
 */
package com.norvazo.csjposlib.c;

import com.norvazo.csjposlib.barcode.DataListener2;

final class DataEventAdapter implements DataListener2
{
	private PosLibBase owner;

	public final void onDataEvent(byte[] data)
	{
		if (this.owner.dataListener != null)
		{
			this.owner.dataListener.onDataEvent(data);
			this.owner.logDE(data);
		}
	}

	DataEventAdapter(PosLibBase owner)
	{
		this.owner = owner;
	}
}
