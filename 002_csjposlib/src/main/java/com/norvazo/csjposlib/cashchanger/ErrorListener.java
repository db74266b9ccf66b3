/*
 * Forwards each status update to the owning library's statusListener and then logs it; with no
 * listener registered, nothing is forwarded or logged.
 */
package com.norvazo.csjposlib.cashchanger;

import java.util.EventListener;

public final class ErrorListener
  implements EventListener
{
  private CashChangerLibrary library;
  
  public final void onStatusUpdateEvent(int status)
  {
    if (library.statusListener != null)
    {
      library.statusListener.onStatusUpdateEvent(status);
      library.logSE(status);
    }
  }
  
  ErrorListener(CashChangerLibrary owner)
  {
    library = owner;
  }
}
