/*
 * Collects replies to the discovery request on the receiver thread. After waiting for recvActive,
 * it goes through the sockets one at a time. It reads each one until a receive times out, checks
 * the reply header, skips source addresses already seen, and stores a parsed DeviceInfo along with
 * the local address of the socket's interface. It stops when recvActive is cleared or timeoutSec
 * passes, or on a socket error. Its finally clears both active flags and closes all sockets, which
 * also stops the sender.
 */
package com.norvazo.csjposlib.discovery;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final class UdpReceiver implements Runnable {
    private NetworkScanner scanner;

    UdpReceiver(NetworkScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run()
    {
        // Stays 1 until a pass over at least one non-null socket finishes.
        this.scanner.recvErrorState = 1;
        this.scanner.recvRunning = true;
        // One buffer is reused for every packet; the checks below keep the detail bytes within the
        // received length.
        byte[] recvBuffer = new byte[1024];
        while (!this.scanner.recvActive) // UDP待ち受けループを実施するかキャンセルするかの判定用
        {
            // 受信開始前にタイムアウトしたら抜ける
            if (this.scanner.isTimedOut(this.scanner.timeoutSec))
            {
                break;
            }
        }


        try
        {
            // 受信スレッド待ち受け実行中　(this.startTime + timeout)    timeoutSec秒だけ実行する
            while (this.scanner.recvActive) //　受信中
            {
                int recvLength = -1;
                MulticastSocket[] sockets = this.scanner.sockets;
                int index = 0;
                int length = sockets.length;
                while (index < length) {
					MulticastSocket socket = sockets[index];
					recvLength = -1; // 初期化
					recvLengthLoop: // ループ
					do {
						// A socket is drained until a receive times out (length 0), then the next
						// socket is served.
						if (socket == null || recvLength == 0) {
							break;
						}
						DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length); // データを格納するバッファを用意
						try {
							socket.receive(packet); // ソケットのタイムアウトまで待つ
							recvLength = packet.getLength();
						} catch (SocketTimeoutException te) {
							recvLength = 0;
						}
						// Replies shorter than the 20-byte header are ignored.
						if (recvLength >= 20) {
							byte[] pBuffer = packet.getData();
							boolean checkData = false;
							if (pBuffer[0] == 1 && pBuffer[1] == 2) {
								int detailLength = ((pBuffer[18] & 0xFF) << 8) | (pBuffer[19] & 0xFF);
								// For example, recvLength 100 leaves 80 bytes after the header: a
								// detail length of 80 passes, and 81 is rejected.
								if (pBuffer[12] == 0 && pBuffer[13] == 0 && detailLength <= recvLength - 20) {
									byte[] detailData = new byte[detailLength];
									System.arraycopy(pBuffer, 20, detailData, 0, detailData.length); // すべてコピー
									String detailInfo = new String(
											detailData);
									if (!detailInfo.endsWith(";")) {
										detailInfo += ";";
									}
									checkData = true;
								}
							}
							if (checkData) {
								String address = packet.getAddress().getHostAddress();
								new StringBuilder("IF1_ES01 Address:[")
										.append(address).append("]");
								if (!this.scanner.foundAddresses.isEmpty()) {
									if (this.scanner.foundAddresses.contains(address)) {
										// The duplicate is dropped and the same socket is read
										// again, since the do-while condition is always true.
										continue recvLengthLoop;
									} else {
										this.scanner.foundAddresses.add(address);
									}
								} else {
									this.scanner.foundAddresses.add(address);
								}
								DeviceInfo deviceInfoData = NetworkScanner.parseDeviceInfo(address, packet.getData());

								String localNicAddresses[];
								// The local address comes from the interface set on this socket in
								// start; the first IPv4 address is used.
								if ((localNicAddresses = NetworkScanner.getInterfaceIpv4Addresses(socket.getNetworkInterface())) != null) {
									if (!localNicAddresses[0].isEmpty()) {
										deviceInfoData.localNicAddress = localNicAddresses[0];
										new StringBuilder("LocalIPAddress:").append(deviceInfoData.localNicAddress);
									}
								}
								this.scanner.foundDevices.add(deviceInfoData);
							}
						}
					} while (true);
					if (socket != null) {
						this.scanner.recvErrorState = 0;
					}
					++index;
				}

                // 一定間隔で処理を繰り返す
                if (this.scanner.isTimedOut(this.scanner.timeoutSec))
                {
                    break;
                }
            }
        }
        catch (SocketException e)
        {
            Log.e("IF1_ES01", new StringBuilder("recvUDP SocketException:").append(e.getMessage()).toString());
            this.scanner.recvErrorState = 2003;
        }
        catch (IOException e)
        {
            Log.e("IF1_ES01", new StringBuilder("recvUDP IOException:").append(e.getMessage()).toString());
            this.scanner.recvErrorState = 2003;
        }
        finally
        {

            this.scanner.recvActive = false;
            // Clearing sendActive ends the sender's loop at its next check.
            this.scanner.sendActive = false;

            this.scanner.closeSockets(); // ソケットクローズ
            new StringBuilder("RecvRunnable -END- m_recieveThreadErrorState:").append(this.scanner.recvErrorState);
        }
        // The sender's loop also requires recvRunning, so clearing it stops further sends.
        scanner.recvRunning = false;
    }
}
