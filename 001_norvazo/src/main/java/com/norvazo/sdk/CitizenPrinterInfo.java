package com.norvazo.sdk;

/**
 * A printer found by a search: its IP and MAC address (LAN), or its Bluetooth address and name.
 */
public class CitizenPrinterInfo
{
	public String ipAddress;
	public String macAddress;
	public String bdAddress;
	public String deviceName;
}
