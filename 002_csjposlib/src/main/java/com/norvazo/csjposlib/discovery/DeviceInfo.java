package com.norvazo.csjposlib.discovery;

// One printer that answered the multicast search on UDP 427 (NetworkScanner), filled by
// NetworkScanner.parseDeviceInfo.
public final class DeviceInfo
{
	public String ipAddress;
	public String deviceName;
	public String sehName;
	public String sehMode;
	public String sehVersion;
	public String sehNetType;
	public String sehProduct;
	public String macAddress;
	public String localNicAddress;
}
