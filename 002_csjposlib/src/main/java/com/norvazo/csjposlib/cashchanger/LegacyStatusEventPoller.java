/*
 * While eventThreadRunning is true, polls the DepositDevice2 status about every 200 ms and reports
 * each non-zero value to eventListener; exceptions are logged so that a failing poll does not stop
 * the thread.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class LegacyStatusEventPoller
  extends Thread
{
  private DepositDevice2 device;
  
  public LegacyStatusEventPoller(DepositDevice2 owner)
  {
    device = owner;
  }
  
  @Override
  public final void run()
  {
    int status;
    while (device.eventThreadRunning) {
      try
      {
        if (((status = device.pollStatus()) != 0) && (device.eventListener != null)) {
          device.eventListener.onStatusUpdateEvent(status);
        }
      }
      catch (Exception e)
      {
        Log.e("Event", e.toString());
      }
      try
      {
        // Skips the last sleep once the flag has been cleared.
        if (device.eventThreadRunning) {
          Thread.sleep(200L);
        }
      }
      catch (Exception ignored) {}
    }
  }
}
