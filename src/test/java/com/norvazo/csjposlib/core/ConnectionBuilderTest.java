package com.norvazo.csjposlib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvazo.csjposlib.discovery.DeviceScanner;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.stubs.DeviceStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection hub: ConnectionBuilder over the port registry, TCP port and status query. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionBuilderTest {
    private static final String HOST = "127.0.0.21";
    private static final int PORT = 9200;
    private DeviceStandIn display;

    /** A display that answers the model query GS I 0x12 with its name. */
    @Before
    public void start() throws IOException {
        // The handler scans each chunk it is given for the three-byte query and writes the name
        // once per occurrence. The bound i + 2 < length keeps the lookahead inside the bytes
        // actually read.
        display = new DeviceStandIn(HOST, PORT, true) {
            @Override
            protected void handle(byte[] data, int length, OutputStream out) throws IOException {
                for (int i = 0; i + 2 < length; i++) {
                    if (data[i] == 0x1D && data[i + 1] == 0x49 && data[i + 2] == 0x12) {
                        out.write("LD-TEST".getBytes(StandardCharsets.US_ASCII));
                    }
                }
            }
        };
    }

    @After
    public void stop() throws IOException {
        display.close();
    }

    @Test
    public void opensIdentifiesReleasesAndOpensAgain() throws Exception {
        // Two rounds check that release frees the device, so a new builder can open the same
        // display again and the model query is answered again.
        for (int round = 0; round < 2; round++) {
            ConnectionBuilder builder = new ConnectionBuilder((byte) 8);
            assertEquals(0, builder.connectNetwork(HOST, PORT, 3000));
            assertEquals("LD-TEST", builder.modelName);
            assertEquals(1, builder.connectMode);
            assertTrue(builder.link.isAlive());
            builder.link.release((byte) 8);
            assertTrue(!builder.link.isAlive());
        }
    }

    @Test
    public void deviceInUseIsRefused() {
        display.status().force(1);
        try {
            new ConnectionBuilder((byte) 8).connectNetwork(HOST, PORT, 3000);
            fail();
        } catch (DeviceException e) {
            assertEquals(106, e.getErrorCode());
            assertEquals(62001, e.getDetail());
        }
    }

    @Test
    public void statusQueryReportsStateAndSilence() {
        DeviceScanner scanner = new DeviceScanner();
        assertEquals(0, scanner.queryState(1, HOST, "public", 1000));
        display.status().setInfo(new byte[] {4, 0, 0, 0});
        int[] cls = new int[1];
        assertEquals(0, ConnectionBuilder.readDeviceClass(HOST, 2000, cls));
        assertEquals(2, cls[0]);
        assertEquals(-1, scanner.queryState(1, "127.0.0.22", "public", 300));
        assertNull(scanner.queryDeviceInfo("127.0.0.22", "public", 300));
    }
}
