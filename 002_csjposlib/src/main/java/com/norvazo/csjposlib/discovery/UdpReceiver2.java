/*
 * Runs on its own thread and reads device replies from every discovery socket until the shared
 * deadline passes or receiving is disabled. Each socket is drained until it times out. A reply is
 * accepted only if it is at least 173 bytes long and starts with the magic. Each new source IP is
 * added to foundAddresses and parsed into a DeviceInfo2 in foundDevices, with status reported
 * through receiveResult and the flags of the shared DeviceDiscovery2.
 */
package com.norvazo.csjposlib.discovery;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final class UdpReceiver2 implements Runnable
{
	UdpReceiver2(DeviceDiscovery2 discover)
	{
		this.discover = discover;
	}

	@Override
	public final void run()
	{
		// 1 means running without a completed pass; it becomes 0 once a socket has been drained,
		// or 2003 on an I/O error.
		discover.receiveResult = 1;
		discover.receiving = true;
		byte[] recvBuf = new byte[1024];
	
		// wait until receiving is enabled or the timeout has passed
		while (!discover.receiveEnabled
				&& !(discover.startTime == 0 ? false : (System.currentTimeMillis() >= (discover.startTime + discover.timeoutSeconds * 1000)))) {
			// do nothing
		}
			
		try
		{
			while (discover.receiveEnabled)
			{
				for (MulticastSocket socket : discover.sockets)
				{
					int recvLen = -1;
					DatagramPacket dgram;
					// Keeps receiving on this socket until a 200 ms timeout sets recvLen to 0,
					// then moves on to the next socket.
					while (socket != null && recvLen != 0)
					{
						dgram = new DatagramPacket(recvBuf, recvBuf.length);
						try {
							socket.receive(dgram);
							recvLen = dgram.getLength();
						} catch (SocketTimeoutException e) {
							recvLen = 0;
						}
						
						// Short packets and ones whose first 13 bytes differ from the magic are
						// skipped without ending the drain.
						boolean recvOK = (recvLen >= 173);
	
						if (recvOK)
						{
							byte[] recvBufData = dgram.getData();
							if (recvBufData.length < 173) {
								recvOK = false;
							} else {
								for (int i = 0; i < DeviceDiscovery2.magicLength; ++i) {
									if (DeviceDiscovery2.magic[i] != recvBufData[i]) {
										recvOK = false;
										break;
									}
								}
							}
						}
						
						if (!recvOK) {
							continue;
						}
						
						String ipAddr = dgram.getAddress().getHostAddress();
						// A device is recorded once per run, keyed by its source IP, even if it
						// answers several queries.
						if (!discover.foundAddresses.isEmpty() &&
							discover.foundAddresses.contains(ipAddr)) {
							continue;
						}
				
						discover.foundAddresses.add(ipAddr);
	
						recvBuf = dgram.getData();
						DeviceInfo2 deviceInfo = new DeviceInfo2();
						deviceInfo.ipAddress = ipAddr;
						// Each text field is read at its offset with a fixed width and trimmed of
						// padding; deviceName comes from the 20 bytes at ipOffset.
						deviceInfo.deviceName = new String(recvBuf, DeviceDiscovery2.ipOffset, 20).trim();
						byte[] tempMac = {'?', '?', ':', '?', '?', ':', '?', '?', ':', '?', '?', ':', '?', '?', ':', '?', '?'};  //"??:??:??:??:??:??"
						int macIndex = 0;
						// Writes two hex digits per MAC byte and skips the colon slot, so a byte
						// 0xA3 becomes "a3" at positions 0 and 1, and the next byte starts at
						// position 3.
						for (int ii = DeviceDiscovery2.macOffset; ii < DeviceDiscovery2.macOffset + 6; ++ii)
						{
							byte b = recvBuf[ii];
							byte[] hexPair = { (byte)DeviceDiscovery2.toHexChar((byte)(b >> 4 & 0xF)), (byte)DeviceDiscovery2.toHexChar((byte)(b & 0xF)) };
							
							tempMac[macIndex++] = (byte)hexPair[0];
							tempMac[macIndex++] = (byte)hexPair[1];
							macIndex++;
						}
						deviceInfo.macAddress = new String(tempMac);
						deviceInfo.serialNumber = new String(recvBuf, DeviceDiscovery2.serialOffset, 16).trim();			
						deviceInfo.model = new String(recvBuf, DeviceDiscovery2.modelOffset, 32).trim();
						deviceInfo.revision = new String(recvBuf, DeviceDiscovery2.revisionOffset, 8).trim();
						deviceInfo.reserved = new String(recvBuf, DeviceDiscovery2.reservedOffset, 4).trim();
						deviceInfo.address = new String(recvBuf, DeviceDiscovery2.addressOffset, 6).trim();
						deviceInfo.code = DeviceDiscovery2.readInt(recvBuf, DeviceDiscovery2.codeOffset);
						deviceInfo.status = DeviceDiscovery2.readInt(recvBuf, DeviceDiscovery2.statusOffset);
						deviceInfo.time = DeviceDiscovery2.readInt(recvBuf, DeviceDiscovery2.timeOffset);
						deviceInfo.version = DeviceDiscovery2.readInt(recvBuf, DeviceDiscovery2.versionOffset);
						deviceInfo.totalLength = DeviceDiscovery2.readInt(recvBuf, DeviceDiscovery2.totalLength);
						
						// The first IPv4 address of the receiving socket's interface records which
						// local NIC saw the device.
						String[] ips = DeviceDiscovery2.getInterfaceIpv4Addresses(socket.getNetworkInterface());
						if (ips != null && !ips[0].isEmpty()) {
							deviceInfo.localNicAddress = ips[0];
							new StringBuilder("LocalIPAddress:").append(deviceInfo.localNicAddress);
						}

						discover.foundDevices.add(deviceInfo);
					}
					
					if (socket != null) {
						discover.receiveResult = 0;
					}
				}
	
				// The deadline is checked once per full pass over the sockets, so a run can
				// overshoot it by up to one timeout per socket plus reply handling.
				if (discover.startTime == 0 ? false : (System.currentTimeMillis() >= (discover.startTime + discover.timeoutSeconds * 1000))) {
					break;
				}
			}
		}
		catch (SocketException e)
		{
			Log.e("IF1_WF01", "recvUDP SocketException:" + e.getMessage());
			discover.receiveResult = 2003;
		}
		catch (IOException e)
		{
			Log.e("IF1_WF01", "recvUDP IOException:" + e.getMessage());
			discover.receiveResult = 2003;
		}
		finally
		{
			// Clearing both enable flags ends the sender's loop as well.
			discover.receiveEnabled = false;
			discover.sendEnabled = false;
		}
		discover.receiving = false;
	}

	private DeviceDiscovery2 discover;
}
