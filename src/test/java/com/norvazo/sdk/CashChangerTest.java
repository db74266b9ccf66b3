package com.norvazo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norvazo.stubs.CashChangerStandIn;
import com.norvazo.stubs.CashModel0Protocol;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public cash changer, device model 0 (CashChangerDevice), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CashChangerTest {
    private static final String HOST = "127.0.0.5";
    private static final String TEN_EACH = "1:10,5:10,10:10,50:10,100:10,500:10;1000:10,2000:10,5000:10,10000:10";
    private static final String NONE = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
    private final BlockingQueue<String> data = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
    private CashChangerStandIn device;
    private CashChanger cc;

    @Before
    public void connect() throws Exception {
        device = new CashChangerStandIn(HOST, 9200, new CashModel0Protocol());
        Arrays.fill(device.inventory, 10);
        cc = new CashChanger();
        assertEquals(0, cc.setContext(RuntimeEnvironment.getApplication()));
        cc.setDataEventCallback((amount, counts) -> data.add(amount + " " + counts));
        cc.setStatusUpdateEventCallback(status::add);
        assertEquals(0, cc.connect(0, HOST));
    }

    @After
    public void stop() throws Exception {
        cc.disconnect();
        device.close();
    }

    private String cashCounts() {
        String[] counts = new String[1];
        assertEquals(0, cc.readCashCounts(counts, new boolean[1]));
        return counts[0];
    }

    @Test
    public void connectsOnceAndDisconnects() throws Exception {
        assertTrue(device.isConnected());
        assertEquals(1001, cc.connect(0, HOST));
        assertEquals(0, cc.disconnect());
        assertEquals(1002, cc.disconnect());
        for (int i = 0; i < 50 && device.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(device.isConnected());
    }

    @Test
    public void callsBeforeConnectReturn1002() {
        CashChanger idle = new CashChanger();
        assertEquals(1002, idle.beginDeposit());
        assertEquals(1002, idle.dispenseChange(100));
        assertEquals(1002, idle.disconnect());
    }

    @Test
    public void readsCashCountsInBothForms() {
        device.inventory[CashChangerStandIn.index(2000)] = 7;
        String[] counts = new String[1];
        String[] second = new String[1];
        assertEquals(0, cc.readCashCounts(counts, second, new boolean[1]));
        assertEquals(TEN_EACH.replace("2000:10", "2000:7"), counts[0]);
        assertEquals(NONE, second[0]);
        assertEquals(counts[0], cashCounts());
    }

    @Test
    public void depositCountsInsertedCashIntoTheInventory() throws Exception {
        assertEquals(0, cc.beginDeposit());
        assertEquals(1, cc.getDepositStatus());
        synchronized (device) {
            device.insert(100, 3);
            device.insert(1000, 1);
        }
        String counts = "1:0,5:0,10:0,50:0,100:3,500:0;1000:1,2000:0,5000:0,10000:0";
        assertEquals("1300 " + counts, data.poll(5, TimeUnit.SECONDS));
        assertEquals(0, cc.pauseDeposit());
        assertEquals(3, cc.getDepositStatus());
        assertEquals(0, cc.fixDeposit());
        assertEquals(1300, cc.getDepositAmount());
        assertEquals(counts, cc.getDepositCounts());
        assertEquals(0, cc.endDeposit());
        assertEquals(2, cc.getDepositStatus());
        assertEquals(TEN_EACH.replace("100:10", "100:13").replace("1000:10", "1000:11"), cashCounts());
    }

    @Test
    public void endDepositThreePaysTheDepositBack() {
        assertEquals(0, cc.beginDeposit());
        device.insert(50, 11); // more than the ten held before the deposit
        assertEquals(0, cc.pauseDeposit());
        assertEquals(550, cc.getDepositAmount());
        assertEquals(0, cc.endDeposit(3));
        assertEquals(TEN_EACH, cashCounts());
        assertEquals(1101, cc.endDeposit(4));
    }

    @Test
    public void depositedCashIsPaidOutAtOnce() {
        assertEquals(0, cc.beginDeposit());
        device.insert(5000, 2);
        assertEquals(0, cc.fixDeposit());
        assertEquals(0, cc.endDeposit());
        assertEquals(0, cc.dispenseCash("5000:12"));
        assertEquals(TEN_EACH.replace("5000:10", "5000:0"), cashCounts());
    }

    @Test
    public void changeSettingMadeBeforeConnectHolds() {
        cc.disconnect();
        assertEquals(0, cc.setChangeSetting(800));
        assertEquals(0, cc.connect(0, HOST));
        assertEquals(800, cc.getChangeSetting());
    }

    @Test
    public void dispensesChangeAndCounts() {
        assertEquals(0, cc.dispenseChange(1500));
        assertEquals(0, cc.dispenseCash("10:2;5000:1"));
        assertEquals("1:10,5:10,10:8,50:10,100:10,500:9;1000:9,2000:10,5000:9,10000:10", cashCounts());
    }

    @Test
    public void depositModeOutsideDepositRestartAndDataRead() {
        assertEquals(0, cc.setDepositMode(2));
        int[] mode = new int[1];
        assertEquals(0, cc.readDepositMode(mode));
        assertEquals(2, mode[0]);
        assertEquals(0, cc.beginDepositOutside());
        device.insert(10, 5);
        assertEquals(0, cc.pauseDeposit());
        assertEquals(0, cc.restartDeposit());
        assertEquals(1, cc.getDepositStatus());
        String[] counts = new String[1];
        assertEquals(0, cc.depositDataRead(counts));
        assertEquals("1:0,5:0,10:5,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0", counts[0]);
        assertEquals(0, cc.endDeposit(1));
        assertEquals(0, cc.beginCashReturn());
        assertEquals(0, cc.endDeposit(2));
        assertEquals(TEN_EACH.replace(",10:10", ",10:15"), cashCounts());
    }

    @Test
    public void supplyOutsidePayoutsAndCollectCounts() {
        assertEquals(0, cc.supply());
        device.insert(500, 3);
        String[] supplied = new String[1];
        assertEquals(0, cc.supplyCounts(0, supplied));
        assertEquals("1:0,5:0,10:0,50:0,100:0,500:3;1000:0,2000:0,5000:0,10000:0;0;0", supplied[0]);
        assertEquals(0, cc.dispenseChangeOutside(30));
        assertEquals(0, cc.dispenseCashOutside("5:2"));
        assertEquals(0, cc.collectCount("1:2;1000:1"));
        assertEquals("1:8,5:8,10:7,50:10,100:10,500:13;1000:9,2000:10,5000:10,10000:10", cashCounts());
        assertEquals(1303, cc.collectCount("1:11"));
    }

    @Test
    public void otherMaintenanceCommands() {
        byte[][] reply = new byte[1][];
        assertEquals(0, cc.memoryClear(1));
        assertEquals(0, cc.changeMode(2));
        assertEquals(0, cc.childLock(1));
        assertEquals(0, cc.unitOpen(3));
        assertEquals(0, cc.sswSet(0, 1, 2));
        assertEquals(0, cc.beginAutoSeisaMode(5));
        assertEquals(0, cc.close(0, 1000, reply));
        assertEquals(0, cc.closeDataRead(1, reply));
        assertEquals("01" + String.format("%08d", 186660), new String(reply[0]));
        assertEquals(0, cc.autoSeisaStatusRead(1, reply));
        assertEquals(1101, cc.salesRegister(100));
        assertEquals(1101, cc.settlement());
        assertEquals(1101, cc.memoryClear(3));
    }

    @Test
    public void dispenseBeyondTheInventoryReturns1303() {
        assertEquals(1303, cc.dispenseCash("10000:11"));
        assertEquals(TEN_EACH, cashCounts());
        Arrays.fill(device.inventory, 0);
        device.inventory[CashChangerStandIn.index(2000)] = 2;
        device.inventory[CashChangerStandIn.index(5000)] = 1;
        cashCounts();
        assertEquals(1303, cc.dispenseChange(10000)); // 5000 and two 2000 leave 1000 unpaid
    }

    @Test
    public void setsTheClock() {
        assertEquals(0, cc.timeSet("2412181230"));
        assertEquals("241218123000", device.clock);
        assertEquals(1101, cc.timeSet("2413181230"));
    }

    @Test
    public void resetGivesBackAnOpenDeposit() {
        assertEquals(0, cc.beginDeposit());
        device.insert(500, 2);
        assertEquals(0, cc.reset());
        assertEquals(CashChangerStandIn.IDLE, device.depositState);
        assertEquals(TEN_EACH, cashCounts());
    }

    @Test
    public void collectEmptiesTheMachine() {
        assertEquals(0, cc.collect(0, 0));
        assertEquals(NONE, cashCounts());
        assertEquals(1101, cc.collect(6, 0));
    }

    @Test
    public void opensTheDrawer() {
        device.clearReceived();
        assertEquals(0, cc.openDrawer(1));
        String sent = new String(device.received(), StandardCharsets.ISO_8859_1);
        assertTrue(sent.contains("\u0002\u0011P0201\u0003A"));
        assertEquals(1101, cc.openDrawer(3));
    }

    @Test
    public void readsStatusPages() {
        byte[][] page = new byte[1][];
        assertEquals(0, cc.statusRead(128, page));
        assertEquals(58, page[0].length);
        assertEquals(1101, cc.statusRead(2, page));
    }

    @Test
    public void sendsRawCommands() {
        byte[][] reply = new byte[1][];
        assertEquals(0, cc.sendCommand(new byte[] {5}, reply));
        assertArrayEquals(new byte[] {6}, reply[0]);
        assertEquals(0, cc.sendCommand(new byte[] {2, 0x11, '2', '0', '0', 3, 0x20}, reply));
        assertEquals("010010010010", new String(reply[0], 0, 12));
    }

    @Test
    public void propertiesReportAndSteerTheDevice() {
        assertEquals(2001, cc.getPowerState());
        assertEquals(2, cc.getDepositStatus());
        assertEquals(0, cc.getDeviceStatus());
        assertEquals(0, cc.getFullStatus());
        assertFalse(cc.getCassetteWait());
        assertEquals(0, cc.setDeviceFunction(2)); // three-digit payout fields
        assertEquals(2, cc.getDeviceFunction());
        assertEquals(0, cc.dispenseCash("1:3"));
        assertEquals(TEN_EACH.replace("1:10", "1:7"), cashCounts());
        assertEquals(0, cc.setStationAddress(3));
        assertEquals(3, cc.getStationAddress());
        assertEquals(0, cc.getErrorCodeExtended());
    }

    private int awaitStatus(int code) throws InterruptedException {
        Integer s;
        while ((s = status.poll(8, TimeUnit.SECONDS)) != null && s != code) {
        }
        return s == null ? -1 : s;
    }

    @Test
    public void statusEventsFollowUnitsAndPower() throws Exception {
        assertEquals(2001, awaitStatus(2001));
        assertEquals(0, cc.dispenseCash("10000:10"));
        assertEquals(11, awaitStatus(11));
        assertEquals(11, cc.getDeviceStatus());
        device.close(); // the machine goes away
        assertEquals(2002, awaitStatus(2002));
        assertEquals(1102, cc.beginDeposit());
    }

    @Test
    public void monitorReconnectsAfterTheLinkDrops() throws Exception {
        assertEquals(2001, awaitStatus(2001));
        device.dropClient();
        assertEquals(2002, awaitStatus(2002));
        assertEquals(2001, awaitStatus(2001));
        assertEquals(TEN_EACH, cashCounts());
    }

    @Test
    public void setLogWritesItsFile() throws Exception {
        cc.disconnect();
        cc.setLog(1, "", 1, 0); // the default folder, temp/citizen, whose parent is not there yet
        assertEquals(0, cc.connect(0, HOST));
        File defaultLog = new File(Environment.getExternalStorageDirectory(), "temp/citizen/CSJPOSLibC_.log");
        assertTrue(new String(Files.readAllBytes(defaultLog.toPath())).contains("connect"));
        cc.disconnect();
        cc.setLog(1, "/cclog", 1, 0);
        assertEquals(0, cc.connect(0, HOST));
        File log = new File(Environment.getExternalStorageDirectory(), "cclog/CSJPOSLibC_.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("connect"));
    }
}
