/*
 * Relays status updates to the owning CashChangerBase's statusUpdateListener, then logs them
 * through logSE. With no listener set, the update is dropped unlogged.
 */
package com.norvazo.csjposlib.cashchanger;

import java.util.EventListener;

public final class StatusEventForwarder implements EventListener
{
    private CashChangerBase owner;

    public final void onStatusUpdateEvent(int status)
    {
        if (this.owner.statusUpdateListener != null)
        {
            this.owner.statusUpdateListener.onStatusUpdateEvent(status);
            this.owner.logSE(status);
        }
    }

    StatusEventForwarder(CashChangerBase owner)
    {
        this.owner = owner;
    }
}
