package com.norvazo.csjposlib.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvazo.csjposlib.core.LoggingPrinter;
import com.norvazo.stubs.PrinterStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Barcodes and 2D codes through LoggingPrinter against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BarcodePrintTest {
    private static final String HOST = "127.0.0.1";
    private PrinterStandIn device;
    private LoggingPrinter printer;

    @Before
    public void connect() throws IOException {
        device = new PrinterStandIn(HOST, 9100, "CT-S801II");
        printer = new LoggingPrinter();
        assertEquals(0, printer.connect(0, HOST));
        // Drops the bytes the connect sequence sent, which would otherwise be searched too.
        device.clearReceived();
    }

    @After
    public void disconnect() throws IOException {
        printer.disconnect();
        device.close();
    }

    /** True when the stand-in received these bytes (ints) and texts, one after another. */
    static boolean sent(PrinterStandIn device, Object... parts) {
        // Strings add their US-ASCII bytes; Integers add one byte each, since
        // ByteArrayOutputStream.write keeps only the low 8 bits.
        ByteArrayOutputStream wanted = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                wanted.writeBytes(((String) part).getBytes(StandardCharsets.US_ASCII));
            } else {
                wanted.write((Integer) part);
            }
        }
        byte[] all = device.received();
        byte[] b = wanted.toByteArray();
        // Plain search from each start offset; with no parts the empty run matches at offset 0 and
        // the result is true.
        outer:
        for (int i = 0; i + b.length <= all.length; i++) {
            for (int k = 0; k < b.length; k++) {
                if (all[i + k] != b[k]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    @Test
    public void printBarCodeSendsGsKPerSymbology() {
        // The arguments come out as GS h 80 (height), GS w 3 (module width) and GS H 2 (HRI
        // position).
        assertEquals(0, printer.printBarCode("012345678905", 101, 3, 80, 0, 2));
        assertTrue(sent(device, 0x1D, 0x68, 80, 0x1D, 0x77, 3, 0x1D, 0x48, 2));
        assertTrue(sent(device, 0x1D, 0x6B, 0x41, 12, "012345678905"));
        assertEquals(0, printer.printBarCode("4901234567894", 106, 2, 40, 1, 0));
        assertTrue(sent(device, 0x1D, 0x6B, 0x43, 13, "4901234567894"));
        assertEquals(0, printer.printBarCode("ABC123", 111, 2, 40, 1, 0));
        // For 111 the code set prefix {A is added before ABC123, so the count is 8; for 112 the
        // data already carries {B and goes out unchanged.
        assertTrue(sent(device, 0x1D, 0x6B, 0x49, 8, "{AABC123"));
        assertEquals(0, printer.printBarCode("{Babc123", 112, 2, 40, 1, 0));
        assertTrue(sent(device, 0x1D, 0x6B, 0x49, 8, "{Babc123"));
        // a UPC-A of the wrong length, and a module width out of range
        assertEquals(1101, printer.printBarCode("12345", 101, 3, 80, 0, 2));
        // A module width of 7 is refused with 1101.
        assertEquals(1101, printer.printBarCode("012345678905", 101, 7, 80, 0, 2));
    }

    @Test
    public void printQRCodeSendsGsKAndEscapeTextAsksTheSymbolSize() {
        assertEquals(0, printer.printQRCode("https://example.com", 4, 49, 1));
        // The store length 22 is the 19 bytes of the URL plus cn, fn and m.
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 22, 0, 0x31, 0x50, 0x30, "https://example.com",
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 4, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 49,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30));
        assertEquals(0, printer.printQRCode("ABC", 8, 51, 0));
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 8, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 51));
        assertEquals(1101, printer.printQRCode("ABC", 17, 51, 0));
        device.clearReceived();
        // The spec is 27 characters long, so the escape reads ESC|27R; only the ten bytes of QR in
        // text are stored, giving the store length 10 + 3 = 13.
        String spec = "s204h1w5a-2t-11dQR in texte";
        assertEquals(0, printer.printNormal("\u001b|" + spec.length() + "R" + spec + "\n"));
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 5, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x52, 0x30));
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 13, 0, 0x31, 0x50, 0x30, "QR in text"));
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30));
        // a PDF417 in text is refused, not left out in silence
        String pdf = "s201h1w5a-2t-11dPDF in text";
        assertEquals(1101, printer.printNormal("\u001b|" + pdf.length() + "R" + pdf + "\n"));
    }

    @Test
    public void printPDF417SendsItsParameters() {
        assertEquals(0, printer.printPDF417("PDF417 data", 0, 0, 3, 4, 49, 1));
        // The 11 data bytes plus 3 give the store length 14.
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 14, 0, 0x30, 0x50, 0x30, "PDF417 data",
                0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x41, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x42, 0,
                0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x43, 3, 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x44, 4,
                0x1D, 0x28, 0x6B, 4, 0, 0x30, 0x45, 0x30, 49));
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x51, 0x30));
        assertEquals(1101, printer.printPDF417("PDF417 data", 0, 2, 3, 4, 49, 1));
    }

    @Test
    public void printGS1DataBarStackedSendsGsK() {
        assertEquals(0, printer.printGS1DataBarStacked("0123456789012", 133, 3, 1, 0));
        // The length 17 is the 13 digits plus the four bytes cn, fn, m and 0x48.
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 3, 0, 0x33, 0x43, 3,
                0x1D, 0x28, 0x6B, 17, 0, 0x33, 0x50, 0x30, 0x48, "0123456789012", 0x1D, 0x28, 0x6B, 3, 0, 0x33, 0x51, 0x30));
        assertEquals(0, printer.printGS1DataBarStacked("(01)12345678901231", 134, 2, 300, 1));
        // Width 300 goes out low byte first, as 44 and 1.
        assertTrue(sent(device, 0x1D, 0x28, 0x6B, 4, 0, 0x33, 0x47, 300 & 255, 1));
        assertEquals(1101, printer.printGS1DataBarStacked("012345", 133, 3, 1, 0));
    }
}
