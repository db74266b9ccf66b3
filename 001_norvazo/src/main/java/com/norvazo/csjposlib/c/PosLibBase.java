/*
 * Holds one connection to a device over a network or Bluetooth socket and, on success, wraps it in
 * a ListenerSession that receives the two adapter objects built from this instance. Listeners and
 * an optional event filter can be set at any time: the filter is stored, handed to every session
 * opened later and pushed to one already open. Each connect method refuses to run while a session
 * exists, and disconnectLib drops the session only when the device side reports success. Results
 * are integer codes, with detail kept in lastError and errorCodeExtended.
 */
package com.norvazo.csjposlib.c;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.barcode.DataListener2;
import com.norvazo.csjposlib.barcode.ErrorListener;
import com.norvazo.sdk.DataListener;
import com.norvazo.sdk.StatusUpdateListener;

public abstract class PosLibBase
{
	private static int versionCode = 214;
	private static String versionName = "2.14";
	/**
	 * Used by the two-argument connectLib; only a socket connection (type 0) reads the port.
	 */
	private static int defaultPort = 9210;

	// Timeouts
	private int timeoutType0 = 4000;
	/**
	 * The three-argument connectLib picks from these: 4000 ms for type 0, 8000 ms for types 1 and
	 * 2 and for type 3.
	 */
	private int timeoutType12 = 8000;
	private int timeoutType3 = 8000;

	// Minimum timeout
	private static int minTimeout = 1000;

	/**
	 * Cleared at the start of each connect and by every getLastError call.
	 */
	private String lastError = "";

	private ListenerSession session;

	/**
	 * Reset to zero by each connect and set only when a DeviceException ends as 1003.
	 */
	private int errorCodeExtended;

	// Events
	private DataListener2 dataEventAdapter = new DataEventAdapter(this);
	/**
	 * Both adapters are built once from this instance and attached to each new session in
	 * connectLib; the listener setters below only change fields.
	 */
	private ErrorListener statusEventAdapter = new StatusEventAdapter(this);
	public abstract void logSE(int statusCode);
	public abstract void logDE(byte[] bytes);
	/**
	 * volatile, so a listener set on one thread is seen by other threads that read the field.
	 */
	volatile DataListener dataListener;

	volatile StatusUpdateListener statusListener;

	/**
	 * Null until setDataEventCallback is called with a config; the one-argument overload leaves it
	 * unchanged.
	 */
	private volatile byte[] eventFilter;

	public PosLibBase()
	{
		dataListener = null;
		statusListener = null;
		eventFilter = null;
		errorCodeExtended = 0;
	}

	// Returns Version Code
	public int getVersionCode()
	{
		return versionCode;
	}

	// Returns Version Name
	public String getVersionName()
	{
		return versionName;
	}

	// Returns latest error
	public String getLastError()
	{
		String strError = lastError;
		// Reading clears the message, so a second call returns an empty string until another
		// connect fails.
		lastError = "";
		return strError;
	}

	// Connects with default port
	public int connectLib(int connType, String address)
	{
		return connectLib(connType, address, defaultPort);
	}

	public int connectLib(int connType, String address, int p2)
	{
		// A type outside 0 to 3 falls back to 8000 ms.
		int timeType;
		switch(connType)
		{
			case 0:
				timeType = timeoutType0;
				break;
			case 1:
			case 2:
				timeType = timeoutType12;
				break;
			case 3:
				timeType = timeoutType3;
				break;
			default:
				timeType = 8000;
		}
		return connectLib(connType, address, p2, timeType);
	}

	/* connType:
	 * - 0 == socket connection on port p2
	 * - 1, 2 == Bluetooth socket connection, 1 non-secure, 2 secure (flag false / true)
	 * p2:
	 * - port, used only if connType == 0
	 */
	public int connectLib(int connType, String address, int p2, int timeType)
	{
		lastError = "";
		errorCodeExtended = 0;
		int returnCode = 0;	// Success

		try
		{
			// One session per instance: the caller must call disconnectLib before connecting
			// again, otherwise 1001 is returned and nothing is opened.
			if(session != null)
				return 1001;	// Already opened

			ConnectionBuilder channel = new ConnectionBuilder((byte) 16);
			// Short timeouts are raised to the floor, for example 250 becomes 1000, while 1000 and
			// above pass unchanged.
			if (timeType < minTimeout)
				timeType = minTimeout;

			try
			{
				switch (connType)
				{
				case 0:
					returnCode = channel.connectNetwork(address, p2, timeType);
					break;
				case 1:
					returnCode = channel.connectBluetooth(address, false, timeType);
					break;
				case 2:
					returnCode = channel.connectBluetooth(address, true, timeType);
					break;
				default:
					returnCode = 1101;	// Type of connection not supported
				}
			}
			catch (DeviceException ex)
			{
				// Extended codes 60001 and 60003 get their own return codes without filling
				// lastError or errorCodeExtended; any other extended code gives 1003 and keeps the
				// message and code for the caller.
				if(ex.getErrorCodeExtended() == 60001)
					returnCode = 1004;
				else if(ex.getErrorCodeExtended() == 60003)
					returnCode = 1005;
				else
				{
					returnCode = 1003;
					lastError = ex.getMessage();
					errorCodeExtended = ex.getErrorCodeExtended();
				}
				Log.e("CSJPOSLib", ex.getMessage() + " (" + ex.getErrorCode() + "," + ex.getErrorCodeExtended() + ")");
			}

			// A session is built only on success, and the stored filter is applied at once so
			// events follow the latest setDataEventCallback call.
			if(returnCode == 0)
			{
				session = new ListenerSession(channel);
				session.setDataCallback(dataEventAdapter);
				session.setStatusCallback(statusEventAdapter);
				session.setEventFilter(eventFilter);
			}

		}
		catch (Exception ex)
		{
			// Any other failure, including one while building the session, gives 1104;
			// disconnectLib then returns 1002 and changes nothing if no session was stored.
			returnCode = 1104;
			Log.e("CSJPOSLib", ex.toString());
			lastError = ex.toString();
			disconnectLib();
		}

		return returnCode;
	}

	public int connectLib(int connType, UsbDevice usbDevice)
	{
		lastError = "";
		errorCodeExtended = 0;
		int returnCode = 0;	// Success

		try
		{
			if(session != null)
				return 1001;	// Already opened

			new ConnectionBuilder((byte) 16);

			returnCode = 1101;	// USB connection not supported

		}
		catch (Exception ex)
		{
			returnCode = 1104;
			Log.e("CSJPOSLib", ex.toString());
			lastError = ex.toString();
			disconnectLib();
		}

		return returnCode;
	}

	// Finishes connection
	public int disconnectLib()
	{
		int returnCode = 0;	// Success

		try
		{
			if(session != null)
				returnCode = session.disconnect();
			else
				returnCode = 1002;	// Not opened

			// A nonzero code from disconnect keeps the session, so the instance stays connected
			// and connectLib keeps returning 1001.
			if(returnCode == 0)
				session = null;
		}
		catch (Exception ex)
		{
			returnCode = 1002;
			Log.e("CSJPOSLib", ex.toString());
		}

		return returnCode;
	}

	// Sets context
	public int setContext(Context context)
	{
		// Only checks for null; the context is not stored.
		if(context == null)
			return 1101;	// No context

		return 0;
	}

	// Returns error code extended
	public int getErrorCodeExtended()
	{
		return errorCodeExtended;
	}

	// Sets callback functions
	public int setDataEventCallback(DataListener listener)
	{
		dataListener = listener;
		return 0;
	}

	public int setDataEventCallback(DataListener listener, byte[] eventConfig)
	{
		dataListener = listener;
		// Remembered for later sessions and also pushed to a session that is already open.
		eventFilter = eventConfig;

		if(session != null)
			session.setEventFilter(eventFilter);

		return 0;
	}

	public int setStatusUpdateEventCallback(StatusUpdateListener listener)
	{
		statusListener = listener;
		return 0;
	}
}
