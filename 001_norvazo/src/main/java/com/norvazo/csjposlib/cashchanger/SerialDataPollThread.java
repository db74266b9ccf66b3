/*
 * Polls DeviceModel1.pollData every 200 ms while dataPollRunning holds. Each positive code, with
 * the text written into the one-element array, goes to dataListener. Exceptions from polling or
 * from the listener are logged, and the loop keeps going.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class SerialDataPollThread extends Thread
{
    private DeviceModel1 device;
    
    public SerialDataPollThread(DeviceModel1 businessInstance)
    {
        this.device = businessInstance;
    }

    @Override
    public final void run()
    {
        while (device.dataPollRunning)
        {
            try
            {
                String[] statusEx = new String[1];
                statusEx[0] = "";
                int status = 0;
                if ((status = device.pollData(statusEx)) > 0)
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
                // The flag is checked again so the thread ends without one more 200 ms pause after
                // stopping is requested.
                if (device.dataPollRunning)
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
