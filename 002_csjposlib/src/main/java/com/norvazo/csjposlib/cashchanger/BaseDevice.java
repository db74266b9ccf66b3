/*
 * Defines, as abstract operations, the full command set a cash changer driver must supply on top
 * of Device: clock and mode setting, the deposit cycle, dispensing by amount or by denomination
 * text, collection and supply, drawer and lock control, raw command sending, and open and close.
 * Each call returns an int code. Values the caller needs back travel through one-element holder
 * arrays such as String[], int[] or byte[][]. The public fields at the end hold per-device state
 * that callers and implementations read and write directly.
 */
package com.norvazo.csjposlib.cashchanger;

import com.norvazo.csjposlib.core.common.Device;

abstract class BaseDevice extends Device{
    public abstract int timeSet(String dateTime);
    public abstract int collect(int collectArg, int conditionArg);
    public abstract int collectCount(String countsSpec);
    public abstract int depositDataRead(String[] dataHolder);
    public abstract int setDepositMode(int requestedMode);
    public abstract int readDepositMode(int[] modeHolder);
    /**
     * Takes the relay object, not the application listener; DataEventRelay forwards to the
     * library's dataListener and logs each event.
     */
    public abstract void setDataListener(DataEventRelay newListener);
    public abstract void setStatusListener(ErrorListener newListener);
    
    public abstract int beginDeposit();
    public abstract int fixDeposit();
    public abstract int pauseDeposit();
    public abstract int endDeposit(int returnMode);
    /**
     * The three arrays are caller-supplied output holders filled by the implementation.
     */
    public abstract int readCashCounts(String[] denominations, String[] counts, boolean[] unknownFlag);
    
    public abstract int dispenseCash(String amount);
    public abstract int dispenseChange(int amount);
    public abstract int reset();
    public abstract int memoryClear(int mode);

    public abstract int openDrawer(int drawerNo);
    public abstract int beginDepositOutside();

    public abstract int dispenseChangeOutside(int changeAmount);
    public abstract int dispenseCashOutside(String amount);

    public abstract int beginCashReturn();
    public abstract int supply();
    public abstract int supplyCounts(int collectArg, String[] countsHolder);
    public abstract int childLock(int lockNo);
    public abstract int restartDeposit();
    
    public abstract int changeMode(int requestedMode);

    public abstract int open();
    public abstract int disconnect();
    
    public abstract int close(int mode, int stateOption, byte[][] replyHolder);
    public abstract int closeDataRead(int mode, byte[][] replyHolder);
    public abstract int sswSet(int deviceId, int functionId, int value);
    public abstract int salesRegister(int targetRegister);

    /**
     * Sends a raw request frame and hands the reply back through replyHolder[0].
     */
    public abstract int sendCommand(byte[] requestFrame, byte[][] replyHolder);

    public abstract int setDeviceFunction(int functionBits);
    public abstract int getDeviceFunction();
    public abstract int setChangeSetting(int changeSettingBits);
    public abstract int getChangeSetting();

    public int deviceId;
    public int functionSetting;
    public int lastResult;
    public int statusCode;
    public int lastError;
    /**
     * A boxed Boolean defaults to null rather than false until assigned, so unboxing it before it
     * is set throws.
     */
    public Boolean connected;
    public String version;
    public int mode;
    public int timeout;
}
