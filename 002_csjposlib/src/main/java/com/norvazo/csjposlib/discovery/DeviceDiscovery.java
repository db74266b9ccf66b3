/*
 * Finds network devices by UDP broadcast on DISCOVER_PORT. startDiscovery opens one
 * MulticastSocket per eligible local IPv4 address, starts a ReceiveWorker and then a SendWorker on
 * their own threads, and polls until the sender reports its first send. Both workers share this
 * object's fields: the socket array, the volatile enable and running flags, the two status codes
 * and the two result lists. The sender repeats the discovery packet while its flags allow, and the
 * receiver adds matching replies to foundHosts and foundDevices until timeoutSec has passed since
 * startTime. stopDiscovery clears the flags, joins both threads and closes the sockets.
 */
package com.norvazo.csjposlib.discovery;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public final class DeviceDiscovery {
    static final int DISCOVER_PORT = 22093;

    /**
     * Parsed replies, one BroadcastDevice per accepted source address, appended by ReceiveWorker
     * and emptied at the start of each startDiscovery.
     */
    ArrayList foundDevices;

    /**
     * Source IP strings of accepted replies. ReceiveWorker checks this list to drop repeat replies
     * from the same host, and adds an address before adding its device to foundDevices.
     */
    ArrayList foundHosts;

    /**
     * Pause in milliseconds between SendWorker broadcast rounds.
     */
    int sendIntervalMs;
    /**
     * Set to 0 by SendWorker when it starts and after each send, and to 2002 when it fails; 2000
     * until the sender first runs.
     */
    int sendStatus;
    /**
     * Set to 1 when ReceiveWorker starts, 0 after each socket is drained, and 2003 on a socket
     * error; 2000 until the receiver first runs.
     */
    int recvStatus;

    private Thread sendThread;
    private Thread recvThread;

    /**
     * Payload that SendWorker broadcasts, unchanged, in every round.
     */
    static final byte[] discoverPacket = new byte[]{
            0x00,
            0x0D, (byte) 0xAC, 0x00,
            0x0D, (byte) 0xAC, 0x00, 0x01,
            0x00, 0x00, 0x00,
            0x2A, 0x45, 0x4E, 0x44, 0x2A, 0x20, 0x3D, 0x20,
            0x0D, 0x0A
    };

    /**
     * Set by SendWorker after a successful send and again when it exits, so the wait loop in
     * startDiscovery ends even if sending fails.
     */
    volatile boolean firstSendDone;

    int sendPort;
    /**
     * The enable flags are stop requests read by the worker loops, and the running flags report
     * whether a loop is still active; all four are volatile because they are written and read on
     * different threads.
     */
    volatile boolean recvEnabled;
    volatile boolean recvRunning;
    volatile boolean sendEnabled;
    volatile boolean sendRunning;
    /**
     * Zero until startDiscovery records the wall-clock start; ReceiveWorker's timeout is measured
     * from this value.
     */
    long startTime;
    int timeoutSec;

    private int bindPort;
    /**
     * One socket per address from getLocalIpv4Addresses, in the same order; null when no search is
     * open.
     */
    MulticastSocket[] sockets;
    /**
     * Receive timeout per call. A timeout ends the drain of one socket, so with no traffic each
     * pass over the sockets takes about this long per socket.
     */
    private int soTimeoutMs;

    /**
     * A reply is accepted only if it begins with exactly these bytes.
     */
    static final byte[] responseSignature = new byte[]{
            0x00,
            0x0D, (byte) 0xAC, 0x00,
            0x0D, (byte) 0xAC, (byte) 0xFF, 0x01,
            0x00, 0x00, 0x00
    };

    private static final byte[] requestHeader2 = new byte[]{
            0x00,
            0x0D, (byte) 0xAC, 0x00,
            0x0D, (byte) 0xAC, 0x00, 0x02,
            0x00, 0x00, 0x00
    };

    private static final byte[] responseSignature2 = new byte[]{
            0x00,
            0x0D, (byte) 0xAC, 0x00,
            0x0D, (byte) 0xAC, (byte) 0xFF, 0x02,
            0x00, 0x00, 0x00
    };

    private static final byte[] requestHeader3 = new byte[]{
            0x00,
            0x0D, (byte) 0xAC, 0x00,
            0x0D, (byte) 0xAC, 0x00, 0x03,
            0x00, 0x00, 0x00
    };

    private static final byte[] responseSignature3 = new byte[]{
            0x00,
            0x0D, (byte) 0xAC, 0x00,
            0x0D, (byte) 0xAC, (byte) 0xFF, 0x03,
            0x00, 0x00, 0x00
    };

    /**
     * Also the offset where field parsing starts, so keys are never matched inside the signature.
     */
    static final int responseSignatureLength = responseSignature.length;
    /**
     * End marker passed to parseField for every field value.
     */
    static final byte[] lineEnd = new byte[]{0x0D, 0x0A};

    /**
     * Each key includes its trailing " = ", so the value found by parseField starts right after
     * the key.
     */
    static final byte[] devKey = new byte[]{'D', 'E', 'V', ' ', '=', ' '};// DEV =
    static final byte[] verKey = new byte[]{'V', 'E', 'R', ' ', '=', ' '};// VER =
    static final byte[] macKey = new byte[]{'M', 'A', 'C', ' ', '=', ' '};// MAC =
    private static final byte[] enetSpeedKey = new byte[]{'E', 'N', 'E', 'T', '_', 'S', 'P', 'D', ' ', '=', ' '};// ENET_SPD =
    private static final byte[] dhcpKey = new byte[]{'D', 'H', 'C', 'P', ' ', '=', ' '};// DHCP =
    static final byte[] ipKey = new byte[]{'I', 'P', ' ', '=', ' '};// IP =
    private static final byte[] ipMask = new byte[]{'S', 'U', 'B', 'N', 'E', 'T', '_', 'M', 'A', 'S', 'K', ' ', '=', ' '};// SUBNET_MASK =
    private static final byte[] gwKey = new byte[]{'G', 'A', 'T', 'E', 'W', 'A', 'Y', ' ', '=', ' '};// GATEWAY =
    private static final byte[] ipDefaultKey = new byte[]{'I', 'P', '_', 'D', 'F', 'L', 'T', ' ', '=', ' '};// IP_DFLT =
    private static final byte[] nmpSrv = new byte[]{'S', 'N', 'M', 'P', '_', 'S', 'E', 'R', 'V', 'E', 'R', ' ', '=', ' '};// SNMP_SERVER =
    private static final byte[] nmpComm = new byte[]{'S', 'N', 'M', 'P', '_', 'C', 'O', 'M', 'M', 'U', 'N', 'I', 'T', 'Y', ' ', '=', ' '};// SNMP_COMMUNITY =
    private static final byte[] nmpPort = new byte[]{'S', 'N', 'M', 'P', '_', 'P', 'O', 'R', 'T', ' ', '=', ' '};// SNMP_PORT =
    private static final byte[] nmpUser = new byte[]{'S', 'N', 'M', 'P', '_', 'U', 'S', 'E', 'R', ' ', '=', ' '};// SNMP_USER =
    private static final byte[] nmpPass = new byte[]{'S', 'N', 'M', 'P', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D', ' ', '=', ' '};// SNMP_PASSWORD =
    private static final byte[] pntPort = new byte[]{'P', 'R', 'N', 'T', '_', 'P', 'O', 'R', 'T', ' ', '=', ' '};// PRNT_PORT =
    private static final byte[] printReceiveTimeoutKey = new byte[]{'P', 'R', 'N', 'T', '_', 'R', 'C', 'V', '_', 'T', 'M', 'O', ' ', '=', ' '};// PRNT_RCV_TMO =
    private static final byte[] manufacturerKey = new byte[]{'M', 'A', 'N', 'U', 'F', 'A', 'C', 'T', 'U', 'R', 'E', 'R', ' ', '=', ' '};// MANUFACTURER =
    static final byte[] hostKey = new byte[]{'H', 'O', 'S', 'T', '_', 'N', 'A', 'M', 'E', ' ', '=', ' '};// HOST_NAME =
    static final byte[] serialKey = new byte[]{'S', 'E', 'R', 'I', 'A', 'L', '_', 'N', 'U', 'M', ' ', '=', ' '};// SERIAL_NUM =

    private static final byte[] endKey = new byte[]{'*', 'E', 'N', 'D', '*', ' ', '=', ' '};// *END* =

    /**
     * Defaults: a 10 s search, 200 ms receive timeout, 1200 ms send interval, DISCOVER_PORT for
     * bind and send, and status 2000 for both workers until they run.
     */
    public DeviceDiscovery() {
        this.sockets = null;
        this.recvEnabled = false;
        this.recvRunning = false;
        this.sendEnabled = false;
        this.sendRunning = false;
        this.firstSendDone = false;
        this.timeoutSec = 10; // 10sec
        this.soTimeoutMs = 200;
        this.sendIntervalMs = 1200;
        this.startTime = 0;
        this.bindPort = DISCOVER_PORT;
        this.sendPort = DISCOVER_PORT;
        this.recvStatus = 2000;
        this.sendStatus = 2000;
        this.foundHosts = new ArrayList();
        this.foundDevices = new ArrayList();
    }

    /**
     * ReceiveWorker stops once timeoutSec * 1000 ms have passed since startTime; with 0 it stops
     * after its first full pass over the sockets.
     */
    public final void setTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    /**
     * waitTime must have at least one slot. It is set to 0 when hosts are known, and otherwise to
     * 1500 if both statuses are 0 or 2000 if not; the result is a fresh array copied from the
     * list.
     */
    public final String[] getFoundHosts(int[] waitTime) {
        waitTime[0] = 0;
        if (foundHosts == null || foundHosts.size() == 0) {
            if (this.sendStatus == 0 && this.recvStatus == 0) {
                waitTime[0] = 1500;
            } else {
                waitTime[0] = 2000;
            }
            return new String[]{};
        }
        return (String[]) foundHosts.toArray(new String[0]);
    }

    /**
     * Returns a new array of the devices found so far, or an empty array when none are listed.
     */
    public final BroadcastDevice[] getDevices() {
        int[] waitTime = new int[1];
        waitTime[0] = 0;
        if (foundDevices == null || foundDevices.size() == 0) {
            if (this.sendStatus == 0 && this.recvStatus == 0) {
                waitTime[0] = 1500;
            } else {
                waitTime[0] = 2000;
            }
            return new BroadcastDevice[]{};
        }
        return (BroadcastDevice[]) foundDevices.toArray(new BroadcastDevice[0]);
    }

    /**
     * Scans res from skip for the first full match of key, then for the first later match of end,
     * and returns the bytes in between as trimmed text. It returns null when the key or the end
     * marker is never found. Example: with bytes "DEV = ABC" followed by the end marker, the value
     * start is the index just past the key and the result is "ABC"; "DEV = " directly followed by
     * the marker gives "".
     */
    static String parseField(byte[] res, int skip, byte[] key, byte[] end) {
        boolean isData = false;
        int startIndex = 0;
        int keyChk = 0;// key check
        int endChk = 0;// end check

        for (int iData = skip; iData < res.length; iData++) {
            if (isData == false) {
                for (int iKey = 0; iKey < key.length; iKey++) {
                    // A key that would run past the end of the buffer cannot match here, so the
                    // inner loop stops.
                    if (iData + key.length > res.length) break;
                    if (res[iData + iKey] == key[iKey]) {
                        keyChk++;
                    } else {
                        keyChk = 0;
                        break;
                    }
                    if (keyChk == key.length) {
                        isData = true;// set flag
                        startIndex = iData + key.length;
                        keyChk = 0;
                        break;
                    }
                }
            }
            else {
                for (int iKey = 0; iKey < end.length; iKey++) {
                    if (iData + end.length > res.length) break;
                    if (res[iData + iKey] == end[iKey]) {
                        endChk++;
                    } else {
                        endChk = 0;
                        break;
                    }
                    if (endChk == end.length) {
                        return new String(res, startIndex, iData - startIndex).trim();
                    }
                }
            }
        }
        return null;
    }

    /**
     * True while either worker has not yet reported that its loop has ended.
     */
    public final boolean isRunning() {
        return this.recvRunning || this.sendRunning;
    }

    /**
     * Returns 0 when no eligible local address exists or the first send succeeded, 2002 when
     * socket setup fails, and otherwise the sender's status.
     */
    public final int startDiscovery() {
        // Clear previous list
        foundHosts.clear();
        foundDevices.clear();

        try {
            // Sockets are built only when none are open, so sockets left open by a run that was
            // not stopped are reused as they are.
            if (this.sockets == null || this.sockets[0] == null) {
                String[] addresses = DeviceDiscovery.getLocalIpv4Addresses();
                int length = addresses.length;
                // Nothing to search from: no sockets are made and no threads start.
                if (length == 0)
                    return 0;

                this.sockets = new MulticastSocket[length];
                int socketIdx = 0;
                for (String address : addresses) {
                    // create Multicast socket
                    try {
                        // Binding to DISCOVER_PORT lets the socket receive replies sent to that
                        // port; if the bind throws, an unbound socket is used instead.
                        this.sockets[socketIdx] = new MulticastSocket(this.bindPort);
                    }
                    catch (IOException e) {
                        this.sockets[socketIdx] = new MulticastSocket(null);
                    }

                    // Set options for UDP communication.
                    this.sockets[socketIdx].setReuseAddress(true);
                    this.sockets[socketIdx].setBroadcast(true);
                    this.sockets[socketIdx].setSoTimeout(this.soTimeoutMs);

                    InetAddress interfaceAddr = InetAddress.getByName(address);
                    // Selects the local interface that this socket's packets leave from.
                    this.sockets[socketIdx].setInterface(interfaceAddr);

                    // send a one-byte packet to the broadcast address
                    String[] bcAddr = DeviceDiscovery.getBroadcastAddresses();
                    byte[] sendData = new byte[1];
                    sendData[0] = 0;
                    // If this send fails, the catch below closes every socket built so far.
                    InetSocketAddress bcSockAddr = new InetSocketAddress(bcAddr[0], DISCOVER_PORT);
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, bcSockAddr);

                    this.sockets[socketIdx].send(sendPacket);
                    socketIdx++;
                }
            }
        } catch (Exception e) {
            // Any failure while building sockets aborts the start with 2002 and starts no thread.
            Log.e("IF1_ET01", "Socket:" + e.getMessage());
            // Also resets sockets to null, so the next start builds them again.
            this.closeSockets();
            return 2002;
        }

        // Create ReceiveUDP Thread.
        this.recvEnabled = false;
        // The receiver starts first so it is already listening when the first broadcast goes out
        // and early replies are not lost. Its running flag is set here, as SendWorker sends only
        // while it is set, however late the receiver thread gets to run.
        this.recvThread = new Thread(new ReceiveWorker(this));
        // Set before start so the receiver skips its initial wait loop; recvRunning is set here
        // too, because SendWorker only sends while it is true.
        this.recvEnabled = true;
        this.recvRunning = true;
        this.recvThread.start();

        // wait 10ms before starting the sender thread
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Log.e("IF1_ET01", e.getMessage());
        }

        // Create SendUDP Thread
        this.sendEnabled = false;
        this.sendThread = new Thread(new SendWorker(this));
        this.sendEnabled = true;
        this.sendThread.start();

        // start timeout

        this.startTime = System.currentTimeMillis();

        // wait for first send
        while (this.firstSendDone == false) {
            // Polls every 100 ms. An interrupt is only logged and polling continues.
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Log.e("IF1_ET01", e.getMessage());
            }
        }
        // On a send failure the receiver is told to stop, and the caller gets the sender's nonzero
        // status.
        if (this.sendStatus != 0) {
            this.recvEnabled = false;
            return this.sendStatus;
        }
        return this.sendStatus;
    }

    public final int stopDiscovery() {
        // Read before the workers are stopped, so the caller gets the receive status from the
        // search itself.
        int result = this.recvStatus;

        // Send disable
        if (this.sendThread != null) {
            try {
                this.sendEnabled = false;
                // Waits at most 2 s. The sender sleeps up to sendIntervalMs between rounds, so
                // with the default 1200 ms it normally exits within this wait.
                this.sendThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("IF1_ET01", "m_sendThred.join()" + e.getMessage());
            } finally {
                // Cleared even if the thread is still alive when the join times out, so isRunning
                // reports false after stopDiscovery.
                this.sendRunning = false;
            }
        }

        // stop receive
        if (this.recvThread != null) {
            try {
                this.recvEnabled = false;
                this.recvThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("IF1_ET01", "m_recvThred.join():" + e.getMessage());
            } finally {
                this.recvRunning = false;
            }
        }

        // Done after both joins so the workers stop before their sockets close.
        this.closeSockets();
        return result;
    }

    /**
     * Sets sockets to null afterwards, which makes the next startDiscovery build new ones.
     */
    private void closeSockets() {
        if (this.sockets != null) {
            for (MulticastSocket socket : this.sockets) {
                if (socket != null) {
                    socket.close();
                }
            }
            this.sockets = null;
        }
    }

    static String[] getBroadcastAddresses() {
        ArrayList ret = new ArrayList();
        ret.add(System.getProperty(PrinterSearcher.SEARCH_ADDRESS, "255.255.255.255"));
        return (String[]) ret.toArray(new String[0]);
    }

    /**
     * Lists the non-loopback IPv4 addresses of one interface (the loopback ones while
     * PrinterSearcher.SEARCH_ADDRESS is set); on any error the addresses collected
     * before it are still returned.
     */
    public static String[] getInterfaceIpv4Addresses(NetworkInterface networkInterface) {
        String hostAddress;
        ArrayList ret = new ArrayList();
        try {
            Enumeration addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress inetAddr = (InetAddress) addresses.nextElement();
                // Keeps addresses whose loopback flag equals PrinterSearcher.onLoopback() and
                // whose text parses as IPv4.
                if (inetAddr.isLoopbackAddress() == PrinterSearcher.onLoopback() && isIpv4Address(hostAddress = inetAddr.getHostAddress())) {
                    ret.add(inetAddr.getHostAddress());
                    StringBuilder sb = new StringBuilder();
                    sb.append("getLocalIpv4Address:[").append(inetAddr.getHostAddress()).append("]");
                }
            }
        } catch (Exception e) {
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return (String[]) ret.toArray(new String[0]);
    }

    // Get all non-loopback IPv4 addresses of all interfaces (only loopback ones while the search
    // setting of PrinterSearcher.SEARCH_ADDRESS is set)
    private static String[] getLocalIpv4Addresses() {
        ArrayList ret = new ArrayList();
        // A SocketException ends the scan; addresses gathered before it are still returned.
        try {
            // Get Local IP addresses
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface enumNetworkInterface = (NetworkInterface) interfaces.nextElement();
                Enumeration addresses = enumNetworkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddr = (InetAddress) addresses.nextElement();
                    String hostAddress;
                    if (inetAddr.isLoopbackAddress() == PrinterSearcher.onLoopback() && isIpv4Address(hostAddress = inetAddr.getHostAddress())) {
                        ret.add(inetAddr.getHostAddress());
                        StringBuilder sb = new StringBuilder();
                        sb.append("getLocalIpv4Address:[").append(inetAddr.getHostAddress()).append("]");
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return (String[]) ret.toArray(new String[0]);
    }

    /**
     * Reports true only when the text resolves to an Inet4Address; any exception gives false.
     * getByName parses a literal IP string without a name lookup.
     */
    private static boolean isIpv4Address(String hostAddr) {
        try {
            InetAddress inetAddr = InetAddress.getByName(hostAddr);
            return Inet4Address.class.isInstance(inetAddr);
        } catch (Exception ex) {
            return false;
        }
    }

}
