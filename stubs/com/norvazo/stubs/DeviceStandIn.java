/*
 * Skeleton of the TCP device stand-ins in this folder (printer, line display, scanner, general
 * device, cash changer). It listens on a loopback address and port, serves one client at a time,
 * keeps every byte the client sent, and hands each chunk read to the device's handle method,
 * which answers as the device would. With a status responder it also answers the library's
 * network status query: 0 while no client is connected, 2 while one is.
 */
package com.norvazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class DeviceStandIn implements Closeable {
    public final String host;
    public final int port;
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final StatusResponder status;
    private volatile Socket client;
    private volatile boolean running = true;

    protected DeviceStandIn(String host, int port, boolean withStatus) throws IOException {
        this.host = host;
        this.port = port;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        status = withStatus ? new StatusResponder(host, code -> client != null ? 2 : 0) : null;
        Thread t = new Thread(this::acceptLoop, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    /** Answers one chunk of bytes the client sent. */
    protected abstract void handle(byte[] data, int length, OutputStream out) throws IOException;

    /** Called when a client connects, before anything is read. */
    protected void connected(OutputStream out) throws IOException {
    }

    private void acceptLoop() {
        while (running) {
            try (Socket s = server.accept()) {
                client = s;
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                connected(out);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    synchronized (received) {
                        received.write(buf, 0, n);
                    }
                    synchronized (this) {
                        handle(buf, n, out);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                // client gone or server closed
            } finally {
                client = null;
            }
        }
    }

    /** Every byte received so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.reset();
        }
    }

    public boolean isConnected() {
        return client != null;
    }

    /** Sends bytes to the connected client on the device's own initiative. */
    public synchronized void send(byte[] data) throws IOException {
        Socket s = client;
        if (s != null) {
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
        }
    }

    /** Drops the current client, as a device that goes away. */
    public void dropClient() throws IOException {
        Socket s = client;
        if (s != null) {
            s.close();
        }
    }

    public StatusResponder status() {
        return status;
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
        dropClient();
        if (status != null) {
            status.close();
        }
    }

    /** Keeps a stand-in started from main running until the process is stopped. */
    protected static void runForever(DeviceStandIn standIn) throws InterruptedException {
        System.out.println(standIn.getClass().getSimpleName() + " listening on " + standIn.host + ":" + standIn.port);
        Thread.currentThread().join();
    }
}
