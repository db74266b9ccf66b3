/*
 * Drives a connected display session: connectLib opens a network or serial connection with a
 * clamped timeout that depends on the transport, and wraps it in a DisplayCommands session built
 * with the currently chosen encoding. disconnectLib drops that session once its disconnect reports
 * 0. Command methods forward to the session when one exists and return 1002 otherwise, mostly
 * converting DeviceException error codes through mapErrorCode and other exceptions to 1104.
 * setEncoding checks a name against the JVM's charsets, stores it and also pushes it to a live
 * session, so it may be called before or after connecting.
 */
package com.norvazo.csjposlib.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.error.DeviceException;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.SortedMap;

public class CsjPosLib {
    private static int versionCode = 210;
    private static String versionName = "2.10";
    /**
     * Snapshot taken once at class load; setEncoding only recognises charsets present at that
     * time.
     */
    private static SortedMap availableCharsets = Charset.availableCharsets();
    /**
     * Passed by the two-argument connectLib as the port number of the three-argument overload.
     */
    private static int defaultTimeout = 9200;
    private int networkTimeout = 4000;
    private int bluetoothTimeout = 8000;
    private int usbTimeout = 8000;
    /**
     * Any timeout below this is raised to it before connecting; for example, 200 becomes 1000.
     */
    private static int minimumTimeout = 1000;
    /**
     * Non-null while connected; connectLib returns 1001 while it is set, and disconnectLib clears
     * it only when disconnect returns 0.
     */
    private DisplayCommands deviceSession;
    /**
     * Last encoding accepted by setEncoding, handed to each new DisplayCommands so that an
     * encoding chosen before connecting takes effect.
     */
    private String encoding = "";
    private String lastError = "";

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
        return this.connectLib(deviceClass, connectionString, defaultTimeout);
    }

    public int connectLib(int deviceClass, String connectionString, int portNumber) {
        int timeout = 8000;
        // Classes 1 and 2 share bluetoothTimeout; class 3 gets usbTimeout although the overload
        // below answers 1101 for it, and other classes keep 8000.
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
            if (this.deviceSession != null) {
                return 1001;
            }
            ConnectionBuilder connection = new ConnectionBuilder((byte) 8);
            if (timeout < minimumTimeout) {
                timeout = minimumTimeout;
            }
            try {
                // Class 2 differs from class 1 only by passing true to connectSerial; any other
                // class returns 1101 without connecting.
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
            // The session exists only after success and captures the encoding stored at this
            // moment.
            if (result == 0) {
                this.deviceSession = new DisplayCommands(this.encoding, connection);
            }
        }
        catch (Exception e) {
            // Any other exception becomes 1104; disconnectLib then returns 1002 if no session had
            // been assigned yet, and the result stays 1104.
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
            if (this.deviceSession != null) {
                return 1001;
            }
            ConnectionBuilder connection = new ConnectionBuilder((byte) 8);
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
            // With no session the result is 1002; a nonzero result from disconnect keeps the
            // session, so later connects keep returning 1001.
            if (this.deviceSession != null) {
                result = this.deviceSession.disconnect();
            } else {
                result = 1002;
            }
            if (result == 0) {
                this.deviceSession = null;
            }
        }
        catch (Exception e) {
            // An exception during disconnect also leaves deviceSession set.
            result = 1002;
            Log.e((String)"CSJPOSLib", (String)e.toString());
        }
        return result;
    }

    /**
     * Pattern shared by the command wrappers: without a session it returns 1002, and a
     * DeviceException is reduced to its error code through mapErrorCode while the sub-error code
     * is ignored, so error code 108 gives 1102. Any other exception gives 1104; otherwise the
     * session's own result is returned unchanged.
     */
    public int displayTextLib(String text, boolean waitForCallback) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.displayText(text, waitForCallback);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * waitForCallback is an int here, unlike the boolean in displayTextLib, and is passed through
     * unchanged.
     */
    public int clearDisplayLib(int waitForCallback) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.clearDisplay(waitForCallback);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * The count is forwarded as given; no range is checked at this level.
     */
    public int blinkDisplay(int times) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.blinkDisplay(times);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * The mode value is forwarded unchecked, with the same error mapping as displayTextLib.
     */
    public int setDisplayMode(int mode) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.setDisplayMode(mode);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    public int setDisplayConfig(int configuration) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.setDisplayConfig(configuration);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * Row and column are forwarded unchecked, with the same error mapping as displayTextLib.
     */
    public int setCursorPosition(int row, int column) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.setCursorPosition(row, column);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    public int moveCursor(int rows, int columns) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                // Both counts go to the session as given; any range rules are the session's.
                result = this.deviceSession.moveCursor(rows, columns);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    public int setCursorTypeLib(int cursorType) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.setCursorType(cursorType);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    public int initializeDisplay() {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.initializeDisplay();
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * The code page value is forwarded unchecked and does not change the stored encoding field.
     */
    public int setCodePage(int codePage) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.setCodePage(codePage);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    public int setInternationalCharacterset(int charset) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                // The charset number goes to the session unchecked, independently of setEncoding.
                result = this.deviceSession.setInternationalCharacterset(charset);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * Unlike the other wrappers, this has no try/catch, so an exception from the session reaches
     * the caller instead of becoming 1104.
     */
    public int displayCheck() {
        int result = 0;
        if (this.deviceSession != null) {
            result = this.deviceSession.displayCheck();
        } else {
            result = 1002;
        }
        return result;
    }

    /**
     * Accepts a name only if it equals a charset's canonical name or one of its aliases, compared
     * case-sensitively; otherwise it returns 1101 and changes nothing.
     */
    public int setEncoding(String encoding) {
        boolean encodingFound = false;
        for (Charset supportedCharset : (Collection<Charset>) availableCharsets.values()) {
            if (!supportedCharset.name().equals(encoding)) continue;
            encodingFound = true;
            break;
        }
        if (!encodingFound) {
            // Fall back to matching any of the charset aliases
            for (Charset supportedCharset : (Collection<Charset>) availableCharsets.values()) {
                // This break leaves only the alias loop; the check below then ends the outer loop.
                for (String aliase : supportedCharset.aliases()) {
                    if (!aliase.equals(encoding)) continue;
                    encodingFound = true;
                    break;
                }
                if (!encodingFound) continue;
                break;
            }
            if (!encodingFound) {
                return 1101;
            }
        }
        // Applied to a live session and also stored, so connectLib passes it to the next session
        // too.
        if (this.deviceSession != null) {
            this.deviceSession.setEncoding(encoding);
        }
        this.encoding = encoding;
        return 0;
    }

    /**
     * Only checks for null; the context is not stored.
     */
    public int setContext(Context context) {
        int result = 0;
        if (context == null) {
            result = 1101;
        }
        return result;
    }

    /**
     * The array is forwarded as given; any exception other than DeviceException that the session
     * throws becomes 1104.
     */
    public int displayData(byte[] data) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.displayData(data);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * Same forwarding and error mapping as displayData, through the session's writeData.
     */
    public int writeData(byte[] data) {
        int result = 0;
        try {
            if (this.deviceSession != null) {
                result = this.deviceSession.writeData(data);
            } else {
                result = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result = 1104;
        }
        return result;
    }

    /**
     * The status goes into result[0] and the bytes are the return value, an empty array on any
     * failure. result must be a non-null array of length at least one, because result[0] is
     * written before the try block and a failure there propagates.
     */
    public byte[] readData(int timeout, int[] result) {
        byte[] bytes = new byte[]{};
        result[0] = 0;
        try {
            if (this.deviceSession != null) {
                bytes = this.deviceSession.readBytes(timeout);
            } else {
                result[0] = 1002;
            }
        }
        catch (DeviceException e) {
            int errorCode = e.getErrorCode();
            e.getSubErrorCode();
            result[0] = CsjPosLib.mapErrorCode(errorCode);
        }
        catch (Exception e) {
            result[0] = 1104;
        }
        return bytes;
    }

    // Maps a device error code to the library's result code
    private static int mapErrorCode(int errorCode) {
        // Unlisted codes fall back to 1101: 106 gives 1101, 108 gives 1102, 111 gives 1104, and
        // for example 200 gives 1101.
        int result = 1101;
        switch (errorCode) {
            case 106: {
                result = 1101;
                break;
            }
            case 108: {
                result = 1102;
                break;
            }
            case 111: {
                result = 1104;
            }
        }
        return result;
    }
}
