/*
 * Finds network devices over UDP multicast on port 427 through each local IPv4 address. start
 * opens one MulticastSocket per address, then starts a UdpReceiver thread, and 10 ms later a
 * UdpSender thread. It blocks until the sender reports its first send and returns the sender's
 * status. The threads coordinate through the volatile active and running flags and the shared
 * sockets array. When either thread ends it clears both active flags and closes all sockets, which
 * also ends the other. stop signals and joins both threads, and the getters copy what the receiver
 * has gathered.
 */
package com.norvazo.csjposlib.discovery;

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

// NetworkScanner class
public final class NetworkScanner
{
    // フィールド定義
    MulticastSocket sockets[] = null;
    /**
     * Source host addresses of accepted replies, one entry per address.
     */
    ArrayList foundAddresses;
    /**
     * DeviceInfo entries in the same order as foundAddresses.
     */
    ArrayList foundDevices;

    // コンストラクタ
    public NetworkScanner()
    {
        sendIntervalMs = 1200;
        recvActive = false;
        recvRunning = false;
        sendActive = false;
        sendRunning = false;
        sent = false;
        timeoutSec = 10;
        recvTimeoutMs = 100;
        sendIntervalMs = 1200;
        startTime = 0;
        // Both states start at 2000, so the getters report 2000 before any run.
        recvErrorState = 2000;
        sendErrorState = 2000;
        foundAddresses = new ArrayList();
        foundDevices = new ArrayList();
    }

    private Thread sendThread;
    private Thread recvThread;

    /**
     * recvActive and sendActive ask a thread to keep running, while recvRunning and sendRunning
     * report that it is; sent releases the wait loop in start.
     */
    volatile boolean recvActive = false;
    volatile boolean recvRunning = false;
    volatile boolean sendActive = false;
    volatile boolean sendRunning = false;
    volatile boolean sent = false;

    // タイムアウト(秒)
    int timeoutSec;

	// ソケット受信のタイムアウト(ミリ秒)
    private int recvTimeoutMs;

    // 送信間隔(ミリ秒)
    int sendIntervalMs = 1200;

    // 検出処理の開始時刻(ミリ秒)
    long startTime;

    // 受信側の状態
    int recvErrorState;

    // 送信側の状態
    int sendErrorState;

    // タイムアウト(秒)のセッター
    public final void setTimeoutSeconds(int timeout) {
        // The receiver reads timeoutSec on each check, so a change takes effect during a run.
        timeoutSec = timeout;
    }

    // UDP受信完了済ネットワークアドレスを返却する。
    public final String[] getFoundAddresses(int[] status) {
        String[] m_foundAddresses;
        // status needs at least one element: 0 with results, 1500 when none came back although
        // both threads ended their last step cleanly, 2000 otherwise.
        status[0] = 0;
        if (foundAddresses == null || foundAddresses.size() == 0) {
            if (sendErrorState == 0 && recvErrorState == 0) {
                status[0] = 1500;
            } else {
                status[0] = 2000;
            }
            m_foundAddresses = new String[0];
        } else {
            m_foundAddresses = (String[]) foundAddresses.toArray(new String[0]);
        }
        return m_foundAddresses;
    }

    // UDP受信完了済デバイス情報を返却する。
    public final DeviceInfo[] getFoundDevices() {
        DeviceInfo[] m_foundDevices;
        int status[] = new int[1];
        status[0] = 0;
        // Computes a status as getFoundAddresses does, but only the copied array is returned.
        if (foundDevices == null || foundDevices.size() == 0) {
            if (sendErrorState == 0 && recvErrorState == 0) {
                status[0] = 1500;
            } else {
                status[0] = 2000;
            }
            m_foundDevices = new DeviceInfo[0];
        } else {
            m_foundDevices = (DeviceInfo[]) foundDevices.toArray(new DeviceInfo[0]);
        }
        return m_foundDevices;
    }

    // extract values by key like "key=value;"
    static String extractParam(String data, String key)
    {
        if (key == "" || key == null)
            return "";
        String value = null;

        // Finds the first occurrence of key + "=". For example, data "a=1;b=22" with key "b" gives
        // keyIdx 4, startIdx 6, no ";" after it, so endIdx 8 and the value "22".
        int keyIdx = data.indexOf(key + "=");
        if (keyIdx == -1)
        {
            // not found target key
            value = "";
        }
        else
        {
            int startIdx = keyIdx + key.length() + 1;
            int endIdx = data.indexOf(";", startIdx); // find ";" from start position
            if (endIdx == -1)
                endIdx = data.length();

            value = data.substring(startIdx, endIdx);
        }

        return value;
    }

    // UDP送受信を開始する
    public final int start() {
        this.foundAddresses.clear();
        this.foundDevices.clear();
        try {
            // UDPソケットの2重生成は行わない
            if ((this.sockets == null) || (this.sockets[0] == null)) {
                String[] selectedLocalNicAddresses;
                // すべてのIPv4アドレスを取得する。
                selectedLocalNicAddresses = NetworkScanner.getAllIpv4Addresses();
                // IPv4アドレスが1つも取れなければ、何もしない
                if (selectedLocalNicAddresses.length != 0) {
                    // 送受信ソケットはアドレス数分作成する
                    this.sockets = new MulticastSocket[selectedLocalNicAddresses.length];
                    // 2-1. MulticastSocketの生成
                    int socketIndex = 0;
                    String[] stringArray = selectedLocalNicAddresses;
                    int arrayLength = selectedLocalNicAddresses.length;
                    int index = 0;
                    while (index < arrayLength) {
						String selectedLocalAddress;
						// Each socket is created unbound and is bound to an ephemeral port by its
						// first send.
						this.sockets[socketIndex] = new MulticastSocket(null);
						this.sockets[socketIndex].setReuseAddress(true);
						this.sockets[socketIndex].setBroadcast(true);
						// A receive blocks at most recvTimeoutMs (100 ms), which lets the receiver
						// move on to the next socket.
						this.sockets[socketIndex].setSoTimeout(this.recvTimeoutMs);
						InetAddress localNicInet = InetAddress.getByName(selectedLocalAddress = stringArray[index]);
						// Outgoing multicast leaves through the interface that owns this local
						// address.
						this.sockets[socketIndex].setInterface(localNicInet);
						String[] MulticastAddress = NetworkScanner.getMulticastAddresses();
						// マルチキャストアドレス:427 へ1バイトのデータを送信する
						byte[] byte2 = new byte[1];
						InetSocketAddress iNetSocket = new InetSocketAddress(MulticastAddress[0], 427);
						DatagramPacket packet = new DatagramPacket(byte2, byte2.length, iNetSocket);
						// A 1-byte multicast is sent on each socket right after setup. Any
						// exception here aborts the whole start, which then returns 2002 without
						// starting any thread.
						this.sockets[socketIndex].send(packet);
						++socketIndex;
						++index;
					}
                } else {
                    // With no usable IPv4 address it returns 0 without starting any thread, so
                    // isBusy stays false.
                    return 0;
                }
            }
        }
        catch (Exception e) {
            Log.e("IF1_ES01", new StringBuilder("Socket:").append(e.getMessage()).toString());
            // Sockets opened before the failure are closed, so the next start builds them all
            // again.
            closeSockets();
            return 2002;
        }

        // 2. 受信待ちを行うスレッドを起動する
        this.recvActive = false;
        // 1-2. UDP受信スレッドの起動
        this.recvThread = new Thread(new UdpReceiver(this));
        // Both receiver flags are set before the thread starts, so its first wait loop passes at
        // once and the sender's loop condition already holds.
        this.recvActive = true;
        this.recvRunning = true;
        this.recvThread.start();

        // 受信側を先に実行状態にして、送信リクエストを出すタイミングを遅らせる。
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            Log.e("IF1_ES01", e.getMessage());
        }

        // 3. UDP送信処理を行うスレッドを起動する
        this.sendActive = false;
        // 1-2. UDP送信スレッドの起動
        this.sendThread = new Thread(new UdpSender(this));
        // Set before start because the sender's loop exits at once while this flag is false.
        this.sendActive = true;
        this.sendThread.start();
        // 4．送信が完了するまで待つ
        this.startTime = System.currentTimeMillis();

        // This loop has no timeout; the sender sets sent after its first successful send or in its
        // finally block.
        while (!this.sent) // マルチキャストパケットSend完了判定
        {
            try {
                Thread.sleep(100L); // 送信完了待ちのウェイト
            } catch (InterruptedException e) {
                Log.e("IF1_ES01", e.getMessage());
            }
        }

        int sendErrorState = this.sendErrorState;
        if (sendErrorState != 0) {
            // IF1_ES01
            // 送信エラーが発生したら、

            // 受信ソケットは解除しなければならない。
            recvActive = false; // 受信ソケットへ解放指示
        }
        // 送信側の状態を返す
        return sendErrorState;
    }

    public final boolean isBusy()
    {
        // indicates whether the search process is busy or not.
        return this.recvRunning || this.sendRunning;
    }

    public final int stop() {
        // Read before the joins, so it reflects the receiver's state at the moment stop is called.
        int errorState = this.recvErrorState;
        if (this.sendThread != null) {
            try {
                this.sendActive = false; // 送信を外から制御するためのフラグ
                // join waits at most 2 s; the running flag is cleared in the finally either way.
                this.sendThread.join(2000); // スレッド終了の待ち合わせ
            } catch (InterruptedException e) {
                Log.e("IF1_ES01", new StringBuilder("m_sendThred.join()").append(e.getMessage()).toString());
            } finally {
                this.sendRunning = false;
            }
        }
        // 受信スレッドの終了を待つ
        if (this.recvThread != null) {
            try {
                this.recvActive = false; // 受信を外から制御するためのフラグ
                this.recvThread.join(2000); // スレッド終了の待ち合わせ
            } catch (InterruptedException e) {
                Log.e("IF1_ES01", new StringBuilder("m_recvThred.join():").append(e.getMessage()).toString());
            } finally {
                this.recvRunning = false;
            }
        }

        // Done last, after both threads are told to end; a receiver blocked in receive fails out
        // of it once its socket closes.
        closeSockets();
        return errorState;
    }

    // NIC毎に生成したソケットをすべてクローズする
    final void closeSockets() {
        // Runs from start, stop and both threads' finally blocks; nulling the field makes repeat
        // calls do nothing and makes the next start open new sockets.
        if (this.sockets != null) {
            MulticastSocket[] socketArray = sockets;
            int length = socketArray.length;
            int index = 0;
            while (index < length) {
				MulticastSocket socket;
				if ((socket = socketArray[index]) != null)
					socket.close();
				++index;
			}
            sockets = null;
        }

    }

    // マルチキャストアドレスを取得するメソッド（返り値はString配列）
    static String[] getMulticastAddresses()
    {
        // The system property overrides the default; the array always has one element.
        return new String[]{System.getProperty(PrinterSearcher.SEARCH_ADDRESS, "224.0.1.22")}; // 探索用マルチキャストアドレス
    }

    // 指定インターフェースが持つループバック以外の IPv4アドレスを返す
    public static String[] getInterfaceIpv4Addresses(NetworkInterface networkInterface)
    {
		ArrayList addresses2 = new ArrayList();
		try {
			// Loopback addresses are skipped (all others while PrinterSearcher.SEARCH_ADDRESS is set)
			// and only IPv4 literals are kept. Any exception, such as a null interface, gives an
			// empty array.
			Enumeration<InetAddress> enumeration = networkInterface.getInetAddresses();
			while (enumeration.hasMoreElements()) {
				InetAddress inetAddress;
				if ((inetAddress = enumeration
						.nextElement()).isLoopbackAddress() != PrinterSearcher.onLoopback())
					continue;
				String adrs = inetAddress.getHostAddress();
				if (isIpv4(adrs)) {
					addresses2.add(inetAddress.getHostAddress());
					new StringBuilder("getLocalIpv4Address:[")
							.append(inetAddress.getHostAddress())
							.append("]");
				}
			}

		} catch (Exception e) {
			Log.e("getLocalIpv4Address", e.getMessage());
		}
		return (String[])addresses2.toArray(new String[0]);
    }
    // すべてのNICが持つループバック以外の IPv4アドレスを返す。
    public static String[] getAllIpv4Addresses() {
        ArrayList addresses = new ArrayList();
        try {
            // Addresses keep interface enumeration order, so sockets[i] in start matches the i-th
            // address returned here.
            Enumeration<NetworkInterface> nicEnum = NetworkInterface.getNetworkInterfaces();
            while (nicEnum.hasMoreElements()) {
                NetworkInterface currentNic = nicEnum.nextElement();
                Enumeration<InetAddress> addrs = currentNic.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress currentAddr = addrs.nextElement();
                    // Keeps only addresses whose loopback status equals
                    // PrinterSearcher.onLoopback().
                    if (currentAddr.isLoopbackAddress() != PrinterSearcher.onLoopback())
                        continue;
                    String adrs = currentAddr.getHostAddress();
                    if (isIpv4(adrs)) {
                        addresses.add(currentAddr.getHostAddress());
                        new StringBuilder("getLocalIpv4Address:[").append(currentAddr.getHostAddress()).append("]");
                    }
                }
            }

        } catch (SocketException e) {
            // A SocketException ends the scan and returns the addresses collected so far.
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return (String[])addresses.toArray(new String[0]);
    }

    // 文字列の IPアドレス(例：192.168.1.200)を IPv4形式かそうでないかで判定
    private static boolean isIpv4(String ipAddress) {
        boolean isv4 = false;
        try {
            // Given a numeric literal, getByName parses it without a lookup; Inet4Address means
            // IPv4, and any parse failure gives false.
            InetAddress inetAddress = InetAddress.getByName(ipAddress);
            isv4 = Inet4Address.class.isInstance(inetAddress);
        } catch (Exception e) {
            return false;
        }
        return isv4;
    }

    final boolean isTimedOut(int timeoutSec) {
        boolean timedOut = false;
		// Same rule as in the Bluetooth scanner: a zero start never times out, and the limit is
		// startTime + timeoutSec × 1000 ms.
		if (startTime != 0) {
			if(System.currentTimeMillis() >= startTime + timeoutSec * 1000)
			{
				timedOut = true;
			}
		}
        return timedOut;
    }


    // 受信したパケットを解析して、デバイス情報を返す。
    static DeviceInfo parseDeviceInfo(String ipAdrs, byte[] recvData)
    {
        // Bytes 18 and 19 hold the detail length big-endian; for example 0x01 and 0x2C give 300.
        int detailLength = ((recvData[18] & 0xFF) << 8) | (recvData[19] & 0xFF);
        // The length is clamped to the bytes after the 20-byte header and to zero, so arraycopy
        // stays in bounds.
        byte[] detailData = new byte[Math.max(0, Math.min(detailLength, recvData.length - 20))];

        System.arraycopy(recvData, 20, detailData, 0, detailData.length); // すべてコピー


        String detailInfo = new String(detailData);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.ipAddress = ipAdrs;
        // deviceName and sehProduct both come from the same "x-seh-product" value.
        deviceInfo.deviceName = NetworkScanner.extractParam(detailInfo, "x-seh-product");
        deviceInfo.sehName = NetworkScanner.extractParam(detailInfo, "x-seh-name");
        deviceInfo.sehMode = NetworkScanner.extractParam(detailInfo, "x-seh-mode");
        deviceInfo.sehVersion = NetworkScanner.extractParam(detailInfo, "x-seh-ver");
        deviceInfo.sehNetType = NetworkScanner.extractParam(detailInfo, "x-seh-nettype");
        deviceInfo.sehProduct = NetworkScanner.extractParam(detailInfo, "x-seh-product");
        deviceInfo.macAddress = "";
        // "IC"で始まる8文字の名前からMACアドレスを生成する
        if((deviceInfo.sehName != null) && (deviceInfo.sehName.length() == 8))
        {

            if(deviceInfo.sehName.startsWith("IC"))
            {
                // For example, sehName "IC123456" gives "00:C0:EB:123456"; inserting ":" at 11 and
                // then at 14 yields "00:C0:EB:12:34:56".
                StringBuilder sb = new StringBuilder("00:C0:EB:").append(deviceInfo.sehName.substring(2));
                sb.insert(11, ":");
                sb.insert(14, ":");

                deviceInfo.macAddress = sb.toString();
            }

        }

        return deviceInfo;
    }
}
