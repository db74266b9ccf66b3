/*
 * Wraps the deposit cash changer library so that each device operation can be traced through a
 * LogWriter. Nearly every method follows one pattern: when the logger's enabled flag is set it
 * writes an entry with the method name and its arguments, calls the base method, writes a second
 * entry with the result, and returns the result unchanged. Connection calls forward to connectLib
 * and disconnectLib and also log the last error, while the deposit, dispense, collect and close
 * operations forward one to one. Status getters log only their returned value through logEvent,
 * and setDeviceFunction and setChangeSetting log once, after the call. logDE and logSE replace the
 * base hooks and only write event entries.
 */
package com.norvazo.csjposlib.cashchanger;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.logging.LogWriter;
import com.norvazo.sdk.DataListenerCashChanger;
import com.norvazo.sdk.StatusUpdateListener;

public class LoggingDepositCashChanger extends CashChangerLibrary {
    /**
     * Assigned in the constructor, so it is non-null in every method. Each method reads enabled
     * before and after the device call as two separate checks.
     */
    private LogWriter logger = null;

    public LoggingDepositCashChanger() {
        // Uses a different name string from the one in LoggingCashChangerG, so each wrapper has
        // its own writer.
        this.logger = new LogWriter("CSJPOSLibC");
    }

    @Override
    public int setContext(Context context) {
        if (this.logger.enabled) {
            // The Context, the listeners and the UsbDevice are logged as bracketed placeholders
            // rather than as their object contents.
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
            // getLastError is read right after connectLib, so the entry records the error state
            // that call left alongside its result code.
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
        // The public disconnect forwards to disconnectLib, matching how the connect overloads
        // forward to connectLib.
        int res = super.disconnectLib();
        if (this.logger.enabled) {
            this.logger.log("disconnect", res);
        }
        return res;
    }

    @Override
    public int setDataEventCallback(DataListenerCashChanger dataListener) {
        if (this.logger.enabled) {
            // The listener is passed to the base untouched; the log only shows a placeholder
            // marking that one was set.
            this.logger.log("setDataEventCallback", new Object[]{"[DataListener]"});
        }
        int res = super.setDataEventCallback(dataListener);
        if (this.logger.enabled) {
            this.logger.log("setDataEventCallback", res);
        }
        return res;
    }

    @Override
    public int setStatusUpdateEventCallback(StatusUpdateListener statusUpdateListener) {
        if (this.logger.enabled) {
            this.logger.log("setStatusUpdateEventCallback", new Object[]{"[StatusListener]"});
        }
        int res = super.setStatusUpdateEventCallback(statusUpdateListener);
        if (this.logger.enabled) {
            this.logger.log("setStatusUpdateEventCallback", res);
        }
        return res;
    }

    @Override
    public int getVersionCode() {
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
        // Neither setLog overload checks enabled, so both reach the logger whatever its state. The
        // four-argument form adds a mode value between the path and the size.
        this.logger.log(logLevel, logPath, maxSize);
    }

    public void setLog(int logLevel, String logPath, int mode, int maxSize) {
        this.logger.log(logLevel, logPath, mode, maxSize);
    }

    @Override
    public void logDE(int status, String data) {
        if (this.logger.enabled) {
            this.logger.logEvent("DataEvent", status, data);
        }
    }

    @Override
    public void logSE(int status) {
        // Works like logDE but for status updates, and the entry carries only the status code.
        if (this.logger.enabled) {
            this.logger.logEvent("StatusUpdateEvent", status);
        }
    }

    @Override
    public int beginDeposit() {
        if (this.logger.enabled) {
            this.logger.log("beginDeposit");
        }
        int res = super.beginDeposit();
        if (this.logger.enabled) {
            this.logger.log("beginDeposit", res);
        }
        return res;
    }

    @Override
    public int fixDeposit() {
        if (this.logger.enabled) {
            this.logger.log("fixDeposit");
        }
        int res = super.fixDeposit();
        if (this.logger.enabled) {
            this.logger.log("fixDeposit", res);
        }
        return res;
    }

    @Override
    public int pauseDeposit() {
        if (this.logger.enabled) {
            this.logger.log("pauseDeposit");
        }
        int res = super.pauseDeposit();
        if (this.logger.enabled) {
            this.logger.log("pauseDeposit", res);
        }
        return res;
    }

    public int endDeposit() {
        if (this.logger.enabled) {
            // The entry shows no argument even though a mode is sent, so in the log this call
            // differs from endDeposit(int) only by the missing value.
            this.logger.log("endDeposit");
        }
        // Without an argument the deposit is ended with mode 2.
        int res = super.endDeposit(2);
        if (this.logger.enabled) {
            this.logger.log("endDeposit", res);
        }
        return res;
    }

    @Override
    public int endDeposit(int changeStatus) {
        if (this.logger.enabled) {
            // Here the requested mode is logged before the call, unlike the no-argument form.
            this.logger.log("endDeposit", new Object[]{Integer.valueOf(changeStatus)});
        }
        int res = super.endDeposit(changeStatus);
        if (this.logger.enabled) {
            this.logger.log("endDeposit", res);
        }
        return res;
    }

    @Override
    public int restartDeposit() {
        if (this.logger.enabled) {
            this.logger.log("restartDeposit");
        }
        int res = super.restartDeposit();
        if (this.logger.enabled) {
            this.logger.log("restartDeposit", res);
        }
        return res;
    }

    /**
     * The boolean array goes to the base in the third position, the one the three-argument
     * overload names alarm, and the second output is dropped.
     */
    public int readCashCounts(String[] cashCounts, boolean[] discrepancy) {
        if (this.logger.enabled) {
            this.logger.log("readCashCounts");
        }
        // The second output is read into a throwaway buffer.
        int res = super.readCashCounts(cashCounts, new String[1], discrepancy);
        // When logging is on, both arrays need at least one element because index 0 of each is
        // read. For example, cashCounts[0] = "A" and discrepancy[0] = false give the detail "A,
        // false", and a null count prints as "null".
        if (this.logger.enabled) {
            this.logger.log("readCashCounts", res, new StringBuilder(String.valueOf(cashCounts[0])).append(", ").append(discrepancy[0]).toString());
        }
        return res;
    }

    @Override
    public int readCashCounts(String[] cashCounts, String[] escrowAmount, boolean[] alarm) {
        if (this.logger.enabled) {
            this.logger.log("readCashCounts");
        }
        int res = super.readCashCounts(cashCounts, escrowAmount, alarm);
        if (this.logger.enabled) {
            // Reads index 0 of each array just like the two-output form, so all three arrays need
            // at least one element when logging is on. The detail joins them with ", " in the
            // order counts, escrow amount, alarm.
            this.logger.log("readCashCounts", res, new StringBuilder(String.valueOf(cashCounts[0])).append(", ").append(escrowAmount[0]).append(", ").append(alarm[0]).toString());
        }
        return res;
    }

    @Override
    public int dispenseCash(String cashCounts) {
        if (this.logger.enabled) {
            // The count string is logged exactly as given; the wrapper neither parses nor checks
            // it.
            this.logger.log("dispenseCash", new Object[]{cashCounts});
        }
        int res = super.dispenseCash(cashCounts);
        if (this.logger.enabled) {
            this.logger.log("dispenseCash", res);
        }
        return res;
    }

    @Override
    public int dispenseChange(int changeAmount) {
        if (this.logger.enabled) {
            this.logger.log("dispenseChange", new Object[]{Integer.valueOf(changeAmount)});
        }
        int res = super.dispenseChange(changeAmount);
        if (this.logger.enabled) {
            this.logger.log("dispenseChange", res);
        }
        return res;
    }

    @Override
    public int reset() {
        if (this.logger.enabled) {
            this.logger.log("reset");
        }
        int res = super.reset();
        if (this.logger.enabled) {
            this.logger.log("reset", res);
        }
        return res;
    }

    @Override
    public int memoryClear(int clearType) {
        if (this.logger.enabled) {
            this.logger.log("memoryClear", new Object[]{Integer.valueOf(clearType)});
        }
        int res = super.memoryClear(clearType);
        if (this.logger.enabled) {
            this.logger.log("memoryClear", res);
        }
        return res;
    }

    @Override
    public int changeMode(int changeMode) {
        if (this.logger.enabled) {
            this.logger.log("changeMode", new Object[]{Integer.valueOf(changeMode)});
        }
        int res = super.changeMode(changeMode);
        if (this.logger.enabled) {
            this.logger.log("changeMode", res);
        }
        return res;
    }

    @Override
    public int timeSet(String time) {
        if (this.logger.enabled) {
            this.logger.log("timeSet", new Object[]{time});
        }
        int res = super.timeSet(time);
        if (this.logger.enabled) {
            this.logger.log("timeSet", res);
        }
        return res;
    }

    @Override
    public int collect(int collectType, int collectionID) {
        if (this.logger.enabled) {
            this.logger.log("collect", new Object[]{Integer.valueOf(collectType), Integer.valueOf(collectionID)});
        }
        int res = super.collect(collectType, collectionID);
        if (this.logger.enabled) {
            this.logger.log("collect", res);
        }
        return res;
    }

    @Override
    public int collectCount(String collectCount) {
        if (this.logger.enabled) {
            this.logger.log("collectCount", new Object[]{collectCount});
        }
        int res = super.collectCount(collectCount);
        if (this.logger.enabled) {
            this.logger.log("collectCount", res);
        }
        return res;
    }

    @Override
    public int depositDataRead(String[] amounts) {
        if (this.logger.enabled) {
            // Only the name is logged before the call. The amounts array the base fills never
            // reaches the log, only the result code does.
            this.logger.log("depositDataRead");
        }
        int res = super.depositDataRead(amounts);
        if (this.logger.enabled) {
            this.logger.log("depositDataRead", res);
        }
        return res;
    }

    @Override
    public int setDepositMode(int depositMode) {
        if (this.logger.enabled) {
            this.logger.log("setDepositMode", new Object[]{Integer.valueOf(depositMode)});
        }
        int res = super.setDepositMode(depositMode);
        if (this.logger.enabled) {
            this.logger.log("setDepositMode", res);
        }
        return res;
    }

    @Override
    public int readDepositMode(int[] depositMode) {
        if (this.logger.enabled) {
            // As with depositDataRead, the output array filled by the base is not logged.
            this.logger.log("readDepositMode");
        }
        int res = super.readDepositMode(depositMode);
        if (this.logger.enabled) {
            this.logger.log("readDepositMode", res);
        }
        return res;
    }

    @Override
    public int childLock(int childLock) {
        if (this.logger.enabled) {
            this.logger.log("childLock", new Object[]{Integer.valueOf(childLock)});
        }
        int res = super.childLock(childLock);
        if (this.logger.enabled) {
            this.logger.log("childLock", res);
        }
        return res;
    }

    @Override
    public int openDrawer(int drawerOpenTime) {
        if (this.logger.enabled) {
            this.logger.log("openDrawer", new Object[]{Integer.valueOf(drawerOpenTime)});
        }
        int res = super.openDrawer(drawerOpenTime);
        if (this.logger.enabled) {
            this.logger.log("openDrawer", res);
        }
        return res;
    }

    @Override
    public int supply() {
        if (this.logger.enabled) {
            this.logger.log("supply");
        }
        int res = super.supply();
        if (this.logger.enabled) {
            this.logger.log("supply", res);
        }
        return res;
    }

    @Override
    public int supplyCounts(int cassetteNo, String[] counts) {
        if (this.logger.enabled) {
            // Only the cassette number is logged; the counts array appears in neither entry.
            this.logger.log("supplyCounts", new Object[]{Integer.valueOf(cassetteNo)});
        }
        int res = super.supplyCounts(cassetteNo, counts);
        if (this.logger.enabled) {
            this.logger.log("supplyCounts", res);
        }
        return res;
    }

    @Override
    public int beginDepositOutside() {
        if (this.logger.enabled) {
            this.logger.log("beginDepositOutside");
        }
        int res = super.beginDepositOutside();
        if (this.logger.enabled) {
            this.logger.log("beginDepositOutside", res);
        }
        return res;
    }

    @Override
    public int dispenseChangeOutside(int changeAmount) {
        if (this.logger.enabled) {
            this.logger.log("dispenseChangeOutside", new Object[]{Integer.valueOf(changeAmount)});
        }
        int res = super.dispenseChangeOutside(changeAmount);
        if (this.logger.enabled) {
            this.logger.log("dispenseChangeOutside", res);
        }
        return res;
    }

    @Override
    public int dispenseCashOutside(String cashCounts) {
        if (this.logger.enabled) {
            this.logger.log("dispenseCashOutside", new Object[]{cashCounts});
        }
        int res = super.dispenseCashOutside(cashCounts);
        if (this.logger.enabled) {
            this.logger.log("dispenseCashOutside", res);
        }
        return res;
    }

    @Override
    public int beginCashReturn() {
        if (this.logger.enabled) {
            this.logger.log("beginCashReturn");
        }
        int res = super.beginCashReturn();
        if (this.logger.enabled) {
            this.logger.log("beginCashReturn", res);
        }
        return res;
    }

    @Override
    public int close(int closeType, int closeID, byte[][] closeData) {
        if (this.logger.enabled) {
            // closeType and closeID are logged, but the closeData array is left out, both here and
            // in closeDataRead.
            this.logger.log("close", new Object[]{Integer.valueOf(closeType), Integer.valueOf(closeID)});
        }
        int res = super.close(closeType, closeID, closeData);
        if (this.logger.enabled) {
            this.logger.log("close", res);
        }
        return res;
    }

    @Override
    public int closeDataRead(int closeType, byte[][] closeData) {
        if (this.logger.enabled) {
            this.logger.log("closeDataRead", new Object[]{Integer.valueOf(closeType)});
        }
        int res = super.closeDataRead(closeType, closeData);
        if (this.logger.enabled) {
            this.logger.log("closeDataRead", res);
        }
        return res;
    }

    @Override
    public int sswSet(int sswReadTime, int sswStatus, int cassetteWaitTime) {
        if (this.logger.enabled) {
            this.logger.log("sswSet", Integer.valueOf(sswReadTime), Integer.valueOf(sswStatus), Integer.valueOf(cassetteWaitTime));
        }
        int res = super.sswSet(sswReadTime, sswStatus, cassetteWaitTime);
        if (this.logger.enabled) {
            this.logger.log("sswSet", res);
        }
        return res;
    }

    @Override
    public int salesRegister(int registerType) {
        if (this.logger.enabled) {
            this.logger.log("salesRegister", new Object[]{Integer.valueOf(registerType)});
        }
        int res = super.salesRegister(registerType);
        if (this.logger.enabled) {
            this.logger.log("salesRegister", res);
        }
        return res;
    }

    @Override
    public int sendCommand(byte[] command, byte[][] reply) {
        if (this.logger.enabled) {
            // Unlike most methods, this one also logs the reply buffer after the call, together
            // with the result. The log therefore holds both the command bytes sent and whatever
            // the base wrote back.
            this.logger.log("sendCommand", command);
        }
        int res = super.sendCommand(command, reply);
        if (this.logger.enabled) {
            this.logger.log("sendCommand", res, reply);
        }
        return res;
    }

    @Override
    public int getPowerState() {
        // Getters call the base first and write a single logEvent entry with the value converted
        // to text. For example, a power state of 3 is logged as "3", and the same int is returned.
        int powerState = super.getPowerState();
        if (this.logger.enabled) {
            this.logger.logEvent("PowerState", Integer.toString(powerState));
        }
        return powerState;
    }

    @Override
    public int getDepositAmount() {
        int amount = super.getDepositAmount();
        if (this.logger.enabled) {
            this.logger.logEvent("DepositAmount", Integer.toString(amount));
        }
        return amount;
    }

    @Override
    public String getDepositCounts() {
        // The string is passed to logEvent as returned, including when the base returns null.
        String counts = super.getDepositCounts();
        if (this.logger.enabled) {
            this.logger.logEvent("DepositCounts", counts);
        }
        return counts;
    }

    @Override
    public int getDepositStatus() {
        int status = super.getDepositStatus();
        if (this.logger.enabled) {
            this.logger.logEvent("DepositStatus", Integer.toString(status));
        }
        return status;
    }

    @Override
    public int getDeviceStatus() {
        int status = super.getDeviceStatus();
        if (this.logger.enabled) {
            this.logger.logEvent("DeviceStatus", Integer.toString(status));
        }
        return status;
    }

    @Override
    public int getFullStatus() {
        int status = super.getFullStatus();
        if (this.logger.enabled) {
            this.logger.logEvent("FullStatus", Integer.toString(status));
        }
        return status;
    }

    @Override
    public boolean getCassetteWait() {
        // Boolean.toString turns the flag into "true" or "false" for the entry.
        boolean status = super.getCassetteWait();
        if (this.logger.enabled) {
            this.logger.logEvent("CassetteWait", Boolean.toString(status));
        }
        return status;
    }

    @Override
    public int setDeviceFunction(int deviceFunction) {
        // These setters write no entry before the call, only one afterward that holds both the
        // argument and the result, under a name without the set prefix. For example, a call with 5
        // that returns 0 logs "DeviceFunction", "5", 0.
        int res = super.setDeviceFunction(deviceFunction);
        if (this.logger.enabled) {
            this.logger.log("DeviceFunction", Integer.toString(deviceFunction), res);
        }
        return res;
    }

    @Override
    public int getDeviceFunction() {
        // Logs under the same DeviceFunction name as the setter but through logEvent, so reads and
        // writes share a name in the log.
        int status = super.getDeviceFunction();
        if (this.logger.enabled) {
            this.logger.logEvent("DeviceFunction", Integer.toString(status));
        }
        return status;
    }

    @Override
    public int setChangeSetting(int changeSetting) {
        // Uses the same after-only logging as setDeviceFunction, with ChangeSetting as the name.
        int res = super.setChangeSetting(changeSetting);
        if (this.logger.enabled) {
            this.logger.log("ChangeSetting", Integer.toString(changeSetting), res);
        }
        return res;
    }

    @Override
    public int getChangeSetting() {
        int status = super.getChangeSetting();
        if (this.logger.enabled) {
            this.logger.logEvent("ChangeSetting", Integer.toString(status));
        }
        return status;
    }
}
