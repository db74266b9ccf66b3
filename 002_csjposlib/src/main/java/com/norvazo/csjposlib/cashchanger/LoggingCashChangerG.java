/*
 * Wraps the cash device library so that each device call can be traced through a LogWriter. Every
 * wrapping method follows one pattern. When the logger's enabled flag is set, it writes an entry
 * with the method name and its printable arguments, calls the matching base method, writes a
 * second entry with the result, and returns that result unchanged. The connect overloads forward
 * to connectLib and also log the base's last error, and disconnect forwards to disconnectLib.
 * setLog is the one method that reaches the logger without checking the flag.
 */
package com.norvazo.csjposlib.cashchanger;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.logging.LogWriter;

public class LoggingCashChangerG extends CashDeviceLib {
    /**
     * Assigned in the constructor, so every method can dereference it without a null check. Each
     * method reads the enabled flag twice, before and after the device call, as two separate
     * checks.
     */
    private LogWriter logger = null;

    public LoggingCashChangerG() {
        // Each instance owns its own writer, created with a fixed name string.
        this.logger = new LogWriter("CSJPOSLibG");
    }

    @Override
    public int setContext(Context context) {
        if (this.logger.enabled) {
            // Objects that cannot usefully be printed, such as the Context here and the UsbDevice
            // in the last connect overload, are logged as a bracketed placeholder instead of their
            // contents.
            this.logger.log("setContext", new Object[]{"[Context]"});
        }
        int res = super.setContext(context);
        if (this.logger.enabled) {
            this.logger.log("setContext", res);
        }
        return res;
    }

    public int connect(int printerModel, String portName) {
        if (this.logger.enabled) {
            this.logger.log("connect", new Object[]{Integer.valueOf(printerModel), portName});
        }
        int res = super.connectLib(printerModel, portName);
        if (this.logger.enabled) {
            // The error is read right after connectLib returns, so the entry pairs the result code
            // with the error state that this call left behind.
            this.logger.log("connect", res, super.getLastError());
        }
        return res;
    }

    public int connect(int printerModel, String portName, int baudRate) {
        if (this.logger.enabled) {
            this.logger.log("connect", Integer.valueOf(printerModel), portName, Integer.valueOf(baudRate));
        }
        int res = super.connectLib(printerModel, portName, baudRate);
        if (this.logger.enabled) {
            this.logger.log("connect", res, super.getLastError());
        }
        return res;
    }

    public int connect(int printerModel, String portName, int baudRate, int dataBit) {
        if (this.logger.enabled) {
            this.logger.log("connect", Integer.valueOf(printerModel), portName, Integer.valueOf(baudRate), Integer.valueOf(dataBit));
        }
        int res = super.connectLib(printerModel, portName, baudRate, dataBit);
        if (this.logger.enabled) {
            this.logger.log("connect", res, super.getLastError());
        }
        return res;
    }

    public int connect(int printerModel, String portName, int baudRate, int dataBit, int connectionTimeout) {
        if (this.logger.enabled) {
            this.logger.log("connect", Integer.valueOf(printerModel), portName, Integer.valueOf(baudRate), Integer.valueOf(dataBit), Integer.valueOf(connectionTimeout));
        }
        int res = super.connectLib(printerModel, portName, baudRate, dataBit, connectionTimeout);
        if (this.logger.enabled) {
            this.logger.log("connect", res, super.getLastError());
        }
        return res;
    }

    public int connect(int printerModel, UsbDevice usbDevice) {
        if (this.logger.enabled) {
            this.logger.log("connect", new Object[]{Integer.valueOf(printerModel), "[UsbDevice]"});
        }
        int res = super.connectLib(printerModel, usbDevice);
        if (this.logger.enabled) {
            this.logger.log("connect", res, super.getLastError());
        }
        return res;
    }

    public int disconnect() {
        if (this.logger.enabled) {
            this.logger.log("disconnect");
        }
        // The public disconnect forwards to disconnectLib, in the same way that the connect
        // overloads forward to connectLib.
        int res = super.disconnectLib();
        if (this.logger.enabled) {
            this.logger.log("disconnect", res);
        }
        return res;
    }

    @Override
    public int getVersionCode() {
        // Getters call the base first and log only the returned value, so they write one entry
        // instead of two.
        int versionCode = super.getVersionCode();
        if (this.logger.enabled) {
            this.logger.log("getVersionCode", Integer.toString(versionCode));
        }
        return versionCode;
    }

    @Override
    public String getVersionName() {
        String versionName = super.getVersionName();
        if (this.logger.enabled) {
            this.logger.log("getVersionName", versionName);
        }
        return versionName;
    }

    public void setLog(int logLevel, String logPath, int maxSize) {
        // Passes level, path and size straight to the logger with no enabled check, so it runs
        // whether or not logging is currently on.
        this.logger.log(logLevel, logPath, maxSize);
    }

    @Override
    public int sendData(byte[] sendData) {
        if (this.logger.enabled) {
            this.logger.log("sendData", sendData);
        }
        int res = super.sendData(sendData);
        if (this.logger.enabled) {
            this.logger.log("sendData", res);
        }
        return res;
    }

    @Override
    public int receiveData(int receiveTime, byte[][] reply) {
        if (this.logger.enabled) {
            // Only the wait time is logged. The reply buffer is filled by the base call, but its
            // contents are not written, and only the result code follows.
            this.logger.log("receiveData", new Object[]{Integer.valueOf(receiveTime)});
        }
        int res = super.receiveData(receiveTime, reply);
        if (this.logger.enabled) {
            this.logger.log("receiveData", res);
        }
        return res;
    }

    @Override
    public int deviceCheckEx(int printerModel, String portName, int baudRate, int dataBit, int[] status) {
        if (this.logger.enabled) {
            // The status output array appears in neither entry, so only the connection arguments
            // and the result code are logged.
            this.logger.log("deviceCheckEx", Integer.valueOf(printerModel), portName, Integer.valueOf(baudRate), Integer.valueOf(dataBit));
        }
        int res = super.deviceCheckEx(printerModel, portName, baudRate, dataBit, status);
        if (this.logger.enabled) {
            this.logger.log("deviceCheckEx", res);
        }
        return res;
    }
}
