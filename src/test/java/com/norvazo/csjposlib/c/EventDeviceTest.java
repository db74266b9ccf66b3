package com.norvazo.csjposlib.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.norvazo.csjposlib.core.LoggingEventDevice;
import com.norvazo.stubs.ScannerStandIn;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The scanner-style event device: LoggingEventDevice (c.PosLibBase, c.ListenerSession) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventDeviceTest {
    private static final String HOST = "127.0.0.4";
    private static final String BD = "00:01:90:65:43:21";
    private ScannerStandIn scanner;
    private final LoggingEventDevice device = new LoggingEventDevice();
    /**
     * Scanned blocks as the data callback hands them over; the blocking queue lets the test wait
     * for them.
     */
    private final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
    /**
     * Status codes from the status callback: 2001 after connecting, 2002 once the scanner goes
     * away.
     */
    private final BlockingQueue<Integer> status = new LinkedBlockingQueue<>();

    @Before
    public void start() throws IOException {
        scanner = new ScannerStandIn(HOST, 9210);
        // Set before connect, so nothing the scanner sends early is missed.
        device.setDataEventCallback(data::add);
        device.setStatusUpdateEventCallback(status::add);
    }

    @After
    public void stop() throws IOException {
        // When a test has already disconnected, this call returns 1002, which is ignored.
        device.disconnect();
        scanner.close();
    }

    /**
     * Returns null after five seconds with no block, so the assertion fails rather than blocking.
     */
    private byte[] next() throws InterruptedException {
        return data.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void scannedCodesArriveAsDataEvents() throws Exception {
        assertEquals(0, device.connect(0, HOST));
        scanner.scan("4901234567894");
        scanner.scan("ABC-123");
        // With the default terminator each scan comes back as its own block, without the suffix.
        assertArrayEquals("4901234567894".getBytes(), next());
        assertArrayEquals("ABC-123".getBytes(), next());
        // A leading LF is dropped, so only "C-1" reaches the callback.
        scanner.scan("\nC-1"); // the LF after the last CR arrives with the next read
        assertArrayEquals("C-1".getBytes(), next());
    }

    @Test
    public void terminatorGivenByTheCallerCutsTheBlocks() throws Exception {
        // The caller's 0x03 terminator replaces the default, so the CR inside "A\rB" stays part of
        // the data.
        device.setDataEventCallback(data::add, new byte[] {0x03});
        assertEquals(0, device.connect(0, HOST));
        scanner.setSuffix(new byte[] {0x03});
        scanner.scan("A\rB");
        scanner.scan("C");
        assertArrayEquals("A\rB".getBytes(), next());
        assertArrayEquals("C".getBytes(), next());
    }

    @Test
    public void statusOnlineThenOfflineWhenTheScannerGoesAway() throws Exception {
        assertEquals(0, device.connect(0, HOST));
        assertEquals(2001, (int) status.poll(5, TimeUnit.SECONDS));
        scanner.close();
        assertEquals(2002, (int) status.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void disconnectReleasesTheDevice() throws Exception {
        assertEquals(0, device.connect(0, HOST));
        // A second connect returns 1001 and a second disconnect 1002, leaving the first link as it
        // was.
        assertEquals(1001, device.connect(0, HOST));
        assertEquals(0, device.disconnect());
        assertEquals(1002, device.disconnect());
        for (int i = 0; i < 100 && scanner.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(scanner.isConnected());
    }

    @Test
    public void bluetoothLinkCarriesFramedDataAndStatus() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on in the shadow before any socket is made.
        shadowOf(adapter).setEnabled(true);
        // the shadow hands every caller the same socket: take its two pipes
        ShadowBluetoothSocket pipes = shadowOf(adapter.getRemoteDevice(BD).createInsecureRfcommSocketToServiceRecord(UUID.randomUUID()));
        scanner.serveFramed(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
        assertEquals(0, device.connect(1, BD));
        scanner.scan("BT-0001");
        assertArrayEquals("BT-0001".getBytes(), next());
        assertEquals(2001, (int) status.poll(5, TimeUnit.SECONDS));
        assertEquals(0, device.disconnect());
    }
}
