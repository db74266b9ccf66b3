/*
 * Stand-in for the LAN cash changer (com.norvazo.sdk.CashChanger, all four device models) on TCP
 * 9200 of 127.0.0.5, with the network status responder (0 free, 2 connected). It keeps the cash
 * the machine holds (inventory) and the deposit in progress; a test or the console "inserts" coins
 * and notes while a deposit counts. The device model's wire protocol is a pluggable class
 * (CashModel<N>Protocol, chosen at start) that answers the library's bytes from this state.
 * Start: java com.norvazo.stubs.CashChangerStandIn [model] [host] [port]; then type
 * "insert <denomination> <count>" lines to put cash in during a deposit.
 */
package com.norvazo.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class CashChangerStandIn extends DeviceStandIn {
    public static final int[] DENOMINATIONS = {1, 5, 10, 50, 100, 500, 1000, 2000, 5000, 10000};
    public static final int IDLE = 0, COUNTING = 1, PAUSED = 2, SUPPLYING = 3;

    /** One device model's wire protocol; it answers from the stand-in's state. */
    public interface Protocol {
        void handle(CashChangerStandIn device, byte[] data, int length, OutputStream out) throws IOException;

        /** A new client: forget any half-read frame. */
        default void connected(CashChangerStandIn device, OutputStream out) throws IOException {
        }
    }

    /** Counts per denomination, in the order of DENOMINATIONS. */
    public final int[] inventory = new int[10];
    public final int[] deposit = new int[10];
    public final int[] supplied = new int[10];
    public volatile int depositState = IDLE;
    public volatile String clock = "";
    private final Protocol protocol;

    public CashChangerStandIn(String host, int port, Protocol protocol) throws IOException {
        super(host, port, true);
        this.protocol = protocol;
    }

    /** Loads the protocol class of a device model: CashModel0Protocol, CashModel1Protocol, ... */
    public static Protocol protocol(int model) throws ReflectiveOperationException {
        return (Protocol) Class.forName("com.norvazo.stubs.CashModel" + model + "Protocol")
                .getDeclaredConstructor().newInstance();
    }

    public static int index(int denomination) {
        for (int i = 0; i < DENOMINATIONS.length; i++) {
            if (DENOMINATIONS[i] == denomination) {
                return i;
            }
        }
        throw new IllegalArgumentException("no denomination " + denomination);
    }

    /** Cash put into the machine: counted while a deposit runs, stored while supplying. */
    public synchronized boolean insert(int denomination, int count) {
        if (depositState == COUNTING) {
            deposit[index(denomination)] += count;
        } else if (depositState == SUPPLYING) {
            supplied[index(denomination)] += count;
            inventory[index(denomination)] += count;
        } else {
            return false;
        }
        return true;
    }

    public synchronized void beginDeposit() {
        java.util.Arrays.fill(deposit, 0);
        depositState = COUNTING;
    }

    /** Ends the deposit: the counted cash goes into the inventory (keep) or back to the customer. */
    public synchronized void endDeposit(boolean keep) {
        for (int i = 0; keep && i < deposit.length; i++) {
            inventory[i] += deposit[i];
        }
        depositState = IDLE;
    }

    public synchronized int depositAmount() {
        int amount = 0;
        for (int i = 0; i < deposit.length; i++) {
            amount += deposit[i] * DENOMINATIONS[i];
        }
        return amount;
    }

    /** Pays these counts out of the inventory; false (nothing paid) when it holds too few. */
    public synchronized boolean payOut(int[] counts) {
        for (int i = 0; i < counts.length; i++) {
            if (inventory[i] < counts[i]) {
                return false;
            }
        }
        for (int i = 0; i < counts.length; i++) {
            inventory[i] -= counts[i];
        }
        return true;
    }

    /** The counts that pay this amount from the inventory, largest first; null if it can't be paid. */
    public synchronized int[] change(int amount) {
        int[] counts = new int[10];
        for (int i = DENOMINATIONS.length - 1; i >= 0; i--) {
            counts[i] = Math.min(inventory[i], amount / DENOMINATIONS[i]);
            amount -= counts[i] * DENOMINATIONS[i];
        }
        return amount == 0 ? counts : null;
    }

    @Override
    protected void connected(OutputStream out) throws IOException {
        protocol.connected(this, out);
    }

    @Override
    protected void handle(byte[] data, int length, OutputStream out) throws IOException {
        protocol.handle(this, data, length, out);
    }

    public static void main(String[] args) throws Exception {
        int model = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CashChangerStandIn device = new CashChangerStandIn(args.length > 1 ? args[1] : "127.0.0.5",
                args.length > 2 ? Integer.parseInt(args[2]) : 9200, protocol(model));
        java.util.Arrays.fill(device.inventory, 20);
        System.out.println("CashChangerStandIn model " + model + " on " + device.host + ":" + device.port);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 3 && w[0].equals("insert")) {
                System.out.println(device.insert(Integer.parseInt(w[1]), Integer.parseInt(w[2])) ? "ok" : "no deposit");
            }
        }
        runForever(device);
    }
}
