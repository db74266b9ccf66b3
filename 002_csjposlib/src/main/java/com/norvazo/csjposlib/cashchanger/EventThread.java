/*
 * While eventPolling is true, polls the device status about every 200 ms and passes each non-zero
 * status to the error listener.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class EventThread
  extends Thread
{
  private DepositDevice device;
  
  public EventThread(DepositDevice owner)
  {
    device = owner;
  }
  
  @Override
  public final void run()
  {
    int status;
    while (device.eventPolling) {
      try
      {
        if (((status = device.pollStatus()) != 0) && (device.errorListener != null)) {
          device.errorListener.onStatusUpdateEvent(status);
        }
      }
      catch (Exception e)
      {
        // Exceptions are only logged, so polling continues after a failed read.
        Log.e("Event", e.toString());
      }
      try
      {
        // Skips the final sleep once polling has been stopped.
        if (device.eventPolling) {
          Thread.sleep(200L);
        }
      }
      catch (Exception ignored) {}
    }
  }
}
