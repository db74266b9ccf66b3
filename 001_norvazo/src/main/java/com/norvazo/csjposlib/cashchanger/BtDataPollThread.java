/*
 * Background loop that keeps asking CashDepositDevice for the next deposit event while
 * receivingActive is set. Each positive result code, with its text, goes to the device's
 * statusListener through onDataEvent.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class BtDataPollThread extends Thread
{
	private CashDepositDevice device;

	public BtDataPollThread(CashDepositDevice businessInstance)
	{
		this.device = businessInstance;
	}
	
	@Override
	public final void run() {
	    while (device.receivingActive) {
	        
		    // データ受信
			try
			{
				// A one-element array serves as an out-parameter, so nextDepositEvent can hand
				// back text alongside the numeric code. Results of zero or below are dropped.
				String[] statusEx = new String[1];
				statusEx[0] = "";
				int status = 0;
				if ((status = CashDepositDevice.nextDepositEvent(device, statusEx)) > 0)
				{
	                if (device.statusListener != null) {
	                    device.statusListener.onDataEvent(status, statusEx[0]);
	                }
				}
            }
			catch (Exception e)
			{
				Log.e("Event", e.toString());
			}

            // スリープ
			try
            {
                // The flag is rechecked so that a stop request ends the thread without one more
                // 200 ms pause.
                if (device.receivingActive)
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
