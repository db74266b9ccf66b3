/*
 * The Android Bluetooth host under Robolectric: Robolectric's BluetoothDevice shadow makes only the
 * secure RFCOMM socket (the same one for every caller, a new one in each test). This shadow makes the
 * insecure one too: a second socket with pipes of its own, new whenever the secure one is. A test
 * takes the pipes of the socket that the library is to open. Set for every test in
 * robolectric.properties.
 */
package com.norvazo.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class BluetoothHost extends ShadowBluetoothDevice {
    private static BluetoothSocket secure;
    private static BluetoothSocket insecure;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        synchronized (BluetoothHost.class) {
            BluetoothSocket current = createRfcommSocketToServiceRecord(uuid);
            if (current != secure) {
                secure = current;
                insecure = Shadow.newInstanceOf(BluetoothSocket.class);
            }
            return insecure;
        }
    }
}
