/*
 * While statusThreadRunning is true, polls the DepositDevice2 deposit result about every 200 ms
 * and passes each positive result with its text to statusListener; zero or negative results are
 * ignored.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class LegacyDataEventPoller
  extends Thread
{
  private DepositDevice2 device;
  
  public LegacyDataEventPoller(DepositDevice2 owner)
  {
    device = owner;
  }
  
  @Override
  public final void run()
  {
    int result;
    while (device.statusThreadRunning) {
      try
      {
        // A fresh holder is made on each pass, so text from an earlier poll is never reported
        // again.
        String[] dataHolder = new String[1];
        dataHolder[0] = "";
        if (((result = device.pollDepositResult(dataHolder)) > 0) && (device.statusListener != null)) {
          device.statusListener.onDataEvent(result, dataHolder[0]);
        }
      }
      catch (Exception e)
      {
        // Exceptions are only logged so the loop survives them.
        Log.e("Event", e.toString());
      }
      try
      {
        if (device.statusThreadRunning) {
          Thread.sleep(200L);
        }
      }
      catch (Exception ignored) {}
    }
  }
}
