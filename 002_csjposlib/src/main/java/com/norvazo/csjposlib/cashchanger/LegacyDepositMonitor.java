/*
 * Supervises the DepositDevice2 link while running is true, holding the port lock for each pass.
 * Each pass reads the short status. If that status is 1 or 25, or is flagged as changed, it also
 * reads the deposit state. If the status changed or the deposit flag is set, it reads the full
 * status. A non-zero result, an exception or a closed device marks a resync and resets the link.
 * Later passes then clear the port, send an initialisation frame and read the deposit state and
 * full status until both return 0.
 */
package com.norvazo.csjposlib.cashchanger;

final class LegacyDepositMonitor
  extends Thread
{
  private DepositDevice2 device;
  
  public LegacyDepositMonitor(DepositDevice2 owner)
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
    boolean[] depositHolder = new boolean[1];
    while (device.running) {
      synchronized (device.port.lock)
      {
        try
        {
          // after a lost link, reinitialise the device and read its state again
          if ((resyncNeeded) && (linkUsable))
          {
            device.port.clear();
            device.sendFrame(new byte[] { 4, 4 });
            if ((device.readDepositState(depositHolder) == 0) && (device.readFullStatus() == 0)) {
              resyncNeeded = false;
            }
          }
          boolean active;
          if (device.opened)
          {
            linkUsable = true;
            active = true;
          }
          else
          {
            linkUsable = true;
            resyncNeeded = true;
            active = false;
            device.resetLink();
          }
          if ((active) && (!resyncNeeded))
          {
            int result = device.readStatus(statusHolder, changedHolder);
            // Cleared on every pass, so a deposit flag left from an earlier pass cannot trigger a
            // full status read.
            depositHolder[0] = false;
            if ((result == 0) && ((statusHolder[0] == 1) || (statusHolder[0] == 25) || (changedHolder[0]))) {
              result = device.readDepositState(depositHolder);
            }
            if ((result == 0) && ((changedHolder[0]) || (depositHolder[0]))) {
              result = device.readFullStatus();
            }
            if (result != 0)
            {
              resyncNeeded = true;
              device.resetLink();
            }
          }
        }
        catch (Exception e)
        {
          // With linkUsable false, the next pass skips the resync attempt; it is retried on the
          // pass after that.
          linkUsable = false;
          resyncNeeded = true;
          device.resetLink();
        }
      }
      // Sleeps outside the lock, so other port users can run between passes.
      device.sleepInterval();
    }
  }
}
