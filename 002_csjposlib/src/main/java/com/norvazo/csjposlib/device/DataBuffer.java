/*
 * Holder for the byte array that PortConnection.enqueue wraps into a Packet.
 */
package com.norvazo.csjposlib.device;

public final class DataBuffer
{

    /**
     * Buffer received in byte array
     */
    private byte[] data;

    /**
     * Default constructor. Simply assigns the incoming byte array to the sent byte type array.
     * 
     * @param data Data received
     */
    public DataBuffer(byte[] data)
    {
        this.data = new byte[0];
        // Keeps the caller's array itself, so later writes to it show through getData.
        this.data = data;
    }

    /**
     * Retrieves the data from the data buffer.
     * 
     * @return Data received
     */
    public final byte[] getData()
    {
        return this.data;
    }
}
