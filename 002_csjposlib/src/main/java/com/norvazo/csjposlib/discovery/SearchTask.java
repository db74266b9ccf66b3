/*
 * Runs one printer search on the thread that PrinterSearcher starts: it checks the timeout, then
 * picks the LAN or Bluetooth path by sourceType. Found addresses, records and the count go into
 * arrays the caller owns, and the result code is stored for getResultCode, which the caller reads
 * after join.
 */
package com.norvazo.csjposlib.discovery;

import android.bluetooth.BluetoothDevice;

// 別スレッドで実行される検索処理
final class SearchTask implements Runnable {

    private int sourceType;
    private int timeoutSec;
    private String[] addressStrings;
    private PrinterInfo[] printerInfos;
    private int[] discoveryNumber;

    /**
     * Written once, at the end of run; it reads 0 before then.
     */
    private int resultCode;
    private PrinterSearcher searcher;
 
    SearchTask(PrinterSearcher searcher, int sourceType, int timeoutSec, String[] addressStrings, PrinterInfo[] printerInfos, int[] discoveryNumber)
    {
    	this.searcher = searcher;
        this.sourceType = sourceType;
        this.timeoutSec = timeoutSec;
        this.addressStrings = addressStrings;
        this.printerInfos = printerInfos;
        this.discoveryNumber = discoveryNumber;
    }
 
    /**
     * Meant to be read after join, which makes the write in run visible to the caller's thread.
     */
    public final int getResultCode()
    {
    	return resultCode;
    }

    @Override
    public final void run() {        

    	// The local shadows the field and starts as 1101, so a sourceType other than 0, 1 or 2
    	// ends with 1101.
    	int resultCode = 1101;
    	// The do/while(false) lets each break jump straight to storing the code.
    	do
        {
        	// Valid timeouts are 0 to 30 seconds inclusive.
        	if(timeoutSec < 0 || timeoutSec > 30)
        	{
        		resultCode = 1101;
        		break;
        	}
        	if(sourceType == 0)
        	{
        		// Wi-Fi
        		if(timeoutSec == 0)
        		{
        			// The LAN search needs a nonzero timeout, so 0 is rejected here.
        			resultCode = 1101;
        			break;
        		}
        		
                resultCode = searcher.searchWifiPrinters(timeoutSec, addressStrings, printerInfos, discoveryNumber);
        	}
        	else if(sourceType == 1 || sourceType == 2)
        	{
        		// Bluetooth
        		// タイムアウト 0 の場合はスキャンせずに BluetoothScanner.findPairedDevices() の結果を返す
        		if(timeoutSec == 0)
                {
        			if(searcher.context == null)
                    {
                    	resultCode = 1006;
                    	break;
                    }
        			
                    // The instance is built with the context and dropped; only the static
                    // findPairedDevices below is used.
                    new BluetoothScanner(searcher.context);

                	int[] placePlaceHolder = new int[1];
                	// Returns the already-paired devices without a scan; the one-element array
                	// receives the status checked below.
                	BluetoothDevice[] detected = BluetoothScanner.findPairedDevices(placePlaceHolder);
                	if(placePlaceHolder[0] == 1505)
                	{ 
                		resultCode = 1007;
                		break;
                	}
                	else if(placePlaceHolder[0] == 1504)
                	{ 
                		resultCode = 1008;
                		break;
                	}
                	else
                	{
                    	 int i = 0; 
                         
                         for(BluetoothDevice b : detected)
                         {
                        	 addressStrings[i] = b.getAddress();
                             printerInfos[i] = new PrinterInfo();
                             printerInfos[i].ipAddress = "";
                             printerInfos[i].macAddress = b.getAddress();
                             printerInfos[i].deviceName = b.getName();
                             
                             i++;
                             // debug information
                             new StringBuilder().append("MAC:[").append(b.getAddress()).append("] \tDeviceName:[").append(b.getName()).append("] ");
		                     new StringBuilder().append("BondState:[").append(b.getBondState()).
		                     	append("] \tBluetoothClass.describeContents:[").append(b.getBluetoothClass().describeContents()).
		                     	append("] \tBluetoothClass.getDeviceClass:[").append(b.getBluetoothClass().getDeviceClass()).
		                     	append("] \tBluetoothClass.getMajorDeviceClass:[").append(b.getBluetoothClass().getMajorDeviceClass()).
		                     	append("] \tBluetoothClass.hashCode:[").append(b.getBluetoothClass().hashCode()).append("] ");
                         }
                         // For example, two paired devices give a count of 2 and code 0, while
                         // none gives a count of 0 and code 1106.
                         discoveryNumber[0] = i;
                         resultCode = (i > 0) ? 0 : 1106;
                         break;
                	}
                }
                // Reached only with a timeout of 1 to 30, for sourceType 1 or 2 alike.
                resultCode = searcher.searchBluetoothPrinters(timeoutSec, addressStrings, printerInfos, discoveryNumber);
        	}
        } while(false);
        this.resultCode = resultCode;
    }
    
}
