package com.norvazo.csjposlib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvazo.stubs.PrinterStandIn;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Printer jobs (connect, text, paper, drawer, status, raw I/O) through LoggingPrinter. */
@RunWith(RobolectricTestRunner.class)
public class PrinterJobsTest {
    static final String HOST = "127.0.0.1";
    PrinterStandIn device;
    LoggingPrinter printer;

    @Before
    public void start() throws IOException {
        device = new PrinterStandIn(HOST, 9100, "CT-S801II");
        printer = new LoggingPrinter();
    }

    @After
    public void stop() throws IOException {
        printer.disconnect();
        device.close();
    }

    /** Connects and forgets the handshake bytes. */
    void connect() {
        assertEquals(0, printer.connect(0, HOST));
        device.clearReceived();
    }

    /** Position of the bytes in what the stand-in received, or -1. */
    static int find(PrinterStandIn device, int... bytes) {
        byte[] all = device.received();
        outer:
        for (int i = 0; i + bytes.length <= all.length; i++) {
            for (int k = 0; k < bytes.length; k++) {
                if (all[i + k] != (byte) bytes[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Test
    public void connectsIdentifiesPrintsTextAndDisconnects() {
        assertEquals(0, printer.connect(0, HOST));
        assertEquals("CT-S801II", printer.getModelName());
        assertTrue(find(device, 0x1B, 0x40) >= 0);
        device.clearReceived();
        // The bold escape sequence is expected as the bytes 1B 47 01 right before the word, and
        // the text after the normal sequence arrives unchanged.
        assertEquals(0, printer.printNormal("\u001b|bCBold\u001b|N plain\n"));
        assertTrue(find(device, 0x1B, 0x47, 0x01, 'B', 'o', 'l', 'd') >= 0);
        assertTrue(find(device, ' ', 'p', 'l', 'a', 'i', 'n', '\n') >= 0);
        // Alignment 1 is expected as 1B 61 '1' and the size argument 0x11 as 1D 21 0x11; an
        // alignment of 3 is rejected with 1101.
        assertEquals(0, printer.printText("Hi\n", 1, 8, 0x11));
        assertTrue(find(device, 0x1B, 0x61, '1') >= 0);
        assertTrue(find(device, 0x1D, 0x21, 0x11) >= 0);
        assertEquals(1101, printer.printText("Hi", 3, 0, 0));
        assertEquals(0, printer.setEncoding("UTF-8"));
        assertEquals(0, printer.printNormal("\u00e9\n"));
        // After switching to UTF-8 the pair 1C 43 08 and 1C 26 is sent ahead of the text, and é
        // goes out as its two UTF-8 bytes C3 A9.
        assertTrue(find(device, 0x1C, 0x43, 0x08, 0x1C, 0x26) >= 0);
        assertTrue(find(device, 0xC3, 0xA9, '\n') >= 0);
        // With these arguments AB is expected to end a five-column field, preceded by three
        // spaces.
        assertEquals(0, printer.printPaddingText("AB", 0, 0, 5, 1));
        assertTrue(find(device, ' ', ' ', ' ', 'A', 'B') >= 0);
        assertEquals(0, printer.disconnect());
        // A second disconnect reports 1002, the code these tests also get for printing without a
        // connection, and the model name is cleared to empty.
        assertEquals(1002, printer.disconnect());
        assertEquals("", printer.getModelName());
    }

    @Test
    public void feedsCutsAndMarkFeeds() {
        connect();
        assertEquals(0, printer.unitFeed(30));
        assertTrue(find(device, 0x1B, 0x4A, 30) >= 0);
        // cutPaper(-1) is expected as 1D 56 '0' and cutPaper(50) as 1D 56 '1'; 101 is rejected
        // with 1101.
        assertEquals(0, printer.cutPaper(-1));
        assertTrue(find(device, 0x1D, 0x56, '0') >= 0);
        assertEquals(0, printer.cutPaper(50));
        assertTrue(find(device, 0x1D, 0x56, '1') >= 0);
        assertEquals(1101, printer.cutPaper(101));
        // markFeed(8) sends a form feed 0x0C, while markFeed(1) is rejected.
        assertEquals(0, printer.markFeed(8));
        assertTrue(find(device, 0x0C) >= 0);
        assertEquals(1101, printer.markFeed(1));
    }

    @Test
    public void opensTheDrawer() {
        connect();
        assertEquals(0, printer.openDrawer(1, 2));
        // openDrawer(1, 2) is expected as 10 14 1 0 2 and openDrawerEx(2, 3, ...) as 10 14 1 1 3.
        // Traced: the drawer number n goes out as n - 1 and the second argument is passed through
        // as the last byte.
        assertTrue(find(device, 0x10, 0x14, 1, 0, 2) >= 0);
        assertEquals(1101, printer.openDrawer(3, 2));
        assertEquals(0, printer.disconnect());
        device.clearReceived();
        // openDrawerEx opens its own connection to the given host, which is why the test
        // disconnects first.
        assertEquals(0, printer.openDrawerEx(2, 3, 0, HOST));
        assertTrue(find(device, 0x10, 0x14, 1, 1, 3) >= 0);
    }

    @Test
    public void checksTheStatus() {
        connect();
        // The status values come from the last printerCheck. With cover and drawer open, status()
        // gives 16 and status(255) gives 18, two more. The request 10 04 2 must have been sent to
        // read them.
        assertEquals(0, printer.printerCheck());
        assertEquals(0, printer.status());
        device.coverOpen = true;
        device.drawerOpen = true;
        assertEquals(0, printer.printerCheck());
        assertEquals(16, printer.status());
        assertEquals(18, printer.status(255));
        assertTrue(find(device, 0x10, 0x04, 2) >= 0);
        assertEquals(0, printer.disconnect());
        int[] status = new int[1];
        assertEquals(0, printer.printerCheckEx(status, 0, HOST));
        assertEquals(18, status[0]);
        device.paperNearEnd = true;
        device.coverOpen = false;
        assertEquals(0, printer.printerCheckEx(status, 6, HOST));
        assertEquals(6, status[0]);
        assertEquals(1003, printer.printerCheckEx(status, 6, "127.0.0.9", 9100, 1000));
    }

    @Test
    public void drivesACmpModel() {
        // Setting this other model name changes the bytes expected. Attribute 128 goes out as 1B
        // 2D '1', the status read uses 10 04 05, paper end shows as 32, and the drawer call is
        // rejected.
        device.model = "CMP-30II";
        connect();
        assertEquals(0, printer.printText("Hi\n", 2, 128, 0));
        assertTrue(find(device, 0x1B, 0x61, '2') >= 0);
        assertTrue(find(device, 0x1B, 0x2D, '1') >= 0);
        device.paperEnd = true;
        assertEquals(0, printer.printerCheck());
        assertTrue(find(device, 0x10, 0x04, 0x05) >= 0);
        assertEquals(32, printer.status());
        assertEquals(1101, printer.openDrawer(1, 1));
    }

    @Test
    public void timesOutWhenThePrintIsNotCompleted() {
        connect();
        // A negative timeout is rejected. With 300 ms and paper end set, printNormal reports 1105
        // well inside three seconds. Once paper end is cleared, printing succeeds again.
        assertEquals(1101, printer.setPrintCompletedTimeout(-1));
        assertEquals(0, printer.setPrintCompletedTimeout(300));
        device.paperEnd = true;
        long start = System.currentTimeMillis();
        assertEquals(1105, printer.printNormal("Lost\n"));
        assertTrue(System.currentTimeMillis() - start < 3000);
        device.paperEnd = false;
        assertEquals(0, printer.printNormal("Printed\n"));
    }

    @Test
    public void sendsAndReadsRawBytes() throws IOException {
        connect();
        assertEquals(0, printer.printData(new byte[] {0x1B, 0x21, 0x08, 'X'}));
        assertTrue(find(device, 0x1B, 0x21, 0x08, 'X') >= 0);
        assertEquals(0, printer.writeData(new byte[] {0x1D, 0x72, 0x01}));
        device.send(new byte[] {0x12, 0x34});
        int[] error = new int[1];
        assertArrayEquals(new byte[] {0x12, 0x34}, printer.readData(2000, error));
        assertEquals(0, error[0]);
    }

    @Test
    public void refusesAWrongAddressOrInterface() {
        assertEquals(1003, printer.connect(0, "127.0.0.9", 9100, 1000));
        assertFalse(printer.getLastError().isEmpty());
        assertEquals(1101, printer.connect(7, HOST));
        assertEquals(1002, printer.printNormal("x"));
        assertFalse(device.isConnected());
        assertEquals(0, printer.connect(0, HOST));
        assertEquals(1001, printer.connect(0, HOST));
    }
}
