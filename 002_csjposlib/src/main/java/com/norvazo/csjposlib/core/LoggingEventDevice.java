/*
 * Adds call tracing through a LogWriter to PosLibBase, in the same way as LoggingDevice: each
 * wrapped method traces its arguments when log.enabled is set, calls the base method, then traces
 * and returns its result unchanged. Besides connect and disconnect it wraps the registration of
 * the data and status listeners, and it traces placeholders instead of the listener objects. The
 * overridden logDE and logSE hooks trace the bytes of a data event and the value of a status
 * update under their own event labels.
 */
package com.norvazo.csjposlib.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.c.PosLibBase;
import com.norvazo.csjposlib.logging.LogWriter;
import com.norvazo.sdk.DataListener;
import com.norvazo.sdk.StatusUpdateListener;

public class LoggingEventDevice extends PosLibBase {
    /**
     * Shared by every trace and by the two event hooks; setLog configures it.
     */
    private LogWriter log = null;

    public LoggingEventDevice() {
        log = new LogWriter("");
    }

    @Override
    public int setContext(Context context)
    {
        if(log.enabled) log.trace("setContext", new Object[]{"[Context]"});
        int r = super.setContext(context);
        if(log.enabled) log.trace("setContext", r);
        return r;
    }

    public int connect(int port_type, String address)
    {
        if(log.enabled) log.trace("connect", new Object[]{Integer.valueOf(port_type), address});
        int r = super.connectLib(port_type, address);
        if(log.enabled) log.trace("connect", r, super.getLastError());
        return r;
    }

    public int connect(int port_type, String address, int timeout)
    {
        if(log.enabled) log.trace("connect", new Object[]{Integer.valueOf(port_type), address, Integer.valueOf(timeout)});
        int r = super.connectLib(port_type, address, timeout);
        if(log.enabled) log.trace("connect", r, super.getLastError());
        return r;
    }

    public int connect(int port_type, String bluetooth_LE, int baudrate, int com_port_setting)
    {
        if(log.enabled) log.trace("connect", new Object[]{Integer.valueOf(port_type), bluetooth_LE, Integer.valueOf(baudrate),  Integer.valueOf(com_port_setting)});
        // bluetooth_LE and baudrate are passed to connectLib in the same positions as the address
        // and timeout of the other overloads, and getLastError from the attempt is traced with the
        // result.
        int r = super.connectLib(port_type, bluetooth_LE, baudrate, com_port_setting);
        if(log.enabled) log.trace("connect", r, super.getLastError());
        return r;
    }

    public int connect(int port_type, UsbDevice usbDevice)
    {
        if(log.enabled) log.trace("connect", new Object[]{Integer.valueOf(port_type), "[UsbDevice]"});
        int r = super.connectLib(port_type, usbDevice);
        if(log.enabled) log.trace("connect", r, super.getLastError());
        return r;
    }

    public int disconnect(){
        if(log.enabled) log.trace("disconnect");
        int r = super.disconnectLib();
        if(log.enabled) log.trace("disconnect", r);
        return r;
    }

    @Override
    public int setDataEventCallback(DataListener listener) {
        if(log.enabled) log.trace("setDataEventCallback", new Object []{"[DataListener]"});
        int r = super.setDataEventCallback(listener);
        if(log.enabled) log.trace("setDataEventCallback", r);
        return r;
    }

    @Override
    public int setDataEventCallback(DataListener listener, byte[] callbackArg) {
        // The callback argument bytes are traced as given, while the listener is replaced by a
        // placeholder.
        if(log.enabled) log.trace("setDataEventCallback", new Object []{"[DataListener]", callbackArg});
        int r = super.setDataEventCallback(listener, callbackArg);
        if(log.enabled) log.trace("setDataEventCallback", r);
        return r;
    }

    @Override
    public int setStatusUpdateEventCallback(StatusUpdateListener listener) {
        if(log.enabled) log.trace("setStatusUpdateEventCallback", new Object []{"[StatusListener]"});
        int r = super.setStatusUpdateEventCallback(listener);
        if(log.enabled) log.trace("setStatusUpdateEventCallback", r);
        return r;
    }
    @Override
    public int getVersionCode()
    {
        // Only the result is traced, not the call.
        int ret = super.getVersionCode();
        if(log.enabled) log.trace("getVersionCode", Integer.toString(ret));
        return ret;
    }

    @Override
    public String getVersionName()
    {
        String ret = super.getVersionName();
        if(log.enabled) log.trace("getVersionName", ret);
        return ret;
    }

    public void setLog(int level, String outputPath, int maxSize) {
        log.configure(level, outputPath, maxSize);
    }

    public void setLog(int level, String outputPath, int maxSize, int maxCount) {
        log.configure(level, outputPath, maxSize, maxCount);
    }

    @Override
    public void logDE(byte[] data) {
        // The event hooks use traceEvent rather than trace and do nothing when tracing is
        // disabled.
        if(log.enabled) log.traceEvent("DataEvent", data);
    }

    @Override
    public void logSE(int status) {
        if(log.enabled) log.traceEvent("StatusUpdateEvent", status);
    }
}
