/*
 * Stand-in for the scanner-style event device that core.LoggingEventDevice listens to: TCP port
 * 9210 on its own loopback address, with the network status responder for the scanner's query
 * codes 3 and 2 (0 free, 2 connected; other codes get no answer). When told to scan, it sends
 * the code followed by its suffix (CR by default, as a scanner set up for CR; settable).
 * It takes no commands: bytes the host sends are only kept.
 */
package com.norvazo.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ScannerStandIn extends DeviceStandIn {
    private volatile byte[] suffix = {0x0D};
    private final StatusResponder responder;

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
        send(data);
    }

    @Override
    public void close() throws IOException {
        super.close();
        responder.close();
    }

    public static void main(String[] args) throws Exception {
        runForever(new ScannerStandIn(args.length > 0 ? args[0] : "127.0.0.4",
                args.length > 1 ? Integer.parseInt(args[1]) : 9210));
    }
}
