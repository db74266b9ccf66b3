package com.norvazo.csjposlib.discovery;

// One printer that answered the UDP 7303 search (DeviceDiscovery2), filled by UdpReceiver2.
public final class DeviceInfo2
{
	public String ipAddress;
	public String deviceName;
	public String macAddress;
	public String serialNumber;
	public String model;
	public String revision;
	public String reserved;
	public String address;
	public String localNicAddress;
	public int code;
	public int status;
	public int time;
	public int version;
	public int totalLength;
}
