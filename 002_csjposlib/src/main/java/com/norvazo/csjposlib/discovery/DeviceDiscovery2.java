/*
 * Finds devices on the local IPv4 networks by UDP broadcast on port 7303 and collects their
 * replies. startDiscovery opens one MulticastSocket per matching local IPv4 address, then starts a
 * UdpReceiver2 thread and a UdpSender2 thread. Both threads share this object's fields: the
 * sockets, the volatile enable and running flags, the result codes, and the found-address and
 * found-device lists. The sender repeats a query every sendInterval ms, while the receiver parses
 * replies until timeoutSeconds have passed after startTime. stopDiscovery clears the enable flags,
 * joins both threads and closes the sockets, after which results are read through
 * getFoundAddresses and getFoundDevices.
 */
package com.norvazo.csjposlib.discovery;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public final class DeviceDiscovery2 {

	/**
	 * The receiver reads this only when checking its deadline, so a change also affects a
	 * discovery already running at its next check.
	 */
	public final void setTimeoutSeconds(int n) {
		timeoutSeconds = n;
	}

	public DeviceDiscovery2(Context context2)
	{
		context = context2;
		receiveEnabled = false;
		receiving = false;
		sendEnabled = false;
		sending = false;
		sent = false;
		timeoutSeconds = 10;
		socketTimeout = 200;
		sendInterval = 1200;
		startTime = 0;
		port = 7303;
		// Both results start at 2000, so an empty result seen before any thread reports gives 2000
		// rather than 1500.
		receiveResult = 2000;
		sendResult = 2000;
		foundAddresses = new ArrayList();
		foundDevices = new ArrayList();
	}
	
	/**
	 * Sets errorCode[0] to 0 when addresses were found, 1500 when both threads reported 0 but
	 * nothing answered, and 2000 otherwise; errorCode needs at least one element. The list is
	 * shared with the receiver thread, so a call during a run returns a copy of the replies so
	 * far.
	 */
	public final String[] getFoundAddresses(int[] errorCode)
	{
		errorCode[0] = 0;
		if (foundAddresses == null || foundAddresses.size() == 0) {
			if (sendResult == 0 && receiveResult == 0) {
				errorCode[0] = 1500;
	        }
			else {
				errorCode[0] = 2000;
			}
			return new String[0];
		}
		return (String[])foundAddresses.toArray(new String[0]);
	}

	/**
	 * Applies the same empty-result rule as getFoundAddresses, but the code lands in a local
	 * array, so callers see only the empty array.
	 */
	public final DeviceInfo2[] getFoundDevices()
	{
        int[] errorCode = new int[1];

        errorCode[0] = 0;
        if (foundDevices == null || foundDevices.size() == 0) {
                if (sendResult == 0 && receiveResult == 0) {
                        errorCode[0] = 1500;
                }
                else {
                        errorCode[0] = 2000;
                }
                return new DeviceInfo2[0];
        }

		return (DeviceInfo2[])foundDevices.toArray(new DeviceInfo2[0]);
	}
	
	/**
	 * Maps a nibble to its lowercase hex digit: 0 to 9 add the code of '0', and 10 to 15 add the
	 * code of 'W' (87), so 10 gives 97, which is 'a'; 16 and above give '?'.
	 */
	static byte toHexChar(byte b)
	{
		byte hexChar;
		if (b < 10) {
			hexChar = (byte) (b + '0');
		}
		else if (b < 16) {
			hexChar = (byte) (b + 'W');
		}
		else {
			hexChar = '?';
		}
		return hexChar;
	}
	
	/**
	 * Reads four bytes from off as a little-endian int, masking each to 0..255 before shifting, so
	 * bytes 01 02 00 00 give 513; returns -1 when fewer than four bytes remain.
	 */
	static int readInt(byte[] data, int off)
	{
		int result = 0;
		if (data.length < off + 4) {
			result = -1;
		} else {
			result += data[off] & 0xFF;
			result += (data[off + 1] & 0xFF) << 8;
			result += (data[off + 2] & 0xFF) << 16;
			result += (data[off + 3] & 0xFF) << 24;
		}

		return result;
	}

	/**
	 * Returns 0 without starting threads when no matching local address exists, and 2002 when
	 * socket setup fails. Otherwise it returns the sender's result once the sender has sent at
	 * least once or stopped. Both lists are cleared first so each run starts empty, and sockets
	 * still open from an earlier run are reused as they are.
	 */
	public final int startDiscovery()
	{
		foundAddresses.clear();
		foundDevices.clear();
		
		if (sockets == null || sockets[0] == null)
		{
			try {
				String[] addresses = getAllLocalIpv4Addresses();
				if (addresses.length == 0) {
					return 0;
				}
				// Each socket uses its address as the outgoing interface, and the 200 ms
				// SO_TIMEOUT lets the receiver cycle through all sockets instead of blocking on
				// one.
				sockets = new MulticastSocket[addresses.length];
				int i = 0;
				String[] arr$ = addresses;
				int len$ = arr$.length;
				
				for (int i$ = 0; i$ < len$; ++i$) {
					String addr = arr$[i$];
					sockets[i] = new MulticastSocket(null);
					
					sockets[i].setReuseAddress(true);       
					sockets[i].setBroadcast(true);
					sockets[i].setSoTimeout(socketTimeout);
					sockets[i].setInterface(InetAddress.getByName(addr));
					
					// A one-byte probe to the first broadcast address goes out at once from each
					// socket, so a failure on any interface returns 2002 before any thread starts.
					byte[] emptyBuf = new byte[1];
					String[] broadcastAddresses = getBroadcastAddresses();
					InetSocketAddress socketAddress = new InetSocketAddress(broadcastAddresses[0], 7303);
					DatagramPacket dgram = new DatagramPacket(emptyBuf, emptyBuf.length, socketAddress);
					sockets[i].send(dgram);
					++i;
				}
			
			} catch (Exception e) {
				Log.e("IF1_WF01", "Socket:" + e.getMessage());
				// closeSockets nulls the array, so the next call rebuilds the sockets.
				closeSockets();
				return 2002;
			}
		}
		// receiving and receiveEnabled are set before start so the receiver's wait passes at once,
		// and the sender, which loops only while receiving is true, does not stop immediately.
		receiveEnabled = false;
		receiveThread = new Thread(new UdpReceiver2(this));
		receiveEnabled = true;
		receiving = true;
		receiveThread.start();
		//wait thread start
		try {
			// Gives the receiver a short head start before the first query is sent.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Log.e("IF1_WF01", e.getMessage());
		}
		sendEnabled = false;
		sendThread = new Thread(new UdpSender2(this));
		sendEnabled = true;
		sendThread.start();
		
		// The timeoutSeconds deadline is counted from here; the receiver treats a startTime of 0
		// as no deadline.
		startTime = System.currentTimeMillis();
		// Polls until the sender sets sent, which it does after its first packet or in its finally
		// block, so this wait also ends when sending fails.
		while (!sent) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e("IF1_WF01", e.getMessage());
			}
		}
		int result = sendResult;
		// A failed send also stops the receiver.
		if (result != 0) {
			receiveEnabled = false;
		}
		return result;
	}

	public final boolean isRunning()
	{
		return receiving || sending;
	}

	/**
	 * Captures receiveResult before stopping. Each thread then gets up to 2000 ms to finish before
	 * its running flag is forced false and the sockets are closed.
	 */
	public final int stopDiscovery()
	{
		int recvResult = receiveResult;
		
		if (sendThread != null) {
			try {
				sendEnabled = false;
				sendThread.join(2000);
				
			} catch (InterruptedException e) {
				Log.e("IF1_WF01", "m_sendThred.join()" + e.getMessage());
			} finally {
				sending = false;
			}
		}

		if (receiveThread != null) {
			try {
				receiveEnabled = false;
				receiveThread.join(2000);
			} catch (InterruptedException e) {
				Log.e("IF1_WF01", "m_recvThred.join():" + e.getMessage());
			} finally {
				receiving = false;
			}
		}
		
		closeSockets();
		
		return recvResult;
	}

	private void closeSockets()
	{
		if (sockets != null) {
			for (MulticastSocket socket : sockets) {
				if (socket != null)
				{
					socket.close();
				}
			}
			sockets = null;
		}
	}

	/**
	 * Holds one entry, read from the system property named by PrinterSearcher.SEARCH_ADDRESS, with
	 * the limited broadcast address as the default.
	 */
	static String[] getBroadcastAddresses()
	{
		return new String[] {System.getProperty(PrinterSearcher.SEARCH_ADDRESS, "255.255.255.255")};
	}

	/**
	 * Keeps the IPv4 addresses of one interface whose loopback state equals
	 * PrinterSearcher.onLoopback(), so loopback addresses are chosen exactly when that returns
	 * true. On an error it logs and returns what was gathered so far.
	 */
	public static String[] getInterfaceIpv4Addresses(NetworkInterface netIf) {
		ArrayList addresses = new ArrayList();
		try {
			Enumeration enumInetAddress = netIf.getInetAddresses();
			while (enumInetAddress.hasMoreElements()) {
				InetAddress address = (InetAddress) enumInetAddress.nextElement();
				
				if (address.isLoopbackAddress() == PrinterSearcher.onLoopback() && isIpv4Address(address.getHostAddress())) {
					addresses.add(address.getHostAddress());
					new StringBuilder("getLocalIpv4Address:[").append(address.getHostAddress()).append("]");
				}
			}
		} catch (Exception e) {
			Log.e("getLocalIpv4Address", e.getMessage());
		}
		return (String[]) addresses.toArray(new String[0]);
	}
	
	
	/**
	 * Applies the same filter as getInterfaceIpv4Addresses across all interfaces, returning the
	 * addresses gathered so far if a SocketException occurs.
	 */
	private static String[] getAllLocalIpv4Addresses() {
		ArrayList addresses = new ArrayList();
		try {
			Enumeration enumI = NetworkInterface.getNetworkInterfaces();
			while (enumI.hasMoreElements()) {
				NetworkInterface netIf = (NetworkInterface) enumI.nextElement();
				Enumeration enumIp = netIf.getInetAddresses();
				while (enumIp.hasMoreElements()) {
					InetAddress address = (InetAddress) enumIp.nextElement();
					if (address.isLoopbackAddress() == PrinterSearcher.onLoopback() && isIpv4Address(address.getHostAddress())) {
						addresses.add(address.getHostAddress());
						new StringBuilder("getLocalIpv4Address:[").append(address.getHostAddress()).append("]");
					}
				}
			}
		} catch (SocketException e) {
			Log.e("getLocalIpv4Address", e.getMessage());
		}
		return (String[]) addresses.toArray(new String[0]);
	}
	
	/**
	 * Parses the text and returns true only for an Inet4Address, so an IPv6 literal or unparsable
	 * input gives false.
	 */
	private static boolean isIpv4Address(String addr) {
		try {
			InetAddress adr = InetAddress.getByName(addr);
			return Inet4Address.class.isInstance(adr);
		} catch (Exception e) {
			return false;
		}
	}

	static final int modelOffset;
	static final int revisionOffset;
	static final int reservedOffset;
	static final int addressOffset;
	static final int codeOffset;
	static final int statusOffset;
	static final int versionOffset;
	static final int timeOffset;
	static final int macOffset;
	static final int serialOffset;
	static final int ipOffset;
	static final int totalLength;
			
	/**
	 * These are the fields of the outgoing query, filled by UdpSender2; all except macAddress hold
	 * a little-endian 4-byte value.
	 */
	byte[] macAddress = new byte[6];
	byte[] year = new byte[4];
	byte[] month = new byte[4];
	byte[] day = new byte[4];
	byte[] hour = new byte[4];
	byte[] minute = new byte[4];
	byte[] second = new byte[4];
	byte[] checksum = new byte[4];
	int timeoutSeconds;
	Context context;
	static final byte[] queryPrefix = new byte[] {87, 72, 69, 82, 69, 32, 65, 82, 69, 32, 89, 79, 85, 32, 75, 67, 51, 48, 48}; //"WHERE ARE YOU KC300"
	int sendInterval;
	long startTime;
	int port;
	ArrayList foundDevices;
	private Thread receiveThread;
	/**
	 * The enable flags tell the threads to keep going and the running flags report whether they
	 * still are; each thread clears both enable flags on exit, so either one ending stops the
	 * other.
	 */
	volatile boolean receiveEnabled;
	volatile boolean sendEnabled;
	volatile boolean receiving;
	volatile boolean sending;
	/**
	 * Set by startDiscovery and nulled by closeSockets; both threads iterate this array directly.
	 */
	MulticastSocket[] sockets = null;
	int receiveResult;
	int sendResult;
	volatile boolean sent;
	ArrayList foundAddresses;
	private int socketTimeout;
	private Thread sendThread;
	static final byte[] magic = new byte[] {84, 72, 73, 83, 32, 73, 83, 32, 75, 67, 51, 48, 48}; //"THIS IS KC300";
	static final int magicLength = magic.length;
	// offsets of the fields in a device reply, which starts with the magic
	static 
	{
		// With the 13-byte magic, the offsets are mac 13, serial 19, ip 35, model 55, revision 87,
		// reserved 95, address 99, code 105, status 109, time 113, version 117 and totalLength
		// 121. The last four-byte read therefore ends at 125, inside the 173 bytes the receiver
		// requires.
		macOffset = 0 + magicLength;
		serialOffset = macOffset + 6;
		ipOffset = serialOffset + 16;
		modelOffset = ipOffset + 20;
		revisionOffset = modelOffset + 32;
		reservedOffset = revisionOffset + 8;
		addressOffset = reservedOffset + 4;
		codeOffset = addressOffset + 6;
		statusOffset = codeOffset + 4;
		timeOffset = statusOffset + 4;
		versionOffset = timeOffset + 4;
		totalLength = versionOffset + 4;
	}
}
