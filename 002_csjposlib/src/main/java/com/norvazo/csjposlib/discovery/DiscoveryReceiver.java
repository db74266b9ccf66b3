/*
 * Receives the adapter's discovery broadcasts on the HandlerThread that DiscoveryTask registers it
 * with, and writes the results straight into its BluetoothScanner's fields. A found device is
 * appended to foundDevices unless contains() already reports it. DISCOVERY_STARTED sets
 * discovering. DISCOVERY_FINISHED starts a new scan while searchRequested is still set, so the
 * adapter keeps rescanning until stopDiscovery clears that flag, and only then clears discovering.
 */
package com.norvazo.csjposlib.discovery;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DiscoveryReceiver extends BroadcastReceiver
{
    private BluetoothScanner scanner;

    DiscoveryReceiver(BluetoothScanner scanner)
    {
        super();
        this.scanner = scanner;
    }

    // ブロードキャストのコールバック
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
		BluetoothDevice device;

		// 1. ACTION_FOUND
		if("android.bluetooth.device.action.FOUND".equals(action)) {
			// Intents without a device extra are ignored.
			if ((device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE")) != null) {
				Object ob = new StringBuilder("BroadcastReceiver() ACTION_FOUND");
				long searchTime = System.currentTimeMillis();
				((StringBuilder)ob).append(searchTime
						- this.scanner.discoveryStartTime).append("\t[")
						.append(device.getAddress()).append("] [")
						.append(device.getName()).append("]");
				// Both branches add the device; the contains check skips one already listed in
				// this run.
				if (!this.scanner.foundDevices.isEmpty()) {
					if (this.scanner.foundDevices
							.contains((Object) device)) {
						return;
					}
					this.scanner.foundDevices.add((Object) device);
				} else {
					this.scanner.foundDevices.add((Object) device);
				}
			}
		}

		// 2. ACTION_DISCOVERY_STARTED
		if("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
			new StringBuilder("BroadcastReceiver() ACTION_DISCOVERY_STARTED,  現在実行中のスレッド:").append(Thread.currentThread());
			// isBusy and stopDiscovery's wait loop both read this flag.
			this.scanner.discovering = true;
		}

		// 3. ACTION_DISCOVERY_FINISHED
		if("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
			new StringBuilder("BroadcastReceiver() ACTION_DISCOVERY_FINISHED,  検索要求フラグ:").append(this.scanner.searchRequested);
			// 検索要求中の場合は、再スタートさせる
			if (this.scanner.searchRequested)
			{
				// Restarting keeps the scan running for the whole discoveryTimeoutSec window,
				// however long each adapter scan lasts.
				this.scanner.bluetoothAdapter.startDiscovery();
			}
			else
			{
				// Only cleared here once no search is requested, which lets stopDiscovery's wait
				// loop end.
				this.scanner.discovering = false;
			}
		}
	}
}
