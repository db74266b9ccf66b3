package com.norvazo.csjposlib.discovery;

// One printer that answered the UDP 22093 search (DeviceDiscovery), filled by ReceiveWorker.
public final class BroadcastDevice
{
	public String ipAddress;
	public String deviceName;
	public String version;
	public String macAddress;
	public String configuredIpAddress;
	public String hostName;
	public String serialNumber;
	public String localNicAddress;
}
