/*
 * Stand-in for the protocol of the model-3 cash changer (the device behind the library's
 * cashchanger.CashDepositDevice, new CashChanger(3)), plugged into CashChangerStandIn. Select/poll
 * link on station st ('0' + station address): "04 st 48 05" selects (answer DLE '0'), the command
 * "02 st 48 c1 c2 DATA 03 BCC" is taken (DLE '1'), "04 st 58 05" polls: the answer is the next reply
 * frame "02 st 58 30 r1 r2 r DATA 03 BCC" (r '0' done, '1' refused; BCC = XOR from st through 03) or
 * EOT when none waits; the host's DLE '1' after a frame is answered EOT. "04 04" resets the link.
 * A poll also brings the status (12) when it changed and, while a deposit counts, the deposit data
 * (60) when the counted cash changed; counted cash goes straight into the inventory.
 * Commands -> replies: 32 -> 12 status (deposit flag '0' counting, units '2' empty / '1' near empty),
 * 33 -> 13 inventory (notes with the collection box), 34 0 p1 p2 + 30 digits -> 14 collect (p1: '0'
 * all, '1' coins, '2' notes; p2 '1' these counts, else all of them), 80 -> 60 deposit data, 85 + 30
 * digits + '1' -> 65 payout, 84 -> 65 pay the deposit back, 87 t1 t2 -> 67 deposit control (00 begin,
 * 10 pause, 01 restart), 31 "120" yyMMdd '0' hhmmss -> 11 clock, 41 -> 21 settlement,
 * 70/71/72/78/79 -> 50/51/52/58/59, anything else -> 99.
 */
package com.norvazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

public final class CashModel3Protocol implements CashChangerStandIn.Protocol {
    private static final int NEAR_EMPTY = 5;

    public byte station = '0';
    public final int[] box = new int[10];
    public int settlements;
    private String lastStatus;
    private final int[] taken = new int[10];
    private final int[] reported = new int[10];
    private final LinkedList<String> replies = new LinkedList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    @Override
    public void connected(CashChangerStandIn device, OutputStream out) {
        pending.reset();
        replies.clear();
    }

    @Override
    public void handle(CashChangerStandIn d, byte[] data, int length, OutputStream out) throws IOException {
        for (int k = 0; k < 10; k++) {
            d.inventory[k] += d.deposit[k] - taken[k];
            taken[k] = d.deposit[k];
        }
        pending.write(data, 0, length);
        byte[] b = pending.toByteArray();
        int i = 0;
        while (i < b.length) {
            if (b[i] == 0x10 && b.length - i >= 2) {
                out.write(0x04);
                i += 2;
            } else if (b[i] == 0x04 && b.length - i >= 2 && b[i + 1] == 0x04) {
                replies.clear();
                i += 2;
            } else if (b[i] == 0x04 && b.length - i >= 4) {
                if (b[i + 1] == station && b[i + 2] == 0x48) {
                    out.write(new byte[] {0x10, 0x30});
                } else if (b[i + 1] == station) {
                    if (d.depositState == CashChangerStandIn.COUNTING && !Arrays.equals(reported, d.deposit)) {
                        replies.add(command(d, "80", ""));
                    }
                    if (!status(d).equals(lastStatus)) {
                        replies.add(command(d, "32", ""));
                    }
                    out.write(replies.isEmpty() ? new byte[] {0x04} : frame(replies.remove()));
                }
                i += 4;
            } else if (b[i] == 0x02) {
                int j = i + 1;
                while (j < b.length && b[j] != 0x03) {
                    j++;
                }
                if (j + 1 >= b.length) {
                    break;
                }
                byte x = 0;
                for (int k = i + 1; k <= j; k++) {
                    x ^= b[k];
                }
                if (x == b[j + 1] && b[i + 1] == station && j - i >= 5) {
                    replies.add(command(d, new String(b, i + 3, 2, "US-ASCII"), new String(b, i + 5, j - i - 5, "US-ASCII")));
                    out.write(new byte[] {0x10, 0x31});
                } else if (b[i + 1] == station) {
                    out.write(0x15);
                }
                i = j + 2;
            } else if (b[i] == 0x04 || b[i] == 0x10) {
                break;
            } else {
                i++;
            }
        }
        pending.reset();
        pending.write(b, i, b.length - i);
    }

    private String command(CashChangerStandIn d, String c, String data) {
        int[] counts = new int[10];
        boolean ok = true;
        switch (c) {
        case "32":
            return lastStatus = status(d);
        case "33":
            StringBuilder t = new StringBuilder("130");
            for (int k = 0; k < 10; k++) {
                t.append(String.format("%03d%03d", d.inventory[k], k < 6 ? 0 : box[k]));
            }
            return t.toString();
        case "34":
            int from = data.charAt(1) == '2' ? 6 : 0, to = data.charAt(1) == '1' ? 6 : 10;
            for (int k = from; k < to; k++) {
                counts[k] = data.charAt(2) == '1' ? Integer.parseInt(data.substring(3 + 3 * k, 6 + 3 * k)) : d.inventory[k];
            }
            ok = d.payOut(counts);
            for (int k = 0; ok && k < 10; k++) {
                box[k] += counts[k];
            }
            return "14" + (ok ? '0' : '1') + amount(counts) + digits(counts);
        case "80":
            System.arraycopy(d.deposit, 0, reported, 0, 10);
            return "600" + amount(d.deposit) + digits(d.deposit);
        case "85":
        case "84":
            for (int k = 0; k < 10; k++) {
                counts[k] = c.equals("84") ? d.deposit[k] : Integer.parseInt(data.substring(3 * k, 3 * k + 3));
            }
            ok = d.payOut(counts);
            if (ok && c.equals("84")) {
                Arrays.fill(d.deposit, 0);
                Arrays.fill(taken, 0);
                d.depositState = CashChangerStandIn.IDLE;
            }
            return "65" + (ok ? '0' : '1') + digits(counts);
        case "87":
            if (data.equals("00")) {
                d.beginDeposit();
                Arrays.fill(taken, 0);
                Arrays.fill(reported, 0);
            } else if (data.equals("10") || data.equals("01")) {
                d.depositState = data.equals("10") ? CashChangerStandIn.PAUSED : CashChangerStandIn.COUNTING;
            } else {
                ok = false;
            }
            return "67" + (ok ? '0' : '1');
        case "31":
            d.clock = data.substring(3, 9) + data.substring(10, 16);
            return "110";
        case "41":
            settlements++;
            return "210";
        case "70":
        case "71":
        case "72":
        case "78":
        case "79":
            return (char) (c.charAt(0) - 2) + c.substring(1) + '0';
        default:
            return "99";
        }
    }

    private static String status(CashChangerStandIn d) {
        StringBuilder s = new StringBuilder(d.depositState == CashChangerStandIn.COUNTING ? "1200" : "1201").append('0');
        for (int k = 0; k < 10; k++) {
            s.append(d.inventory[k] == 0 ? '2' : d.inventory[k] < NEAR_EMPTY ? '1' : '0').append(k < 6 ? "" : "0");
        }
        return s + "000000000000000000000000000";
    }

    private static String amount(int[] counts) {
        int a = 0;
        for (int k = 0; k < 10; k++) {
            a += counts[k] * CashChangerStandIn.DENOMINATIONS[k];
        }
        return String.format("%08d", a);
    }

    private static String digits(int[] counts) {
        StringBuilder s = new StringBuilder();
        for (int c : counts) {
            s.append(String.format("%03d", c));
        }
        return s.toString();
    }

    private byte[] frame(String reply) {
        byte[] f = new byte[reply.length() + 6];
        f[0] = 0x02;
        f[1] = station;
        f[2] = 0x58;
        f[3] = 0x30;
        for (int k = 0; k < reply.length(); k++) {
            f[4 + k] = (byte) reply.charAt(k);
        }
        f[f.length - 2] = 0x03;
        for (int k = 1; k < f.length - 1; k++) {
            f[f.length - 1] ^= f[k];
        }
        return f;
    }
}
