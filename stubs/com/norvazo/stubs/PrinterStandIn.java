/*
 * Stand-in for a receipt printer on the LAN (ESC/POS over TCP, port 9100 by default; the CT-S and
 * CMP models of core.CsjPosPrinter / core.LoggingPrinter). It keeps every byte it receives and
 * answers the requests the library sends, from its own state: real-time status (DLE EOT n), the
 * model and maker queries (GS I C, GS I B) of the connect handshake, and the print-completion
 * request (GS ( H fn 48), which it answers once the data before it has arrived; the QR code
 * symbol size (GS ( k fn 82) from the stored data, module size and error correction level; and the
 * NV graphics key list and remaining capacity (GS ( L fn 64, 51) from the images it stores (NV
 * graphics, GS 8 L / GS ( L fn 67, or NV bit images, FS q). On UDP 161 it answers the network
 * status query (SNMP, community "public") with its real-time status bytes.
 * More answers are added as cases of answer().
 */
package com.norvazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterStandIn extends DeviceStandIn {
    /** Model name reported to GS I C, e.g. "CT-S801II" (a CT-S model) or "CMP-30II" (a CMP model). */
    public volatile String model;
    public volatile boolean offline;
    public volatile boolean drawerOpen;
    public volatile boolean coverOpen;
    public volatile boolean paperEnd;
    public volatile boolean paperNearEnd;
    private byte[] pending = new byte[0];
    /** NV graphics by key code ("01".."20") with their size in bytes, and the keys printed. */
    public final Map<String, Integer> nvImages = new ConcurrentSkipListMap<>();
    public final List<String> nvPrinted = new CopyOnWriteArrayList<>();
    private static final int NV_CAPACITY = 393216;
    /** QR code bytes per version 1..10 (byte mode) at error correction level L, M, Q, H. */
    private static final int[][] QR_BYTES = {{17, 14, 11, 7}, {32, 26, 20, 14}, {53, 42, 32, 24}, {78, 62, 46, 34},
            {106, 84, 60, 44}, {134, 106, 74, 58}, {154, 122, 86, 64}, {192, 152, 108, 84}, {230, 180, 130, 98},
            {271, 213, 151, 119}};
    private byte[] qrData = new byte[0];
    private int qrModule = 3;
    private int qrLevel = 48;

    public PrinterStandIn(String host, int port, String model) throws IOException {
        super(host, port, true);
        this.model = model;
        // the network status query reads the real-time status bytes DLE EOT 1 to 4
        status().setInfo(() -> new byte[] {(byte) status(1), (byte) status(2), (byte) status(3), (byte) status(4)});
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
            // DLE EOT n: one status byte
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
            // GS ( H 06 00 30 30 d1 d2 d3 d4: answer 37 22 d1 d2 d3 d4 00 once printed; with the
            // cover open or out of paper nothing prints, so no answer comes
            if (n < 11) {
                return -1;
            }
            if (!coverOpen && !paperEnd) {
                out.write(new byte[] {0x37, 0x22, b[i + 7], b[i + 8], b[i + 9], b[i + 10], 0});
            }
            return 11;
        }
        if (b[i] == 0x1D && n > 2 && (b[i + 1] == 0x28 && (b[i + 2] == 0x6B || b[i + 2] == 0x4C)
                || b[i + 1] == 0x38 && b[i + 2] == 0x4C)) {
            // GS ( k / GS ( L pL pH and GS 8 L p1 p2 p3 p4, then the p bytes of the function
            int head = b[i + 1] == 0x38 ? 7 : 5;
            if (n < head) {
                return -1;
            }
            long p = (b[i + 3] & 255) | (b[i + 4] & 255) << 8 | (head == 7 ? (b[i + 5] & 255L) << 16 | (b[i + 6] & 255L) << 24 : 0);
            if (n < head + p) {
                return -1;
            }
            function(b[i + 2], b, i + head, (int) p, out);
            return head + (int) p;
        }
        if (b[i] == 0x1C && n > 1 && b[i + 1] == 0x71) {
            // FS q k [xL xH yL yH d1..d(x*y*8)] for images 1..k: the NV bit images, all at once
            int pos = i + 3;
            for (int k = 1; n > 2 && k <= (b[i + 2] & 255); k++) {
                if (pos + 4 > b.length) {
                    return -1;
                }
                pos += 4 + ((b[pos] & 255) | (b[pos + 1] & 255) << 8) * ((b[pos + 2] & 255) | (b[pos + 3] & 255) << 8) * 8;
            }
            if (n < 3 || pos > b.length) {
                return -1;
            }
            nvImages.clear();
            for (int k = 1; k <= (b[i + 2] & 255); k++) {
                nvImages.put(String.format("%02d", k), 0);
            }
            return pos - i;
        }
        if (b[i] == 0x1C && n > 1 && b[i + 1] == 0x70) {
            // FS p k m: print NV bit image k
            if (n < 4) {
                return -1;
            }
            if (nvImages.containsKey(String.format("%02d", b[i + 2]))) {
                nvPrinted.add(String.format("%02d", b[i + 2]));
            }
            return 4;
        }
        if (b[i] == 0x1D && n > 1 && b[i + 1] == 0x76) {
            // GS v 0 m xL xH yL yH and the raster rows
            if (n < 8 || n < 8 + ((b[i + 4] & 255) | (b[i + 5] & 255) << 8) * ((b[i + 6] & 255) | (b[i + 7] & 255) << 8)) {
                return -1;
            }
            return 8 + ((b[i + 4] & 255) | (b[i + 5] & 255) << 8) * ((b[i + 6] & 255) | (b[i + 7] & 255) << 8);
        }
        return (b[i] == 0x10 || b[i] == 0x1D) && n < 3 ? -1 : 0;
    }

    /** One function of GS ( k (kind 'k', cn fn ...) or GS ( L / GS 8 L (kind 'L', m fn ...). */
    private void function(byte kind, byte[] b, int s, int p, OutputStream out) throws IOException {
        int fn = p > 1 ? b[s + 1] : 0;
        String key = p > 3 ? new String(b, s + 2, 2, StandardCharsets.US_ASCII) : "";
        if (kind == 0x6B && b[s] == 0x31) {
            if (fn == 0x50) {
                qrData = Arrays.copyOfRange(b, s + 3, s + p);
            } else if (fn == 0x43) {
                qrModule = b[s + 2];
            } else if (fn == 0x45) {
                qrLevel = b[s + 2];
            } else if (fn == 0x52) {
                // size: "76" width 1F height 1F printable('0'/'1') NUL
                int version = 1;
                while (version <= QR_BYTES.length && QR_BYTES[version - 1][(qrLevel - 48) & 3] < qrData.length) {
                    version++;
                }
                int dots = (17 + 4 * Math.min(version, QR_BYTES.length)) * qrModule;
                out.write(("76" + dots + "\u001f" + dots + "\u001f" + (version <= QR_BYTES.length ? "0" : "1") + "\0")
                        .getBytes(StandardCharsets.US_ASCII));
            }
        } else if (kind == 0x4C) {
            int used = nvImages.values().stream().mapToInt(Integer::intValue).sum();
            if (fn == 0x33) {
                out.write(("71" + (NV_CAPACITY - used) + "\0").getBytes(StandardCharsets.US_ASCII));
            } else if (fn == 0x40) {
                out.write(("7r@" + String.join("", nvImages.keySet()) + "\0").getBytes(StandardCharsets.US_ASCII));
            } else if (fn == 0x41) {
                nvImages.clear();
            } else if (fn == 0x42) {
                nvImages.remove(key);
            } else if (fn == 0x43 && p > 4) {
                nvImages.put(new String(b, s + 3, 2, StandardCharsets.US_ASCII), p);
            } else if (fn == 0x45 && nvImages.containsKey(key)) {
                nvPrinted.add(key);
            }
        }
    }

    private int status(int n) {
        if (n == 5) {
            // the CMP models' status byte: 2 drawer, 4 paper near end, 16 cover, 32 paper end, 128 offline
            return (drawerOpen ? 2 : 0) | (paperNearEnd ? 4 : 0) | (coverOpen ? 16 : 0) | (paperEnd ? 32 : 0)
                    | (offline ? 128 : 0);
        }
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
