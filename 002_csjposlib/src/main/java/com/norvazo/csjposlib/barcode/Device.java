/*
 * Base of the device classes that talk over an open port: it holds the port (the link that
 * ConnectionBuilder opened) and the small helpers they share.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.device.PortConnection;

public abstract class Device implements com.norvazo.csjposlib.device.Device
{
    /**
     * The open port.
     */
    public PortConnection connection = null;

    protected final void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Parses a comma separated list of integers, such as "0,1,2".
     */
    public static int[] parseInts(String list)
    {
        if (list == null || list.trim().length() == 0)
        {
            return new int[0];
        }
        String[] items = list.split(",");
        int[] values = new int[items.length];
        for (int i = 0; i < items.length; i++)
        {
            values[i] = Integer.parseInt(items[i].trim());
        }
        return values;
    }
}
