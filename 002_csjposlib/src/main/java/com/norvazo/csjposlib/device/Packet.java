/*
 * One element of the send queue: the data to write, as a DataBuffer.
 */
package com.norvazo.csjposlib.device;

public final class Packet
{
    public Object content;

    public Packet(DataBuffer content)
    {
        this.content = content;
    }
}
