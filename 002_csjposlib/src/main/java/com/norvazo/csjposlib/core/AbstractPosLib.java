/*
 * Base for a library object that holds at most one device connection: connectLib picks a timeout
 * for the transport, clamps it, opens a network or serial connection through ConnectionBuilder
 * and, on success, wraps it in a DeviceLink wired to this object's data relay, status relay and
 * stored callback data. The deviceLink field is the shared state: while it is non-null further
 * connects return 1001, and disconnectLib clears it only after a successful disconnect. Results
 * are int codes, and failure text is kept for a single read through getLastError.
 */
package com.norvazo.csjposlib.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.barcode.DataListener2;
import com.norvazo.csjposlib.barcode.ErrorListener;
import com.norvazo.sdk.DataListener;
import com.norvazo.sdk.StatusUpdateListener;

public abstract class AbstractPosLib {
    private static int versionCode = 210;
    private static String versionName = "2.10";
    private static int defaultTimeout = 9210;
    /**
     * The three-argument connectLib uses this timeout for device class 0, bluetoothTimeout for
     * classes 1 and 2, and usbTimeout for class 3.
     */
    private int networkTimeout = 4000;
    private int bluetoothTimeout = 8000;
    private int usbTimeout = 8000;
    /**
     * Floor for any timeout: the four-argument connectLib raises, for example, 500 to 1000 before
     * connecting.
     */
    private static int minimumTimeout = 1000;
    private DeviceLink deviceLink;
    private DataListener2 dataRelay = new DataRelayImpl(this);
    private ErrorListener statusRelay = new StatusRelayImpl(this);
    /**
     * Volatile so a listener set on one thread is seen by other threads that read these fields.
     */
    volatile DataListener dataListener = null;
    volatile StatusUpdateListener statusListener = null;
    /**
     * Kept here so a DeviceLink created by a later connectLib still receives data set earlier.
     */
    private volatile byte[] callbackData = null;
    private String lastError = "";

    public abstract void logDE(byte[] data);

    public abstract void logSE(int status);

    public AbstractPosLib() {
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getLastError() {
        // Read-and-clear: a second call with no new failure in between returns the empty string.
        String tempError = this.lastError;
        this.lastError = "";
        return tempError;
    }

    public int connectLib(int deviceClass, String connectionString) {
        // Passes defaultTimeout as the third argument, which the overload below treats as the port
        // number; the timeout itself then comes from the per-class fields.
        return this.connectLib(deviceClass, connectionString, defaultTimeout);
    }

    public int connectLib(int deviceClass, String connectionString, int portNumber) {
        int timeout = 8000;
        // Class 3 gets usbTimeout, though the four-argument overload then answers 1101 for it; any
        // other unknown class keeps 8000.
        switch (deviceClass) {
            case 0: {
                timeout = this.networkTimeout;
                break;
            }
            case 1: 
            case 2: {
                timeout = this.bluetoothTimeout;
                break;
            }
            case 3: {
                timeout = this.usbTimeout;
            }
        }
        return this.connectLib(deviceClass, connectionString, portNumber, timeout);
    }

    public int connectLib(int deviceClass, String connectionString, int portNumber, int timeout) {
        int result = 0;
        this.lastError = "";
        try {
            if (this.deviceLink != null) {
                return 1001;
            }
            ConnectionBuilder connection = new ConnectionBuilder((byte) 16);
            if (timeout < minimumTimeout) {
                timeout = minimumTimeout;
            }
            try {
                // Classes 1 and 2 both use connectSerial and differ only in the boolean flag;
                // other classes yield 1101 without connecting.
                switch (deviceClass) {
                    case 0: {
                        result = connection.connectNetwork(connectionString, portNumber, timeout);
                        break;
                    }
                    case 1: {
                        result = connection.connectSerial(connectionString, false, timeout);
                        break;
                    }
                    case 2: {
                        result = connection.connectSerial(connectionString, true, timeout);
                        break;
                    }
                    default: {
                        result = 1101;
                    }
                }
            }
            catch (DeviceException e) {
                // Sub-error 60001 becomes 1004, 60003 becomes 1005 and anything else 1003, and the
                // exception message is kept for getLastError.
                if (e.getSubErrorCode() == 60001) {
                    result = 1004;
                } else if (e.getSubErrorCode() == 60003) {
                    result = 1005;
                } else {
                    result = 1003;
                }
                Log.e((String)"CSJPOSLib", (String)(e.getMessage() + " (" + e.getErrorCode() + "," + e.getSubErrorCode() + ")"));
                this.lastError = e.getMessage();
            }
            // The link is created only on success, so a failed attempt leaves deviceLink null and
            // a retry is allowed.
            if (result == 0) {
                this.deviceLink = new DeviceLink(connection);
                this.deviceLink.setDataRelay(this.dataRelay);
                this.deviceLink.setStatusRelay(this.statusRelay);
                this.deviceLink.setCallbackData(this.callbackData);
            }
        }
        catch (Exception e) {
            // Any other exception becomes 1104, and disconnectLib is called to drop a link that
            // may already have been assigned above.
            Log.e((String)"CSJPOSLib", (String)e.toString());
            result = 1104;
            this.lastError = e.toString();
            this.disconnectLib();
        }
        return result;
    }

    // Connecting through a UsbDevice is not supported; always reports an invalid parameter.
    public int connectLib(int deviceClass, UsbDevice device) {
        int result = 0;
        this.lastError = "";
        try {
            if (this.deviceLink != null) {
                return 1001;
            }
            ConnectionBuilder connection = new ConnectionBuilder((byte) 16);
            Object session = null;
            result = 1101;
        }
        catch (Exception e) {
            Log.e((String)"CSJPOSLib", (String)e.toString());
            result = 1104;
            this.lastError = e.toString();
            this.disconnectLib();
        }
        return result;
    }

    public int disconnectLib() {
        int result = 0;
        try {
            // With no link the result is 1002; a nonzero result from disconnect keeps the link, so
            // connectLib keeps returning 1001 until a disconnect succeeds.
            if (this.deviceLink != null) {
                result = this.deviceLink.disconnect();
            } else {
                result = 1002;
            }
            if (result == 0) {
                this.deviceLink = null;
            }
        }
        catch (Exception e) {
            result = 1002;
            Log.e((String)"CSJPOSLib", (String)e.toString());
        }
        return result;
    }

    public int setContext(Context context) {
        int result = 0;
        // Only checks for null; the context is not stored.
        if (context == null) {
            result = 1101;
        }
        return result;
    }

    public int setDataEventCallback(DataListener listener) {
        this.dataListener = listener;
        return 0;
    }

    public int setDataEventCallback(DataListener listener, byte[] userData) {
        this.dataListener = listener;
        this.callbackData = userData;
        // Storing the data and also pushing it to a live link means this call and connectLib can
        // come in either order.
        if (this.deviceLink != null) {
            this.deviceLink.setCallbackData(this.callbackData);
        }
        return 0;
    }

    public int setStatusUpdateEventCallback(StatusUpdateListener listener) {
        this.statusListener = listener;
        return 0;
    }
}
