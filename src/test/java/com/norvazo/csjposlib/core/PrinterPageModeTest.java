/*
 * Checks that LoggingPrinter holds page-mode and transaction output back and sends it in one
 * piece, and that rotation and the line and page properties change the bytes sent. Each test
 * starts connected to a fresh PrinterStandIn with the handshake bytes cleared, so the received
 * bytes hold only what the test caused. Each test ends with a disconnect and close. HOST and find
 * are shared with PrinterJobsTest.
 */
package com.norvazo.csjposlib.core;

import static com.norvazo.csjposlib.core.PrinterJobsTest.HOST;
import static com.norvazo.csjposlib.core.PrinterJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvazo.stubs.PrinterStandIn;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page mode, transaction printing, rotation and the line/page properties through LoggingPrinter. */
@RunWith(RobolectricTestRunner.class)
public class PrinterPageModeTest {
    private PrinterStandIn device;
    private LoggingPrinter printer;

    @Before
    public void start() throws IOException {
        device = new PrinterStandIn(HOST, 9100, "CT-S801II");
        printer = new LoggingPrinter();
        assertEquals(0, printer.connect(0, HOST));
        device.clearReceived();
    }

    @After
    public void stop() throws IOException {
        printer.disconnect();
        device.close();
    }

    @Test
    public void printsTextAndBarcodeAsOnePage() {
        assertEquals(1101, printer.pageModePrint(2));
        assertEquals(0, printer.pageModePrint(1));
        assertEquals(0, printer.setPageModePrintArea("0,0,400,300"));
        assertEquals("0,0,400,300", printer.getPageModePrintArea());
        assertEquals(0, printer.clearPrintArea());
        assertEquals(0, printer.setPageModePrintDirection(3));
        assertEquals(0, printer.printNormal("Page\n"));
        assertEquals(0, printer.printBarCode("12345", 109, 3, 3, 0, 0));
        assertEquals(0, device.received().length);
        assertEquals(0, printer.pageModePrint(3));
        int start = find(device, 0x1B, 0x4C);
        // The area 0,0,400,300 is expected as 1B 57 with two-byte low-first values: 400 is 0x90
        // 0x01 and 300 is 0x2C 0x01. The next assertion requires start, area, text, barcode and
        // form feed in that order.
        int area = find(device, 0x1B, 0x57, 0, 0, 0, 0, 0x90, 1, 0x2C, 1, 0x18);
        int text = find(device, 'P', 'a', 'g', 'e');
        int barcode = find(device, 0x1D, 0x6B);
        int end = find(device, 0x0C);
        assertTrue(start >= 0 && start < area && area < text && text < barcode && barcode < end);
        // Direction 3 is expected as 1B 54 2, followed by 1B 33, after the page start.
        assertTrue(find(device, 0x1B, 0x54, 2, 0x1B, 0x33) > start);
        // Once the page has been sent, page mode has ended, so 2 is rejected again.
        assertEquals(1101, printer.pageModePrint(2));
    }

    @Test
    public void centresEveryLineBelowAVerticalOffset() {
        assertEquals(0, printer.pageModePrint(1));
        assertEquals(0, printer.setPageModePrintArea("0,0,400,300"));
        assertEquals(0, printer.setPageModeVerticalPosition(20));
        assertEquals(0, printer.printNormal("\u001b|cAOne\nTwo\n"));
        assertEquals(0, printer.pageModePrint(3));
        // each line starts with its feed, then the position command that centres it
        int two = find(device, 'T', 'w', 'o');
        byte[] all = device.received();
        // Four bytes before Two sit 1B 5C and a two-byte value whose first byte is nonzero, so the
        // second line gets its own nonzero position. two > 8 leaves room for the first line ahead
        // of it.
        assertTrue(two > 8 && all[two - 4] == 0x1B && all[two - 3] == 0x5C);
        assertTrue(all[two - 2] != 0);
    }

    @Test
    public void printsATransactionInOnePiece() {
        // 11 starts the transaction, and text, barcode and cut stay unsent until 12 sends them in
        // that order; 13 is rejected.
        assertEquals(0, printer.transactionPrint(11));
        assertEquals(0, printer.printNormal("Total 100\n"));
        assertEquals(0, printer.printBarCode("12345", 109, 3, 3, 0, 0));
        assertEquals(0, printer.cutPaper(-1));
        assertEquals(0, device.received().length);
        assertEquals(0, printer.transactionPrint(12));
        int text = find(device, 'T', 'o', 't', 'a', 'l');
        int barcode = find(device, 0x1D, 0x6B);
        assertTrue(text >= 0 && text < barcode && barcode < find(device, 0x1D, 0x56, '0'));
        assertEquals(1101, printer.transactionPrint(13));
    }

    @Test
    public void printsUpsideDown() {
        // 259 is accepted and the next text goes out with 1B 7B 1, while 258 and 5 are rejected.
        assertEquals(0, printer.rotatePrint(259));
        assertEquals(0, printer.printNormal("Rotated\n"));
        assertTrue(find(device, 0x1B, 0x7B, 1) >= 0);
        assertEquals(1101, printer.rotatePrint(258));
        assertEquals(1101, printer.rotatePrint(5));
    }

    @Test
    public void propertiesChangeWhatIsSent() {
        // Spacing 50 goes out as 1B 33 50 before the next text. The width reads 576 by default,
        // and 577 is rejected.
        assertEquals(0, printer.setRecLineSpacing(50));
        assertEquals(50, printer.getRecLineSpacing());
        assertEquals(576, printer.getRecLineWidth());
        assertEquals(0, printer.setRecLineWidth(400));
        assertEquals(400, printer.getRecLineWidth());
        assertEquals(1101, printer.setRecLineWidth(577));
        assertEquals(0, printer.printNormal("Spaced\n"));
        assertTrue(find(device, 0x1B, 0x33, 50) >= 0);
        // After map mode 4 the same spacing reads as 625, which is 12.5 times the 50 set before.
        assertEquals(0, printer.setMapMode(4));
        assertEquals(4, printer.getMapMode());
        assertEquals(625, printer.getRecLineSpacing());
        assertEquals(0, printer.setPageModeHorizontalPosition(10));
        assertEquals(10, printer.getPageModeHorizontalPosition());
        assertEquals(1101, printer.setPageModeVerticalPosition(-1));
        assertEquals(1101, printer.setPageModePrintDirection(5));
        assertEquals(0, printer.watermarkPrint(1, 5, 0, 0, 1));
        // The arguments are expected inside a 1D 28 7A block named WaterMark, with 5 sent as the
        // ASCII digits '0' '5'; a first argument of 2 is rejected.
        assertTrue(find(device, 0x1D, 0x28, 0x7A, 'W', 'a', 't', 'e', 'r', 'M', 'a', 'r', 'k', ' ', 15, 0, 0, 0, 1, '0', '5') >= 0);
        assertEquals(1101, printer.watermarkPrint(2, 5, 0, 0, 1));
    }
}
