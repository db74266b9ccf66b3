/*
 * Polls DeviceModel1.pollStatus every 200 ms while statusPollRunning holds. Each non-zero result,
 * negative values included, goes to statusListener as a status update. Exceptions are logged and
 * the loop continues.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class SerialStatusPollThread extends Thread
{
    private DeviceModel1 device;

    public SerialStatusPollThread(DeviceModel1 businessInstance)
    {
        this.device = businessInstance;
    }

    @Override
    public final void run()
    {
        while (device.statusPollRunning)
        {
            try
            {
                int status = 0;
                if ((status = device.pollStatus()) != 0)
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
                // The flag is checked again so a stop request does not wait out an extra sleep.
                if (device.statusPollRunning)
                {
                    Thread.sleep(200L);
                }

            }

            catch (Exception e)
            {
            }

        }

    }
}
