/*
 * Receiving half of the discovery search, run on its own thread by DeviceDiscovery. Each pass
 * drains every socket in turn until a receive times out. A reply is accepted when it is at least
 * 188 bytes long, starts with the response signature and comes from an address not yet listed. Its
 * keyed fields are parsed into a BroadcastDevice and added to the owner's lists. The loop ends
 * when recvEnabled is cleared, the owner's timeout passes or a socket error occurs, and on exit it
 * clears both enable flags so the sender stops too.
 */
package com.norvazo.csjposlib.discovery;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

final class ReceiveWorker implements Runnable {
    private DeviceDiscovery owner = null;

    ReceiveWorker(DeviceDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.recvStatus = 1;
        this.owner.recvRunning = true;

        byte[] res = new byte[1024];

        // Wait for enabled
        while (!this.owner.recvEnabled) {
            // Spins while receiving is not yet enabled. It gives up only after startTime is set
            // and the timeout has passed; startDiscovery enables receiving before the thread
            // starts, so this loop is normally skipped.
            if (0 == this.owner.startTime)
                continue;
            if (System.currentTimeMillis() >= (this.owner.startTime + this.owner.timeoutSec * 1000))
                break;
        }

        try {
            do {
                // Stop when receiving is disabled
                if (!this.owner.recvEnabled)
                    break;

                // recvUdp.
                int recvSize;
                for (MulticastSocket socket: this.owner.sockets)
                {
                    recvSize = -1;
                    // recvSize starts at -1 so each socket is read at least once, and a timeout
                    // sets it to 0, which ends the drain of that socket.
                    while ((socket != null) && (recvSize != 0)) {
                        DatagramPacket packet = new DatagramPacket(res, res.length);

                        try {
                            socket.receive(packet);
                            recvSize = packet.getLength();
                        } catch (SocketTimeoutException e) {
                            // time out
                            recvSize = 0;
                        }

                        // Keeps only the received bytes; after a timeout this is an empty array
                        // and the length check rejects it.
                        byte[] responseData = Arrays.copyOf(packet.getData(), recvSize);

                        // Compare identifier and minimum response length
                        boolean isEqual = true;
                        if ((recvSize < 188) || (responseData.length < 188)) {
                            isEqual = false;
                        }
                        for (int i = 0; (i < DeviceDiscovery.responseSignature.length) && (isEqual == true); i++) {
                            if (DeviceDiscovery.responseSignature[i] != responseData[i]) {
                                isEqual = false;
                            }
                        }
                        if (isEqual) {
                            String ipAddress = packet.getAddress().getHostAddress();

                            // Check already discovered
                            if (!this.owner.foundHosts.isEmpty() && this.owner.foundHosts.contains(ipAddress)) {
                                continue;
                            }
                            this.owner.foundHosts.add(ipAddress);

                            BroadcastDevice device = new BroadcastDevice();
                            device.ipAddress = ipAddress;
                            // Each field is searched from just past the signature, and a missing
                            // field leaves that property null.
                            device.deviceName = DeviceDiscovery.parseField(responseData, DeviceDiscovery.responseSignatureLength, DeviceDiscovery.devKey, DeviceDiscovery.lineEnd);// get device name
                            device.version = DeviceDiscovery.parseField(responseData, DeviceDiscovery.responseSignatureLength, DeviceDiscovery.verKey, DeviceDiscovery.lineEnd);// get version
                            String macField = DeviceDiscovery.parseField(responseData, DeviceDiscovery.responseSignatureLength, DeviceDiscovery.macKey, DeviceDiscovery.lineEnd);// get MAC
                            if (macField != null) {
                                StringBuffer macAddr = new StringBuffer(macField);
                                // Inserts a colon every third position up to index 14. Example:
                                // "001122334455" gains colons at 2, 5, 8, 11 and 14 and becomes
                                // "00:11:22:33:44:55"; a shorter value gets fewer colons.
                                for (int iMac = 2; (iMac <= 15) && (iMac < macAddr.length()); iMac += 3) {
                                    macAddr.insert(iMac, ':');
                                }
                                device.macAddress = macAddr.toString();
                            }
                            device.configuredIpAddress = DeviceDiscovery.parseField(responseData, DeviceDiscovery.responseSignatureLength, DeviceDiscovery.ipKey, DeviceDiscovery.lineEnd);// get IP
                            device.hostName = DeviceDiscovery.parseField(responseData, DeviceDiscovery.responseSignatureLength, DeviceDiscovery.hostKey, DeviceDiscovery.lineEnd);// get HOST_NAME
                            device.serialNumber = DeviceDiscovery.parseField(responseData, DeviceDiscovery.responseSignatureLength, DeviceDiscovery.serialKey, DeviceDiscovery.lineEnd);// get SERIAL_NUM
                            // Records the first IPv4 address of the socket's outgoing interface as
                            // the local side that saw this device.
                            String[] localIpAddresses = DeviceDiscovery.getInterfaceIpv4Addresses(socket.getNetworkInterface());
                            if ((localIpAddresses != null) && !localIpAddresses[0].isEmpty()) {
                                device.localNicAddress = localIpAddresses[0];
                                StringBuilder sb = new StringBuilder();
                                sb.append("LocalIPAddress:").append(device.localNicAddress);
                            }
                            this.owner.foundDevices.add(device);
                        }
                    }// while data
                    // Set after each non-null socket is drained without error, so one clean pass
                    // leaves 0.
                    if (socket != null) {
                        this.owner.recvStatus = 0;
                    }
                }

                // Checked once per full pass over all sockets. With no traffic and two sockets, a
                // pass takes about 2 x 200 ms, so the search can run that much past the timeout.
                if (this.owner.startTime != 0) {
                    if (System.currentTimeMillis() >= (this.owner.startTime + (this.owner.timeoutSec * 1000)))
                        break;
                }
            }
            while (true);
        }
        catch (SocketException e) {
            Log.e("IF1_ET01", "recvUDP SocketException:" + e.getMessage());
            this.owner.recvStatus = 2003;
        }
        catch (IOException e) {
            Log.e("IF1_ET01", "recvUDP IOException:" + e.getMessage());
            this.owner.recvStatus = 2003;
        }
        finally {
            this.owner.recvEnabled = false;
            this.owner.sendEnabled = false;
        }

        this.owner.recvRunning = false;
    }
}
