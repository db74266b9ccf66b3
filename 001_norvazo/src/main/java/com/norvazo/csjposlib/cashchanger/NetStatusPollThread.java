/*
 * Polls CashDepositDriver.pollStatus every 200 ms while writeRunning holds and passes each
 * non-zero result to statusListener as a status update. Exceptions are logged and polling goes on.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class NetStatusPollThread extends Thread
{
	private CashDepositDriver device;
	
	public NetStatusPollThread(CashDepositDriver businessInstance)
    {
        this.device = businessInstance;
    }
	
    @Override
    public final void run()
    {
        while (device.writeRunning)
        {
            try
            {
                int result = 0;
                // Any non-zero value counts, including negatives, whereas the data poll threads
                // forward only positive codes.
                if ((result = device.pollStatus()) != 0)
                {
                    if (device.statusListener != null){ device.statusListener.onStatusUpdateEvent(result); }
                }
            }
            catch (Exception e)
            {
                Log.e("Event", e.toString());
            }
            
            try
            {
            	Thread.sleep(200L);
            }
            catch (Exception e)
            {
            }
        }
    }

}
