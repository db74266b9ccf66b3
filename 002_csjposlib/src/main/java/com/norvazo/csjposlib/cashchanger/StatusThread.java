/*
 * While the device's statusPolling flag stays true, polls deposit counts about every 200 ms and
 * passes each positive result, with its text, to the deposit listener.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class StatusThread
  extends Thread
{
  private DepositDevice device;
  
  public StatusThread(DepositDevice owner)
  {
    device = owner;
  }
  
  @Override
  public final void run()
  {
    int result;
    while (device.statusPolling) {
      try
      {
        String[] dataHolder = new String[1];
        dataHolder[0] = "";
        if (((result = DepositDevice.takeDepositCounts(device, dataHolder)) > 0) && (device.depositListener != null)) {
          device.depositListener.onDataEvent(result, dataHolder[0]);
        }
      }
      catch (Exception e)
      {
        // Exceptions are only logged so that one failed poll does not end the thread.
        Log.e("Event", e.toString());
      }
      try
      {
        // Rechecking the flag skips the last sleep once polling has been stopped.
        if (device.statusPolling) {
          Thread.sleep(200L);
        }
      }
      catch (Exception ignored) {}
    }
  }
}
