/*
 * Every 200 ms while eventsActive holds, takes a status value from the device and passes any
 * non-zero value to the listener, if one is set. Exceptions are logged under the tag "Event" and
 * do not end the loop.
 */
package com.norvazo.csjposlib.cashchanger;

import android.util.Log;

final class StatusEventThread extends Thread
{
   private CashDepositDevice device;

   public StatusEventThread(CashDepositDevice parent)
   {
      this.device = parent;
   }

   @Override
   public final void run()
   {
      while (device.eventsActive)
      {
         try
         {
            int newStatus;
            if ((newStatus = device.takeStatus()) != 0 && device.eventListener != null)
               device.eventListener.onStatusUpdateEvent(newStatus);
         } catch (Exception e)
         {
            Log.e("Event", e.toString());
         }
         if (device.eventsActive)
            try
            {
               Thread.sleep(200);
            } catch (Exception e)
            {
            }
      }
   }
}
