/*
 * Polls CashChangerDevice.takeDepositData every 200 ms while responseRunning holds and passes
 * positive codes, with the text from the one-element array, to dataListener. Exceptions are logged
 * and the loop continues. The sleep is skipped once the flag clears.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class UsbDataPollThread extends Thread
{
	private CashChangerDevice device;

	public UsbDataPollThread(CashChangerDevice businessInstance)
	{
		device = businessInstance;
	}

	@Override
	public final void run()
	{
		while (device.responseRunning)
		{
			try
			{
				String[] statusEx = new String[1];
				statusEx[0] = "";
				int status = 0;
				if ((status = CashChangerDevice.takeDepositData(device, statusEx)) > 0)
				{
					if (device.dataListener != null)
					{
						device.dataListener.onDataEvent(status, statusEx[0]);
					}
				}
			}
			catch (Exception e)
			{
				Log.e("Event", e.toString());
			}

			try
			{
				if (device.responseRunning)
				{
					Thread.sleep(200);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
