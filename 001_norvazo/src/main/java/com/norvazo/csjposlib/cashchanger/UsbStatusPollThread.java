/*
 * Polls CashChangerDevice.pollEventStatus every 200 ms while eventRunning holds and forwards each
 * non-zero result to statusListener as a status update. Exceptions are logged and polling
 * continues.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class UsbStatusPollThread extends Thread
{
    private CashChangerDevice device;

    public UsbStatusPollThread(CashChangerDevice businessInstance)
    {
        this.device = businessInstance;
    }

    @Override
    public final void run()
    {
        while (device.eventRunning)
        {
            try
            {
                int status = 0;
                if ((status = device.pollEventStatus()) != 0)
                {
                    if (device.statusListener != null)
                    {
                        device.statusListener.onStatusUpdateEvent(status);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("Event", e.toString());
            }

            try
            {
                // The flag is rechecked so the thread exits without a final 200 ms sleep once
                // stopping is requested.
                if (device.eventRunning)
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
