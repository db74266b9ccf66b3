/*
 * Sends the discovery request on the sender thread. The packet is built once: a 16-byte header
 * with the total and string lengths big-endian, then the service string. Every sendIntervalMs it
 * is sent from each open socket to each multicast address on port 427, for as long as sendActive
 * is set, sockets exist and the receiver is running. The first successful send sets sendErrorState
 * to 0 and releases start. Any exit path sets sent, clears both active flags and closes the
 * sockets.
 */
package com.norvazo.csjposlib.discovery;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

final class UdpSender implements Runnable {
    private NetworkScanner scanner;

    UdpSender(NetworkScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run()
    {
        // Stays 2002 unless at least one send succeeds.
        this.scanner.sendErrorState = 2002;
        this.scanner.sendRunning = true;
        this.scanner.sent = false;

        // 検索対象のサービス種別
        String serviceName = "service:x-sehps://";
        byte[] byte2 = serviceName.getBytes();
        int LEN_DATA1 = byte2.length;

        // The 18-byte service string plus the 16-byte header gives 34, so bytes 2 and 3 become 0
        // and 34.
        int LEN_ALL = LEN_DATA1 + 16;

        byte[] bytes = new byte[LEN_ALL];
        // パケット種類
        bytes[0] = 0x01;
        // Function-ID
        bytes[1] = 0x01;
        // 全長
        bytes[2] = (byte)(LEN_ALL >> 8);
        bytes[3] = (byte)(LEN_ALL & 0x00FF);
        // Flags
        bytes[4] = 0x00;
        bytes[5] = 0x00;
        // 言語タグ ("en")
        bytes[6] = 'e';
        bytes[7] = 'n';
        bytes[8] = 0x00;
        bytes[9] = 0x00;
        bytes[10] = 0x00;
        bytes[11] = 0x00;
        bytes[12] = 0x00;
        bytes[13] = 0x00;
        // サービス種別文字列の長さ
        bytes[14] = (byte)(LEN_DATA1 >> 8);
        // Bytes 14 and 15 hold the string length, 18, as 0 and 18.
        bytes[15] = (byte)(LEN_DATA1 & 0x00FF);
        // サービス種別文字列
        System.arraycopy(byte2, 0, bytes, 16, byte2.length);
        byte [] requestData = bytes;
        try
        {
            // 送信要求がある間、一定間隔で送信を繰り返す
            while (this.scanner.sendActive && this.scanner.sockets != null && this.scanner.recvRunning)
            {
                // Read into a local each round, because either thread may close and null the
                // field.
                MulticastSocket[] socketArray = this.scanner.sockets;
                int index = 0;
                int length = socketArray.length;
                while (index < length) {
					MulticastSocket socket;
					if ((socket = socketArray[index]) != null) {
						String[] AddressArray = NetworkScanner.getMulticastAddresses();
						int length2 = AddressArray.length;
						int index2 = 0;
						while (index2 < length2) {
							String addressStr = AddressArray[index2];
							InetSocketAddress iNetSocket = new InetSocketAddress(addressStr, 427);
							DatagramPacket packet = new DatagramPacket(requestData, requestData.length, iNetSocket);
							socket.send(packet);
							// Set after any one socket succeeds, so start sees 0 even if a later
							// send throws before this loop ends.
							this.scanner.sendErrorState = 0;
							this.scanner.sent = true;
							++index2;
						}
					}
					++index;
				}

                // An interrupt during this wait is caught below and sets 2002.
                Thread.sleep(this.scanner.sendIntervalMs);
            }
        }
        catch (InterruptedException e)
        {
            Log.e("IF1_ES01", new StringBuilder("sendUDP InterruptedException:").append(e.getMessage()).toString());
            this.scanner.sendErrorState = 2002;
        }
        catch (SocketException e)
        {
            Log.e("IF1_ES01", new StringBuilder("sendUDP SocketException:").append(e.getMessage()).toString());
            this.scanner.sendErrorState = 2002;
        }
        catch (IOException e)
        {
            Log.e("IF1_ES01", new StringBuilder("sendUDP IOException:").append(e.getMessage()).toString());
            this.scanner.sendErrorState = 2002;
        }
        finally
        {
            // sent is set on every exit so start's wait loop always ends, returning 2002 if
            // nothing was sent.
            this.scanner.sent = true;
            this.scanner.recvActive = false;
            this.scanner.sendActive = false;

            // A receiver still blocked in receive then fails with a SocketException and records
            // 2003.
            this.scanner.closeSockets(); // ソケットクローズ
            new StringBuilder("SendRunnable -END- m_sendThreadErrorState:").append(this.scanner.sendErrorState);
        }
        this.scanner.sendRunning = false;
    }
}
