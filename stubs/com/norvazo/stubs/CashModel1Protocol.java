/*
 * Wire protocol of the model-1 cash changer (the library's cashchanger.DepositDevice,
 * new CashChanger(1)) for CashChangerStandIn. Host: 04 (EOT), 05 (ENQ: 06 back) and command
 * frames 02 11 cmd L1 L2 data 03 BCC (L = two nibbles '0'+n, BCC = XOR of 11..03). Device: 06
 * (ACK), 15 (NAK: bad frame), 18 (CAN: refused, e.g. too little cash, or unknown command) or a
 * data block 10 02 L1 L2 data 03 BCC (BCC = XOR of L1..03). Commands: 'H' status (22 bytes,
 * [2] '1' while a deposit is open), 'o' deposit counts, '2' cash counts (inventory, then the
 * collection box), 'F' begin deposit, '_' "><" fix / ">>" end into the inventory / ">=" end and
 * give back, '5' pay counts, 'm' pay an amount, 'p' collect into the box, 'r' clock, 's' sales
 * register, '0' reset. Count fields go 10000, 5000, 2000, 1000 (%03d), 500 .. 1 (%04d).
 */
package com.norvazo.stubs;

import static com.norvazo.stubs.CashModel0Protocol.block;
import static com.norvazo.stubs.CashChangerStandIn.COUNTING;
import static com.norvazo.stubs.CashChangerStandIn.IDLE;
import static com.norvazo.stubs.CashChangerStandIn.PAUSED;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class CashModel1Protocol implements CashChangerStandIn.Protocol {
    private static final byte ACK = 0x06, NAK = 0x15, CAN = 0x18;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** The collection box (second table of '2'), in the stand-in's denomination order. */
    public final int[] box = new int[10];
    public volatile long salesTotal;

    @Override
    public void connected(CashChangerStandIn device, OutputStream out) {
        pending.reset();
    }

    @Override
    public void handle(CashChangerStandIn d, byte[] data, int length, OutputStream out) throws IOException {
        pending.write(data, 0, length);
        byte[] b = pending.toByteArray();
        int i = 0;
        while (i < b.length) {
            if (b[i] == 0x05) {
                out.write(ACK);
            } else if (b[i] == 0x02) {
                int n = b.length - i < 5 ? 0 : (((b[i + 3] & 15) << 4) | (b[i + 4] & 15));
                if (b.length - i < 5 || b.length - i < n + 7) {
                    break;
                }
                byte bcc = 0;
                for (int k = i + 1; k < i + n + 6; k++) {
                    bcc ^= b[k];
                }
                boolean ok = b[i + 1] == 0x11 && b[i + n + 5] == 0x03 && bcc == b[i + n + 6];
                out.write(ok ? answer(d, (char) b[i + 2], new String(b, i + 5, n, StandardCharsets.US_ASCII)) : new byte[] {NAK});
                i += n + 6;
            }
            i++; // 04 (EOT) and stray bytes need no answer
        }
        pending.reset();
        pending.write(b, i, b.length - i);
    }

    private byte[] answer(CashChangerStandIn d, char cmd, String data) {
        synchronized (d) {
            try {
                return command(d, cmd, data);
            } catch (RuntimeException e) {
                return new byte[] {CAN}; // data the device cannot read
            }
        }
    }

    private byte[] command(CashChangerStandIn d, char cmd, String data) {
        switch (cmd) {
        case 'H':
            return block("00" + (d.depositState == IDLE ? '0' : '1') + "0000000000000000000");
        case 'o':
            return block(fields(d.deposit));
        case '2':
            String inventory = fields(d.inventory), collected = fields(box);
            return block(inventory.substring(0, 12) + collected.substring(0, 12)
                    + inventory.substring(12) + collected.substring(12));
        case 'F':
            d.beginDeposit();
            return new byte[] {ACK};
        case '_':
            if (d.depositState != COUNTING && d.depositState != PAUSED) {
                return new byte[] {CAN};
            }
            if (data.equals("><")) {
                d.depositState = PAUSED; // fixed: no more cash is counted
            } else {
                d.endDeposit(data.equals(">>"));
            }
            return new byte[] {ACK};
        case '5':
            return pay(d, counts(d, data, 0), null);
        case 'm':
            return pay(d, d.change(Integer.parseInt(data)), null);
        case 'p':
            return pay(d, counts(d, data, 1), box);
        case 'r':
            d.clock = data;
            return new byte[] {ACK};
        case 's':
            salesTotal += Integer.parseInt(data);
            return new byte[] {ACK};
        case '0':
            if (d.depositState != IDLE) {
                d.endDeposit(false);
            }
            return new byte[] {ACK};
        default:
            return new byte[] {CAN};
        }
    }

    /** Counts from the fields at offset; a field with markers ('?', '>') asks for all of that cash. */
    private static int[] counts(CashChangerStandIn d, String data, int offset) {
        int[] c = new int[10];
        for (int k = 0, p = offset; k < 10; p += k < 4 ? 3 : 4, k++) {
            String f = data.substring(p, p + (k < 4 ? 3 : 4));
            c[9 - k] = f.matches("[0-9]+") ? Integer.parseInt(f) : d.inventory[9 - k];
        }
        return c;
    }

    private static byte[] pay(CashChangerStandIn d, int[] counts, int[] into) {
        if (counts == null || !d.payOut(counts)) {
            return new byte[] {CAN};
        }
        for (int i = 0; into != null && i < 10; i++) {
            into[i] += counts[i];
        }
        return new byte[] {ACK};
    }

    private static String fields(int[] c) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < 10; k++) {
            s.append(String.format(k < 4 ? "%03d" : "%04d", c[9 - k]));
        }
        return s.toString();
    }
}
