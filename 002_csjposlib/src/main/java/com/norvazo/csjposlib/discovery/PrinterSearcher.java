/*
 * Searches for printers over the LAN or over Bluetooth and keeps the records from the latest
 * search for later reading. searchPrinters and searchESCPOSPrinter run a SearchTask on a new
 * thread and block until it ends. The task calls back into searchWifiPrinters or
 * searchBluetoothPrinters, which fill caller-made arrays of up to 100 address strings and
 * PrinterInfo records, plus a one-element count. The LAN search runs three searchers at once,
 * polls them every 300 ms until all have stopped, then merges their results in a fixed order.
 * setContext must be called first, or both searches return 1006. The search methods are
 * synchronized on the instance, while lastResults is static and shared by all instances.
 */
package com.norvazo.csjposlib.discovery;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;

// 検索メソッドは synchronized 修飾により同時に実行されないようにしています。
public final class PrinterSearcher {

    /**
     * Package-private so that SearchTask can read it directly for its paired-device path; null
     * until setContext is called.
     */
    Context context;

    /**
     * Replaced at the end of every search with a copy trimmed to the found count, and stays null
     * only until the first search.
     */
    private static PrinterInfo[] lastResults;

    // Setting: the system property "csjposlib.search.address" names a loopback address of this
    // machine (127.0.0.x) that the three LAN queries go to instead of 255.255.255.255 and
    // 224.0.1.22. While it is set, the searchers open their sockets on the loopback interface
    // instead of the other interfaces, so the whole search stays on this machine.
    static final String SEARCH_ADDRESS = "csjposlib.search.address";

    static boolean onLoopback()
    {
        // Any value of the property counts, since only its presence is tested.
        return System.getProperty(SEARCH_ADDRESS) != null;
    }

    /**
	 * <div lang="ja">
	 * アプリケーションの Context を設定します。
	 * </div>
	 * <div lang="en">
	 * Setup application's Context.
	 * </div>
	 * @param context
	 * <div lang="ja">Activity などの Context クラスのインスタンス。</div>
	 * <div lang="en">Context instance, such as Activity.</div>
	 * @return
	 * <div lang="ja">マニュアル参照</div>
	 * <div lang="en">see manual</div>
	 */
    public final int setContext(Context context)
    {
    	// Stored without a check and always returns 0; a null context makes later searches return
    	// 1006.
    	this.context = context;
    	return 0;
    }

    /**
	 * <div lang="ja">
	 * CITIZEN のプリンターを検索します。
	 * </div>
	 * <div lang="en">
	 * Search CITIZEN's printers.
	 * </div>
	 * @param sourceType
	 * <div lang="ja">プリンターの存在するインターフェース（ NET, Bluetooth から選択。最大で1つのインターフェースのみ選択可）</div>
	 * <div lang="en">Printers' interfaces can be select NET/Bluetooth. You can select only one interface at once.</div>
	 * @param timeoutSec
	 * <div lang="ja">プリンター検索のタイムアウト秒数</div>
	 * <div lang="en">search timeout seconds</div>
	 * @return
	 * <div lang="ja">マニュアル参照</div>
	 * <div lang="en">see manual</div>
	 */
	public synchronized final String[] searchPrinters(int sourceType, int timeoutSec)
    {
		// The result code written into the throwaway array is dropped, so callers that need the
		// code use searchESCPOSPrinter.
		return searchESCPOSPrinter(sourceType, timeoutSec, new int[1]);
    }

	/**
	 * <div lang="ja">
	 * CITIZEN の ESC/POS プリンター を検索します。
	 * </div>
	 * <div lang="en">
	 * Search CITIZEN's ESC/POS printers.
	 * </div>
	 * @param sourceType
	 * <div lang="ja">プリンターの存在するインターフェース（ NET, Bluetooth から選択。最大で1つのインターフェースのみ選択可）</div>
	 * <div lang="en">Printers' interfaces can be select NET/Bluetooth. You can select only one interface at once.</div>
	 * @param timeoutSec
	 * <div lang="ja">プリンター検索のタイムアウト秒数</div>
	 * <div lang="en">search timeout seconds</div>
	 * @param result
	 * <div lang="ja">一つのメンバーのみを持つ整数配列が渡された場合、検索完了時（ or タイムアウト時）に result[0] に検索結果が上書きされます。</div>
	 * <div lang="en">you have to use one-member-int-array for store results</div>
	 * @return
	 * <div lang="ja">マニュアル参照</div>
	 * <div lang="en">see manual</div>
	 */
	public synchronized final String[] searchESCPOSPrinter(int sourceType, int timeoutSec, int[] result)
    {
        // Fixed capacity of 100; copyFound stops copying once these arrays are full, so any
        // further finds are dropped.
        String[] sss = new String[100];
        PrinterInfo[] pis = new PrinterInfo[100];
        // Kept as a one-element array so the task thread can write the count where this thread
        // reads it after join.
        int[] discoveryNumber = new int[1];

        SearchTask si = new SearchTask(this, sourceType, timeoutSec, sss, pis, discoveryNumber);
    	Thread thread = new Thread(si);
        thread.start();
        try {
            // join makes the call synchronous: nothing below runs until the task has filled the
            // arrays.
            thread.join();
            // result must have at least one element, or this write throws.
            result[0] = si.getResultCode();
        }
        catch(InterruptedException ie)
        {
        	// If this thread is interrupted while waiting, the code becomes 1104 and the copy
        	// below uses whatever count the task has written by then.
        	result[0] = 1104;
        }

        // debug information
        new StringBuilder().append("Result:").append(result[0]);

        // The address count sizes both copies; for example, a count of 3 yields three-element
        // arrays of addresses and records.
        String[] retSss = new String[discoveryNumber[0]];
        System.arraycopy(sss, 0, retSss, 0, discoveryNumber[0]);

        // Replaced even when the search failed; a zero count leaves an empty array here.
        lastResults = new PrinterInfo[discoveryNumber[0]];
        System.arraycopy(pis, 0, lastResults, 0, discoveryNumber[0]);

        return retSss;
    }

	/**
	 * <div lang="ja">
	 * 直近の検索結果を返します。
	 * </div>
	 * <div lang="en">
	 * Returns last searched results.
	 * </div>
	 */
    public static PrinterInfo[] getLastResults()
    {
    	// Callers get the stored array itself, not a copy.
    	if(lastResults != null)
    		return lastResults;
    	
    	// A fresh empty array is returned before any search has run.
    	return new PrinterInfo[0];
    }

    /**
     * Returns 0 when at least one of the three searchers reports success, 1006 without a context,
     * 1104 when Wi-Fi is off and no IPv4 address exists, 1106 when all three report 1500, and 1104
     * for any other all-failed mix.
     */
    final int searchWifiPrinters(int timeoutSec, String[] addressStrings, PrinterInfo[] pis, int[] discoveryNumber)
    {
    	if(this.context == null)
    		return 1006;

        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi being off does not end the search on its own: it continues whenever some other
        // interface has an IPv4 address.
        if(wm.isWifiEnabled() == false)
        {
        	// Wi-Fi 未接続
            if(NetworkScanner.getAllIpv4Addresses().length == 0)
            	return 1104;
        }

        // The lock is taken only when the app holds the multicast permission; otherwise the search
        // goes on without it.
        WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiManager.MulticastLock mLock = wifi.createMulticastLock("lock");
        if(context.getPackageManager().checkPermission("android.permission.CHANGE_WIFI_MULTICAST_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
        	mLock.acquire();
        
        DeviceDiscovery di1 = new DeviceDiscovery();
        DeviceDiscovery2 di2 = new DeviceDiscovery2(context);
        NetworkScanner ns = new NetworkScanner();

        di1.setTimeoutSec(timeoutSec);
        di2.setTimeoutSeconds(timeoutSec);
        ns.setTimeoutSeconds(timeoutSec);

        // Each start method returns 0 on success; a searcher that fails to start is not waited
        // for, but its results are still read below.
        int result1 = di1.startDiscovery();
        int result2 = di2.startDiscovery();
        int result3 = ns.start();
        
        // Each flag stays true until its searcher reports it has stopped; the loop polls every 300
        // ms, and an interrupted sleep simply moves on to the next poll.
        boolean b1 = (result1 == 0);
        boolean b2 = (result2 == 0);
        boolean b3 = (result3 == 0);

        // 3 つの検索がすべて終わるまで待つ
        while(b1|b2|b3)
        {
        	try
        	{
            	Thread.sleep(300);
        	}
        	catch(InterruptedException e)
        	{}

            // Once a flag turns false, that searcher is not queried again, so a finished searcher
            // cannot make the loop run longer.
            if(b1)
            	b1 = di1.isRunning();
            if(b2)
            	b2 = di2.isRunning();
            if(b3)
            	b3 = ns.isBusy();
        }

        // All three are stopped unconditionally, including any that failed to start or have
        // already finished.
        di1.stopDiscovery();
        di2.stopDiscovery();
        ns.stop();
        
        // Released only if held, because acquiring it depended on the permission check above.
        if(mLock.isHeld())
        	mLock.release();

        // Preset to 2000; each getter overwrites its slot, and the checks below treat 0 as success
        // and 1500 specially.
        int[] result1hr = {2000};
        int[] result2hr = {2000};
        int[] result3hr = {2000};
        
        String[] discoveredPrinters1 = di1.getFoundHosts(result1hr);
        String[] discoveredPrinters2 = di2.getFoundAddresses(result2hr);
        String[] discoveredPrinters3 = ns.getFoundAddresses(result3hr);

        // Addresses are kept in searcher order and capped at 100; for example, 60, 50 and 10 finds
        // keep all 60 from the first searcher, 40 from the second and none from the third.
        discoveryNumber[0] = copyFound(new String[][]{discoveredPrinters1, discoveredPrinters2, discoveredPrinters3}, addressStrings);

        BroadcastDevice[] dd1 = di1.getDevices();
        DeviceInfo2[] dd2 = di2.getFoundDevices();
        DeviceInfo[] dd3 = ns.getFoundDevices();

		PrinterInfo[] pi1 = new PrinterInfo[0];
	    // A null or empty device list leaves the zero-length array, so that searcher contributes
	    // no records.
	    if(dd1 != null && dd1.length > 0)
	    {
	    	pi1 = new PrinterInfo[dd1.length];
	        for(int i = 0; i < dd1.length; i++)
	        {
	            pi1[i] = new PrinterInfo();
	            pi1[i].ipAddress = dd1[i].ipAddress;
	            pi1[i].macAddress = dd1[i].macAddress;
	            pi1[i].deviceName = dd1[i].deviceName;
	            pi1[i].identifier = dd1[i].serialNumber;
	            pi1[i].localNicAddress = dd1[i].localNicAddress;
	    		// sourceType marks the searcher: 0 for DeviceDiscovery here, 1 for
	    		// DeviceDiscovery2 and 2 for NetworkScanner in the converters below.
	    		pi1[i].sourceType = 0;

	            // debug information
	            new StringBuilder().append("MAC:[").append(dd1[i].macAddress).append("]\tIP:[").append(dd1[i].ipAddress).append("]\tDeviceName:[").append(dd1[i].deviceName).append("]");
	            
	            new StringBuilder().append("Version:[").append(dd1[i].version).
	            		append("]\tConfigured IP Address:[").append(dd1[i].configuredIpAddress).
	            		append("]\tMAC Address:[").append(dd1[i].macAddress).
	            		append("]\tHost Name:[").append(dd1[i].hostName).
	            		append("]\tSerial Number:[").append(dd1[i].serialNumber).append("]");
	        }
	    }
		
	    // Records are merged in the same searcher order as the addresses, so both arrays use the
	    // same index for the same searcher's entries.
	    PrinterInfo[] discoveredPrinters10 = pi1;

	    PrinterInfo[] pi2 = convertProtocolDevices(dd2);

        PrinterInfo[] pi3 = convertSehDevices(dd3);

        PrinterInfo[] discoveredPrinters30 = pi2;
        
        // The returned record count is not kept; the caller's count comes only from the address
        // copy above.
        copyFound(new PrinterInfo[][]{discoveredPrinters10, discoveredPrinters30, pi3}, pis);

        // 3 つの検索がすべて失敗した場合のみエラーを返す
        int rc = 0;
        // The search fails only if all three failed; for example, codes 0, 1500 and 2000 give 0,
        // while 1500, 1500 and 2000 give 1104.
        if(result1hr[0] != 0 && result2hr[0] != 0 && result3hr[0] != 0)
        {
        	if(result1hr[0] == 1500 && result2hr[0] == 1500 && result3hr[0] == 1500)
            	rc = 1106;
        	else
            	rc = 1104;
        }
        
        return rc;
    }
    
    /**
     * Copies the found entries, list after list, into the result array as far as it holds them,
     * and returns how many were copied.
     */
    private static int copyFound(Object[][] found, Object[] results)
    {
        // Each inner array must be non-null. Once results is full, n becomes 0, so later lists are
        // skipped.
        int count = 0;
        for(Object[] entries : found)
        {
            // For example, with 100 slots, 95 already filled and 10 entries, n is 5 and the
            // remaining 5 entries are dropped.
            int n = Math.min(entries.length, results.length - count);
            System.arraycopy(entries, 0, results, count, n);
            count += n;
        }
        return count;
    }

    /**
     * Converts DeviceDiscovery2 records into PrinterInfo, taking the serial number as the
     * identifier and marking each with sourceType 1; a null or empty input gives an empty array.
     */
    private static PrinterInfo[] convertProtocolDevices(DeviceInfo2[] dd2)
    {
		PrinterInfo[] pi2 = new PrinterInfo[0];
	    if(dd2 != null && dd2.length > 0)
	    {
	    	pi2 = new PrinterInfo[dd2.length];
				for(int i = 0; i < dd2.length; i++)
	        {
	            pi2[i] = new PrinterInfo();
	            pi2[i].ipAddress = dd2[i].ipAddress;
	            pi2[i].macAddress = dd2[i].macAddress;
	            pi2[i].deviceName = dd2[i].deviceName;
	            pi2[i].identifier = dd2[i].serialNumber;
	            pi2[i].localNicAddress = dd2[i].localNicAddress;
	    		pi2[i].sourceType = 1;

	    		// debug information
	    		new StringBuilder().append("MAC:[").append(dd2[i].macAddress).
	    	    		append("]\tIP:[").append(dd2[i].ipAddress).
	    	    		append("]\tDeviceName:[").append(dd2[i].deviceName.trim()).append("]");
	            
	            new StringBuilder().append("Model:[").append(dd2[i].model).
	            		append("]\tRevision:[").append(dd2[i].revision).
	            		append("]\tReserved:[").append(dd2[i].reserved).
	            		append("]\tAddress:[").append(dd2[i].address).
	            		append("]\tSerial Number:[").append(dd2[i].serialNumber).
	            		append("]\tCode:[").append(dd2[i].code).
	            		append("]\tStatus:[").append(dd2[i].status).
	            		append("]\tTime:[").append(dd2[i].time).
	            		append("]\tVersion:[").append(dd2[i].version).
	            		append("]\tTotal Length:[").append(dd2[i].totalLength).append("]");
	        }
	    }
		
	    return pi2;
    }

	/**
	 * Converts NetworkScanner records into PrinterInfo, taking sehName as the identifier and
	 * marking each with sourceType 2; a null or empty input gives an empty array.
	 */
	private static PrinterInfo[] convertSehDevices(DeviceInfo[] dd3)
    {
		PrinterInfo[] pi3 = new PrinterInfo[0];
	    if(dd3 != null && dd3.length > 0)
	    {
	    	pi3 = new PrinterInfo[dd3.length];
	        for(int i = 0; i < dd3.length; i++)
	        {
	            pi3[i] = new PrinterInfo();
	            pi3[i].ipAddress = dd3[i].ipAddress;
	            pi3[i].macAddress = dd3[i].macAddress;
	            pi3[i].deviceName = dd3[i].deviceName;
	            pi3[i].identifier = dd3[i].sehName;
	            pi3[i].localNicAddress = dd3[i].localNicAddress;
	    		pi3[i].sourceType = 2;

	    		// debug information
	    		new StringBuilder().append("MAC:[").append(dd3[i].macAddress).
	            		append("]\tIP:[").append(dd3[i].ipAddress).
	            		append("]\tDeviceName:[").append(dd3[i].deviceName.trim()).append("]");
	            
	            new StringBuilder().append("x-seh-name:[").append(dd3[i].sehName).
	            		append("]\tx-seh-mode:[").append(dd3[i].sehMode).
	            		append("]\tx-seh-ver:[").append(dd3[i].sehVersion).
	            		append("]\tx-seh-nettype:[").append(dd3[i].sehNetType).
	            		append("]\tx-seh-product:[").append(dd3[i].sehProduct).
	            		append("]\tLocal NIC IP Address:[").append(dd3[i].localNicAddress).append("]");
	        }
	    }
		
	    return pi3;
    }
    
    /**
     * Returns 1006 without a context and maps the scanner's start codes 1505 and 1504 to 1007 and
     * 1008. Otherwise the code of the cached-address read decides the result: 0 gives 0, 1500
     * gives 1106, and anything else gives 1104.
     */
    final int searchBluetoothPrinters(int timeoutSec, String[] addressStrings, PrinterInfo[] pis, int[] discoveryNumber)
    {
    	if(context == null)
    		return 1006;

        BluetoothScanner bs = new BluetoothScanner(context);
        bs.discoveryTimeoutSec = timeoutSec;

        int result = bs.startDiscovery();
        if(result == 1505)
        	return 1007;
        else if(result == 1504)
        	return 1008;
        
        // Any other nonzero start code skips waiting, but the results are still read and
        // converted.
        boolean b = (result == 0);
        while(b)
        {
        	try {
            	Thread.sleep(300);
        	}catch(InterruptedException e)
        	{
        		// debug information:InterruptedException
        		Log.e("searchBluetoothPrinter", e.getMessage());
        	}
        	// An interrupted sleep is only logged, and polling continues until the scanner is no
        	// longer busy.
        	b = bs.isBusy(); 
        }

        // Preset to 2000 and overwritten by getCachedAddresses; the code it holds afterwards
        // decides rc below.
        int[] result2 = {2000};
        
        String[] discoveredAddresses = bs.getCachedAddresses(result2);
        // A single list, capped at the 100 slots like the LAN results.
        discoveryNumber[0] = copyFound(new String[][]{discoveredAddresses}, addressStrings);

        BluetoothDevice[] dd = bs.getFoundDevices();
        PrinterInfo[] pi2 = new PrinterInfo[0];
	    if(dd != null && dd.length > 0)
	    {
	    	pi2 = new PrinterInfo[dd.length];		
            for(int i = 0; i < dd.length; i++)
            {
            	pi2[i] = new PrinterInfo();
            	// Bluetooth records carry no IP address, so it is set to an empty string.
            	// sourceType stays 0, and identifier and localNicAddress stay null.
            	pi2[i].ipAddress = "";
            	pi2[i].macAddress = dd[i].getAddress();
            	// A null address or name from the device is replaced with an empty string.
            	if(pi2[i].macAddress == null)
            		pi2[i].macAddress = "";
            	
            	pi2[i].deviceName = dd[i].getName();
            	if(pi2[i].deviceName == null)
            		pi2[i].deviceName = "";
            	
            	// debug information
                new StringBuilder().append("MAC:[").append(pi2[i].macAddress).
            		append("]\tIP:[").append(pi2[i].ipAddress).
            		append("]\tDeviceName:[").append(pi2[i].deviceName.trim()).append("]");
            }
	    }

        // Records are copied apart from the addresses, and the caller's count still comes from the
        // address copy.
        copyFound(new PrinterInfo[][]{pi2}, pis);
	    
        int rc = 0;
        if(result2[0] == 0)
        	rc = 0;
        else if(result2[0] == 1500)
        	rc = 1106;
        else
        	rc = 1104;
        
        // debug information
        new StringBuilder().append("Bluetooth デバイス検索 終了 result:").append(rc).append(" discoveryNumber:").append(discoveryNumber[0]);

        return rc;
    }
}
