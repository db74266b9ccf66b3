/*
 * Sending half of the discovery search, run on its own thread by DeviceDiscovery. Each round sends
 * discoverPacket from every open socket to every broadcast address, then sleeps sendIntervalMs.
 * Rounds continue while sendEnabled is set, sockets exist and the receiver is still running.
 * firstSendDone is set after a send and again on exit, which releases the wait in startDiscovery.
 * Any failure sets sendStatus to 2002, and on exit both enable flags are cleared, so the receiver
 * stops as well.
 */
package com.norvazo.csjposlib.discovery;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

final class SendWorker implements Runnable {
    private DeviceDiscovery owner = null;

    SendWorker(DeviceDiscovery owner) {
        this.owner = owner;
    }

    /**
     * Sending Broadcast UDP packet.
     */
    @Override
    public final void run() {
        this.owner.sendStatus = 0;
        this.owner.sendRunning = true;
        this.owner.firstSendDone = false;

        InetSocketAddress sockAddr;
        int sendPort = this.owner.sendPort;
        byte[] sendData = DeviceDiscovery.discoverPacket;
        DatagramPacket sendPacket;

        try {
            // Requiring recvRunning stops sending once the receiver has ended, for example after
            // its timeout.
            while (this.owner.sendEnabled && (this.owner.sockets != null) && (this.owner.recvRunning)) {
                for (MulticastSocket socket : this.owner.sockets) {
                    if (socket != null) {
                        // send to broadcast
                        for (String bcAddr : DeviceDiscovery.getBroadcastAddresses()) {
                            // send to broadcast address
                            sockAddr = new InetSocketAddress(bcAddr, DeviceDiscovery.DISCOVER_PORT);
                            sendPacket = new DatagramPacket(sendData, sendData.length, sockAddr);
                            socket.send(sendPacket);

                            // Clear error status
                            this.owner.sendStatus = 0;
                            this.owner.firstSendDone = true;
                        }
                    }
                }
                // Wait for next send
                Thread.sleep(this.owner.sendIntervalMs);
            }
        } catch (InterruptedException e) {
            Log.e("IF1_ET01", "sendUDP InterruptedException:" + e.getMessage());
            this.owner.sendStatus = 2002;
        } catch (SocketException e) {
            Log.e("IF1_ET01", "sendUDP SocketException:" + e.getMessage());
            this.owner.sendStatus = 2002;
        } catch (IOException e) {
            Log.e("IF1_ET01", "sendUDP IOException:" + e.getMessage());
            this.owner.sendStatus = 2002;
        } finally {
            // Set even on failure so startDiscovery never waits forever for the first send.
            this.owner.firstSendDone = true;
            this.owner.recvEnabled = false;
            this.owner.sendEnabled = false;
        }

        this.owner.sendRunning = false;
    }
}
