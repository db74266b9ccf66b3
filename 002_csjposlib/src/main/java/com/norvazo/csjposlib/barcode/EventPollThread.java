/*
 * Polls the shared PollingDevice in a loop for as long as its watchRunning flag is set. Each
 * nonzero connection status goes to the error listener, if one is registered; a failed read is
 * logged and polling carries on.
 */
package com.norvazo.csjposlib.barcode;

import android.util.Log;

final class EventPollThread extends Thread {
    private PollingDevice dev;

    public EventPollThread(PollingDevice pollingDevice) {
        this.dev = pollingDevice;
    }

    @Override
    public final void run() {
        while (this.dev.watchRunning) {
            try {
                int readStatus = this.dev.connection.pollStatus();
                if (readStatus != 0 && this.dev.errorListener != null) {
                    this.dev.errorListener.onStatusUpdateEvent(readStatus);
                }
            } catch (Exception e) {
                Log.e("Event", e.toString());
            }
            try {
                // The flag is checked again so that clearing it during a read ends the loop
                // without one more 100 ms sleep.
                if (this.dev.watchRunning) {
                    Thread.sleep(100);
                }
            } catch (Exception e2) {
            }
        }
    }
}
