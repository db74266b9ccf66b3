/*
 * One queued status value (a status update event code).
 */
package com.norvazo.csjposlib.device;

public final class StatusEvent
{
    private final int status;

    public StatusEvent(int status)
    {
        this.status = status;
    }

    public final int getStatus()
    {
        return this.status;
    }
}
