package com.norvazo.csjposlib.barcode;

import static com.norvazo.csjposlib.barcode.BarcodePrintTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norvazo.csjposlib.core.LoggingPrinter;
import com.norvazo.stubs.PrinterStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images, NV images and text drawn in an Android font through LoggingPrinter. */
@RunWith(RobolectricTestRunner.class)
public class ImagePrintTest {
    private static final String HOST = "127.0.0.1";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PrinterStandIn device;
    private LoggingPrinter printer;

    @Before
    public void connect() throws IOException {
        device = new PrinterStandIn(HOST, 9100, "CT-S801II");
        printer = new LoggingPrinter();
        // Interface 0 takes an IP host, as interface 1 takes a Bluetooth address in the other
        // tests; 0 is success.
        assertEquals(0, printer.connect(0, HOST));
        // Drops whatever the connect exchanged, so sent matches only this test's commands.
        device.clearReceived();
    }

    @After
    public void disconnect() throws IOException {
        printer.disconnect();
        device.close();
    }

    /**
     * Every pixel is black, which is why each expected run ends in a 0xFF data byte.
     */
    private static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    /**
     * Writes the black image as a PNG under the rule's temporary folder, which is removed after
     * the test, and returns its path for the path and byte-array overloads.
     */
    private String png(int width, int height) throws IOException {
        File file = File.createTempFile("image", ".png", folder.getRoot());
        try (FileOutputStream out = new FileOutputStream(file)) {
            black(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void printsFileBitmapAndBytesAsRasterImages() throws IOException {
        // rows of 100 dots take 16 bytes (padded to 32 dots)
        assertEquals(0, printer.printBitmap(png(100, 30), 0));
        // The header is GS v 0, mode 0, then width in bytes and height in rows, each low byte
        // first: 16 bytes by 30 rows.
        assertTrue(sent(device, 0x1D, 0x76, 0x30, 0, 16, 0, 30, 0, 0xFF));
        assertEquals(0, printer.printBitmap(black(40, 24), 0));
        // A 40-dot bitmap, 5 bytes of dots, goes out as 8 bytes per row, the same as the 64-dot
        // image below.
        assertTrue(sent(device, 0x1D, 0x76, 0x30, 0, 8, 0, 24, 0, 0xFF));
        assertEquals(0, printer.printBitmap(Files.readAllBytes(new File(png(64, 10)).toPath()), 0));
        assertTrue(sent(device, 0x1D, 0x76, 0x30, 0, 8, 0, 10, 0, 0xFF));
        // A path with no file gives the code 1103, not an exception.
        assertEquals(1103, printer.printBitmap(folder.getRoot() + "/missing.png", 0));
    }

    @Test
    public void printsAnImageInPageModeAsDownloadedBitImageStrips() {
        // Mode 1 comes before the print area and the image; mode 3 comes after them, and the bytes
        // are checked only after it.
        assertEquals(0, printer.pageModePrint(1));
        assertEquals(0, printer.setPageModePrintArea("0,0,400,300"));
        assertEquals(0, printer.printBitmap(black(48, 30), 0));
        assertEquals(0, printer.pageModePrint(3));
        // GS * x=6 y=3 with 6 * 8 * 3 bytes per 24-dot strip, the strip moved to its line, then GS / printed
        assertTrue(sent(device, 0x1D, 0x2A, 6, 3));
        assertTrue(sent(device, 0x1B, 0x4A, 24, 0x1D, 0x2F, 0));
    }

    @Test
    public void storesNvImageAndPrintsItByNumber() throws IOException {
        // Key number 1 goes out as the two characters "01".
        assertEquals(0, printer.setNVBitmap(1, png(64, 16), -11));
        // GS 8 L p1-p4, define NV graphics (raster) key "01", 64 x 16 dots, colour 1
        assertTrue(sent(device, 0x30, 0x43, 0x30, "01", 1, 64, 0, 16, 0, 0x31, 0xFF));
        assertTrue(device.nvImages.containsKey("01"));
        assertEquals(0, printer.printNVBitmap(1));
        assertEquals(0, printer.printNormal("\u001b|1B"));
        assertEquals(List.of("01", "01"), device.nvPrinted);
    }

    @Test
    public void cmpModelsStoreNvBitImages() throws IOException {
        // The model is changed between connections, so the printer meets the new name on the next
        // connect.
        printer.disconnect();
        device.model = "CMP-30II";
        assertEquals(0, printer.connect(0, HOST));
        // FS q 1, then 8 x 2 bytes of 8 x 8 dots
        assertEquals(0, printer.setNVBitmap(1, png(64, 16), -11));
        assertTrue(sent(device, 0x1C, 0x71, 1, 8, 0, 2, 0, 0xFF));
        assertEquals(0, printer.printNVBitmap(1));
        assertEquals(List.of("01"), device.nvPrinted);
    }

    @Test
    public void printsTextDrawnInAnAndroidFont() {
        // Only the start of the raster header is checked, since the dots depend on how the font
        // renders "Hello".
        assertEquals(0, printer.printTextLocalFont("Hello", 0, null, 24, 0, 100, 100));
        assertTrue(sent(device, 0x1D, 0x76, 0x30, 0));
    }
}
