package com.norvazo.csjposlib.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norvazo.csjposlib.core.LoggingDevice;
import com.norvazo.stubs.LineDisplayStandIn;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The line display over LAN: LoggingDevice (c.PosLibrary, core.DisplayCommands) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LineDisplayTest {
    private static final String HOST = "127.0.0.3";
    private LineDisplayStandIn device;
    private final LoggingDevice display = new LoggingDevice();

    @Before
    public void connect() throws IOException {
        device = new LineDisplayStandIn(HOST, 9200);
        assertEquals(0, display.connect(0, HOST));
        // Drops the bytes the connect exchanged, so sent() starts with the test's own commands.
        device.clearReceived();
    }

    @After
    public void stop() throws IOException {
        display.disconnect();
        device.close();
    }

    /** displayCheck answers only after the stand-in has run every command sent before it. */
    private void sync() {
        assertEquals(0, display.displayCheck());
    }

    private byte[] sent() {
        byte[] all = device.received();
        // Call only right after sync: it cuts the last three bytes, which are then the display
        // check, and anywhere else it would cut real commands.
        return Arrays.copyOf(all, all.length - 3); // without the display check GS I 12
    }

    @Test
    public void disconnectReleasesTheDisplay() throws Exception {
        assertEquals(0, display.disconnect());
        // The second disconnect finds no link and returns 1002.
        assertEquals(1002, display.disconnect());
        for (int i = 0; i < 100 && device.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(device.isConnected());
    }

    @Test
    public void textOnBothLines() {
        assertEquals(0, display.displayText("TOTAL"));
        assertEquals(0, display.setCursorPosition(1, 2));
        assertEquals(0, display.displayText("1,250 YEN", true));
        sync();
        assertEquals("TOTAL", device.line(0).trim());
        assertEquals("1,250 YEN", device.line(1).trim());
        assertEquals(1, device.reverse);
        // The first displayText, without the flag, sends 1F 72 with 0 ahead of its text; the
        // second, with true, leaves reverse at 1.
        assertArrayEquals(new byte[] {0x1F, 0x72, 0, 'T', 'O', 'T', 'A', 'L'}, Arrays.copyOf(sent(), 8));
    }

    @Test
    public void clearAndInitialize() {
        display.displayText("LINE ONE");
        display.setCursorPosition(1, 2);
        display.displayText("LINE TWO");
        assertEquals(0, display.clearDisplay(1));
        sync();
        assertEquals("LINE ONE", device.line(0).trim());
        assertEquals("", device.line(1).trim());
        assertEquals(0, display.clearDisplay());
        display.displayText("X");
        display.setDisplayMode(2);
        // Initializing clears the text and sets the mode back to 1, though mode 2 was just set.
        assertEquals(0, display.initializeDisplay());
        sync();
        assertEquals("", device.line(0).trim());
        assertEquals(1, device.mode);
        // Argument 2 is out of range for clearDisplay.
        assertEquals(1101, display.clearDisplay(2));
    }

    @Test
    public void blinkAndBrightness() {
        assertEquals(0, display.blinkDisplay(500));
        sync();
        assertEquals(10, device.blink);
        // Setting the brightness also stops the blinking: blink goes back to 0.
        assertEquals(0, display.setDisplayConfig(40));
        sync();
        assertEquals(0, device.blink);
        assertEquals(40, device.brightness);
        assertEquals(0, display.setDisplayConfig(0));
        sync();
        assertEquals(255, device.blink);
        // 101 is refused before anything is sent.
        assertEquals(1101, display.setDisplayConfig(101));
    }

    @Test
    public void cursorMovesTypeAndMode() {
        assertEquals(0, display.setCursorPosition(5, 2));
        // Positions are given from 1 and held from 0: (5, 2) is (4, 1), and moving by (-2, -1)
        // leaves (2, 0).
        assertEquals(0, display.moveCursor(-2, -1));
        sync();
        assertEquals(2, device.x);
        assertEquals(0, device.y);
        // From (2, 0), moving by (3, 1) gives (5, 1).
        assertEquals(0, display.moveCursor(3, 1));
        assertEquals(0, display.setCursorType(0));
        assertEquals(0, display.setDisplayMode(3));
        sync();
        assertEquals(5, device.x);
        assertEquals(1, device.y);
        assertEquals(0, device.cursor);
        assertEquals(3, device.mode);
    }

    @Test
    public void cursorPositionOffTheDisplayIsRefused() {
        // Column 21, row 3 and column 0 are all outside the 20-by-2 area these calls accept.
        assertEquals(1101, display.setCursorPosition(21, 1));
        assertEquals(1101, display.setCursorPosition(1, 3));
        assertEquals(1101, display.setCursorPosition(0, 1));
        sync();
        // Nothing but the check was sent, so no refused call reached the display.
        assertEquals(0, sent().length);
    }

    @Test
    public void codePageAndCharacterSet() {
        assertEquals(0, display.setCodePage(16));
        assertEquals(0, display.setInternationalCharacterset(8));
        // 17 is past the character sets accepted here.
        assertEquals(1101, display.setInternationalCharacterset(17));
        sync();
        assertEquals(16, device.codePage);
        assertEquals(8, device.charset);
    }

    @Test
    public void rawDataReachesTheDisplay() {
        assertEquals(0, display.displayData(new byte[] {'A', 'B'}));
        // writeData sends raw bytes as displayData does; the CR puts the cursor back at column 0,
        // so 'C' overwrites 'A' and the line reads "CB".
        assertEquals(0, display.writeData(new byte[] {0x0D, 'C'}));
        sync();
        assertArrayEquals(new byte[] {'A', 'B', 0x0D, 'C'}, sent());
        assertEquals("CB", device.line(0).trim());
    }

    @Test
    public void readDataReturnsTheDisplaysAnswer() {
        // GS I 12 raw, the same request as the display check; readData then waits up to 2000 ms
        // and puts its code in rc[0].
        assertEquals(0, display.writeData(new byte[] {0x1D, 0x49, 0x12}));
        int[] rc = new int[1];
        byte[] answer = display.readData(2000, rc);
        assertEquals(0, rc[0]);
        assertEquals(LineDisplayStandIn.MODEL, new String(answer));
    }

    @Test
    public void displayCheckFailsWhenTheDisplayIsGone() throws IOException {
        sync();
        device.dropClient();
        assertEquals(1104, display.displayCheck());
    }
}
