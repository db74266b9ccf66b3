/*
 * Runs on its own thread, builds one discovery query and broadcasts it from every socket at a
 * fixed interval. The query holds the prefix, the Wi-Fi MAC, the local date and time, and a
 * checksum, assembled in the shared byte fields of DeviceDiscovery2. It sets sent after the first
 * packet so startDiscovery can return, then keeps sending every sendInterval ms while sendEnabled
 * and receiving stay true and sockets exist.
 */
package com.norvazo.csjposlib.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Calendar;

final class UdpSender2 implements Runnable
{
	UdpSender2(DeviceDiscovery2 networkDiscoveryProtocol)
	{
		discover = networkDiscoveryProtocol;
	}

	@Override
	public final void run()
	{
		discover.sendResult = 0;
		discover.sending = true;
		discover.sent = false;

		int dataLen = 0;
		// The buffer is 19 prefix bytes, 6 MAC bytes and seven 4-byte fields, 53 bytes in all.
		byte[] sendBuf = new byte[DeviceDiscovery2.queryPrefix.length
					+ discover.macAddress.length
					+ discover.year.length
					+ discover.month.length
					+ discover.day.length
					+ discover.hour.length
					+ discover.minute.length
					+ discover.second.length
					+ discover.checksum.length
		];

		WifiManager wifiManager = (WifiManager)discover.context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String wmacaddr = wifiInfo.getMacAddress();
		// Only a six-part colon-separated address is parsed; otherwise macAddress keeps what it
		// held, which is zeros on a new object.
		String[] macAddressParts = wmacaddr.split(":");
		
		if (macAddressParts.length == 6) {
			for (int i = 0; i < 6; ++i) {
				// Each part is read as hex, so "a3" decodes to 163 and is stored as the byte 0xA3.
				int hex = Integer.decode("0x" + macAddressParts[i]);
				
				discover.macAddress[i] = (byte)hex;
			}
		}
		
		Calendar calendar = Calendar.getInstance();
		int hCurrentYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to send a value from 1 to 12.
		int hCurrentMonth = calendar.get(Calendar.MONTH) + 1;
		int hCurrentDay = calendar.get(Calendar.DAY_OF_MONTH);
		int hCurrentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int hCurrentMinute = calendar.get(Calendar.MINUTE);
		int hCurrentSecond = calendar.get(Calendar.SECOND);
		// The year takes two little-endian bytes; every other time field fits in one byte, and the
		// remaining bytes are zero.
		discover.year[0] = (byte)hCurrentYear;
		discover.year[1] = (byte)(hCurrentYear >> 8);
		discover.year[2] = 0;
		discover.year[3] = 0;
		discover.month[0] = (byte)hCurrentMonth;
		discover.month[1] = 0;
		discover.month[2] = 0;
		discover.month[3] = 0;
		discover.day[0] = (byte)hCurrentDay;
		discover.day[1] = 0;
		discover.day[2] = 0;
		discover.day[3] = 0;
		discover.hour[0] = (byte)hCurrentHour;
		discover.hour[1] = 0;
		discover.hour[2] = 0;
		discover.hour[3] = 0;
		discover.minute[0] = (byte)hCurrentMinute;
		discover.minute[1] = 0;
		discover.minute[2] = 0;
		discover.minute[3] = 0;
		discover.second[0] = (byte)hCurrentSecond;
		discover.second[1] = 0;
		discover.second[2] = 0;
		discover.second[3] = 0;
		// The checksum is the plain sum of the six values, stored little-endian, so a sum of 2100
		// (0x834) gives the bytes 0x34, 0x08, 0, 0.
		int checksum = hCurrentYear + hCurrentMonth + hCurrentDay + hCurrentHour + hCurrentMinute + hCurrentSecond;
		discover.checksum[0] = (byte)checksum;
		discover.checksum[1] = (byte)(checksum >> 8);
		discover.checksum[2] = (byte)(checksum >> 16);
		discover.checksum[3] = (byte)(checksum >> 24);
		
		// Fields are copied in this fixed order, with dataLen tracking the next offset; it ends at
		// 53, the buffer length.
		System.arraycopy(DeviceDiscovery2.queryPrefix, 0, sendBuf, 0, DeviceDiscovery2.queryPrefix.length);
		dataLen += DeviceDiscovery2.queryPrefix.length;
		
		System.arraycopy(discover.macAddress, 0, sendBuf, dataLen, discover.macAddress.length);
		dataLen += discover.macAddress.length;
		
		System.arraycopy(discover.year, 0, sendBuf, dataLen, discover.year.length);
		dataLen += discover.year.length;
		
		System.arraycopy(discover.month, 0, sendBuf, dataLen, discover.month.length);
		dataLen += discover.month.length;
		
		System.arraycopy(discover.day, 0, sendBuf, dataLen, discover.day.length);
		dataLen += discover.day.length;
		
		System.arraycopy(discover.hour, 0, sendBuf, dataLen, discover.hour.length);
		dataLen += discover.hour.length;
		
		System.arraycopy(discover.minute, 0, sendBuf, dataLen, discover.minute.length);
		dataLen += discover.minute.length;

		System.arraycopy(discover.second, 0, sendBuf, dataLen, discover.second.length);
		dataLen += discover.second.length;

		System.arraycopy(discover.checksum, 0, sendBuf, dataLen, discover.checksum.length);
		dataLen += discover.checksum.length;

		try
		{
			// Requires receiving, so no query is sent once the receiver has finished.
			while ((discover.sendEnabled) && (discover.sockets != null) && (discover.receiving))
			{
				for (MulticastSocket socket : discover.sockets)
				{
					if (socket != null)
					{
						for (String addr : DeviceDiscovery2.getBroadcastAddresses()) {
							InetSocketAddress address = new InetSocketAddress(addr, 7303);
							DatagramPacket dgram = new DatagramPacket(sendBuf, sendBuf.length, address);
							socket.send(dgram);
							discover.sendResult = 0;
							// Setting sent after a successful send lets startDiscovery return 0.
							discover.sent = true;
						}
					}
				}
				// An interrupt during this sleep ends sending with 2002.
				Thread.sleep(discover.sendInterval);
			}
		} catch (InterruptedException e) {
			Log.e("IF1_WF01", "sendUDP InterruptedException:" + e.getMessage());
			discover.sendResult = 2002;
		} catch (SocketException e) {
			Log.e("IF1_WF01", "sendUDP SocketException:" + e.getMessage());
			discover.sendResult = 2002;
		} catch (IOException e) {
			Log.e("IF1_WF01", "sendUDP IOException:" + e.getMessage());
			discover.sendResult = 2002;
		} finally {
			// sent is set even on failure so that startDiscovery's wait ends, and receiveEnabled
			// is cleared so the receiver stops too.
			discover.sent = true;
			discover.receiveEnabled = false;
			discover.sendEnabled = false;
		}

		discover.sending = false;
	}

	private DeviceDiscovery2 discover;
}
