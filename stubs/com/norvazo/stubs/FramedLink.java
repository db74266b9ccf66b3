/*
 * Bluetooth side of the display and scanner stand-ins: the RFCOMM link that the library opens
 * through Robolectric's BluetoothSocket shadow is a pair of pipes, and on it every packet is
 * framed. It reads the host's packets (7E len16 c1 c2 payload: "D0" data, "GU" status request,
 * "SP" restart) and hands each to the device; answers go back framed as 7F c1 c2 len16 payload.
 * While served, the link answers the status request with 7F 'G' 'U' 00 01 03 (ready).
 */
package com.norvazo.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FramedLink implements Closeable {
    /** A device on the link: answers one host packet (null: no answer). */
    public interface Device {
        byte[] packet(int c1, int c2, byte[] payload) throws IOException;
    }

    private final InputStream in;
    private final OutputStream out;
    private final Device device;
    private volatile boolean running = true;

    public FramedLink(InputStream in, OutputStream out, Device device) {
        this.in = in;
        this.out = out;
        this.device = device;
        Thread t = new Thread(this::serve, "FramedLink");
        t.setDaemon(true);
        t.start();
    }

    /** A packet from the device: 7F c1 c2 len16 payload. */
    public static byte[] frame(int c1, int c2, byte[] payload) {
        byte[] b = new byte[payload.length + 5];
        b[0] = 0x7F;
        b[1] = (byte) c1;
        b[2] = (byte) c2;
        b[3] = (byte) (payload.length >> 8);
        b[4] = (byte) payload.length;
        System.arraycopy(payload, 0, b, 5, payload.length);
        return b;
    }

    /** Sends bytes to the host on the device's own initiative. */
    public synchronized void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    private void serve() {
        try {
            while (running) {
                if (next() != 0x7E) {
                    continue;
                }
                int len = next() << 8 | next();
                int c1 = next();
                int c2 = next();
                byte[] payload = new byte[len];
                for (int i = 0; i < len; i++) {
                    payload[i] = (byte) next();
                }
                byte[] answer = c1 == 'G' && c2 == 'U' ? new byte[] {0x7F, 'G', 'U', 0, 1, 3}
                        : device.packet(c1, c2, payload);
                if (answer != null) {
                    write(answer);
                }
            }
        } catch (IOException e) {
            // link closed
        }
    }

    /** The next byte of a pipe whose writing thread may come and go. */
    private int next() throws IOException {
        while (running) {
            try {
                int c = in.read();
                if (c < 0) {
                    break;
                }
                return c;
            } catch (IOException e) {
                // "Write end dead": no writer thread alive at the moment
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        throw new IOException("closed");
    }

    @Override
    public void close() {
        running = false;
    }
}
