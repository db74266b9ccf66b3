/*
 * Stand-in for a receipt printer on the LAN (ESC/POS over TCP, port 9100 by default; the CT-S and
 * CMP models of core.CsjPosPrinter / core.LoggingPrinter). It keeps every byte it receives and
 * answers the requests the library sends, from its own state: real-time status (DLE EOT n), the
 * model and maker queries (GS I C, GS I B) of the connect handshake, and the print-completion
 * request (GS ( H fn 48), which it answers once the data before it has arrived.
 * More answers are added as cases of answer().
 */
package com.norvazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PrinterStandIn extends DeviceStandIn {
    /** Model name reported to GS I C, e.g. "CT-S801II" (a CT-S model) or "CMP-30II" (a CMP model). */
    public volatile String model;
    public volatile boolean offline;
    public volatile boolean drawerOpen;
    public volatile boolean coverOpen;
    public volatile boolean paperEnd;
    public volatile boolean paperNearEnd;
    private byte[] pending = new byte[0];

    public PrinterStandIn(String host, int port, String model) throws IOException {
        super(host, port, false);
        this.model = model;
    }

    @Override
    protected void handle(byte[] data, int length, OutputStream out) throws IOException {
        byte[] b = Arrays.copyOf(pending, pending.length + length);
        System.arraycopy(data, 0, b, pending.length, length);
        int i = 0;
        while (i < b.length) {
            int used = answer(b, i, out);
            if (used < 0) {
                break;
            }
            i += Math.max(used, 1);
        }
        pending = Arrays.copyOfRange(b, i, b.length);
    }

    /**
     * Answers the request that starts at b[i]: returns the bytes it takes, 0 when none starts
     * there, or -1 when the request is not complete yet.
     */
    protected int answer(byte[] b, int i, OutputStream out) throws IOException {
        int n = b.length - i;
        if (b[i] == 0x10 && n > 1 && b[i + 1] == 0x04) {
            // DLE EOT n: one status byte; bits 0x12 are always set, bit 0x80 clear
            if (n < 3) {
                return -1;
            }
            out.write(status(b[i + 2]));
            return 3;
        }
        if (b[i] == 0x1D && n > 1 && b[i + 1] == 0x49) {
            // GS I n: printer information, '_' + text + NUL
            if (n < 3) {
                return -1;
            }
            if (b[i + 2] == 0x43) {
                out.write(info(model));
            } else if (b[i + 2] == 0x42) {
                out.write(info("CITIZEN"));
            }
            return 3;
        }
        if (b[i] == 0x1D && n > 2 && b[i + 1] == 0x28 && b[i + 2] == 0x48) {
            // GS ( H 06 00 30 30 d1 d2 d3 d4: answer 37 22 d1 d2 d3 d4 00 once printed
            if (n < 11) {
                return -1;
            }
            out.write(new byte[] {0x37, 0x22, b[i + 7], b[i + 8], b[i + 9], b[i + 10], 0});
            return 11;
        }
        return (b[i] == 0x10 || b[i] == 0x1D) && n < 3 ? -1 : 0;
    }

    private int status(int n) {
        int s = 0x12;
        switch (n) {
            case 1:
                s |= (drawerOpen ? 0x04 : 0) | (offline || coverOpen || paperEnd ? 0x08 : 0);
                break;
            case 2:
                s |= (coverOpen ? 0x04 : 0) | (paperEnd ? 0x20 : 0);
                break;
            case 4:
                s |= (paperNearEnd ? 0x0C : 0) | (paperEnd ? 0x60 : 0);
                break;
            default:
                break;
        }
        return s;
    }

    private static byte[] info(String text) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write('_');
        reply.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
        reply.write(0);
        return reply.toByteArray();
    }

    /** Usage: PrinterStandIn [host [port [model]]], default 127.0.0.1 9100 CT-S801II. */
    public static void main(String[] args) throws Exception {
        runForever(new PrinterStandIn(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 9100, args.length > 2 ? args[2] : "CT-S801II"));
    }
}
