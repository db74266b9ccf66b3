/*
 * The Android USB host under Robolectric, with a printer stand-in on the bus: shadows that answer
 * the permission request as a user who allows the app (permission granted, the PendingIntent sent),
 * and carry bulk transfers to and from the printer (OUT to PrinterLink.fromHost, IN from
 * PrinterLink.toHost). Robolectric's own UsbDeviceConnection shadow writes both directions into one
 * pipe, so a device could never answer. Used with @Config(shadows = {UsbPrinterHost.Manager.class,
 * UsbPrinterHost.Connection.class}).
 */
package com.norvazo.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public final class UsbPrinterHost {
    /** The printer on the bus. */
    public static volatile PrinterLink printer;

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
            grantPermission(device);
            pi.send();
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    printer.fromHost(buffer, length);
                    return length;
                }
                return printer.toHost(buffer, length, timeout);
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
