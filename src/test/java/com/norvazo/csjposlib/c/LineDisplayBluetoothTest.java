package com.norvazo.csjposlib.c;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.norvazo.csjposlib.core.LoggingDevice;
import com.norvazo.stubs.LineDisplayStandIn;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The line display over Bluetooth (Robolectric's shadows): the link is framed both ways. */
@RunWith(RobolectricTestRunner.class)
public class LineDisplayBluetoothTest {
    private static final String BD = "00:01:90:12:34:56";

    @Test
    public void connectsShowsTextAndDisconnectsOverAFramedLink() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled in the shadow before the socket is taken from it.
        shadowOf(adapter).setEnabled(true);
        // the shadow hands every caller the same socket: take its two pipes
        BluetoothSocket socket = adapter.getRemoteDevice(BD).createInsecureRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket pipes = shadowOf(socket);
        try (LineDisplayStandIn device = new LineDisplayStandIn("127.0.0.3", 9200)) {
            device.serveFramed(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
            LoggingDevice display = new LoggingDevice();
            assertEquals(0, display.connect(1, BD));
            assertEquals(0, display.displayText("BLUETOOTH"));
            assertEquals(0, display.setDisplayConfig(60));
            assertEquals(0, display.displayCheck());
            // A display line is padded to its width, hence the trim.
            assertEquals("BLUETOOTH", device.line(0).trim());
            assertEquals(60, device.brightness);
            assertEquals(0, display.disconnect());
        }
    }
}
