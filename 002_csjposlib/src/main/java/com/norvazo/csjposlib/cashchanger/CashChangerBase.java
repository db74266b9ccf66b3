/*
 * Holds one BasicSession over a ConnectionBuilder opened with mode byte 0x20, forwards raw send
 * and receive calls to it, and reports outcomes as int codes rather than exceptions. A caller
 * connects through one of the connectLib overloads, which fill in default timeouts and all lead
 * into the five-argument form; sendData and receiveData then work until disconnectLib clears the
 * session. The session field is the only connection state: non-null means open, so a second
 * connect returns 1001 and transfers made without a session return 1002. The failure text from the
 * last connect can be read once through getLastError. deviceCheckEx does not use the session and
 * instead polls a device at a network address through DeviceScanner.
 */
package com.norvazo.csjposlib.cashchanger;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.discovery.DeviceScanner;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.core.ConnectionBuilder;

public abstract class CashChangerBase {

    private static int versionCode = 210;
    private static String versionName = "2.10";

    /**
     * The two-argument connectLib uses this connect timeout. The three-argument form picks one of
     * the per-port communication timeouts below, and the five-argument form never lets a
     * communication timeout go under minimumTimeout.
     */
    private static int defaultConnectTimeout = 9200;
    private int timeoutMode0 = 4000;
    private int timeoutMode12 = 8000;
    private int timeoutMode3 = 8000;
    private static int minimumTimeout = 1000;

    /**
     * Message from the last failed connect. Only connectLib writes it, and getLastError empties it
     * on read.
     */
    private String lastError = "";
    private BasicSession session;

    public int getVersionCode(){
        return versionCode;
    }
    public String getVersionName() { return versionName; }

    /**
     * Read-once: a second call with no failure in between returns the empty string.
     */
    public String getLastError(){
        String ret = this.lastError;
        this.lastError = "";
        return ret;
    }

    public int connectLib(int portKind, String target)
    {
    	return connectLib(portKind, target, defaultConnectTimeout);
    }

    /**
     * Maps the port kind to a communication timeout: 0 gives 4000 ms, 1, 2 and 3 give 8000, and
     * any other kind keeps the 8000 default. Only kind 0 is then accepted by the five-argument
     * form.
     */
    public int connectLib(int portKind, String target, int timeOutMilliSeconds) {
    	int commTimeout = 8000;
        switch (portKind) {
        case 0:
            commTimeout = timeoutMode0;
            break;
        case 1:
        case 2:
            commTimeout = timeoutMode12;
            break;
        case 3:
        	commTimeout = timeoutMode3;
        	break;
        default:
        	break;
        }
    	return connectLib(portKind, target, timeOutMilliSeconds, commTimeout);
    }

    public int connectLib(int portKind, String target, int timeOutMilliSeconds, int commTimeoutMilliSeconds) {
    	return connectLib(portKind, target, timeOutMilliSeconds, commTimeoutMilliSeconds, 1);
    }

    /**
     * Opens the connection, wraps it in a session and starts it. Returns 0 on success, the open or
     * start code on failure, or 1104 if anything else throws, in which case any partial session is
     * torn down.
     */
    public int connectLib(int portKind, String target, int timeOutMilliSeconds, int commTimeoutMilliSeconds, int nFunction) {
        int ret = 0;
        this.lastError = "";

        try {

            if (session != null) {
                return 1001; // Double open.
            }

            // The function mode is copied into the builder before opening, so it is validated
            // first; only 1 and 2 pass.
            if ((nFunction != 1) && (nFunction != 2))
            {
            	return 1101;
            }
            ConnectionBuilder con = new ConnectionBuilder((byte) 0x20);
            con.functionMode = nFunction;

            // Floor on the communication timeout: a request of 300 ms is raised to 1000 ms, while
            // 1500 stays 1500.
            if (commTimeoutMilliSeconds < minimumTimeout)
            {
            	commTimeoutMilliSeconds = minimumTimeout;
            }
            try{
                switch (portKind) {
                // Only port kind 0 is opened. Every other kind returns 1101 without opening the
                // builder.
                case 0:
                	ret = con.open(target, timeOutMilliSeconds, commTimeoutMilliSeconds);
                    break;
	            default:
	                ret = 1101; // Invalid param.
        	    	break;
                }
            }catch(DeviceException de){
            	// Open failures become codes: exception code 60001 maps to 1004 and any other code
            	// to 1003, and the message is kept for getLastError.
            	if(de.getCode() == 60001){
            		ret = 1004;
            	}
            	else{
            		ret = 1003;
            	}
            	Log.e("CSJPOSLib", de.getMessage() + " (" + de.getErrorCode() +"," + de.getCode() + ")");
	    		this.lastError = de.getMessage();
            }

            if (ret != 0) {
                return ret;
            }

            // The session is assigned before start so disconnectLib can reach it if start fails.
            // After that teardown it is cleared explicitly, whatever disconnect returned.
            session = new BasicSession(con);
            ret = session.start();

            if (ret != 0) {
                disconnectLib();
                session = null;
                return ret; // Connection error
            }

        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
            this.lastError = e.toString();
            disconnectLib();
        }
        return ret;
    }

    public int connectLib(int portKind, UsbDevice device) {
        int ret = 0;
        this.lastError = "";

        try {

            if (session != null) {
                return 1001; // Double open.
            }

            ConnectionBuilder con = new ConnectionBuilder((byte) 0x10);
            ret = 1101; // Invalid param.


        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
            this.lastError = e.toString();
            disconnectLib();
        }
        return ret;
    }

    /**
     * session is cleared only when its disconnect returns 0. After a failed disconnect it stays
     * set, so connectLib keeps answering 1001 and disconnectLib can be called again.
     */
    public int disconnectLib() {
        int ret = 0;

        try {

            if (session != null) {
                ret = session.disconnect();
            } else {
                ret = 1002; // Already disconnected.
            }

            if (ret == 0) {
                session = null;
            }

        } catch (Exception e) {
            ret = 1002; // Already disconnected.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    /**
     * Only rejects null, with 1101; the context is not stored.
     */
    public int setContext(Context context) {
        int ret=0;
        if (context == null) {
            ret=1101;
        }
        return ret;
    }

    public int sendData(byte[] data){
    	int ret = 0;
        try {
            if (session != null) {
            	ret = session.sendData(data);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    /**
     * result must have at least one slot. This is checked before the session, so a bad array gives
     * 1101 even while disconnected.
     */
    public int receiveData(int timeOutMilliSeconds, byte[][] result) {
    	int ret = 0;
        if ((result == null) || (result.length == 0)) return 1101;
        try {
            if (session != null) {
               ret = session.receiveData(timeOutMilliSeconds, result);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    /**
     * Checks a device at a four-part dotted address and writes the scanner's result into
     * resultMessage[0]. Returns 0 for a result of 0 or more, or 1105 otherwise. Only port kind 0,
     * a non-null address and a retryCount of 1 or 2 are accepted; anything else returns 1101.
     */
    public int deviceCheckEx(int portKind, String CommPortParam, int timeOutMilliSeconds, int retryCount, int[] resultMessage) {
        if ((resultMessage == null) || (resultMessage.length == 0)) return 1101;
    	// Preset to -1 so that rejected or timed-out checks leave a failure value in the output.
    	resultMessage[0] = -1;
        if (portKind != 0)
        {
        	return 1101; // No support port kind.
        }
        if (CommPortParam == null)
        {
        	return 1101;
        }
        String[] ip = CommPortParam.split("\\.");
        if (ip.length != 4)
        {
        	return 1101;
        }
        if ((retryCount > 2) || (retryCount <= 0))
        {
        	return 1101;
        }
    	// With timeOutMilliSeconds 3000, attempts get at most 200, 500 and then 1000 ms, and after
    	// that whatever of the 3000 remains. A zero or negative timeout skips the loop and returns
    	// 1105.
    	long startTime = System.currentTimeMillis();
    	long endTime = startTime;
    	endTime = endTime + timeOutMilliSeconds;
        long currentTimeOut = 0;
        int marginCounter = 0;
        int currentResult = -1;
        DeviceScanner sc = new DeviceScanner();
        // The first attempts get short time slices; later ones use the whole remaining time.
    	while ((currentTimeOut = endTime - System.currentTimeMillis()) > 0)
        {
    		switch (marginCounter)
            {
                case 0:
                    if (currentTimeOut > 200)
                    {
                        currentTimeOut = 200;
                    }
                    break;
                case 1:
                    if (currentTimeOut > 500)
                    {
                        currentTimeOut = 500;
                    }
                    break;
                case 2:
                    if (currentTimeOut > 1000)
                    {
                        currentTimeOut = 1000;
                    }
                    break;
                default:
                    break;
            }
            currentResult = sc.queryState(retryCount, CommPortParam, "public", (int) currentTimeOut);
            // -1 means no answer on this attempt. Any other value, even another negative, ends the
            // loop, though only 0 or more counts as success below.
            if (currentResult != -1)
            {
                break;
            }
            marginCounter = marginCounter + 1;
        }
        resultMessage[0] = currentResult;
        if (resultMessage[0] < 0)
        {
            return 1105;
        }
        return 0;
    }

}
