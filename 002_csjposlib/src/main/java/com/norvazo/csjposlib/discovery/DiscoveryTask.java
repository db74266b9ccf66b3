/*
 * Runs one Bluetooth discovery session on the thread that startDiscovery creates. It registers the
 * scanner's receiver for the found, started and finished actions, starts the adapter scan, and
 * polls every 100 ms until searchRequested is cleared or discoveryTimeoutSec passes. Cleanup then
 * runs in a fixed order whether or not the scan started: stopDiscovery, unregister the receiver,
 * quit the HandlerThread. errorState reaches 0 only when the adapter accepts the start request.
 */
package com.norvazo.csjposlib.discovery;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

final class DiscoveryTask implements Runnable {
    private BluetoothScanner scanner;

    DiscoveryTask(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        // Stays 1502 if startDiscovery below returns false; the task then goes straight to
        // cleanup.
        this.scanner.errorState = 1502;
        HandlerThread ht = null;
        if(this.scanner.context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.FOUND");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
            filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            // Broadcasts are delivered on a dedicated HandlerThread, not on the main thread. This
            // thread is quit once the receiver is unregistered.
            ht = new HandlerThread("ht");
            ht.start();
            Looper looper = ht.getLooper();
            Handler handler = new Handler(looper);
            // The receiver is registered before the scan starts, so DISCOVERY_STARTED is not
            // missed.
            this.scanner.context.registerReceiver(this.scanner.receiver, filter, (String)null, handler);
        }

        try {
            if(this.scanner.bluetoothAdapter.startDiscovery()) {
                this.scanner.errorState = 0;
                // The timeout is counted from this moment, not from the startDiscovery call on the
                // scanner.
                this.scanner.discoveryStartTime = System.currentTimeMillis();
                while(this.scanner.searchRequested && !this.scanner.isTimedOut(this.scanner.discoveryTimeoutSec)) {
                    Thread.sleep(100L);
                }
            }
        } catch (InterruptedException e) {
            Log.e("IF1_BT01", e.getMessage());
        } finally {
            try {
                // Clears searchRequested, so isBusy can become false, and waits for the receiver
                // to report the end of the scan.
                this.scanner.stopDiscovery();
            } finally {
                // The nested finally still unregisters and quits the thread if stopDiscovery
                // throws.
                if(this.scanner.context != null) {
                    this.scanner.context.unregisterReceiver(this.scanner.receiver);
                }
                if(ht != null) {
                    ht.quit();
                }
            }
        }
    }
}
