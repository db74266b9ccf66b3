/*
 * Wire protocol of the model-0 cash changer (the library's CashChangerDevice, new CashChanger())
 * for CashChangerStandIn. Host: 04 (EOT), 05 (ENQ: one status byte back) and command frames
 * 02 11 cmd L1 L2 data 03 BCC (L = two nibbles '0'+n, BCC = XOR of 11..03). Device: 06 (ACK),
 * 15 (NAK: bad frame or unknown command), 18 (CAN: refused) or a data block
 * 10 02 L1 L2 data 03 BCC (BCC = XOR of L1..03). Count fields are %03d; unit states in the status
 * block: '0' empty, '1' near empty (fewer than 5), '2' normal (the stand-in's own thresholds).
 */
package com.norvazo.stubs;

import static com.norvazo.stubs.CashChangerStandIn.COUNTING;
import static com.norvazo.stubs.CashChangerStandIn.IDLE;
import static com.norvazo.stubs.CashChangerStandIn.PAUSED;
import static com.norvazo.stubs.CashChangerStandIn.SUPPLYING;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class CashModel0Protocol implements CashChangerStandIn.Protocol {
    private static final byte ACK = 0x06, NAK = 0x15, CAN = 0x18;
    /** Denomination indexes in the order of the payout/collect fields: 2000,10000,5000,1000,500..1. */
    private static final int[] PAY_ORDER = {7, 9, 8, 6, 5, 4, 3, 2, 1, 0};
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private char depositMode = '1';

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
                out.write(status(d));
            } else if (b[i] == 0x02) {
                if (b.length - i < 5 || b.length - i < frameLength(b, i)) {
                    break;
                }
                int n = frameLength(b, i) - 7;
                byte bcc = 0;
                for (int k = i + 1; k < i + n + 6; k++) {
                    bcc ^= b[k];
                }
                boolean ok = b[i + 1] == 0x11 && b[i + n + 5] == 0x03 && bcc == b[i + n + 6];
                out.write(ok ? command(d, (char) b[i + 2], new String(b, i + 5, n, StandardCharsets.US_ASCII)) : new byte[] {NAK});
                i += n + 6;
            }
            i++; // 04 (EOT) and stray bytes need no answer
        }
        pending.reset();
        pending.write(b, i, b.length - i);
    }

    private static int frameLength(byte[] b, int i) {
        return (((b[i + 3] & 15) << 4) | (b[i + 4] & 15)) + 7;
    }

    private static byte status(CashChangerStandIn d) {
        if (d.depositState == COUNTING || d.depositState == PAUSED) {
            return 0x01;
        }
        for (int count : d.inventory) {
            if (count < 5) {
                return 0x17;
            }
        }
        return ACK;
    }

    private byte[] command(CashChangerStandIn d, char cmd, String data) {
        synchronized (d) {
            switch (cmd) {
            case 'A': // deposit data: [2] state, [4],[6] error flags, counts 10000..1
                return block("00" + "012".charAt(d.depositState == SUPPLYING ? 0 : d.depositState) + "0000"
                        + counts(d.deposit, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0));
            case '2': // cash counts: 2000,10000,5000,1000, a second note box, 500..1
                return block(counts(d.inventory, 7, 9, 8, 6) + "000000000000" + counts(d.inventory, 5, 4, 3, 2, 1, 0));
            case ';': // status pages; every kind answered with the detail status
                return block(detailStatus(d));
            case '<': // supply counts
                return block(counts(d.supplied, 7, 9, 8, 6, 5, 4, 3, 2, 1, 0) + "000000");
            case 'I': // deposit mode: "0" op "0" mode (op 0 read, 1 set)
                if (data.charAt(1) == '0') {
                    return block("000" + depositMode);
                }
                depositMode = data.charAt(3);
                return new byte[] {ACK};
            case '7': // clock yyMMddHHmmss
                d.clock = data;
                return new byte[] {ACK};
            case 'E': // begin deposit, outside the tray, cash return
            case 'T':
            case 'W':
                if (d.depositState == COUNTING || d.depositState == PAUSED) {
                    return new byte[] {CAN};
                }
                d.beginDeposit();
                return new byte[] {ACK};
            case 'G': // pause (= fix)
                d.depositState = d.depositState == COUNTING ? PAUSED : d.depositState;
                return new byte[] {ACK};
            case 'H': // restart
                d.depositState = d.depositState == PAUSED ? COUNTING : d.depositState;
                return new byte[] {ACK};
            case 'F': // end: the counted cash stays in the machine
                d.endDeposit(d.depositState != SUPPLYING);
                return new byte[] {ACK};
            case '0': // reset: a deposit in progress is given back
                d.endDeposit(false);
                return new byte[] {ACK};
            case 'S': // supply: cash put in from now on refills the machine
                Arrays.fill(d.supplied, 0);
                d.depositState = d.depositState == IDLE ? SUPPLYING : d.depositState;
                return new byte[] {ACK};
            case '1': // pay out an amount as change
            case 'U':
                int[] change = d.change(Integer.parseInt(data));
                return new byte[] {change != null && d.payOut(change) ? ACK : CAN};
            case '5': // pay out counts: ten fields of 2 or 3 digits
            case 'V':
                return new byte[] {d.payOut(fields(data, data.length() / 10)) ? ACK : CAN};
            case '8': // collect (mode, target, zeros: everything) or collect counts ('6'/'9' flags + counts)
                int[] counts = fields(data.substring(2), 3);
                if (Arrays.stream(counts).sum() == 0) {
                    counts = d.inventory.clone();
                }
                return new byte[] {d.payOut(counts) ? ACK : CAN};
            case 'Y': // close data record: record number and the amount held
            case 'R': // close
                return block(data + String.format("%08d", held(d)));
            case '[': // auto seisa status: none running
                return block("0000000000000000");
            case '3': // memory clear, change mode, child lock, drawer/unit open, SSW, auto seisa
            case '6':
            case 'L':
            case 'P':
            case '?':
            case ']':
                return new byte[] {ACK};
            default:
                return new byte[] {NAK};
            }
        }
    }

    private static int held(CashChangerStandIn d) {
        int amount = 0;
        for (int i = 0; i < d.inventory.length; i++) {
            amount += d.inventory[i] * CashChangerStandIn.DENOMINATIONS[i];
        }
        return amount;
    }

    private static String detailStatus(CashChangerStandIn d) {
        char[] s = new char[58];
        Arrays.fill(s, '0');
        for (int i = 0; i < 6; i++) {
            s[8 + i] = unit(d.inventory[i]);
        }
        for (int i = 0; i < 6; i++) {
            s[52 + i] = i < 4 ? unit(d.inventory[6 + i]) : '2';
        }
        return new String(s);
    }

    private static char unit(int count) {
        return count == 0 ? '0' : count < 5 ? '1' : '2';
    }

    private static String counts(int[] values, int... order) {
        StringBuilder s = new StringBuilder();
        for (int i : order) {
            s.append(String.format("%03d", values[i]));
        }
        return s.toString();
    }

    /** Ten count fields in payout order, each `width` digits, as counts per denomination. */
    private static int[] fields(String text, int width) {
        int[] counts = new int[10];
        for (int k = 0; k < 10; k++) {
            counts[PAY_ORDER[k]] = Integer.parseInt(text.substring(k * width, k * width + width));
        }
        return counts;
    }

    /** A data block 10 02 L1 L2 data 03 BCC (also the model-1 device's). */
    static byte[] block(String data) {
        int n = data.length();
        byte[] b = new byte[n + 6];
        b[0] = 0x10;
        b[1] = 0x02;
        b[2] = (byte) ('0' + (n >> 4));
        b[3] = (byte) ('0' + (n & 15));
        System.arraycopy(data.getBytes(StandardCharsets.US_ASCII), 0, b, 4, n);
        b[n + 4] = 0x03;
        for (int k = 2; k < n + 5; k++) {
            b[n + 5] ^= b[k];
        }
        return b;
    }
}
