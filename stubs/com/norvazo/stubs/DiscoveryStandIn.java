/*
 * Stands in for network printers that answer the library's LAN printer search
 * (discovery.PrinterSearcher): one printer per search protocol, each with its own name, address
 * and MAC. The queries come to one loopback address (the search setting, system property
 * "csjposlib.search.address") on UDP 22093 (DeviceDiscovery), 7303 (DeviceDiscovery2) and 427
 * (NetworkScanner); each printer checks the query and answers it from its own loopback address to
 * the query's source, as printers on a LAN answer a broadcast. Loopback only.
 */
package com.norvazo.stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DiscoveryStandIn implements Closeable {
    /** UDP port of each protocol: 0 = DeviceDiscovery, 1 = DeviceDiscovery2, 2 = NetworkScanner. */
    public static final int[] PORTS = {22093, 7303, 427};

    /** One printer: its protocol (index into PORTS), name (null: the reply carries none), address, MAC. */
    public static final class Printer {
        final int protocol;
        final String name, address, serial;
        final byte[] mac;

        public Printer(int protocol, String name, String address, String mac, String serial) {
            this.protocol = protocol;
            this.name = name;
            this.address = address;
            this.serial = serial;
            this.mac = new byte[6];
            String[] parts = mac.split(":");
            for (int i = 0; i < 6; i++) {
                this.mac[i] = (byte) Integer.parseInt(parts[i], 16);
            }
        }
    }

    private final List<DatagramSocket> sockets = new ArrayList<>();

    public DiscoveryStandIn(String queryAddress, Printer... printers) throws java.io.IOException {
        for (Printer p : printers) {
            DatagramSocket in = new DatagramSocket(new InetSocketAddress(queryAddress, PORTS[p.protocol]));
            DatagramSocket out = new DatagramSocket(new InetSocketAddress(p.address, 0));
            sockets.add(in);
            sockets.add(out);
            Thread t = new Thread(() -> serve(p, in, out), "DiscoveryStandIn-" + PORTS[p.protocol]);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Printer p, DatagramSocket in, DatagramSocket out) {
        byte[] buf = new byte[1024];
        try {
            while (true) {
                DatagramPacket q = new DatagramPacket(buf, buf.length);
                in.receive(q);
                byte[] query = Arrays.copyOf(q.getData(), q.getLength());
                byte[] reply = p.protocol == 0 ? answer22093(p, query) : p.protocol == 1 ? answer7303(p, query) : answer427(p, query);
                if (reply != null) {
                    out.send(new DatagramPacket(reply, reply.length, q.getSocketAddress()));
                }
            }
        } catch (java.io.IOException closed) {
            // socket closed
        }
    }

    private static final byte[] HEADER_22093 = {0x00, 0x0D, (byte) 0xAC, 0x00, 0x0D, (byte) 0xAC, 0x00, 0x01, 0x00, 0x00, 0x00};

    /** Query "00 0D AC 00 0D AC 00 01 00 00 00 *END* = CR LF"; reply: signature, KEY = value lines, at least 188 bytes. */
    static byte[] answer22093(Printer p, byte[] q) {
        if (q.length < HEADER_22093.length || !Arrays.equals(Arrays.copyOf(q, HEADER_22093.length), HEADER_22093)) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        if (p.name != null) {
            text.append("DEV = ").append(p.name).append("\r\n");
        }
        text.append("VER = 1.00\r\nMAC = ").append(hex(p.mac, "")).append("\r\nIP = ").append(p.address)
                .append("\r\nHOST_NAME = printer-").append(p.serial).append("\r\nSERIAL_NUM = ").append(p.serial).append("\r\n*END* = \r\n");
        ByteBuffer b = ByteBuffer.allocate(Math.max(188, 11 + text.length()));
        b.put(HEADER_22093).put(text.toString().getBytes(StandardCharsets.US_ASCII));
        b.put(6, (byte) 0xFF);
        return b.array();
    }

    /** Query "WHERE ARE YOU KC300" + MAC + six int32 LE date/time values + their sum; reply: "THIS IS KC300" + fixed fields. */
    static byte[] answer7303(Printer p, byte[] q) {
        ByteBuffer in = ByteBuffer.wrap(q).order(ByteOrder.LITTLE_ENDIAN);
        if (q.length != 53 || !new String(q, 0, 19, StandardCharsets.US_ASCII).equals("WHERE ARE YOU KC300")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += in.getInt(25 + 4 * i);
        }
        if (sum != in.getInt(49)) {
            return null;
        }
        ByteBuffer b = ByteBuffer.allocate(173).order(ByteOrder.LITTLE_ENDIAN);
        b.put("THIS IS KC300".getBytes(StandardCharsets.US_ASCII)).put(p.mac);
        b.put(field(p.serial, 16)).put(field(p.name, 20)).put(field(p.name, 32)).put(field("1.00", 8)).put(new byte[4]);
        b.put(p.mac).putInt(1).putInt(0).putInt(in.getInt(45)).putInt(1).putInt(125);
        return b.array();
    }

    /** Query: function 1 (service request) for "service:x-sehps://"; reply: function 2 with key=value; text. */
    static byte[] answer427(Printer p, byte[] q) {
        if (q.length < 16 || q[0] != 1 || q[1] != 1
                || !new String(q, 16, q.length - 16, StandardCharsets.US_ASCII).equals("service:x-sehps://")) {
            return null;
        }
        String sehName = "IC" + hex(Arrays.copyOfRange(p.mac, 3, 6), "");
        byte[] text = ("x-seh-product=" + p.name + ";x-seh-name=" + sehName + ";x-seh-mode=LAN;x-seh-ver=1.00;x-seh-nettype=wired;")
                .getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(20 + text.length);
        b.put((byte) 1).put((byte) 2).putShort((short) (20 + text.length)).put(new byte[2]).put(q, 6, 6);
        b.putShort((short) 0).putShort((short) 1).putShort((short) 0).putShort((short) text.length).put(text);
        return b.array();
    }

    private static byte[] field(String s, int length) {
        return Arrays.copyOf(String.valueOf(s).getBytes(StandardCharsets.US_ASCII), length);
    }

    private static String hex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(sb.length() > 0 ? separator : "").append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public void close() {
        for (DatagramSocket s : sockets) {
            s.close();
        }
    }

    /** Three printers, one per protocol, answering queries sent to the given address. */
    public static DiscoveryStandIn standard(String queryAddress) throws java.io.IOException {
        return new DiscoveryStandIn(queryAddress,
                new Printer(0, "CT-S801II", "127.0.0.8", "00:01:90:A1:00:01", "S801-0001"),
                new Printer(1, "CT-E351", "127.0.0.9", "00:01:90:B2:00:02", "E351-0002"),
                new Printer(2, "CT-S4500", "127.0.0.10", "00:C0:EB:0C:00:03", "S4500-0003"));
    }

    /** Runs the three printers; args: [queryAddress] (default 127.0.0.7). */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.7";
        try (DiscoveryStandIn standIn = standard(address)) {
            System.out.println("DiscoveryStandIn: queries to " + address + " UDP " + Arrays.toString(PORTS));
            Thread.currentThread().join();
        }
    }
}
