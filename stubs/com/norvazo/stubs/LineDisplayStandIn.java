/*
 * Stand-in for the line display (two lines of 20 characters) that core.LoggingDevice drives:
 * TCP port 9200 on its own loopback address, with the network status responder (0 free,
 * 2 connected). It runs the display's command set (US/ESC control codes, cursor moves, text),
 * keeps the two lines it shows, the cursor and its settings, and answers the model query
 * GS I n with its model name. Over Bluetooth the same display is served on a FramedLink.
 */
package com.norvazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class LineDisplayStandIn extends DeviceStandIn {
    public static final String MODEL = "LD-2002";
    public static final int COLUMNS = 20;
    public static final int ROWS = 2;

    private final char[][] screen = new char[ROWS][COLUMNS];
    private byte[] pending = new byte[0];
    /** Cursor column and row, from 0. */
    public int x;
    public int y;
    /** 1 overwrite, 2 vertical scroll, 3 horizontal scroll. */
    public int mode = 1;
    /** Blink interval in 50 ms units (0 lit, 255 off), brightness level, cursor shown. */
    public int blink;
    public int brightness = 100;
    public int cursor = 1;
    public int reverse;
    public int codePage;
    public int charset;
    private FramedLink framed;

    public LineDisplayStandIn(String host, int port) throws IOException {
        super(host, port, true);
        clear();
    }

    /** The text shown on a line (0 or 1). */
    public synchronized String line(int row) {
        return new String(screen[row]);
    }

    @Override
    protected synchronized void handle(byte[] data, int length, OutputStream out) throws IOException {
        byte[] b = Arrays.copyOf(pending, pending.length + length);
        System.arraycopy(data, 0, b, pending.length, length);
        int i = 0;
        int n;
        while (i < b.length && (n = command(b, i, out)) > 0) {
            i += n;
        }
        pending = Arrays.copyOfRange(b, i, b.length);
    }

    /** Runs one command at b[i]; returns the bytes it took, 0 if it is not complete yet. */
    private int command(byte[] b, int i, OutputStream out) throws IOException {
        int left = b.length - i;
        int c = b[i] & 0xFF;
        int k = left > 1 ? b[i + 1] & 0xFF : -1;
        int v = left > 2 ? b[i + 2] & 0xFF : -1;
        switch (c) {
            case 0x1F: // US
                if (k == 0x01 || k == 0x02 || k == 0x03) {
                    mode = k;
                    return 2;
                }
                if (k == 0x0A) {
                    y = Math.max(0, y - 1);
                    return 2;
                }
                if (k == 0x24) {
                    if (left < 4) {
                        return 0;
                    }
                    x = Math.min(COLUMNS, Math.max(1, v)) - 1;
                    y = Math.min(ROWS, Math.max(1, b[i + 3] & 0xFF)) - 1;
                    return 4;
                }
                if (k < 0 || v < 0) {
                    return 0;
                }
                if (k == 0x45) {
                    blink = v;
                } else if (k == 0x58) {
                    brightness = v;
                } else if (k == 0x43) {
                    cursor = v;
                } else if (k == 0x72) {
                    reverse = v;
                } else {
                    return 2;
                }
                return 3;
            case 0x1B: // ESC
                if (k == 0x40) {
                    clear();
                    mode = 1;
                    blink = 0;
                    reverse = 0;
                    codePage = 0;
                    charset = 0;
                    return 2;
                }
                if (k != 0x74 && k != 0x52) {
                    return k < 0 ? 0 : 2;
                }
                if (v < 0) {
                    return 0;
                }
                if (k == 0x74) {
                    codePage = v;
                } else {
                    charset = v;
                }
                return 3;
            case 0x1D: // GS I n: model
                if (v < 0) {
                    return 0;
                }
                if (k == 0x49) {
                    out.write(MODEL.getBytes(StandardCharsets.US_ASCII));
                }
                return 3;
            case 0x0C:
                clear();
                return 1;
            case 0x18:
                Arrays.fill(screen[y], ' ');
                x = 0;
                return 1;
            case 0x08:
                if (x > 0) {
                    x--;
                } else if (y > 0) {
                    y--;
                    x = COLUMNS - 1;
                }
                return 1;
            case 0x09:
                advance();
                return 1;
            case 0x0A:
                if (y < ROWS - 1) {
                    y++;
                } else if (mode == 2) {
                    scroll();
                }
                return 1;
            case 0x0D:
                x = 0;
                return 1;
            default:
                if (c >= 0x20) {
                    screen[y][x] = (char) c;
                    advance();
                }
                return 1;
        }
    }

    private void advance() {
        if (++x < COLUMNS) {
            return;
        }
        if (mode == 3) {
            System.arraycopy(screen[y], 1, screen[y], 0, COLUMNS - 1);
            screen[y][COLUMNS - 1] = ' ';
            x = COLUMNS - 1;
            return;
        }
        x = 0;
        if (y < ROWS - 1) {
            y++;
        } else if (mode == 2) {
            scroll();
        } else {
            y = 0;
        }
    }

    private void scroll() {
        System.arraycopy(screen[1], 0, screen[0], 0, COLUMNS);
        Arrays.fill(screen[1], ' ');
    }

    private void clear() {
        for (char[] row : screen) {
            Arrays.fill(row, ' ');
        }
        x = 0;
        y = 0;
    }

    /** Serves the display over a framed link (Bluetooth): "D0" packets run as commands. */
    public FramedLink serveFramed(InputStream in, OutputStream out) {
        framed = new FramedLink(in, out, (c1, c2, payload) -> {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (c1 == 'D') {
                handle(payload, payload.length, answer);
            }
            return answer.size() > 0 ? FramedLink.frame('D', 'T', answer.toByteArray()) : null;
        });
        return framed;
    }

    @Override
    public void close() throws IOException {
        if (framed != null) {
            framed.close();
        }
        super.close();
    }

    public static void main(String[] args) throws Exception {
        runForever(new LineDisplayStandIn(args.length > 0 ? args[0] : "127.0.0.3",
                args.length > 1 ? Integer.parseInt(args[1]) : 9200));
    }
}
