/*
 * Polls the cash device in a loop while pollingActive holds, calling sleepBriefly between rounds
 * and holding the channel's lock for each round. A failed status command, an offline check or any
 * exception sets the error flag and calls resetPolling. The next round that starts idle and in
 * error restarts the channel, sends two bytes, and re-queries device status, cash status and
 * deposit counts. It clears the error only when all three return 0.
 */
package com.norvazo.csjposlib.cashchanger;

final class PollingThread extends Thread
{
   private CashDepositDevice device;

   public PollingThread(CashDepositDevice parent)
   {
      this.device = parent;
   }

   @Override
   public final void run()
   {
      boolean isError;
      boolean isIdle;
      for (isError = false, isIdle = true; device.pollingActive; device.sleepBriefly())
      {
         synchronized (device.channel.lock)
         {
            try
            {
               // after an error, purge the link and resend before polling again
               if (isError && isIdle)
               {
                  device.channel.start();
                  CashDepositDevice.transmit(device, new byte[]
                  {
                     (byte) 4, (byte) 4
                  });
                  if (device.queryDeviceStatus() == 0)
                     if (device.queryCashStatus() == 0)
                        if (device.queryDepositCounts() == 0)
                           isError = false;
               }
               boolean canPoll;
               if (CashDepositDevice.checkOnline(device))
               {
                  isIdle = true;
                  canPoll = true;
               } else
               {
                  isIdle = true;
                  isError = true;
                  canPoll = false;
                  CashDepositDevice.resetPolling(device);
               }
               if (canPoll && !isError)
               {
                  int cmdResult;
                  // While the device waits on the cassette or is stopped, only device status is
                  // queried instead of the full poll.
                  if (!device.cassetteWait && !device.stopped)
                     cmdResult = CashDepositDevice.pollStatus(device);
                  else
                     cmdResult = device.queryDeviceStatus();

                  if (cmdResult != 0)
                  {
                     isError = true;
                     CashDepositDevice.resetPolling(device);
                  }
               }
            } catch (Exception e)
            {
               // The next round then skips recovery, but both online branches set isIdle back to
               // true, so recovery runs the round after.
               isIdle = false;
               isError = true;
               CashDepositDevice.resetPolling(device);
            }
         }
      }
   }
}
