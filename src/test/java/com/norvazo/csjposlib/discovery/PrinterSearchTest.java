package com.norvazo.csjposlib.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norvazo.csjposlib.core.LoggingPrinter;
import com.norvazo.sdk.CitizenPrinterInfo;
import com.norvazo.stubs.DiscoveryStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Printer search through LoggingPrinter: the three UDP protocols on loopback, and Bluetooth (shadows). */
@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {
    private static final String QUERY_ADDRESS = "127.0.0.7";
    private final LoggingPrinter printer = new LoggingPrinter();
    private DiscoveryStandIn standIn;

    @Before
    public void setUp() {
        System.setProperty(PrinterSearcher.SEARCH_ADDRESS, QUERY_ADDRESS);
        printer.setContext(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (standIn != null) standIn.close();
        System.clearProperty(PrinterSearcher.SEARCH_ADDRESS);
    }

    @Test
    public void lanSearchFindsThePrinterOfEachProtocol() throws Exception {
        standIn = DiscoveryStandIn.standard(QUERY_ADDRESS);
        int[] err = new int[1];
        // The three printers come back as addresses, and getLastResults keeps the parsed details
        // of that same search, names included.
        assertArrayEquals(new String[]{"127.0.0.8", "127.0.0.9", "127.0.0.10"}, printer.searchESCPOSPrinter(0, 1, err));
        assertEquals(0, err[0]);
        PrinterInfo[] info = PrinterSearcher.getLastResults();
        assertEquals("CT-S801II CT-E351 CT-S4500", info[0].deviceName + " " + info[1].deviceName + " " + info[2].deviceName);
        // The second search returns the same three printers with IP and MAC, each MAC expected
        // exactly as shown, letter case included.
        CitizenPrinterInfo[] found = printer.searchCitizenPrinter(0, 1, err);
        assertEquals(0, err[0]);
        assertEquals(3, found.length);
        assertEquals("127.0.0.8 00:01:90:A1:00:01", found[0].ipAddress + " " + found[0].macAddress);
        assertEquals("127.0.0.9 00:01:90:b2:00:02", found[1].ipAddress + " " + found[1].macAddress);
        assertEquals("127.0.0.10 00:C0:EB:0C:00:03", found[2].ipAddress + " " + found[2].macAddress);
    }

    @Test
    public void lanSearchWithoutTimeOrAnswerFails() {
        int[] err = new int[1];
        printer.searchESCPOSPrinter(0, 0, err);
        assertEquals(1101, err[0]);
        assertEquals(0, printer.searchESCPOSPrinter(0, 1, err).length);
        assertEquals(1106, err[0]);
    }

    @Test
    public void lanReplyWithoutNameIsStillFound() throws Exception {
        // The reply has no name, yet the printer is still listed and its MAC recorded.
        standIn = new DiscoveryStandIn(QUERY_ADDRESS, new DiscoveryStandIn.Printer(0, null, "127.0.0.8", "00:01:90:A1:00:01", "S801-0001"));
        int[] err = new int[1];
        assertArrayEquals(new String[]{"127.0.0.8"}, printer.searchESCPOSPrinter(0, 1, err));
        assertEquals(0, err[0]);
        assertEquals("00:01:90:A1:00:01", PrinterSearcher.getLastResults()[0].macAddress);
    }

    /**
     * Every device gets the same class here, so the tests below can only pass if non-printers are
     * told apart by address or name, not by class.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        Shadows.shadowOf(d).setName(name);
        Shadows.shadowOf(d).setBluetoothClass(new BluetoothClass(0x0680));
        return d;
    }

    @Test
    public void bluetoothPairedSearchKeepsTheVendorPrinters() {
        // Bonded devices come from a set, so results are compared as a set. Only the two printers
        // are expected, and the device named Phone is dropped.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:01:90:AA:00:01", "CT-S801II"), device("11:22:33:44:55:66", "Phone"), device("74:F0:7D:AA:00:02", "CT-E351"))));
        int[] err = new int[1];
        Set<String> found = new HashSet<>();
        for (CitizenPrinterInfo p : printer.searchCitizenPrinter(1, 0, err)) {
            found.add(p.bdAddress + " " + p.deviceName);
        }
        assertEquals(0, err[0]);
        assertEquals(new HashSet<>(Arrays.asList("00:01:90:AA:00:01 CT-S801II", "74:F0:7D:AA:00:02 CT-E351")), found);
    }

    @Test
    public void bluetoothInquiryReportsTheFoundPrinters() throws Exception {
        int[] err = new int[1];
        // The search blocks for its time, so it runs on another thread. The loop waits until a
        // DiscoveryReceiver is registered, or the search has already ended, so the broadcasts are
        // not sent before anyone listens.
        Future<String[]> search = Executors.newSingleThreadExecutor().submit(() -> printer.searchESCPOSPrinter(1, 1, err));
        while (!search.isDone() && Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof DiscoveryReceiver)) {
            Thread.sleep(10);
        }
        for (BluetoothDevice d : new BluetoothDevice[]{device("11:22:33:44:55:66", "Phone"), device("EC:1B:BD:AA:00:03", "CT-D151")}) {
            // Only the second device's address is expected back, so the found broadcast for the
            // other device is dropped.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        String[] found = search.get();
        assertEquals(0, err[0]);
        assertArrayEquals(new String[]{"EC:1B:BD:AA:00:03"}, found);
    }
}
