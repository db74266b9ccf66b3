package com.norvazo.csjposlib.discovery;

// How BluetoothScanner.filterDevices picks vendor devices: by address prefix or by name prefix.
enum FilterType
{
	DFTYPE_VENDOR_ADDRESS,
	DFTYPE_VENDOR_NAME
}
