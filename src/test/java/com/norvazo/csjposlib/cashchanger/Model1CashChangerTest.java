package com.norvazo.csjposlib.cashchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvazo.sdk.CashChanger;
import com.norvazo.stubs.CashChangerStandIn;
import com.norvazo.stubs.CashModel1Protocol;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public cash changer, device model 1 (DepositDevice), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Model1CashChangerTest {
    private static final String HOST = "127.0.0.15"; // model 1: its own address beside the other models
    private static final String TEN_EACH = "1:10,5:10,10:10,50:10,100:10,500:10;1000:10,2000:10,5000:10,10000:10";
    private static final String NONE = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
    private final BlockingQueue<String> data = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
    /**
     * Kept as a field so tests can set its box counts and read its sales total.
     */
    private final CashModel1Protocol protocol = new CashModel1Protocol();
    private CashChangerStandIn device;
    private CashChanger cc;

    @Before
    public void connect() throws Exception {
        device = new CashChangerStandIn(HOST, 9200, protocol);
        // Filled before connect, so the first counts the library reads are ten each.
        Arrays.fill(device.inventory, 10);
        cc = new CashChanger(1);
        cc.setDataEventCallback((amount, counts) -> data.add(amount + " " + counts));
        cc.setStatusUpdateEventCallback(status::add);
        assertEquals(0, cc.connect(0, HOST));
    }

    @After
    public void stop() throws Exception {
        cc.disconnect();
        device.close();
    }

    /**
     * readCashCounts fills a one-element array with the inventory string and another with the box
     * string; the boolean array is passed but not checked.
     */
    private String[] cashCounts() {
        String[] counts = new String[1];
        String[] box = new String[1];
        assertEquals(0, cc.readCashCounts(counts, box, new boolean[1]));
        return new String[] {counts[0], box[0]};
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        assertTrue(device.isConnected());
        assertEquals(Integer.valueOf(2001), status.poll(5, TimeUnit.SECONDS));
        // No second status comes within 500 ms, so the link stays online after the first 2001.
        assertNull(status.poll(500, TimeUnit.MILLISECONDS)); // the link monitor keeps it online
        assertEquals(2001, cc.getPowerState());
        assertEquals(0, cc.disconnect());
        assertEquals(1002, cc.disconnect());
        for (int i = 0; i < 50 && device.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(device.isConnected());
    }

    @Test
    public void theLinkMonitorReportsALostLink() throws Exception {
        assertEquals(Integer.valueOf(2001), status.poll(5, TimeUnit.SECONDS));
        device.status().force(0); // the network status query no longer sees this client
        assertEquals(Integer.valueOf(2002), status.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void readsCashCounts() {
        device.inventory[CashChangerStandIn.index(2000)] = 7;
        protocol.box[CashChangerStandIn.index(100)] = 4;
        assertArrayEquals(new String[] {TEN_EACH.replace("2000:10", "2000:7"), NONE.replace("100:0", "100:4")},
                cashCounts());
    }

    @Test
    public void depositRaisesDataEventsThenFixesAndEnds() throws Exception {
        assertEquals(0, cc.beginDeposit());
        // Status 1 while depositing, 3 after fixDeposit, 2 after endDeposit.
        assertEquals(1, cc.getDepositStatus());
        device.insert(100, 3);
        device.insert(1000, 1);
        String counts = "1:0,5:0,10:0,50:0,100:3,500:0;1000:1,2000:0,5000:0,10000:0";
        // The event amount is 3 x 100 + 1 x 1000 = 1300.
        assertEquals("1300 " + counts, data.poll(5, TimeUnit.SECONDS));
        assertEquals(0, cc.fixDeposit());
        assertEquals(3, cc.getDepositStatus());
        assertEquals(1300, cc.getDepositAmount());
        assertEquals(counts, cc.getDepositCounts());
        assertEquals(0, cc.endDeposit());
        assertEquals(2, cc.getDepositStatus());
        // Ending moves the deposited cash into the inventory: 100 goes from 10 to 13 and 1000 from
        // 10 to 11.
        assertEquals(TEN_EACH.replace("100:10", "100:13").replace("1000:10", "1000:11"), cashCounts()[0]);
        assertEquals(1301, cc.endDeposit()); // the device refuses to end a deposit already ended
    }

    @Test
    public void dispensesChange() {
        // 1500 is paid as one 1000 and one 500, each count dropping from 10 to 9.
        assertEquals(0, cc.dispenseChange(1500));
        assertEquals(TEN_EACH.replace("500:10", "500:9").replace("1000:10", "1000:9"), cashCounts()[0]);
        assertEquals(1301, cc.dispenseChange(999999)); // the device refuses what it cannot pay
    }

    @Test
    public void dispensesCash() {
        assertEquals(0, cc.dispenseCash("10:2;5000:1"));
        assertEquals(TEN_EACH.replace(",10:10", ",10:8").replace("5000:10", "5000:9"), cashCounts()[0]);
        // 7 is not one of the denominations, so the string is refused before sending.
        assertEquals(1101, cc.dispenseCash("7:1"));
    }

    @Test
    public void collectsEverythingIntoTheBox() {
        // Moves all the inventory into the box: the counts become all zero and the box ten each.
        assertEquals(0, cc.collect(3, 7));
        assertArrayEquals(new String[] {NONE, TEN_EACH}, cashCounts());
        assertEquals(1101, cc.collect(1, 1));
    }

    @Test
    public void registersSales() {
        assertEquals(0, cc.salesRegister(1234));
        assertEquals(1234, protocol.salesTotal);
        // 1000000 is refused before it reaches the device, leaving the registered total at 1234.
        assertEquals(1101, cc.salesRegister(1000000));
    }

    @Test
    public void setsTheClock() {
        assertEquals(0, cc.timeSet("2412181230"));
        // On model 1 the ten digits are stored with two digits in front and "00" after; model 2
        // and 3 add only the "00".
        assertEquals("20241218123000", device.clock);
        // This string, one digit different, is refused with 1101.
        assertEquals(1101, cc.timeSet("2413181230"));
    }

    @Test
    public void resetGivesBackAnOpenDeposit() {
        assertEquals(0, cc.beginDeposit());
        device.insert(500, 2);
        assertEquals(0, cc.reset());
        // Reset ends the open deposit and gives the inserted 500s back, so the inventory is
        // unchanged.
        assertEquals(CashChangerStandIn.IDLE, device.depositState);
        assertEquals(TEN_EACH, cashCounts()[0]);
    }

    @Test
    public void sendsRawCommands() {
        byte[][] reply = new byte[1][];
        // ENQ is answered by ACK.
        assertEquals(0, cc.sendCommand(new byte[] {5}, reply));
        assertArrayEquals(new byte[] {6}, reply[0]);
        assertEquals(0, cc.sendCommand(new byte[] {2, 0x11, '2', '0', '0', 3, 0x20}, reply));
        // The framed command gets a 72-byte reply; only its first 12 characters are checked.
        assertEquals(72, reply[0].length);
        assertEquals("010010010010", new String(reply[0], 0, 12));
    }

    @Test
    public void callsTheModelLacksReturn1101() {
        // Model 1 lacks these calls; each returns 1101.
        assertEquals(1101, cc.pauseDeposit());
        assertEquals(1101, cc.setDepositMode(1));
        assertEquals(1101, cc.statusRead(128, new byte[1][]));
    }
}
