/*
 * Relays device data events to the owning CashChangerBase's dataEventListener and logs each one
 * through logDE. When no listener is set, events are dropped unlogged.
 */
package com.norvazo.csjposlib.cashchanger;

import java.util.EventListener;

public final class DataEventForwarder implements EventListener
{
    private CashChangerBase owner;

    public final void onDataEvent(int status, String statusEx)
    {
        if (this.owner.dataEventListener != null)
        {
            this.owner.dataEventListener.onDataEvent(status, statusEx);
            // Logging follows delivery, so an exception thrown by the listener skips the log
            // entry.
            this.owner.logDE(status, statusEx);
        }
    }

    DataEventForwarder(CashChangerBase owner)
    {
        this.owner = owner;
    }
}
