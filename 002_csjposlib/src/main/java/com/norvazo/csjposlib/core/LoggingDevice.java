/*
 * Wraps PosLibrary with call tracing through a LogWriter and adds no device behaviour of its own.
 * Each wrapped method, when log.enabled is set, traces its name and arguments, calls the base
 * implementation, then traces the returned code and returns it unchanged; the connect overloads
 * also trace getLastError after the attempt. Several public names map to base methods with other
 * names, namely connectLib, disconnectLib, displayTextLib, clearDisplayLib and setCursorTypeLib,
 * and the shorter overloads pass fixed defaults. setLog forwards the level, output path and size
 * limits to the same writer that every trace uses.
 */
package com.norvazo.csjposlib.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.c.PosLibrary;
import com.norvazo.csjposlib.logging.LogWriter;

public class LoggingDevice extends PosLibrary {
    /**
     * Created in the constructor with an empty name and shared by every method; enabled is checked
     * separately before and after each base call, so the entry and exit traces are guarded on
     * their own.
     */
    private LogWriter log = null;

    public LoggingDevice() {
        log = new LogWriter("");
    }

    @Override
    public int setContext(Context context)
    {
        // Only placeholder text is traced, never the Context itself; the USB connect overload
        // treats its UsbDevice the same way.
        if(log.enabled) log.trace("setContext", new Object[]{"[Context]"});
        int r = super.setContext(context);
        if(log.enabled) log.trace("setContext", r);
        return r;
    }

    public int connect(int port_type, String address)
    {
        if(log.enabled) log.trace("connect", new Object[]{Integer.valueOf(port_type), address});
        // The overloads differ only in how many connection parameters reach connectLib; each
        // traces its result together with getLastError read straight after the attempt.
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

    public int connect(int port_type, String address, int timeout, int com_port_setting)
    {
        if(log.enabled) log.trace("connect", new Object[]{Integer.valueOf(port_type), address, Integer.valueOf(timeout),  Integer.valueOf(com_port_setting)});
        int r = super.connectLib(port_type, address, timeout, com_port_setting);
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
        // Routes to disconnectLib rather than to a base method named disconnect.
        int r = super.disconnectLib();
        if(log.enabled) log.trace("disconnect", r);
        return r;
    }

    @Override
    public int setEncoding(String encoding) {
        if(log.enabled) log.trace("setEncoding", new Object[]{encoding});
        int r = super.setEncoding(encoding);
        if(log.enabled) log.trace("setEncoding", r);
        return r;
    }

    @Override
    public int displayCheck() {
        if(log.enabled) log.trace("displayCheck");
        int r = super.displayCheck();
        if(log.enabled) log.trace("displayCheck", r);
        return r;
    }

    public int displayText(String data) {
        // The text goes to trace as its own argument next to an argument array that holds a
        // placeholder instead of it; this overload always sends with blinking off.
        if(log.enabled) log.trace("displayText",  data, new Object[]{"[See below]"});
        int r = super.displayTextLib(data, false);
        if(log.enabled) log.trace("displayText", r);
        return r;
    }

    public int displayText(String data, boolean blink) {
        if(log.enabled) log.trace("displayText",  data, new Object[]{"[See below]", blink});
        int r = super.displayTextLib(data, blink);
        if(log.enabled) log.trace("displayText", r);
        return r;
    }

    public int clearDisplay() {
        if(log.enabled) log.trace("clearDisplay");
        // The no-argument form clears with type 0.
        int r = super.clearDisplayLib(0);
        if(log.enabled) log.trace("clearDisplay", r);
        return r;
    }

    public int clearDisplay(int clear_type) {
        if(log.enabled) log.trace("clearDisplay", new Object[]{Integer.valueOf(clear_type)});
        int r = super.clearDisplayLib(clear_type);
        if(log.enabled) log.trace("clearDisplay", r);
        return r;
    }

    @Override
    public int blinkDisplay(int proportion) {
        if(log.enabled) log.trace("blinkDisplay", new Object[]{Integer.valueOf(proportion)});
        int r = super.blinkDisplay(proportion);
        if(log.enabled) log.trace("blinkDisplay", r);
        return r;
    }

    @Override
    public int setDisplayMode(int mode) {
        if(log.enabled) log.trace("setDisplayMode", new Object[]{Integer.valueOf(mode)});
        int r = super.setDisplayMode(mode);
        if(log.enabled) log.trace("setDisplayMode", r);
        return r;
    }

    @Override
    public int setDisplayConfig(int intensity) {
        if(log.enabled) log.trace("setDisplayConfig", new Object[]{Integer.valueOf(intensity)});
        int r = super.setDisplayConfig(intensity);
        if(log.enabled) log.trace("setDisplayConfig", r);
        return r;
    }

    @Override
    public int setCursorPosition(int horizontal, int vertical) {
        if(log.enabled) log.trace("setCursorPosition", new Object[]{Integer.valueOf(horizontal), Integer.valueOf(vertical)});
        int r = super.setCursorPosition(horizontal, vertical);
        if(log.enabled) log.trace("setCursorPosition", r);
        return r;
    }

    @Override
    public int moveCursor(int horizontal, int vertical) {
        if(log.enabled) log.trace("moveCursor ", new Object[]{Integer.valueOf(horizontal), Integer.valueOf(vertical)});
        int r = super.moveCursor(horizontal, vertical);
        if(log.enabled) log.trace("moveCursor", r);
        return r;
    }

    public int setCursorType(int type) {
        if(log.enabled) log.trace("setCursorType", new Object[]{Integer.valueOf(type)});
        int r = super.setCursorTypeLib(type);
        if(log.enabled) log.trace("setCursorType", r);
        return r;
    }

    public int setCursorType() {
        if(log.enabled) log.trace("setCursorType");
        // The no-argument form uses cursor type 1.
        int r = super.setCursorTypeLib(1);
        if(log.enabled) log.trace("setCursorType", r);
        return r;
    }

    @Override
    public int initializeDisplay() {
        if(log.enabled) log.trace("initializeDisplay");
        int r = super.initializeDisplay();
        if(log.enabled) log.trace("initializeDisplay", r);
        return r;
    }

    @Override
    public int setCodePage(int page_number_ESCt) {
        if(log.enabled) log.trace("setCodePage", new Object[]{Integer.valueOf(page_number_ESCt)});
        int r = super.setCodePage(page_number_ESCt);
        if(log.enabled) log.trace("setCodePage", r);
        return r;
    }

    @Override
    public int setInternationalCharacterset(int character_number_ESCR) {
        if(log.enabled) log.trace("setInternationalCharacterset", new Object[]{Integer.valueOf(character_number_ESCR)});
        int r = super.setInternationalCharacterset(character_number_ESCR);
        if(log.enabled) log.trace("setInternationalCharacterset", r);
        return r;
    }

    @Override
    public int displayData(byte[] data) {
        if(log.enabled) log.trace("displayData", new Object[]{data});
        int r = super.displayData(data);
        if(log.enabled) log.trace("displayData", r);
        return r;
    }

    @Override
    public int getVersionCode()
    {
        // The version getters trace only the result, with the code converted to a string, and
        // write no entry line.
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

    @Override
    public int writeData(byte[] data) {
        if(log.enabled) log.trace("writeData", new Object[]{data});
        int r = super.writeData(data);
        // The result is traced under the label writeOutput, not writeData, so searches in the log
        // must use that name.
        if(log.enabled) log.trace("writeOutput", r);
        return r;
    }

    @Override
    public byte[] readData(int maxlen, int[] result_code) {
        if(log.enabled) log.trace("readData", new Object[]{Integer.valueOf(maxlen)});
        byte[] ret = super.readData(maxlen, result_code);
        // When tracing is on, result_code must have at least one element, because its first entry
        // is read after the base call returns.
        if(log.enabled) log.trace("readData", result_code[0]);
        return ret;
    }

    public void setLog(int level, String outputPath, int maxSize) {
        // Passes the level, output path and maximum size to the shared LogWriter; the
        // four-argument form also passes maxCount.
        log.configure(level, outputPath, maxSize);
    }

    public void setLog(int level, String outputPath, int maxSize, int maxCount) {
        log.configure(level, outputPath, maxSize, maxCount);
    }
}
