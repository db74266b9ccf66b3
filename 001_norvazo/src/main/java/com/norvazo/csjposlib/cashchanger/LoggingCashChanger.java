/*
 * Wraps every public operation of the cash changer base class so that, when the log writer's
 * enabled flag is set, the call and its outcome are recorded around the unchanged base-class call.
 * Most commands follow one order: write an entry line with the arguments, call the base
 * implementation, write a result line, then return the base result untouched. Property getters and
 * setters instead call the base first and write one line with the value or result code. The single
 * LogWriter instance is created in each constructor and shared by all methods. setLog is the only
 * path that configures it.
 */
package com.norvazo.csjposlib.cashchanger;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.logging.LogWriter;
import com.norvazo.sdk.DataListenerCashChanger;
import com.norvazo.sdk.StatusUpdateListener;

/**
 * Cash changer that logs each call, its arguments and its result through a {@link LogWriter}
 * when logging is enabled.
 */
public class LoggingCashChanger extends CashChangerBase {
    /**
     * Assigned in both constructors, so every method can dereference it without a null check.
     * setLog reconfigures this same instance rather than replacing it, so its settings persist
     * across calls.
     */
    private LogWriter log;

    /**
     * Both constructors give the writer the same tag, so log output looks the same whichever
     * constructor is used.
     */
    public LoggingCashChanger() {
        super();
        this.log = new LogWriter("CSJPOSLibC");
    }

    /**
     * @param type value passed through to the base class constructor.
     */
    public LoggingCashChanger(int type) {
        // Passes type straight to the base constructor; the log writer is built only after super
        // returns.
        super(type);
        this.log = new LogWriter("CSJPOSLibC");
    }

    @Override
    public int setContext(Context context) {
        // The enabled flag is read separately before and after the base call, so the entry line
        // and the result line each depend on the flag's value at that moment. The Context is
        // logged as the literal placeholder "[Context]", never as the object itself.
        if (this.log.enabled) {
            LogWriter logWriter = this.log;
            String str = "setContext";
            Object[] objArr = new Object[1];
            objArr[0] = "[Context]";
            logWriter.logMethodCall(str, objArr);
        }
        // The result code is captured once and returned unchanged whether or not logging is on.
        int result = super.setContext(context);
        LogWriter logWriter3 = this.log;
        if (this.log.enabled) {
            this.log.logResultCode("setContext", result);
        }
        return result;
    }

    /**
     * Every connect overload delegates to the matching connectLib in the base class rather than to
     * a connect method. All overloads log under the same name "connect", so the argument count in
     * the entry line is the only way to tell them apart in the log.
     */
    public int connect(int connectionType, String interfaceName) {
        if (this.log.enabled) {
            this.log.logMethodCall("connect", Integer.valueOf(connectionType), interfaceName);
        }
        int result = super.connectLib(connectionType, interfaceName);
        if (this.log.enabled) {
            // getLastError is read immediately after connectLib returns, so the logged message
            // belongs to this connection attempt. Reading it later could pick up the error from
            // another call.
            this.log.logResultMessage("connect", result, super.getLastError());
        }
        return result;
    }

    public int connect(int connectionType, String interfaceName, int autoCloseSec) {
        if (this.log.enabled) {
            // Same pattern as the two-argument form, with autoCloseSec boxed and appended to the
            // logged arguments.
            this.log.logMethodCall("connect", Integer.valueOf(connectionType), interfaceName, Integer.valueOf(autoCloseSec));
        }
        int result = super.connectLib(connectionType, interfaceName, autoCloseSec);
        if (this.log.enabled) {
            this.log.logResultMessage("connect", result, super.getLastError());
        }
        return result;
    }

    public int connect(int connectionType, String interfaceName, int baudRate, int autoCloseSec) {
        if (this.log.enabled) {
            // baudRate and autoCloseSec appear in the entry line in the same order they are passed
            // to connectLib.
            this.log.logMethodCall("connect", Integer.valueOf(connectionType), interfaceName, Integer.valueOf(baudRate), Integer.valueOf(autoCloseSec));
        }
        int result = super.connectLib(connectionType, interfaceName, baudRate, autoCloseSec);
        if (this.log.enabled) {
            this.log.logResultMessage("connect", result, super.getLastError());
        }
        return result;
    }

    public int connect(int connectionType, String interfaceName, int baudRate, int p, int autoCloseSec) {
        if (this.log.enabled) {
            // Five values are logged in call order: connectionType, interfaceName, baudRate, p,
            // autoCloseSec.
            this.log.logMethodCall("connect", Integer.valueOf(connectionType), interfaceName, Integer.valueOf(baudRate), Integer.valueOf(p), Integer.valueOf(autoCloseSec));
        }
        int result = super.connectLib(connectionType, interfaceName, baudRate, p, autoCloseSec);
        if (this.log.enabled) {
            this.log.logResultMessage("connect", result, super.getLastError());
        }
        return result;
    }

    public int connect(int connectionType, UsbDevice usbDevice) {
        if (this.log.enabled) {
            // The UsbDevice is logged as the placeholder "[UsbDevice]", so the device's identity
            // never appears in the log.
            this.log.logMethodCall("connect", Integer.valueOf(connectionType), "[UsbDevice]");
        }
        int result = super.connectLib(connectionType, usbDevice);
        if (this.log.enabled) {
            this.log.logResultMessage("connect", result, super.getLastError());
        }
        return result;
    }

    public int disconnect() {
        if (this.log.enabled) {
            this.log.logMethodCall("disconnect");
        }
        // Delegates to disconnectLib. Unlike connect, only the numeric result is logged, with no
        // last-error text.
        int result = super.disconnectLib();
        if (this.log.enabled) {
            this.log.logResultCode("disconnect", result);
        }
        return result;
    }

    @Override
    public int setDataEventCallback(DataListenerCashChanger listener) {
        if (this.log.enabled) {
            // Listeners are logged only as a fixed placeholder, so a null listener and a real one
            // produce the same entry line.
            this.log.logMethodCall("setDataEventCallback", "[DataListener]");
        }
        int result = super.setDataEventCallback(listener);
        if (this.log.enabled) {
            this.log.logResultCode("setDataEventCallback", result);
        }
        return result;
    }

    @Override
    public int setStatusUpdateEventCallback(StatusUpdateListener listener) {
        if (this.log.enabled) {
            this.log.logMethodCall("setStatusUpdateEventCallback", "[StatusListener]");
        }
        int result = super.setStatusUpdateEventCallback(listener);
        if (this.log.enabled) {
            this.log.logResultCode("setStatusUpdateEventCallback", result);
        }
        return result;
    }

    @Override
    public int getVersionCode() {
        // Read-only accessors call the base first and write a single result line with no entry
        // line. If the base call throws, nothing is logged.
        int ret = super.getVersionCode();
        if (this.log.enabled) {
            this.log.logMethodResultText("getVersionCode", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public String getVersionName() {
        String ret = super.getVersionName();
        if (this.log.enabled) {
            this.log.logMethodResultText("getVersionName", ret);
        }
        return ret;
    }

    public void setLog(int logMethod, String path, int autoStart) {
        // Runs regardless of the enabled flag, so it can be called while logging is off. All
        // arguments are forwarded to the writer without any check here.
        this.log.configure(logMethod, path, autoStart);
    }

    public void setLog(int logMethod, String path, int autoStart, int fileStrategy) {
        // Same as the three-argument form, but forwards fileStrategy through
        // configureWithFileNaming instead of configure.
        this.log.configureWithFileNaming(logMethod, path, autoStart, fileStrategy);
    }

    @Override
    public void logDE(int status, String details) {
        if (this.log.enabled) {
            this.log.logEventWithText("DataEvent", status, details);
        }
    }

    @Override
    public void logSE(int status) {
        if (this.log.enabled) {
            this.log.logEventValue("StatusUpdateEvent", status);
        }
    }

    @Override
    public int beginDeposit() {
        if (this.log.enabled) {
            this.log.logMethodCall("beginDeposit");
        }
        int result = super.beginDeposit();
        if (this.log.enabled) {
            this.log.logResultCode("beginDeposit", result);
        }
        return result;
    }

    @Override
    public int fixDeposit() {
        if (this.log.enabled) {
            this.log.logMethodCall("fixDeposit");
        }
        int result = super.fixDeposit();
        if (this.log.enabled) {
            this.log.logResultCode("fixDeposit", result);
        }
        return result;
    }

    @Override
    public int pauseDeposit() {
        if (this.log.enabled) {
            this.log.logMethodCall("pauseDeposit");
        }
        int result = super.pauseDeposit();
        if (this.log.enabled) {
            this.log.logResultCode("pauseDeposit", result);
        }
        return result;
    }

    public int endDeposit() {
        if (this.log.enabled) {
            this.log.logMethodCall("endDeposit");
        }
        int result = super.endDeposit(2);
        if (this.log.enabled) {
            this.log.logResultCode("endDeposit", result);
        }
        return result;
    }

    @Override
    public int endDeposit(int mode) {
        if (this.log.enabled) {
            this.log.logMethodCall("endDeposit", Integer.valueOf(mode));
        }
        int result = super.endDeposit(mode);
        if (this.log.enabled) {
            this.log.logResultCode("endDeposit", result);
        }
        return result;
    }

    @Override
    public int restartDeposit() {
        if (this.log.enabled) {
            this.log.logMethodCall("restartDeposit");
        }
        int result = super.restartDeposit();
        if (this.log.enabled) {
            this.log.logResultCode("restartDeposit", result);
        }
        return result;
    }

    public int readCashCounts(String[] cashCounts, boolean[] discrepancy) {
        if (this.log.enabled) {
            this.log.logMethodCall("readCashCounts");
        }
        // Calls super directly, so the three-argument override below does not add a second pair of
        // log lines.
        int result = super.readCashCounts(cashCounts, new String[1], discrepancy);
        if (this.log.enabled) {
            // String.valueOf renders a null first element as "null" rather than throwing.
            this.log.logResultMessage("readCashCounts", result, String.valueOf(cashCounts[0]) + ", " + discrepancy[0]);
        }
        return result;
    }

    @Override
    public int readCashCounts(String[] cashCounts60, String[] cashCounts30, boolean[] discrepancy) {
        if (this.log.enabled) {
            this.log.logMethodCall("readCashCounts");
        }
        int result = super.readCashCounts(cashCounts60, cashCounts30, discrepancy);
        if (this.log.enabled) {
            this.log.logResultMessage("readCashCounts", result, String.valueOf(cashCounts60[0]) + ", " + cashCounts30[0] + ", " + discrepancy[0]);
        }
        return result;
    }

    @Override
    public int dispenseCash(String countString) {
        if (this.log.enabled) {
            this.log.logMethodCall("dispenseCash", countString);
        }
        int result = super.dispenseCash(countString);
        if (this.log.enabled) {
            this.log.logResultCode("dispenseCash", result);
        }
        return result;
    }

    @Override
    public int dispenseChange(int amount) {
        if (this.log.enabled) {
            this.log.logMethodCall("dispenseChange", Integer.valueOf(amount));
        }
        int result = super.dispenseChange(amount);
        if (this.log.enabled) {
            this.log.logResultCode("dispenseChange", result);
        }
        return result;
    }

    @Override
    public int reset() {
        if (this.log.enabled) {
            this.log.logMethodCall("reset");
        }
        int result = super.reset();
        if (this.log.enabled) {
            this.log.logResultCode("reset", result);
        }
        return result;
    }

    @Override
    public int memoryClear(int mode) {
        if (this.log.enabled) {
            this.log.logMethodCall("memoryClear", Integer.valueOf(mode));
        }
        int result = super.memoryClear(mode);
        if (this.log.enabled) {
            this.log.logResultCode("memoryClear", result);
        }
        return result;
    }

    @Override
    public int changeMode(int newMode) {
        if (this.log.enabled) {
            this.log.logMethodCall("changeMode", Integer.valueOf(newMode));
        }
        int result = super.changeMode(newMode);
        if (this.log.enabled) {
            this.log.logResultCode("changeMode", result);
        }
        return result;
    }

    @Override
    public int timeSet(String time) {
        if (this.log.enabled) {
            this.log.logMethodCall("timeSet", time);
        }
        int result = super.timeSet(time);
        if (this.log.enabled) {
            this.log.logResultCode("timeSet", result);
        }
        return result;
    }

    @Override
    public int collect(int machineName, int disposalToken) {
        if (this.log.enabled) {
            this.log.logMethodCall("collect", Integer.valueOf(machineName), Integer.valueOf(disposalToken));
        }
        int result = super.collect(machineName, disposalToken);
        if (this.log.enabled) {
            this.log.logResultCode("collect", result);
        }
        return result;
    }

    @Override
    public int collectCount(String disposalToken) {
        if (this.log.enabled) {
            this.log.logMethodCall("collectCount", disposalToken);
        }
        int result = super.collectCount(disposalToken);
        if (this.log.enabled) {
            this.log.logResultCode("collectCount", result);
        }
        return result;
    }

    @Override
    public int depositDataRead(String[] depositDataStringArray) {
        if (this.log.enabled) {
            this.log.logMethodCall("depositDataRead");
        }
        int result = super.depositDataRead(depositDataStringArray);
        if (this.log.enabled) {
            this.log.logResultCode("depositDataRead", result);
        }
        return result;
    }

    @Override
    public int setDepositMode(int depositMode) {
        if (this.log.enabled) {
            this.log.logMethodCall("setDepositMode", Integer.valueOf(depositMode));
        }
        int result = super.setDepositMode(depositMode);
        if (this.log.enabled) {
            this.log.logResultCode("setDepositMode", result);
        }
        return result;
    }

    @Override
    public int readDepositMode(int[] depositModeArray) {
        if (this.log.enabled) {
            this.log.logMethodCall("readDepositMode");
        }
        int result = super.readDepositMode(depositModeArray);
        if (this.log.enabled) {
            this.log.logResultCode("readDepositMode", result);
        }
        return result;
    }

    @Override
    public int childLock(int mode) {
        if (this.log.enabled) {
            this.log.logMethodCall("childLock", Integer.valueOf(mode));
        }
        int result = super.childLock(mode);
        if (this.log.enabled) {
            this.log.logResultCode("childLock", result);
        }
        return result;
    }

    @Override
    public int openDrawer(int timeMillis) {
        if (this.log.enabled) {
            this.log.logMethodCall("openDrawer", Integer.valueOf(timeMillis));
        }
        int result = super.openDrawer(timeMillis);
        if (this.log.enabled) {
            this.log.logResultCode("openDrawer", result);
        }
        return result;
    }

    @Override
    public int supply() {
        if (this.log.enabled) {
            this.log.logMethodCall("supply");
        }
        int result = super.supply();
        if (this.log.enabled) {
            this.log.logResultCode("supply", result);
        }
        return result;
    }

    @Override
    public int supplyCounts(int mode, String[] supplyCountsArray) {
        if (this.log.enabled) {
            this.log.logMethodCall("supplyCounts", Integer.valueOf(mode));
        }
        int result = super.supplyCounts(mode, supplyCountsArray);
        if (this.log.enabled) {
            this.log.logResultCode("supplyCounts", result);
        }
        return result;
    }

    @Override
    public int beginDepositOutside() {
        if (this.log.enabled) {
            this.log.logMethodCall("beginDepositOutside");
        }
        int result = super.beginDepositOutside();
        if (this.log.enabled) {
            this.log.logResultCode("beginDepositOutside", result);
        }
        return result;
    }

    @Override
    public int dispenseChangeOutside(int amount) {
        if (this.log.enabled) {
            this.log.logMethodCall("dispenseChangeOutside", Integer.valueOf(amount));
        }
        int result = super.dispenseChangeOutside(amount);
        if (this.log.enabled) {
            this.log.logResultCode("dispenseChangeOutside", result);
        }
        return result;
    }

    @Override
    public int dispenseCashOutside(String cashCounts) {
        if (this.log.enabled) {
            this.log.logMethodCall("dispenseCashOutside", cashCounts);
        }
        int result = super.dispenseCashOutside(cashCounts);
        if (this.log.enabled) {
            this.log.logResultCode("dispenseCashOutside", result);
        }
        return result;
    }

    @Override
    public int beginCashReturn() {
        if (this.log.enabled) {
            this.log.logMethodCall("beginCashReturn");
        }
        int result = super.beginCashReturn();
        if (this.log.enabled) {
            this.log.logResultCode("beginCashReturn", result);
        }
        return result;
    }

    @Override
    public int close(int type, int mode, byte[][] outputData) {
        if (this.log.enabled) {
            this.log.logMethodCall("close", Integer.valueOf(type), Integer.valueOf(mode));
        }
        int result = super.close(type, mode, outputData);
        if (this.log.enabled) {
            this.log.logResultCode("close", result);
        }
        return result;
    }

    @Override
    public int closeDataRead(int type, byte[][] outputData) {
        if (this.log.enabled) {
            this.log.logMethodCall("closeDataRead", Integer.valueOf(type));
        }
        int result = super.closeDataRead(type, outputData);
        if (this.log.enabled) {
            this.log.logResultCode("closeDataRead", result);
        }
        return result;
    }

    @Override
    public int statusRead(int type, byte[][] outputData) {
        if (this.log.enabled) {
            this.log.logMethodCall("statusRead", Integer.valueOf(type));
        }
        int result = super.statusRead(type, outputData);
        if (this.log.enabled) {
            this.log.logResultCode("statusRead", result);
        }
        return result;
    }

    @Override
    public int sswSet(int mode, int stackerSelect, int holeSelect) {
        if (this.log.enabled) {
            this.log.logMethodCall("sswSet", Integer.valueOf(mode), Integer.valueOf(stackerSelect), Integer.valueOf(holeSelect));
        }
        int result = super.sswSet(mode, stackerSelect, holeSelect);
        if (this.log.enabled) {
            this.log.logResultCode("sswSet", result);
        }
        return result;
    }

    @Override
    public int unitOpen(int mode) {
        if (this.log.enabled) {
            this.log.logMethodCall("unitOpen", Integer.valueOf(mode));
        }
        int result = super.unitOpen(mode);
        if (this.log.enabled) {
            this.log.logResultCode("unitOpen", result);
        }
        return result;
    }

    @Override
    public int beginAutoSeisaMode(int mode) {
        if (this.log.enabled) {
            this.log.logMethodCall("beginAutoSeisaMode", Integer.valueOf(mode));
        }
        int result = super.beginAutoSeisaMode(mode);
        if (this.log.enabled) {
            this.log.logResultCode("beginAutoSeisaMode", result);
        }
        return result;
    }

    @Override
    public int autoSeisaStatusRead(int type, byte[][] outputData) {
        if (this.log.enabled) {
            this.log.logMethodCall("autoSeisaStatusRead", Integer.valueOf(type));
        }
        int result = super.autoSeisaStatusRead(type, outputData);
        if (this.log.enabled) {
            this.log.logResultCode("autoSeisaStatusRead", result);
        }
        return result;
    }

    @Override
    public int salesRegister(int amount) {
        if (this.log.enabled) {
            this.log.logMethodCall("salesRegister", Integer.valueOf(amount));
        }
        int result = super.salesRegister(amount);
        if (this.log.enabled) {
            this.log.logResultCode("salesRegister", result);
        }
        return result;
    }

    @Override
    public int settlement() {
        if (this.log.enabled) {
            this.log.logMethodCall("settlement");
        }
        int result = super.settlement();
        if (this.log.enabled) {
            this.log.logResultCode("settlement", result);
        }
        return result;
    }

    @Override
    public int sendCommand(byte[] command, byte[][] outputData) {
        if (this.log.enabled) {
            this.log.logMethodCallBytes("sendCommand", command);
        }
        int result = super.sendCommand(command, outputData);
        if (this.log.enabled) {
            this.log.logResultBytes("sendCommand", result, outputData);
        }
        return result;
    }

    @Override
    public int getPowerState() {
        // Property getters from here on log through logPropertyGet, with the property name and the
        // value converted to text.
        int ret = super.getPowerState();
        if (this.log.enabled) {
            this.log.logPropertyGet("PowerState", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public int getDepositAmount() {
        int ret = super.getDepositAmount();
        if (this.log.enabled) {
            this.log.logPropertyGet("DepositAmount", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public String getDepositCounts() {
        // The string is passed to the writer as returned, which may be null.
        String ret = super.getDepositCounts();
        if (this.log.enabled) {
            this.log.logPropertyGet("DepositCounts", ret);
        }
        return ret;
    }

    @Override
    public int getDepositStatus() {
        int ret = super.getDepositStatus();
        if (this.log.enabled) {
            this.log.logPropertyGet("DepositStatus", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public int getDeviceStatus() {
        int ret = super.getDeviceStatus();
        if (this.log.enabled) {
            this.log.logPropertyGet("DeviceStatus", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public int getFullStatus() {
        int ret = super.getFullStatus();
        if (this.log.enabled) {
            this.log.logPropertyGet("FullStatus", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public boolean getCassetteWait() {
        // Boolean.toString gives "true" or "false" for the log line.
        boolean ret = super.getCassetteWait();
        if (this.log.enabled) {
            this.log.logPropertyGet("CassetteWait", Boolean.toString(ret));
        }
        return ret;
    }

    @Override
    public int setDeviceFunction(int deviceFunction) {
        // Property setters call the base first, then log the requested value together with the
        // returned code. The log shows the value asked for, not a value read back afterwards.
        int ret = super.setDeviceFunction(deviceFunction);
        if (this.log.enabled) {
            this.log.logPropertySet("DeviceFunction", Integer.toString(deviceFunction), ret);
        }
        return ret;
    }

    @Override
    public int getDeviceFunction() {
        int ret = super.getDeviceFunction();
        if (this.log.enabled) {
            this.log.logPropertyGet("DeviceFunction", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public int setChangeSetting(int changeSetting) {
        // Same setter pattern. changeSetting is logged as the caller passed it.
        int ret = super.setChangeSetting(changeSetting);
        if (this.log.enabled) {
            this.log.logPropertySet("ChangeSetting", Integer.toString(changeSetting), ret);
        }
        return ret;
    }

    @Override
    public int getChangeSetting() {
        int ret = super.getChangeSetting();
        if (this.log.enabled) {
            this.log.logPropertyGet("ChangeSetting", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public int setEmptyCondition(int emptyCondition) {
        // The requested value and the base result code are logged together in one line.
        int ret = super.setEmptyCondition(emptyCondition);
        if (this.log.enabled) {
            this.log.logPropertySet("EmptyCondition", Integer.toString(emptyCondition), ret);
        }
        return ret;
    }

    @Override
    public int getEmptyCondition() {
        int ret = super.getEmptyCondition();
        if (this.log.enabled) {
            this.log.logPropertyGet("EmptyCondition", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public int setNearEmptyCondition(int nearEmptyCondition) {
        // Same setter pattern as the other property setters.
        int ret = super.setNearEmptyCondition(nearEmptyCondition);
        if (this.log.enabled) {
            this.log.logPropertySet("NearEmptyCondition", Integer.toString(nearEmptyCondition), ret);
        }
        return ret;
    }

    @Override
    public int getNearEmptyCondition() {
        int ret = super.getNearEmptyCondition();
        if (this.log.enabled) {
            this.log.logPropertyGet("NearEmptyCondition", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public int setStationAddress(int changerStationAddress) {
        // The requested address is logged alongside the result code. A rejected value still
        // appears in the log.
        int ret = super.setStationAddress(changerStationAddress);
        if (this.log.enabled) {
            this.log.logPropertySet("StationAddress", Integer.toString(changerStationAddress), ret);
        }
        return ret;
    }

    @Override
    public int getStationAddress() {
        int ret = super.getStationAddress();
        if (this.log.enabled) {
            this.log.logPropertyGet("StationAddress", Integer.toString(ret));
        }
        return ret;
    }

    @Override
    public int getErrorCodeExtended() {
        // The value is logged after the call, so the log records the code as it stood when this
        // getter was called.
        int ret = super.getErrorCodeExtended();
        if (this.log.enabled) {
            this.log.logPropertyGet("ErrorCodeExtended", Integer.toString(ret));
        }
        return ret;
    }
}
