package com.norvazo.csjposlib.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norvazo.csjposlib.core.LoggingEventDevice;
import com.norvazo.stubs.ScannerStandIn;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scanner-style event device: LoggingEventDevice (c.PosLibBase, c.ListenerSession) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventDeviceTest {
    private static final String HOST = "127.0.0.4";
    private ScannerStandIn scanner;
    private final LoggingEventDevice device = new LoggingEventDevice();
    private final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> status = new LinkedBlockingQueue<>();

    @Before
    public void start() throws IOException {
        scanner = new ScannerStandIn(HOST, 9210);
        device.setDataEventCallback(data::add);
        device.setStatusUpdateEventCallback(status::add);
    }

    @After
    public void stop() throws IOException {
        device.disconnect();
        scanner.close();
    }

    private byte[] next() throws InterruptedException {
        return data.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void scannedCodesArriveAsDataEvents() throws Exception {
        assertEquals(0, device.connect(0, HOST));
        scanner.scan("4901234567894");
        scanner.scan("ABC-123");
        assertArrayEquals("4901234567894".getBytes(), next());
        assertArrayEquals("ABC-123".getBytes(), next());
    }

    @Test
    public void terminatorGivenByTheCallerCutsTheBlocks() throws Exception {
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
        assertEquals(1001, device.connect(0, HOST));
        assertEquals(0, device.disconnect());
        assertEquals(1002, device.disconnect());
        for (int i = 0; i < 100 && scanner.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(scanner.isConnected());
    }
}
