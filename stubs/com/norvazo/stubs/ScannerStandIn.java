/*
 * Stand-in for the scanner-style event device that core.LoggingEventDevice listens to: TCP port
 * 9210 on its own loopback address, with the network status responder for the scanner's query
 * codes 3 and 2 (0 free, 2 connected; other codes get no answer). When told to scan, it sends
 * the code followed by its suffix (CR by default, as a scanner set up for CR; settable).
 * It takes no commands: bytes the host sends are only kept. Over Bluetooth (serveFramed) the
 * scanned data goes out as 7F 'B' 'C' len16 packets.
 */
package com.norvazo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ScannerStandIn extends DeviceStandIn {
    private volatile byte[] suffix = {0x0D};
    private final StatusResponder responder;
    private volatile FramedLink framed;

    public ScannerStandIn(String host, int port) throws IOException {
        super(host, port, false);
        responder = new StatusResponder(host, code -> code == 3 || code == 2 ? (isConnected() ? 2 : 0) : -1);
    }

    @Override
    protected void handle(byte[] data, int length, OutputStream out) {
    }

    public void setSuffix(byte[] suffix) {
        this.suffix = suffix.clone();
    }

    /** Sends one scanned code to the connected host. */
    public void scan(String code) throws IOException {
        byte[] text = code.getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[text.length + suffix.length];
        System.arraycopy(text, 0, data, 0, text.length);
        System.arraycopy(suffix, 0, data, text.length, suffix.length);
        if (framed != null) {
            framed.write(FramedLink.frame('B', 'C', data));
        } else {
            send(data);
        }
    }

    /** Serves the scanner over a framed link (Bluetooth). */
    public void serveFramed(InputStream in, OutputStream out) {
        framed = new FramedLink(in, out, (c1, c2, payload) -> null);
    }

    @Override
    public void close() throws IOException {
        if (framed != null) {
            framed.close();
        }
        super.close();
        responder.close();
    }

    public static void main(String[] args) throws Exception {
        runForever(new ScannerStandIn(args.length > 0 ? args[0] : "127.0.0.4",
                args.length > 1 ? Integer.parseInt(args[1]) : 9210));
    }
}
