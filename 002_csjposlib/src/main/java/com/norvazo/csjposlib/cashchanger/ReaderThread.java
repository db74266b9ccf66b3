/*
 * Supervises the device link while device.polling is true, holding the port lock for each pass.
 * Each pass reads the status and, when it is flagged as changed, refreshes the deposit counts. A
 * non-zero result, an exception or a failed network probe marks the link for resync and resets it. Later
 * passes then clear the port, send an initialisation frame, read the status and set the device
 * clock to local time, and normal reads resume only once the clock set returns 0.
 */
package com.norvazo.csjposlib.cashchanger;

import java.text.SimpleDateFormat;
import java.util.Date;

final class ReaderThread
  extends Thread
{
  private DepositDevice device;
  
  public ReaderThread(DepositDevice owner)
  {
    device = owner;
  }
  
  @Override
  public final void run()
  {
    boolean resyncNeeded = false;
    boolean linkUsable = true;
    byte[] statusHolder = new byte[1];
    boolean[] changedHolder = new boolean[1];
    while (device.polling) {
      synchronized (device.channel.lock)
      {
        try
        {
          // after a lost link, reinitialise the device and set its clock again
          if ((resyncNeeded) && (linkUsable))
          {
            device.channel.start();
            device.sendFrame(new byte[] { 4, 4 });
            if (DepositDevice.pollDeviceStatus(device, statusHolder, changedHolder) == 0)
            {
              Date now = new Date();
              SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
              if (device.setDeviceClock(formatter.format(now)) == 0) {
                resyncNeeded = false;
              }
            }
          }
          boolean active;
          if (DepositDevice.probeDevice(device))
          {
            linkUsable = true;
            active = true;
          }
          else
          {
            linkUsable = true;
            // A device the network probe does not see connected forces a resync, so the clock is set again
            // as soon as it is seen connected.
            resyncNeeded = true;
            active = false;
            DepositDevice.markOffline(device);
          }
          if ((active) && (!resyncNeeded))
          {
            int result = DepositDevice.pollDeviceStatus(device, statusHolder, changedHolder);
            if ((result == 0) && (changedHolder[0])) {
              result = device.updateDepositCounts();
            }
            if (result != 0)
            {
              resyncNeeded = true;
              DepositDevice.markOffline(device);
            }
          }
        }
        catch (Exception e)
        {
          // With linkUsable false, the next pass skips the resync step; the open check in that
          // pass sets it true again, so resync is retried one pass later.
          linkUsable = false;
          resyncNeeded = true;
          DepositDevice.markOffline(device);
        }
      }
      // Sleeps outside the synchronized block, so other users of the port can take the lock
      // between passes.
      DepositDevice.waitPollInterval(device);
    }
  }
}
