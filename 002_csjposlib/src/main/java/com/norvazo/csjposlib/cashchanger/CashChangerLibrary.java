/*
 * Fronts a cash changer deposit device. connectLib opens a ConnectionBuilder with mode byte 0x20
 * and, depending on m_ModelCode, wraps it in a DepositDevice or DepositDevice2 session, which is
 * given the two event relays and then started. The command methods forward to that session and
 * turn a missing session into 1002 and any thrown exception into 1104, so callers see only int
 * codes; the status getters instead fall back to 0, the empty string or false. The session field
 * is the one connection state all methods share. m_ModelCode chooses the session class and
 * deviceFunction is passed to its constructor, so both must be set before connecting;
 * setDeviceFunction and setChangeSetting also push their values to a live session.
 */
package com.norvazo.csjposlib.cashchanger;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.sdk.DataListenerCashChanger;
import com.norvazo.sdk.StatusUpdateListener;

public abstract class CashChangerLibrary {
    private static int versionCode = 210;
    private static String versionName = "2.10";

    /**
     * The two-argument connectLib uses this connect timeout. The three-argument form picks one of
     * the per-port communication timeouts, and the five-argument form raises any communication
     * timeout below minimumTimeout up to it.
     */
    private static int defaultConnectTimeout = 9200;
    private int timeoutMode0 = 4000;
    private int timeoutMode12 = 8000;
    private int timeoutMode3 = 8000;
    private static int minimumTimeout = 1000;

    /**
     * Set only by the connectLib overloads and emptied by getLastError; the command methods log
     * their exceptions but never store them here.
     */
    private String lastError = "";
    private BaseDevice session;

    /**
     * Both relays are built with this object and attached to every session that connectLib
     * creates, before that session is started.
     */
    private DataEventRelay dataRelay = new DataEventRelay(this);
    private ErrorListener statusRelay = new ErrorListener(this);

    /**
     * volatile, so a listener set on one thread is seen by any other thread that reads these
     * fields. Null until a setter is called.
     */
    volatile DataListenerCashChanger dataListener = null;
    volatile StatusUpdateListener statusListener = null;

    /**
     * Handed to the session constructor, so a value set after connecting reaches the device only
     * through the push in setDeviceFunction.
     */
    private int deviceFunction = 0;
    /**
     * Chooses the session class in connectLib: 1 gives DepositDevice and any other value gives
     * DepositDevice2. It also decides whether setChangeSetting checks the range.
     */
    public int m_ModelCode = 0;
    /**
     * Last value accepted by setChangeSetting. getChangeSetting reports it only while no session
     * exists.
     */
    public int m_ChangeSetting;

    /**
     * Abstract, so each concrete subclass must supply both logging hooks.
     */
    public abstract void logSE(int errorCode);
    public abstract void logDE(int layer, String response);

    public int getVersionCode(){
        return versionCode;
    }
    public String getVersionName() { return versionName; }

    /**
     * Read-once: returns the message of the last failed connect and resets it to empty.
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
     * Port kind 0 gets a 4000 ms communication timeout, and kinds 1, 2, 3 and any other kind get
     * 8000. The five-argument form still accepts only kind 0.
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
     * Returns 1001 if already open and 1101 for a function mode other than 1 or 2 or a port kind
     * other than 0. Otherwise it returns the open or start code on failure, 1104 if anything else
     * throws, or 0 once the session has started.
     */
    public int connectLib(int portKind, String target, int timeOutMilliSeconds, int commTimeoutMilliSeconds, int nFunction) {
        int ret = 0;
        this.lastError = "";

        try {

            if (session != null) {
                return 1001; // Double open.
            }

            if ((nFunction != 1) && (nFunction != 2))
            {
            	return 1101;
            }
            ConnectionBuilder con = new ConnectionBuilder((byte) 0x20);
            con.functionMode = nFunction;

            // Clamp example: a 500 ms request becomes 1000 ms, while 2000 is kept.
            if (commTimeoutMilliSeconds < minimumTimeout)
            {
            	commTimeoutMilliSeconds = minimumTimeout;
            }
            try{
                switch (portKind) {
                case 0:
                	ret = con.open(target, timeOutMilliSeconds, commTimeoutMilliSeconds);
                    break;
	            default:
	                ret = 1101; // Invalid param.
        	    	break;
                }
            }catch(DeviceException de){
            	// Exception code 60001 maps to 1004, 60003 to 1005 and any other to 1003. The
            	// message is logged and kept for getLastError.
            	if(de.getCode() == 60001){
            		ret = 1004;
            	}
            	else if(de.getCode() == 60003){
            		ret = 1005;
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

            // m_ModelCode is read only here, so changing it after connecting has no effect until
            // the next connect. The current deviceFunction goes to the new session's constructor.
            if (m_ModelCode == 1)
            {
            	session = new DepositDevice(con, this.deviceFunction);
            }
            else
            {
            	session = new DepositDevice2(con, this.deviceFunction);
            }
            // Both relays are attached before start, so they are in place from the session's first
            // step.
            session.setStatusListener(dataRelay);
            session.setEventListener(statusRelay);
            ret = session.start();

            // If start fails, disconnectLib tears the session down and start's own code is
            // returned.
            if (ret != 0) {
                disconnectLib();
                return ret; // Connection error
            }

        } catch (Exception e) {
            // disconnectLib here also covers a throw that happened before any session existed. In
            // that case it answers 1002, which is ignored.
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
     * session is cleared only when its disconnect returns 0. Otherwise it stays set, so connectLib
     * keeps returning 1001 and disconnectLib can be called again.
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
     * Only rejects null, with 1101; the context is not kept.
     */
    public int setContext(Context context) {
        int ret=0;
        if (context == null) {
            ret=1101;
        }
        return ret;
    }

    /**
     * Replaces any earlier listener, and passing null clears it. Always returns 0.
     */
    public int setDataEventCallback(DataListenerCashChanger dataListener) {
        this.dataListener = dataListener;
        return 0;
    }

    public int setStatusUpdateEventCallback(StatusUpdateListener statusListener) {
        this.statusListener = statusListener;
        return 0;
    }

    /**
     * The status getters read fields straight off the session. With no session, or if the read
     * throws, they give 0, so a result of 0 cannot tell a disconnected device from a real zero.
     */
    public int getPowerState() {
        int result = 0;
        try {
            if (session == null) {
                result = 0;
            } else {
                result = session.powerState;
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    public int getDepositAmount() {
        int result = 0;
        try {
            if (session == null) {
                result = 0;
            } else {
                result = session.depositAmount;
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Same fallback pattern, but it gives the empty string when there is no session.
     */
    public String getDepositCounts() {
        String result = "";
        try {
            if (session == null) {
                result = "";
            } else {
                result = session.depositCounts;
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    public int getDepositStatus() {
        int result = 0;
        try {
            if (session == null) {
                result = 0;
            } else {
                result = session.depositStatus;
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    public int getDeviceStatus() {
        int result = 0;
        try {
            if (session == null) {
                result = 0;
            } else {
                result = session.deviceStatus;
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    public int getFullStatus() {
        int result = 0;
        try {
            if (session == null) {
                result = 0;
            } else {
                result = session.fullStatus;
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Gives false both when not connected and when the session reports no wait.
     */
    public boolean getCassetteWait() {
        boolean result = false;
        try {
            if (session == null) {
                result = false;
            } else {
                result = session.cassetteWait;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * The command methods from here down share one pattern. Each forwards to the session and
     * returns its code, returns 1002 when no session is open, or returns 1104 when the call
     * throws; the exception is logged but not saved for getLastError.
     */
    public int beginDeposit(){
        int ret = 0;
        try {
            if(session != null){
                ret = session.beginDeposit();
            }
            else{
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }

        return ret;
    }

    public int fixDeposit() {
        int ret = 0;
        try {
            if (session != null) {
                ret = session.fixDeposit();
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int pauseDeposit() {
        int ret = 0;
        try {
            if (session != null) {
                ret = session.pauseDeposit();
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
     * option is passed through without any check here.
     */
    public int endDeposit(int option) {
        int ret = 0;
        try {
            if (session != null) {
            	ret = session.endDeposit(option);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int restartDeposit() {
        int ret = 0;
        try {
            if (session != null) {
                ret = session.restartDeposit();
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
     * All three output arrays need at least one slot. This is checked before the session, so a
     * null or empty array gives 1101 even while disconnected.
     */
    public int readCashCounts(String[] counts, String[] discrepancy, boolean[] clearRequired) {
        int ret = 0;
        if ((counts == null) || (counts.length == 0)) return 1101;
        if ((discrepancy == null) || (discrepancy.length == 0)) return 1101;
        if ((clearRequired == null) || (clearRequired.length == 0)) return 1101;
        try {
            if (session != null) {
                ret = session.readCashCounts(counts, discrepancy, clearRequired);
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
     * counts is forwarded as given; neither null nor its format is checked here.
     */
    public int dispenseCash(String counts) {
        int ret = 0;
        try {
            if (session != null) {
                ret = session.dispenseCash(counts);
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
     * amount is forwarded unchecked, so zero or negative values reach the session as they are.
     */
    public int dispenseChange(int amount) {
        int ret = 0;
        try {
            if (session != null) {
                ret = session.dispenseChange(amount);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int reset() {
        int ret = 0;
        try {
            if (session != null) {
                ret = session.reset();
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
     * option is forwarded unchecked.
     */
    public int memoryClear(int option) {
        int ret = 0;
        try {
        	if (session != null) {
            	 ret = session.memoryClear(option);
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
     * mode is forwarded unchecked.
     */
    public int changeMode(int mode) {
        int ret = 0;
        try {
        	if (session != null) {
            	 ret = session.changeMode(mode);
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
     * date_time is passed on as it is; its format is not checked in this class.
     */
    public int timeSet(String date_time) {
        int ret=0;
        try {
            if (session != null) {
                ret = session.timeSet(date_time);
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
     * Both values are forwarded unchecked.
     */
    public int collect(int mode, int cash_balance) {
        int ret=0;
        try {
            if (session != null) {
                ret = session.collect(mode, cash_balance);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int collectCount(String cash_balance) {
        int ret=0;
        try {
            if (session != null) {
                ret = session.collectCount(cash_balance);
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
     * data needs at least one slot, following the same 1101 rule as readCashCounts.
     */
    public int depositDataRead(String[] data) {
        int ret=0;
        if ((data == null) || (data.length == 0)) return 1101;
        try {
        	if (session != null) {
            	ret = session.depositDataRead(data);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int setDepositMode(int depositMode) {
        int ret=0;
        try {
        	if (session != null) {
            	ret = session.setDepositMode(depositMode);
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
     * mode needs at least one slot, checked before the session is looked at.
     */
    public int readDepositMode(int[] mode) {
        int ret=0;
        if ((mode == null) || (mode.length == 0)) return 1101;
        try {
        	if (session != null) {
            	ret = session.readDepositMode(mode);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int childLock(int function) {
        int ret=0;
        try {
            if (session != null) {
                ret = session.childLock(function);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int openDrawer(int drawer) {
    	int ret=0;
        try {
            if (session != null) {
            	ret = session.openDrawer(drawer);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int supply(){
    	int ret=0;
        try {
            if (session != null) {
            	ret = session.supply();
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
     * Only counts is checked for a slot; value goes through unchecked.
     */
    public int supplyCounts(int value, String[] counts){
    	int ret=0;
        if ((counts == null) || (counts.length == 0)) return 1101;
        try {
        	if (session != null) {
            	ret = session.supplyCounts(value, counts);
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
     * The Outside variants follow the same forwarding pattern as their plain counterparts.
     */
    public int beginDepositOutside() {
        int ret = 0;
        try {
            if(session != null){
                ret = session.beginDepositOutside();
            }
            else{
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }

        return ret;
    }

    public int dispenseChangeOutside(int amount) {
        int ret = 0;
        try {
            if(session != null){
                ret = session.dispenseChangeOutside(amount);
            }
            else{
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }

        return ret;
    }

    public int dispenseCashOutside(String counts) {
        int ret = 0;
        try {
            if(session != null){
                ret = session.dispenseCashOutside(counts);
            }
            else{
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }

        return ret;
    }

    public int beginCashReturn() {
        int ret = 0;
        try {
            if(session != null){
                ret = session.beginCashReturn();
            }
            else{
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }

        return ret;
    }

    /**
     * other needs at least one slot; function and code are forwarded unchecked.
     */
    public int close(int function, int code, byte[][] other){
    	int ret=0;
        if ((other == null) || (other.length == 0)) return 1101;
        try {
            if (session != null) {
            	 ret = session.close(function, code, other);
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
     * Applies the same check on other as close does; execKind goes through unchecked.
     */
    public int closeDataRead(int execKind, byte[][] other){
    	int ret = 0;
        if ((other == null) || (other.length == 0)) return 1101;
        try {
            if (session != null) {
            	ret = session.closeDataRead(execKind, other);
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
     * All three switch values are forwarded unchecked.
     */
    public int sswSet(int swMode, int swSet, int swCondition)
    {
    	int ret = 0;
        try {
            if (session != null) {
                ret = session.sswSet(swMode, swSet, swCondition);
            } else {
                ret = 1002; // Already disconnected.
            }
        } catch (Exception e) {
            ret = 1104; // Exception occurred.
            Log.e("CSJPOSLib", e.toString());
        }
        return ret;
    }

    public int salesRegister(int amount)
    {
    	int ret = 0;
        try {
            if (session != null) {
                ret = session.salesRegister(amount);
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
     * Only result is checked, so a null commandData reaches the session as it is.
     */
    public int sendCommand(byte[] commandData, byte[][] result) {
        int ret=0;
        if ((result == null) || (result.length == 0)) return 1101;
        try {
        	if (session != null) {
            	ret = session.sendCommand(commandData, result);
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
     * Always stores the value. When connected it also pushes the value to the session, and it
     * returns 0 unless that push throws, which is not caught here.
     */
    public int setDeviceFunction(int deviceFunction) {
    	this.deviceFunction = deviceFunction;
    	if (session != null)
    	{
    		session.setDeviceFunction(deviceFunction);
    	}
    	return 0;
    }

    /**
     * Prefers the live session's value, which may differ from the stored one; without a session it
     * returns the last stored value.
     */
    public int getDeviceFunction()
    {
    	if (session != null)
    	{
    		return session.getDeviceFunction();
    	}
    	else
    	{
    		return deviceFunction;
    	}
    }

    /**
     * Only model 1 checks the range: values 0 to 999999 are accepted, so -1 or 1000000 return
     * 1101, while other models accept any int. An accepted value is stored and pushed to a live
     * session, and a throw from that push is not caught.
     */
    public int setChangeSetting(int set)
    {
    	switch (m_ModelCode)
        {
            case 1:
                if ((set < 0) || (set > 999999))
                {
                    return 1101;
                }
                break;
        }

    	this.m_ChangeSetting = set;
    	if (session != null) {
    		session.setChangeSetting(set);
    	}
    	return 0;
    }

    /**
     * Reads from the session while connected, otherwise returns the stored m_ChangeSetting.
     */
    public int getChangeSetting()
    {
        if (session != null)
        {
            return session.getChangeSetting();
        }
        else
        {
            return this.m_ChangeSetting;
        }
    }

}
