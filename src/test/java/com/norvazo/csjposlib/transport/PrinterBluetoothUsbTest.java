package com.norvazo.csjposlib.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.norvazo.csjposlib.core.LoggingPrinter;
import com.norvazo.stubs.PrinterLink;
import com.norvazo.stubs.PrinterStandIn;
import com.norvazo.stubs.UsbPrinterHost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The printer over Bluetooth and USB, the hosts being Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinterHost.Manager.class, UsbPrinterHost.Connection.class})
public class PrinterBluetoothUsbTest {
    private static final String BD = "00:01:90:AA:00:01";
    private PrinterStandIn device;
    private PrinterLink link;
    private final LoggingPrinter printer = new LoggingPrinter();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);

    @Before
    public void start() throws IOException {
        device = new PrinterStandIn("127.0.0.1", 9100, "CT-S801II");
        link = new PrinterLink(device);
        // The static field is shared by all tests, so it must be set to this test's new link
        // before every test.
        UsbPrinterHost.printer = link;
        printer.setContext(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stop() throws IOException {
        printer.disconnect();
        device.close();
    }

    private String printed() {
        // US-ASCII suffices because every text printed in these tests is ASCII.
        return new String(link.received(), StandardCharsets.US_ASCII);
    }

    /** A printer-class USB device with one interface and bulk IN and OUT endpoints. */
    private static UsbDevice usbPrinter(int vendorId) {
        // A printer-class interface with a bulk IN endpoint 0x81 and a bulk OUT endpoint 0x01,
        // each with 64-byte packets; only the vendor id varies between tests.
        UsbInterface iface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        iface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "printer", 0, 50);
        config.setInterfaces(new Parcelable[] {iface});
        // Product id, names and serial are fixed, and the serial reader returns the same serial
        // for any package.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0E15, 0, 0, 0, "CITIZEN", "CT-S801II", "1.00",
                new UsbConfiguration[] {config}, "S801-0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S801-0001";
                    }
                });
    }

    @Test
    public void pairedBluetoothPrinterConnectsPrintsAndDisconnects() throws Exception {
        BluetoothDevice paired = adapter.getRemoteDevice(BD);
        shadowOf(paired).setName("CT-S801II");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        // The socket's streams are wired to the link before connect; the final check expects this
        // same socket to be closed after disconnect.
        BluetoothSocket socket = paired.createInsecureRfcommSocketToServiceRecord(UUID.randomUUID());
        link.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // Interface 1 is addressed by the paired device's name, and the model name is then read
        // back over the link.
        assertEquals(0, printer.connect(1, "CT-S801II"));
        assertEquals("CT-S801II", printer.getModelName());
        assertEquals(0, printer.printNormal("BLUETOOTH\n"));
        assertTrue(printed(), printed().contains("BLUETOOTH\n"));
        assertEquals(0, printer.disconnect());
        assertTrue(!socket.isConnected());
    }

    @Test
    public void bluetoothInterfaceTwoPrintsOverTheSecureSocket() throws Exception {
        BluetoothSocket secure = adapter.getRemoteDevice(BD).createRfcommSocketToServiceRecord(UUID.randomUUID());
        link.serve(shadowOf(secure).getOutputStreamSink(), shadowOf(secure).getInputStreamFeeder());
        // Interface 2 is addressed by the BD address and is expected to print through the secure
        // socket served above.
        assertEquals(0, printer.connect(2, BD));
        assertEquals(0, printer.printNormal("SECURE\n"));
        assertTrue(printed(), printed().contains("SECURE\n"));
    }

    @Test
    public void usbPrinterOfAListedVendorConnectsPrintsAndDisconnects() {
        UsbDevice usbDevice = usbPrinter(0x1D90);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice, false);
        // The device was added without permission; after connecting through interface 3,
        // permission is expected to be granted and the model read over the shadow connection.
        assertEquals(0, printer.connect(3, usbDevice));
        assertTrue(usb.hasPermission(usbDevice));
        assertEquals("CT-S801II", printer.getModelName());
        assertEquals(0, printer.printNormal("USB\n"));
        assertTrue(printed(), printed().contains("USB\n"));
        assertEquals(0, printer.disconnect());
    }

    @Test
    public void bluetoothOffAndAnotherUsbVendorAreRefused() {
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, connect gives 1007. The USB device differs from the working one only
        // in vendor id 0x04B8, and is refused with 1004 even though permission is granted.
        assertEquals(1007, printer.connect(1, BD));
        UsbDevice other = usbPrinter(0x04B8);
        shadowOf(usb).addOrUpdateUsbDevice(other, true);
        assertEquals(1004, printer.connect(3, other));
    }
}
