/*
 * Forwards each data event to the owning library's dataListener and then logs it; with no listener
 * set, the event is dropped and not logged.
 */
package com.norvazo.csjposlib.cashchanger;

import java.util.EventListener;

public final class DataEventRelay
  implements EventListener
{
  private CashChangerLibrary library;
  
  public final void onDataEvent(int eventCode, String data)
  {
    if (library.dataListener != null)
    {
      library.dataListener.onDataEvent(eventCode, data);
      library.logDE(eventCode, data);
    }
  }
  
  DataEventRelay(CashChangerLibrary owner)
  {
    library = owner;
  }
}
