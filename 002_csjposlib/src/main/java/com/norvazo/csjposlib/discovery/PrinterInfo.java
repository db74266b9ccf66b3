/*
 * Holds one found printer's IP and MAC address, name, identifier, local interface address, and a
 * number for the search that found it.
 */
package com.norvazo.csjposlib.discovery;

import java.io.Serializable;

@SuppressWarnings("serial")
public final class PrinterInfo implements Serializable
{
	public String ipAddress = "";
    public String macAddress = "";
    public String deviceName = "";

    public String identifier;
    public String localNicAddress;
    public int sourceType;
}
