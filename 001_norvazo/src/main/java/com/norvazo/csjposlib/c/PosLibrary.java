/*
 * Drives a display over a network or Bluetooth socket. A connect method opens a ConnectionBuilder
 * channel and, on success, wraps it in a DisplayCommands session; every display, read and write
 * method then forwards to that session. Each forwarding method returns 1002 while no session
 * exists, converts a DeviceException's error code through mapErrorCode and turns any other
 * exception into 1104. The chosen text encoding is checked against the platform charsets, kept in
 * a field, pushed to a live session and given to every session created later.
 */
package com.norvazo.csjposlib.c;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.csjposlib.core.DisplayCommands;
import com.norvazo.csjposlib.error.DeviceException;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;

public class PosLibrary
{
	private static int versionCode = 214;
	private static String versionName = "2.14";

	private String encoding;
	/**
	 * Built once when the class loads; setEncoding searches its canonical names and aliases.
	 */
	private static SortedMap charsets = Charset.availableCharsets();
	/**
	 * Used by the two-argument connectLib; only socket connections (type 0) read the port.
	 */
	private static int defaultPort = 9200;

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

	/**
	 * Null while disconnected; every forwarding method checks it first.
	 */
	private DisplayCommands session;

	/**
	 * Reset by each connect and set only when a connect attempt ends in 1003.
	 */
	private int errorCodeExtended = 0;

	public PosLibrary()
	{
		// Empty until setEncoding succeeds; this value goes to each DisplayCommands built in
		// connectLib.
		this.encoding = "";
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

	// Connects with the default timeout of the connection type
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
			// One session per instance: disconnectLib must succeed before a new connect, otherwise
			// 1001 is returned and nothing is opened.
			if(session != null)
				return 1001;	// Already opened

			ConnectionBuilder channel = new ConnectionBuilder((byte) 8);
			// Short timeouts are raised to the floor, for example 250 becomes 1000.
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
			catch(DeviceException ex)
			{
				// Extended codes 60001 and 60003 map to their own return codes and leave lastError
				// empty; any other code gives 1003 and keeps the message and extended code.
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

			// The session takes the encoding held at this moment; a later setEncoding updates the
			// live session directly.
			if(returnCode == 0)
				session = new DisplayCommands(this.encoding, channel);
		}
		catch (Exception ex)
		{
			// Any other failure gives 1104; disconnectLib then returns 1002 and changes nothing if
			// no session was stored.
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

			new ConnectionBuilder((byte) 8);

			// Every USB request not refused by an open session ends as 1101.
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

			// A nonzero code from disconnect keeps the session, so the instance still counts as
			// connected.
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

	// Sends a text string to the display
	public int displayTextLib(String textMessage, boolean crlf)
	{
		// The forwarding methods below share this pattern: the session's own code is returned as
		// is, a DeviceException is reduced through mapErrorCode to 1101, 1102 or 1104, and any
		// other exception gives 1104.
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.displayText(textMessage, crlf);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception ex)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// Clears the display
	public int clearDisplayLib(int function)
	{
		// function is passed to the session as given.
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.clearDisplay(function);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// Blinks text data
	public int blinkDisplay(int timeBase)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.blinkDisplay(timeBase);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// Sets display mode
	public int setDisplayMode(int mode)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.setDisplayMode(mode);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// set display detailed configuration
	public int setDisplayConfig(int config)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.setDisplayConfig(config);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// Set cursor position
	public int setCursorPosition(int lin, int col)
	{
		int returnCode = 0;	// Success
		try
		{
			// lin and col go to the session as given, with no range check here.
			if(session != null)
				returnCode =  session.setCursorPosition(lin, col);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// Move cursor
	public int moveCursor(int movement, int characters)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.moveCursor(movement, characters);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// Sets the cursor type
	public int setCursorTypeLib(int type)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.setCursorType(type);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// Initializes Display
	public int initializeDisplay()
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.initializeDisplay();
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// sets code page
	public int setCodePage(int codePage)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.setCodePage(codePage);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	// sets display international character set
	public int setInternationalCharacterset(int characterSet)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.setInternationalCharacterset(characterSet);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	public int displayCheck()
	{
		int returnCode = 0;	// Success

		// This method has no try block, so any exception from session.displayCheck reaches the
		// caller instead of becoming 1104.
		if(session != null)
			returnCode = session.displayCheck();
		else
			returnCode = 1002;	// Not opened

		return returnCode;
	}

	public int setEncoding(String encoding)
	{
		// Canonical names are searched first; only if none matches are the aliases of every
		// charset scanned. Both comparisons are case-sensitive, so a name that matches no
		// canonical name or alias exactly returns 1101 and leaves the current encoding unchanged.
		boolean encodingExists = false;
		Iterator iterator1 = charsets.values().iterator();
		while(iterator1.hasNext())
		{
			Charset charset = (Charset)iterator1.next();
			if(charset.name().equals(encoding))
			{
				encodingExists = true;
				break;
			}
		}

		if(!encodingExists)
		{
			Iterator iterator2 = charsets.values().iterator();
			while(iterator2.hasNext())
			{
				Charset charset = (Charset)iterator2.next();
				Iterator iterator3 = charset.aliases().iterator();
				while(iterator3.hasNext())
				{
					String alias = (String) iterator3.next();
					if(alias.equals(encoding))
					{
						encodingExists = true;
						break;
					}
				}
				// Leaves the outer loop as well once an alias matched, since the inner break exits
				// only the alias loop.
				if(encodingExists)
					break;
			}

			if(!encodingExists)
				return 1101;	// Type of encoding not supported
		}

		// Applied to a live session first, then stored either way so the next connect uses it.
		if(session != null)
			session.setEncoding(encoding);

		this.encoding = encoding;
		return 0;
	}

	public int setContext(Context context)
	{
		// Only checks for null; the context is not stored.
		if(context == null)
			return 1101;	// No context

		return 0;
	}

	public int displayData(byte[] bytes)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.displayData(bytes);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	public int writeData(byte[] bytes)
	{
		int returnCode = 0;	// Success
		try
		{
			if(session != null)
				returnCode =  session.writeData(bytes);
			else
				returnCode = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returnCode = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returnCode = 1104;
		}
		return returnCode;
	}

	public byte[] readData(int buffersize, int[] returncode)
	{
		// returncode is an out-parameter that needs at least one element; index 0 receives 0,
		// 1002, 1104 or a mapped device code. The returned array stays empty when no session
		// exists or the read throws, so callers should check returncode[0] and not only the
		// length.
		returncode[0] = 0;	// Success
		byte[] result = new byte[0];
		try
		{
			if(session != null)
				result =  session.readBytes(buffersize);
			else
				returncode[0] = 1002;	// Not opened
		}
		catch(DeviceException ex)
		{
			returncode[0] = mapErrorCode(ex.getErrorCode());
		}
		catch(Exception e)
		{
			returncode[0] = 1104;
		}
		return result;
	}

	/**
	 * Method to get the device error code when an error occurs (1003)
	 * @return the device error code
	 */
	public int getErrorCodeExtended()
	{
		return errorCodeExtended;
	}

	/**
	 * Only 106, 108 and 111 have their own mapping: 108 becomes 1102, 111 becomes 1104, and 106 or
	 * any unlisted code such as 0 becomes 1101.
	 */
	private static int mapErrorCode(int errorcode)
	{
		switch(errorcode)
		{
			case 106:
				return 1101;
			case 108:
				return 1102;
			case 111:
				return 1104;
			default:
				return 1101;
		}
	}
}
