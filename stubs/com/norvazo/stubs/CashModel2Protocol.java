/*
 * Stand-in for the protocol of the model-2 cash changer (the device behind the library's
 * cashchanger.CashDepositDriver, new CashChanger(2)), plugged into CashChangerStandIn. Four units,
 * always addressed in pairs: 01 note acceptor, 04 coin acceptor, 00 note dispenser, 0D coin dispenser.
 * Frames FF LEN ADDR CMD SUB DATA.. XOR (LEN counts ADDR..DATA, XOR over LEN..DATA); each is answered
 * FF LEN ADDR S1 STATE BODY.. XOR. S1 bit 0 (dispensers): a deposit or supply is open; S1 80: refused.
 * STATE: 20 ready, 22 ready with a result to confirm (counted cash, finished payout), 28 answer to
 * start, stop and clock, 12 answer to a payout or collect order, 14 answer to a confirm.
 * Commands: 00 m select mode (acceptors: 11 deposit, 20 supply, 00 clock; dispensers: 10 payout,
 * 20/30 collect), 0F start, 0E stop, 02 confirm (counted cash into the inventory), 05 end mode
 * (unconfirmed cash goes back), 01 00 + BCD counts / 01 80 (all) pay out or collect, 06 10 + BCD
 * yyMMddhhmmss clock, 04 xx status (S3..S7: S4/S5 empty / near-empty bits of the dispensers;
 * acceptors' 04 00 adds the counted cash in BCD), 08 13 unit information, 08 21 inventory and
 * collection box in BCD.
 */
package com.norvazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class CashModel2Protocol implements CashChangerStandIn.Protocol {
    /** Denomination indexes (CashChangerStandIn.DENOMINATIONS) in the order of a unit's BCD fields. */
    private static final int[] NOTES = {9, 8, 6, 7}, COINS = {5, 4, 3, 2, 1, 0};
    private static final int NEAR_EMPTY = 5;

    public final int[] box = new int[10];
    private final int[] mode = new int[14];
    private final boolean[] result = new boolean[14];
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public CashModel2Protocol() {
        Arrays.fill(mode, -1);
    }

    @Override
    public void connected(CashChangerStandIn device, OutputStream out) {
        pending.reset();
    }

    @Override
    public void handle(CashChangerStandIn device, byte[] data, int length, OutputStream out) throws IOException {
        pending.write(data, 0, length);
        byte[] b = pending.toByteArray();
        int i = 0;
        while (i < b.length) {
            if (b[i] != (byte) 0xFF) {
                i++;
                continue;
            }
            if (b.length - i < 2 || b.length - i < (b[i + 1] & 0xFF) + 3) {
                break;
            }
            int n = b[i + 1] & 0xFF;
            byte x = 0;
            for (int k = i + 1; k < i + n + 2; k++) {
                x ^= b[k];
            }
            int a = n >= 3 ? b[i + 2] : -1;
            if (x == b[i + n + 2] && (a == 0 || a == 1 || a == 4 || a == 13)) {
                out.write(frame(answer(device, a, b[i + 3], b[i + 4] & 0xFF, Arrays.copyOfRange(b, i + 5, i + n + 2))));
            }
            i += n + 3;
        }
        pending.reset();
        pending.write(b, i, b.length - i);
    }

    private byte[] answer(CashChangerStandIn d, int a, int cmd, int sub, byte[] data) {
        boolean acceptor = a == 1 || a == 4;
        int[] unit = a <= 1 ? NOTES : COINS;
        int[] held = d.depositState == CashChangerStandIn.SUPPLYING ? d.supplied : d.deposit;
        byte[] body = status(d, unit, acceptor);
        int state = -1;
        boolean ok = true;
        switch (cmd) {
        case 0x00:
            ok = mode[a] == -1;
            mode[a] = ok ? sub : mode[a];
            break;
        case 0x0F:
            ok = acceptor && (mode[a] == 0x11 || mode[a] == 0x20);
            if (ok && mode[a] == 0x20 && d.depositState != CashChangerStandIn.SUPPLYING) {
                Arrays.fill(d.supplied, 0);
                d.depositState = CashChangerStandIn.SUPPLYING;
            } else if (ok && mode[a] == 0x11 && d.depositState == CashChangerStandIn.IDLE) {
                d.beginDeposit();
            } else if (ok && mode[a] == 0x11) {
                d.depositState = CashChangerStandIn.COUNTING;
            }
            state = 0x28;
            break;
        case 0x0E:
            if (acceptor && d.depositState == CashChangerStandIn.COUNTING) {
                d.depositState = CashChangerStandIn.PAUSED;
            }
            state = 0x28;
            break;
        case 0x02:
            for (int k : acceptor ? unit : new int[0]) {
                d.inventory[k] += held == d.deposit ? d.deposit[k] : 0;
                held[k] = 0;
            }
            result[a] = false;
            state = 0x14;
            break;
        case 0x05:
            for (int k : acceptor ? unit : new int[0]) {
                held[k] = 0;
            }
            mode[a] = -1;
            result[a] = false;
            if (mode[1] != 0x11 && mode[1] != 0x20 && mode[4] != 0x11 && mode[4] != 0x20) {
                d.depositState = CashChangerStandIn.IDLE;
            }
            break;
        case 0x06:
            StringBuilder clock = new StringBuilder();
            for (byte v : data) {
                clock.append(String.format("%02x", v));
            }
            d.clock = clock.toString();
            state = 0x28;
            break;
        case 0x01:
            int[] counts = new int[10];
            for (int f = 0; f < unit.length; f++) {
                counts[unit[f]] = sub == 0x80 ? d.inventory[unit[f]] : fromBcd(data, 2 * f);
            }
            ok = !acceptor && (mode[a] == 0x10 || mode[a] == 0x20 || mode[a] == 0x30) && d.payOut(counts);
            for (int k = 0; ok && mode[a] != 0x10 && k < 10; k++) {
                box[k] += counts[k];
            }
            result[a] = ok;
            state = 0x12;
            break;
        case 0x04:
            if (acceptor && sub == 0) {
                body = Arrays.copyOf(body, 9 + 2 * unit.length);
                bcd(body, 9, unit, held);
            }
            break;
        case 0x08:
            if (sub == 0x13) {
                body = new byte[35];
                body[32] = 1;
                body[33] = 2;
                body[34] = 3;
            } else {
                body = new byte[5 + 4 * unit.length];
                bcd(body, 4, unit, d.inventory);
                bcd(body, 4 + 2 * unit.length, unit, box);
            }
            break;
        default:
            ok = false;
        }
        boolean holding = false;
        for (int k : unit) {
            holding |= acceptor && held[k] > 0;
        }
        byte[] p = new byte[3 + body.length];
        p[0] = (byte) a;
        p[1] = (byte) ((ok ? 0 : 0x80) | (!acceptor && d.depositState != CashChangerStandIn.IDLE ? 1 : 0));
        p[2] = (byte) (state >= 0 ? state : holding || result[a] ? 0x22 : 0x20);
        System.arraycopy(body, 0, p, 3, body.length);
        return p;
    }

    /** S3..S7: the dispensers' empty (S4) and near-empty (S5) bits; no error bits. */
    private static byte[] status(CashChangerStandIn d, int[] unit, boolean acceptor) {
        byte[] s = new byte[5];
        for (int f = 0; !acceptor && f < unit.length; f++) {
            int k = unit[f], bit = unit == COINS ? 1 << k : k == 6 ? 1 : k == 8 ? 2 : k == 9 ? 4 : 0;
            s[1] |= d.inventory[k] == 0 ? bit : 0;
            s[2] |= d.inventory[k] < NEAR_EMPTY ? bit : 0;
        }
        return s;
    }

    private static void bcd(byte[] out, int at, int[] unit, int[] counts) {
        for (int f = 0; f < unit.length; f++) {
            int c = counts[unit[f]];
            out[at + 2 * f] = (byte) (c / 1000 % 10 << 4 | c / 100 % 10);
            out[at + 2 * f + 1] = (byte) (c / 10 % 10 << 4 | c % 10);
        }
    }

    private static int fromBcd(byte[] data, int at) {
        int c = 0;
        for (int k = at; k < at + 2 && k < data.length; k++) {
            c = c * 100 + (data[k] >> 4 & 0xF) * 10 + (data[k] & 0xF);
        }
        return c;
    }

    private static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) 0xFF;
        f[1] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 2, payload.length);
        for (int k = 1; k < f.length - 1; k++) {
            f[f.length - 1] ^= f[k];
        }
        return f;
    }
}
