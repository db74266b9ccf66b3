/*
 * Polls CashDepositDriver.pollData while readRunning holds and forwards positive codes, with the
 * text from the one-element array, to dataListener. Exceptions are logged and the loop continues.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class NetDataPollThread extends Thread
{
	private CashDepositDriver device;
	
	public NetDataPollThread(CashDepositDriver businessInstance)
    {
        this.device = businessInstance;
    }
	
	@Override
	public final void run()
	{
		while (device.readRunning)
		{
			// データ受信
			try
			{
				String[] strData = new String[1];
				strData[0] = "";
				int result = 0;
				if ((result = device.pollData(strData)) > 0)
				{
					if (device.dataListener != null) { device.dataListener.onDataEvent(result, strData[0]); }
				}
			}
			catch (Exception e)
			{
				Log.e("Event", e.toString());
			}

			// スリープ
			try
			{
				// This sleep is unconditional, so stopping can take up to one more 200 ms pause.
				Thread.sleep(200);
			}
			catch (Exception e)
			{
			}
		}
	}

}
