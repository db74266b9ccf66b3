/*
 * Runs Bluetooth device discovery and reduces its results to devices whose address starts with one
 * of a fixed set of prefixes. startDiscovery checks the context, busy state and adapter, clears
 * the result list, sets searchRequested and hands the run to a DiscoveryTask thread. That thread
 * registers a DiscoveryReceiver, which fills foundDevices and toggles discovering while the
 * adapter scans. The run ends through stopDiscovery, and getFoundDevices or getCachedAddresses
 * filter the shared list when called. findPairedDevices applies the same address filter to already
 * bonded devices without any discovery, and status codes come back through a one-element int
 * array.
 */
package com.norvazo.csjposlib.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

// BluetoothScanner の定義
public final class BluetoothScanner {
    // フィールド定義
    Context context;
	/**
	 * Matched with a case-sensitive startsWith against the device name.
	 */
	private static final String[] vendorNamePrefixes = new String[]{
		"CITIZEN SYSTEMS", "CT-S", "CT-E", "CT-D", "Mobile Printer"
	};
	/**
	 * Matched with a case-sensitive startsWith against the text from BluetoothDevice.getAddress().
	 */
	private static final String[] vendorAddressPrefixes = new String[]{
		"00:01:90",
		"00:13:7B",
		"74:F0:7D",
        "00:07:80",
        "88:6B:0F",
        "EC:1B:BD"
	};
    /**
     * One receiver instance per scanner; each DiscoveryTask run registers it at the start and
     * unregisters it at the end.
     */
    final BroadcastReceiver receiver = new DiscoveryReceiver(this);
    /**
     * Status of the last discovery run; DiscoveryTask holds it at 1502 until the adapter accepts
     * startDiscovery, then sets 0.
     */
    int errorState;
    /**
     * Set by startDiscovery and cleared by stopDiscovery; while it is true the receiver restarts
     * the adapter scan each time one finishes.
     */
    volatile boolean searchRequested;
    /**
     * Set and cleared by DiscoveryReceiver; stopDiscovery forces it false once its wait times out.
     */
    volatile boolean discovering;
    /**
     * Written by the receiver on its HandlerThread and read by the getters on the caller's thread.
     */
    ArrayList foundDevices;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Seconds DiscoveryTask keeps the scan alive, counted from discoveryStartTime.
     */
    public int discoveryTimeoutSec;
    long discoveryStartTime;
    private Thread discoveryThread;

    // Looperの無いスレッドでは準備してからBluetoothAdapterを取得する
    private static BluetoothAdapter getAdapter() {
        // A RuntimeException from Looper.prepare or getDefaultAdapter leaves this null, which
        // callers report as 1504.
        BluetoothAdapter adapter = null;
        try {
            // Looper.prepare throws if the thread already has a looper, so it only runs when none
            // exists.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return adapter;
    }

    // コンストラクタ
    public BluetoothScanner(Context context) {
        this.context = context;
        this.searchRequested = false;
        this.discovering = false;
        this.discoveryTimeoutSec = 10;
        this.discoveryStartTime = 0;
        // Starts at 2000, so getCachedDevices called before any run reports 2000 rather than 1500.
        this.errorState = 2000;
        this.foundDevices = new ArrayList();
    }

    // ペアリング済みのCitizen BluetoothDeviceを返す
    public static BluetoothDevice[] findPairedDevices(int[] errorState) {
		// 終了コードの初期化
        errorState[0] = 0;
		// システムのBluetoothAdapterを取得する
        BluetoothAdapter adapter;
        // errorState must have at least one element; the result is 1504 with no adapter, 1505 when
        // disabled, 1500 when no bonded device matches, and 0 otherwise.
        if ((adapter = getAdapter()) == null) {
			// 異常終了（BluetoothAdapterなし）
            errorState[0] = 1504;
		}
        else {
			// Bluetoothが無効であれば
            if (!adapter.isEnabled()) {
				// 異常終了（Bluetooth無効）
                errorState[0] = 1505;
            }
			else
			{
				// ペアリング済みデバイスをフィルタリングして返却
                BluetoothDevice[] devices;
				// Bonded devices are filtered by address prefix, so a paired device with any other
				// address is dropped.
				if((devices = BluetoothScanner.filterDevices((BluetoothDevice[])adapter.getBondedDevices().toArray((Object[])new BluetoothDevice[0]), FilterType.DFTYPE_VENDOR_ADDRESS)).length == 0)
				{
                    errorState[0] = 1500;
				}
				// With code 1500 this array is empty, the same as the failure return below.
				return devices;
			}
        }
		// 異常終了の場合は 「0」件の配列を返す
        return new BluetoothDevice[0];
    }

    // Bluetooth検出作業を開始する
    public final int startDiscovery() {
		// Return codes are 1502 without a context, 1503 while busy, 1504 without an adapter, 1505
		// when Bluetooth is off, and 0 once the thread is started.
		this.errorState = 0;
		if (this.context == null) {
			this.errorState = 1502;
		}
		else {
			// Busy means searchRequested or discovering is still set from an earlier run.
			if (this.isBusy()) {
				this.errorState = 1503;
			}
			else {
				// システムのBluetoothAdapterを取得する
				if(this.bluetoothAdapter == null)
				{
					// The adapter is looked up once and kept in the field for later runs and for
					// the receiver's restarts.
					this.bluetoothAdapter = getAdapter();
				}
				if (this.bluetoothAdapter == null) {
					// 異常終了（BluetoothAdapterなし）
					this.errorState = 1504;
				}
				else if (!this.bluetoothAdapter.isEnabled()) {
					this.errorState = 1505;
				}
				else
				{
					// An ongoing scan is cancelled so the task's own startDiscovery begins a fresh
					// one.
					if (this.bluetoothAdapter.isDiscovering()) {
						// 検出中のディスカバリがある場合は、強制停止させる。
						this.bluetoothAdapter.cancelDiscovery();
					}
					// 1. 検出済みリスト、の初期化
					this.foundDevices.clear();
					// 2．検索要求フラグON: before the thread starts, as its wait loop ends once the flag is off
					this.searchRequested = true;
					// 3. Bluetooth 検出処理の開始
					this.discoveryThread = new Thread(new DiscoveryTask(this));
					this.discoveryThread.start();
					// The task sets errorState as it runs (1502 until the adapter starts), so the start returns 0 here.
					return 0;
				}
			}
		}
		// エラー状態を戻り値として返却する。
        return this.errorState;
    }

    // 検出停止処理
    final void stopDiscovery() {
        // Clearing the flag first stops DiscoveryReceiver from restarting the scan when the cancel
        // below finishes it.
        this.searchRequested = false;
        if (this.bluetoothAdapter != null) {
            if (this.bluetoothAdapter.isDiscovering()) {
                this.bluetoothAdapter.cancelDiscovery();
            }

            // 検出中フラグが落ちるのを待つ
            discoveryStartTime = System.currentTimeMillis();
            // Polls every 100 ms until the receiver reports DISCOVERY_FINISHED; an interrupt is
            // only logged, and the loop goes on.
            while (this.discovering) {
				new StringBuilder("m_bDiscoveryFlag:").append(this.discovering);
               // 1000秒を超えたら、ループから抜ける
                if (this.isTimedOut(1000)) {
                    this.discovering = false;
                    break;
                }

                // Receiver側で取得していたフラグがfalseになるのを待つ
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException e) {
					Log.e("IF1_BT01", e.getMessage());
                }
            }
        }
    }

    // 開始時刻から指定秒数が経過したかの判定
    final boolean isTimedOut(int timeoutSec) {
        boolean timedOut = false;
        // A zero start time never times out. For example, with a start of 5000 ms and timeoutSec
        // 10, this becomes true once the clock reads 15000.
        if (discoveryStartTime != 0) {
            if (System.currentTimeMillis() >= discoveryStartTime + timeoutSec * 1000) {
                timedOut = true;
            }
        }
        return timedOut;
    }

    // 検出処理中かを判定する。
    public final boolean isBusy() {
        // indicates whether the search process is busy or not.
        return this.searchRequested || this.discovering;
    }

    // フィルター種別：IDのプリフィックスでの検索
    // フィルター種別：名称のプリフィックスでの検索
    private static BluetoothDevice[] filterDevices(BluetoothDevice[] sourceDevices, FilterType type) {
        // Null or empty input gives an empty array; otherwise devices keep their input order, and
        // only the chosen field is tested.
        BluetoothDevice[] destDevices;
        ArrayList list;
        if (sourceDevices != null)
        {
            if (sourceDevices.length != 0)
            {
                list = new ArrayList();
                if(type == FilterType.DFTYPE_VENDOR_ADDRESS)
                {
                    // デバイスアドレスの先頭が、BluetoothScanner.vendorAddressPrefixes のいずれかと一致するものを追加
                    int length = sourceDevices.length;
                    int index = 0;
                    while (index < length) {
						BluetoothDevice device;
						// For example, an address "00:13:7B:12:34:56" is kept because it starts
						// with "00:13:7B".
						if(hasVendorAddressPrefix((device = sourceDevices[index]).getAddress())) {
							list.add((BluetoothDevice)device);
						}
						index++;
					}
                }
                else
                {
                    // デバイス名の頭文字が、BluetoothScanner.vendorNamePrefixes のいずれかと一致するものを追加
                    int length = sourceDevices.length;
                    int index = 0;
                    while(index < length) {
						BluetoothDevice device;
						// The name filter is used only when type is not DFTYPE_VENDOR_ADDRESS.
						if(hasVendorNamePrefix((device = sourceDevices[index]).getName())) {
							list.add((BluetoothDevice)device);
						}
						index++;
					}
                }
				// リストを配列化する
                BluetoothDevice[] destDevices2 = new BluetoothDevice[0];
                destDevices = (BluetoothDevice[])list.toArray((BluetoothDevice[])destDevices2);
                return destDevices;
            }
        }
		// 呼び出し元が NULL または空の配列を検索対象とした場合は、空の配列を返す
        return new BluetoothDevice[0];
    }


    // デバイスアドレスがベンダーのプリフィックスのいずれかで始まるか判定
    private static boolean hasVendorAddressPrefix(String addr)
    {
        boolean result = false;
        String[] prefixes = vendorAddressPrefixes;
        int length = prefixes.length;
        int index = 0;
        // Linear scan that stops at the first matching prefix; false when none match.
        do
        {
            if (index >= length)
                break;
            String prefix = prefixes[index];
            if (addr.startsWith(prefix))
            {
                result = true;
                break;
            }
            index++;
        } while (true);

        return result;
    }

    // デバイス名がベンダーの製品名プリフィックスのいずれかで始まるか判定
    private static boolean hasVendorNamePrefix(String name)
    {
        boolean result = false;
        String[] prefixes = vendorNamePrefixes;
        int length = prefixes.length;
        int index = 0;
        // Same first-match scan as the address check, but over the name prefixes.
        while(index < length) {
			if(name.startsWith(prefixes[index])) {
				result = true;
				break;
			}
			index++;
		}
		return result;
    }

    // フィルター済みの BluetoothDeviceの配列を返す
    public final BluetoothDevice[] getFoundDevices() {
        // The status code from getCachedDevices is discarded; use getCachedAddresses to read it.
        int[] errorState = new int[1];
        return this.getCachedDevices(errorState);
    }

    // Citizen分だけ フィルタリング（内部関数）
    private BluetoothDevice[] getCachedDevices(int[] errorState) {
		// エラー値を初期化
        errorState[0] = 0;
		// 検出済のBluetoothデバイスリストが1件でもあれば
        BluetoothDevice[] devices = null;
        // With an empty list the code is 1500 when the last run started its scan (errorState 0),
        // and 2000 for a failed, unfinished or never-started run.
        if ((this.foundDevices == null) || (this.foundDevices.size() == 0))
        {
            if(BluetoothScanner.this.errorState == 0)
            {
                errorState[0] = 1500;
            }
            else
            {
                errorState[0] = 2000;
            }
            devices = new BluetoothDevice[0];
        }
        else
        {
            // Citizen製とは思われないデバイス情報を削除する。
            BluetoothDevice[] newDevices = new BluetoothDevice[0];
            // Works on a toArray snapshot of the list the receiver keeps adding to, and filters
            // again by address prefix.
            devices = BluetoothScanner.filterDevices((BluetoothDevice[])this.foundDevices.toArray(newDevices), FilterType.DFTYPE_VENDOR_ADDRESS);
            if (devices.length == 0)
            {
                // 該当するデバイスが1件もない場合は警告コードを返します。
                errorState[0] = 1500;
            }
        }
        return devices;
    }

    // Citizenフィルタ済みの Bluetoothアドレスの文字列配列を返す。
    public final String[] getCachedAddresses(int[] errorState) {
		// Citizenフィルタ済みの BluetoothDeviceの配列を取得
        BluetoothDevice[] devices = this.getCachedDevices(errorState);
		// Any nonzero code, including 1500, yields an empty array rather than partial results.
		if (errorState[0] == 0)
        {
			// アドレスのみを抽出する
			String[] addresses = new String[devices.length];
			int index = 0;
			BluetoothDevice[] deviceArray = devices;
			int length = devices.length;
			while (index < length) {
				BluetoothDevice device = deviceArray[index];
				// Addresses stay in the same order as the filtered device array.
				addresses[index++] = device.getAddress();
			}
			return (String[])addresses;
		}
		else
        {
			return new String[]{};
		}
    }
}
