/*
 * Tests LoggingCashChangerG against a GeneralDeviceStandIn that echoes back what it gets. Each
 * test starts connected over LAN. It covers double connect and disconnect, a send followed by a
 * receive of the echo, a receive timing out with nothing sent, and deviceCheckEx reporting a state
 * while connected, after a disconnect and for an unreachable host.
 */
package com.norvazo.csjposlib.cashchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norvazo.stubs.GeneralDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The general device: raw send and receive through LoggingCashChangerG against an echoing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoggingCashChangerGTest {
    private static final String HOST = "127.0.0.6";
    private GeneralDeviceStandIn device;
    private LoggingCashChangerG g;

    @Before
    public void connect() throws Exception {
        device = new GeneralDeviceStandIn(HOST, 9200);
        g = new LoggingCashChangerG();
        assertEquals(0, g.connect(0, HOST));
    }

    @After
    public void stop() throws Exception {
        g.disconnect();
        device.close();
    }

    @Test
    public void connectingTwiceReturns1001() {
        assertEquals(1001, g.connect(0, HOST));
        assertEquals(0, g.disconnect());
        // After the disconnect a connect on interface 1 is refused with 1101: this device takes
        // only LAN.
        assertEquals(1101, g.connect(1, HOST)); // only LAN
    }

    @Test
    public void sendsAndReceivesTheReply() {
        byte[] sent = {0x1B, 0x40, 'h', 'i', 0x0D};
        assertEquals(0, g.sendData(sent));
        byte[][] reply = new byte[1][];
        assertEquals(0, g.receiveData(2000, reply));
        assertArrayEquals(sent, reply[0]);
    }

    @Test
    public void receiveWithNothingSentReturns1105() {
        byte[][] reply = new byte[1][];
        // After 300 ms with nothing to read the call gives 1105 and still sets an empty array, not
        // null.
        assertEquals(1105, g.receiveData(300, reply));
        assertEquals(0, reply[0].length);
    }

    @Test
    public void deviceCheckReportsTheNetworkState() throws Exception {
        int[] state = new int[1];
        assertEquals(0, g.deviceCheckEx(0, HOST, 2000, 1, state));
        assertEquals(2, state[0]);
        assertEquals(0, g.disconnect());
        for (int i = 0; i < 50 && device.isConnected(); i++) {
            Thread.sleep(50); // until the device has seen the link close
        }
        assertEquals(0, g.deviceCheckEx(0, HOST, 2000, 1, state));
        assertEquals(0, state[0]);
        // No device answers at this address, so the check fails with 1105 after its 300 ms.
        assertEquals(1105, g.deviceCheckEx(0, "127.0.0.99", 300, 1, state));
    }

    @Test
    public void disconnects() throws Exception {
        assertEquals(0, g.disconnect());
        assertEquals(1002, g.disconnect());
        // A send after the disconnect gives 1002 rather than failing on a closed socket.
        assertEquals(1002, g.sendData(new byte[] {1}));
        for (int i = 0; i < 50 && device.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(device.isConnected());
    }
}
