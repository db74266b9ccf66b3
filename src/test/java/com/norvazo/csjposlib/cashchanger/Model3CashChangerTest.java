/*
 * Tests the public CashChanger with device model 3 against a CashChangerStandIn speaking
 * CashModel3Protocol, with ten of each denomination set before connect. Besides the deposit,
 * dispense, clock and collect flows shared with model 2, it covers status block reads, settlement,
 * near-empty and empty conditions and raw commands. lastEvent drains deposit data events until the
 * expected one, since the cash may be counted in more than one read.
 */
package com.norvazo.csjposlib.cashchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norvazo.sdk.CashChanger;
import com.norvazo.stubs.CashChangerStandIn;
import com.norvazo.stubs.CashModel3Protocol;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device model 3 (CashDepositDevice) through the public CashChanger, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Model3CashChangerTest {
    private static final String HOST = "127.0.0.53";
    private static final String TEN_EACH = "1:10,5:10,10:10,50:10,100:10,500:10;1000:10,2000:10,5000:10,10000:10";
    private final BlockingQueue<String> data = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
    private final CashModel3Protocol protocol = new CashModel3Protocol();
    private CashChangerStandIn device;
    private CashChanger cc;

    @Before
    public void connect() throws Exception {
        device = new CashChangerStandIn(HOST, 9200, protocol);
        Arrays.fill(device.inventory, 10);
        cc = new CashChanger(3);
        cc.setDataEventCallback((amount, counts) -> data.add(amount + " " + counts));
        cc.setStatusUpdateEventCallback(status::add);
        assertEquals(0, cc.connect(0, HOST));
    }

    @After
    public void stop() throws Exception {
        cc.disconnect();
        device.close();
    }

    private String[] cashCounts() {
        String[] counts = new String[2];
        // Only counts[0] is used; the box array is a throwaway.
        assertEquals(0, cc.readCashCounts(counts, new String[1], new boolean[1]));
        return counts;
    }

    /** The data events until the expected one (the cash may be counted in more than one read). */
    private String lastEvent(String expected) throws InterruptedException {
        // Returns the match, or null after five seconds with no event; events before the match are
        // dropped.
        String event;
        while ((event = data.poll(5, TimeUnit.SECONDS)) != null && !event.equals(expected)) {
        }
        return event;
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        assertEquals(2001, cc.getPowerState());
        assertEquals(Integer.valueOf(2001), status.poll(5, TimeUnit.SECONDS));
        assertEquals(0, cc.disconnect());
        for (int i = 0; i < 50 && device.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(device.isConnected());
    }

    @Test
    public void readsInventoryAndDepositBox() {
        device.inventory[CashChangerStandIn.index(2000)] = 7;
        protocol.box[CashChangerStandIn.index(1000)] = 4;
        String[] counts = new String[1];
        String[] box = new String[1];
        assertEquals(0, cc.readCashCounts(counts, box, new boolean[1]));
        assertEquals(TEN_EACH.replace("2000:10", "2000:7"), counts[0]);
        assertEquals("1:0,5:0,10:0,50:0,100:0,500:0;1000:4,2000:0,5000:0,10000:0", box[0]);
    }

    @Test
    public void depositRaisesDataEventAndKeepsTheCash() throws Exception {
        assertEquals(0, cc.beginDeposit());
        assertEquals(1, cc.getDepositStatus());
        device.insert(100, 3);
        device.insert(1000, 1);
        String counts = "1:0,5:0,10:0,50:0,100:3,500:0;1000:1,2000:0,5000:0,10000:0";
        // 3 x 100 + 1 x 1000 = 1300.
        assertEquals("1300 " + counts, lastEvent("1300 " + counts));
        assertEquals(0, cc.pauseDeposit());
        // Model 3 reports 3 after a pause.
        assertEquals(3, cc.getDepositStatus());
        assertEquals(0, cc.endDeposit());
        assertEquals(2, cc.getDepositStatus());
        assertEquals(TEN_EACH.replace("100:10", "100:13").replace("1000:10", "1000:11"), cashCounts()[0]);
    }

    @Test
    public void dispensesChange() {
        // 1560 = 1000 + 500 + 50 + 10, so those four counts each drop to 9.
        assertEquals(0, cc.dispenseChange(1560));
        assertEquals("1:10,5:10,10:9,50:9,100:10,500:9;1000:9,2000:10,5000:10,10000:10", cashCounts()[0]);
    }

    @Test
    public void dispensesCashAndRefusesMoreThanHeld() {
        assertEquals(0, cc.dispenseCash("10:2;5000:1"));
        // Asking for eleven 10000 notes with ten held gives 1303; the counts show only the first
        // dispense.
        assertEquals(1303, cc.dispenseCash("10000:11"));
        assertEquals("1:10,5:10,10:8,50:10,100:10,500:10;1000:10,2000:10,5000:9,10000:10", cashCounts()[0]);
    }

    @Test
    public void setsTheClock() {
        assertEquals(0, cc.timeSet("2612181230"));
        // As on model 2, "00" is added to the ten digits.
        assertEquals("261218123000", device.clock);
        assertEquals(1101, cc.timeSet("2613181230"));
    }

    @Test
    public void collectsNotesIntoTheBox() {
        // Model 3 takes 4 where model 2 takes 3 for the same move of all notes to the box.
        assertEquals(0, cc.collect(4, 0));
        String[] counts = new String[1];
        String[] box = new String[1];
        assertEquals(0, cc.readCashCounts(counts, box, new boolean[1]));
        assertEquals("1:10,5:10,10:10,50:10,100:10,500:10;1000:0,2000:0,5000:0,10000:0", counts[0]);
        assertEquals("1:0,5:0,10:0,50:0,100:0,500:0;1000:10,2000:10,5000:10,10000:10", box[0]);
    }

    @Test
    public void readsStatusBlocks() {
        byte[][] reply = new byte[1][];
        assertEquals(0, cc.statusRead(13, reply));
        // The first nine characters of block 13 are checked; block 14 is refused with 1101.
        assertEquals("130010000", new String(reply[0], 0, 9));
        assertEquals(1101, cc.statusRead(14, reply));
    }

    @Test
    public void settles() {
        assertEquals(0, cc.settlement());
        assertEquals(1, protocol.settlements);
    }

    @Test
    public void emptyAndNearEmptyConditionsCoverTheNotes() {
        device.inventory[CashChangerStandIn.index(5000)] = 3;
        device.inventory[CashChangerStandIn.index(2000)] = 0;
        byte[][] reply = new byte[1][];
        // 319 | 0x400 = 1343 is sent with 5000 at 3 and 2000 at 0; getDeviceStatus then gives 12,
        // read after a statusRead(12).
        assertEquals(0, cc.setNearEmptyCondition(319 | 0x400));
        assertEquals(0, cc.statusRead(12, reply));
        assertEquals(12, cc.getDeviceStatus());
        // 319 | 0x200 = 831 is sent the same way, and the status becomes 11.
        assertEquals(0, cc.setEmptyCondition(319 | 0x200));
        assertEquals(0, cc.statusRead(12, reply));
        assertEquals(11, cc.getDeviceStatus());
    }

    @Test
    public void sendsRawCommands() {
        byte[][] reply = new byte[1][];
        // An STX...ETX frame with a trailing byte gets a reply starting "1201".
        assertEquals(0, cc.sendCommand(new byte[] {2, '0', 'H', '3', '2', 3, 122}, reply));
        assertEquals("1201", new String(reply[0], 0, 4));
        // EOT '0' 'H' ENQ gets the two bytes DLE '0'.
        assertEquals(0, cc.sendCommand(new byte[] {4, '0', 'H', 5}, reply));
        assertArrayEquals(new byte[] {0x10, '0'}, reply[0]);
    }

    @Test
    public void refusesWhatTheModelLacks() {
        // Model 3 refuses reset and supply with 1101.
        assertEquals(1101, cc.reset());
        assertEquals(1101, cc.supply());
    }
}
