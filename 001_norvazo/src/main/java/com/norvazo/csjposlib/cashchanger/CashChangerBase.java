/*
 * Wraps one cash-changer device object behind calls that return integer codes. The connectLib
 * overloads fill in default timeouts and connection mode, build a network ConnectionBuilder, and
 * pick a CashDeviceBase subclass from the model given to the constructor. They then copy the
 * stored settings into that device and open it. Once connected, the operation methods forward to
 * the device: each returns 1002 when nothing is connected and turns a thrown exception into 1104.
 * Settings live in fields before connection and are pushed to the device at connect time and on
 * later set calls, while listeners are held here beside two forwarder objects registered on the
 * device.
 */
package com.norvazo.csjposlib.cashchanger;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.sdk.DataListenerCashChanger;
import com.norvazo.sdk.StatusUpdateListener;

public abstract class CashChangerBase
{
    /**
     * Returned unchanged by getVersionCode and getVersionName; both fields are static, so every
     * instance reports the same pair.
     */
    private static int versionCode = 214;
    private static String versionName = "2.14";
    
    /**
     * Null while disconnected, and every forwarding method uses null as its not-connected test.
     * connectLib refuses with 1001 while it is set. disconnectLib clears it only after the
     * device's disconnect returns 0.
     */
    private CashDeviceBase device;
    /**
     * Filled from the exception text on a failed connect and cleared at the start of each
     * connectLib call and by getLastError. Exceptions in the operation methods are only logged and
     * never reach this field.
     */
    private String lastErrorMessage = "";
    /**
     * Fixed at construction. It chooses the device class in connectLib (1, 2, 3 or any other
     * value) and decides whether setChangeSetting range-checks.
     */
    private int deviceModel;
    /**
     * Kept here so a value set before connecting is handed to the device constructor; after
     * connecting, setDeviceFunction also forwards it.
     */
    private int deviceFunction;
    /**
     * Reset to 0 at each connect attempt. It is then set either from a DeviceException or from the
     * device when open fails.
     */
    private int errorCodeExtended;
    /**
     * Connect timeout used when the caller passes none.
     */
    private static int defaultTimeout = 9200;
    /**
     * Per-type read timeouts picked by the three-argument connectLib: type 0 gets 4000, types 1
     * and 2 share the next value, and type 3 uses the third.
     */
    private int timeoutType0 = 4000;
    private int timeoutType12 = 8000;
    private int timeoutType3 = 8000;
    /**
     * Floor for the read timeout, so a requested 500 is raised to 1000 before connecting.
     */
    private static int minimumTimeout = 1000;
    
    /**
     * Public, so callers may write these directly, but a direct write reaches the device only at
     * the next connectLib. The setter methods also push to an open device. m_ChangeSetting has no
     * initialiser and so starts at 0.
     */
    public int m_ChangeSetting;
    public int m_EmptyCondition;
    public int m_NearEmptyCondition;
    public int m_StationAddress;
    
    /**
     * Both forwarders receive this instance and are registered on each new device in connectLib.
     * The device is given these objects, not the listener fields below.
     */
    private DataEventForwarder dataEventRelay = new DataEventForwarder(this);
    private StatusEventForwarder statusEventRelay = new StatusEventForwarder(this);
    
    /**
     * Volatile, so a listener stored through the callback setters on one thread is visible to
     * another thread reading the field; null means none has been set.
     */
    volatile DataListenerCashChanger dataEventListener = null;
    volatile StatusUpdateListener statusUpdateListener = null;
    
    /**
     * Model 0 sends connectLib to the CashChangerDevice branch, and every condition starts at 0.
     */
    public CashChangerBase() 
    {
        deviceModel = 0;
        deviceFunction = 0;
        errorCodeExtended = 0;
        m_EmptyCondition = 0;
        m_NearEmptyCondition = 0;
        m_StationAddress = 0;
    }
    
    /**
     * Models 2 and 3 preset both empty and near-empty conditions to a model-specific value, and
     * any other model gets 0. This class offers no way to change the model afterwards.
     */
    public CashChangerBase(int deviceModel)
    {
        this.deviceModel = deviceModel;
        deviceFunction = 0;
        errorCodeExtended = 0;
        m_StationAddress = 0;
        if (this.deviceModel == 2)
        {
            m_EmptyCondition = 3391;
            m_NearEmptyCondition = 3391;
        }
        else if (this.deviceModel == 3)
        {
            m_EmptyCondition = 319;
            m_NearEmptyCondition = 319;
        }
        else
        {
            m_EmptyCondition = 0;
            m_NearEmptyCondition = 0;
        }
    }
    
    public int getVersionCode()
    {
        return versionCode;
    }
    
    public String getVersionName()
    {
        return versionName;
    }
    
    /**
     * Reading the message also clears it, so a second call with no new failure in between returns
     * an empty string.
     */
    public String getLastError()
    {
        String message = lastErrorMessage;
        lastErrorMessage = "";
        return message;
    }
    
    /**
     * Fills in the default connect timeout; for example connectLib(0, addr) ends up as
     * connectLib(0, addr, 9200, 4000, 1).
     */
    public int connectLib(int type, String address)
    {
        return connectLib(type, address, defaultTimeout);
    }
    
    /**
     * Picks the read timeout from the connection type and passes the timeout argument through
     * untouched. An unknown type such as 7 keeps the initial 8000.
     */
    public int connectLib(int type, String address, int timeout)
    {
        int readTimeout = 8000;
        switch (type)
        {
        case 0:
            readTimeout = timeoutType0;
            break;
        case 1:
        case 2:
            readTimeout = timeoutType12;
            break;
        case 3:
            readTimeout = timeoutType3;
        }
        return connectLib(type, address, timeout, readTimeout);
    }
    
    /**
     * Defaults the connection mode to 1, one of the two modes the five-argument overload accepts.
     */
    public int connectLib(int type, String address, int timeout, int readTimeout)
    {
        return connectLib(type, address, timeout, readTimeout, 1);
    }
    
    /**
     * Returns 0 only when both the connection and the device's open succeed. A repeat call while
     * connected returns 1001 and leaves the existing device alone, and a mode other than 1 or 2
     * returns 1101. Only type 0 reaches connectNetwork, so type 3 with mode 1 still returns 1101
     * after its timeout was chosen. Any other exception becomes 1104, with its text kept for
     * getLastError.
     */
    public int connectLib(int type, String address, int timeout, int readTimeout, int connectMode)
    {
        int returnCode = 0;
        lastErrorMessage = "";
        errorCodeExtended = 0;
        ConnectionBuilder connection = null;
        try
        {
            if (device != null)
            {
                returnCode = 1001;
            }
            else if ((connectMode == 1) || (connectMode == 2))
            {
                // The builder is created before the type is checked, so for an unsupported type it
                // is built and then dropped without any device being made.
                connection = new ConnectionBuilder((byte)32);
                connection.linkVariant = connectMode;
                // Applied after the overloads have chosen a value, so even an explicit read
                // timeout of 200 connects with 1000.
                if (readTimeout < minimumTimeout) 
                {
                    readTimeout = minimumTimeout;
                }
                try
                {
                    switch (type)
                    {
                    case 0:
                        returnCode = connection.connectNetwork(address, timeout, readTimeout);
                        break;
                    default:
                        returnCode = 1101;
                    }
                }
                catch (DeviceException ex)
                {
                    // Maps the exception's extended code onto connect codes: 60001 gives 1004,
                    // 60003 gives 1005 and any other gives 1003. The raw extended code is kept in
                    // errorCodeExtended, and the log line carries both codes.
                    if (ex.getErrorCodeExtended() == 60001)
                    {
                        returnCode = 1004;
                    }
                    else if (ex.getErrorCodeExtended() == 60003)
                    {
                        returnCode = 1005;
                    }
                    else
                    {
                        returnCode = 1003;
                    }
                    Log.e("CSJPOSLib", ex.getMessage() + " (" + ex.getErrorCode() + "," + ex.getErrorCodeExtended() + ")");
                    lastErrorMessage = ex.getMessage();
                    errorCodeExtended = ex.getErrorCodeExtended();
                }
                // A nonzero result from connectNetwork, with no exception thrown, skips device
                // creation and is returned as is.
                if (returnCode == 0) 
                {
                    // The device implementation depends on the model given to the constructor
                    if (deviceModel == 1)
                    {
                        device = new DepositDevice(connection, deviceFunction);
                    }
                    else if (deviceModel == 2)
                    {
                        device = new CashDepositDriver(connection, deviceFunction);
                    }
                    else if (deviceModel == 3)
                    {
                        device = new CashDepositDevice(connection, deviceFunction);
                    }
                    else
                    {
                        device = new CashChangerDevice(connection, deviceFunction);
                    }
                    // Listeners and stored settings are set before open so the device starts with
                    // them; values changed on this object while disconnected take effect here.
                    device.setDataListener(dataEventRelay);
                    device.setStatusListener(statusEventRelay);
                    device.setEmptyCondition(m_EmptyCondition);
                    device.setNearEmptyCondition(m_NearEmptyCondition);
                    device.setStationAddress(m_StationAddress);
                    device.setChangeSetting(m_ChangeSetting);
                    returnCode = device.open();
                    // On a failed open, the device's extended code is copied before disconnectLib,
                    // which may null the device. The caller receives the open's return value, not
                    // the disconnect result.
                    if (returnCode != 0)
                    {
                        errorCodeExtended = device.getErrorCodeExtended();
                        disconnectLib();
                    }
                }
            }
            else
            {
                returnCode = 1101;
            }
        }
        catch (Exception e)
        {
            // disconnectLib returns 1002 here when no device has been assigned yet; that result is
            // ignored, and the caller always sees 1104.
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
            lastErrorMessage = e.toString();
            disconnectLib();
        }
        return returnCode;
    }
    
    /**
     * Clears the error state and rejects a second connect like the network path. Every type then
     * falls into the same branch and returns 1101, so this overload creates no device.
     */
    public int connectLib(int type, UsbDevice usbDevice)
    {
        int returnCode = 0;
        lastErrorMessage = "";
        errorCodeExtended = 0;
        ConnectionBuilder connection = null;
        try
        {
            if (device != null)
            {
                returnCode = 1001;
            }
            else
            {
                connection = new ConnectionBuilder((byte)32);
                Object usbConnection = null;
                switch (type)
                {
                case 0:
                case 1:
                default:
                    returnCode = 1101;
                }
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
            lastErrorMessage = e.toString();
            disconnectLib();
        }
        return returnCode;
    }
    
    /**
     * Returns 1002 when no device is connected or when disconnect throws. The field is cleared
     * only when the device's disconnect returns 0. After a nonzero result the device stays set,
     * and connectLib keeps returning 1001 until a disconnect succeeds.
     */
    public int disconnectLib()
    {
        int returnCode = 0;
        try
        {
            if (device != null)
            {
                returnCode = device.disconnect();
            }
            else
            {
                returnCode = 1002;
            }
            if (returnCode == 0)
            {
                device = null;
            }
        }
        catch (Exception e)
        {
            returnCode = 1002;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * Only checks the argument: null gives 1101 and anything else gives 0. The context is not
     * stored.
     */
    public int setContext(Context context)
    {
        int returnCode = 0;
        if (context == null) 
        {
            returnCode = 1101;
        }
        return returnCode;
    }
    
    /**
     * The listener is stored on this object, not on the device, so it can be set before or after
     * connecting; the call always returns 0.
     */
    public int setDataEventCallback(DataListenerCashChanger listener)
    {
        dataEventListener = listener;
        return 0;
    }
    
    public int setStatusUpdateEventCallback(StatusUpdateListener listener)
    {
        statusUpdateListener = listener;
        return 0;
    }
    
    /**
     * Reads the device's field directly. 0 comes back when disconnected, when the read throws and
     * when the device reports 0, and the caller cannot tell these apart.
     */
    public int getPowerState()
    {
        try
        {
            if (device == null) {
                return 0;
            }
            return device.powerState;
        }
        catch (Exception e) {}
        return 0;
    }
    
    /**
     * Same fallback as getPowerState: 0 when there is no device or the read fails.
     */
    public int getDepositAmount()
    {
        try
        {
            if (device == null) {
                return 0;
            }
            return device.depositAmount;
        }
        catch (Exception e) {}
        return 0;
    }
    
    /**
     * An empty string is returned both for no device and for a failed read.
     */
    public String getDepositCounts()
    {
        try
        {
            if (device == null) {
                return "";
            }
            return device.depositCounts;
        }
        catch (Exception e) {}
        return "";
    }
    
    /**
     * Reports the device's mode field rather than a separate status value; 0 when disconnected.
     */
    public int getDepositStatus()
    {
        try
        {
            if (device == null) {
                return 0;
            }
            return device.mode;
        }
        catch (Exception e) {}
        return 0;
    }
    
    /**
     * Falls back to 0 without a device, so a connected device whose status is 0 looks the same as
     * no connection.
     */
    public int getDeviceStatus()
    {
        try
        {
            if (device == null) {
                return 0;
            }
            return device.deviceStatus;
        }
        catch (Exception e) {}
        return 0;
    }
    
    public int getFullStatus()
    {
        try
        {
            if (device == null) {
                return 0;
            }
            return device.fullStatus;
        }
        catch (Exception e) {}
        return 0;
    }
    
    /**
     * false when disconnected or if the read throws.
     */
    public boolean getCassetteWait()
    {
        try
        {
            if (device == null) {
                return false;
            }
            return device.cassetteWait;
        }
        catch (Exception e) {}
        return false;
    }
    
    /**
     * Like the other forwarding operations, returns the device's own code, 1002 without a device,
     * and 1104 when the call throws. The exception is logged, but unlike connect failures it does
     * not update the message read by getLastError.
     */
    public int beginDeposit()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.beginDeposit();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int fixDeposit()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.fixDeposit();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int pauseDeposit()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.pauseDeposit();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * The direction value reaches the device with no check here.
     */
    public int endDeposit(int depositDirection)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.endDeposit(depositDirection);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int restartDeposit()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.restartDeposit();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * Each of the three arrays must be non-null and non-empty, and the first one that fails
     * decides the 1101 result. These checks run before the device test, so bad arrays give 1101
     * even while disconnected. Valid arrays are passed to the device as they are.
     */
    public int readCashCounts(String[] cashCounts, String[] cashListData, boolean[] cashListCountFlag)
    {
        int returnCode = 0;
        if ((cashCounts == null) || (cashCounts.length == 0)) 
        {
            returnCode = 1101;
        }
        else if ((cashListData == null) || (cashListData.length == 0)) 
        {
            returnCode = 1101;
        }
        else if ((cashListCountFlag == null) || (cashListCountFlag.length == 0)) 
        {
            returnCode = 1101;
        }
        else
        {
            try
            {
                if (device != null) {
                    returnCode = device.readCashCounts(cashCounts, cashListData, cashListCountFlag);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    /**
     * The count string is forwarded without any parsing or format check here.
     */
    public int dispenseCash(String cashCounts)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.dispenseCash(cashCounts);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * No range check is made here on changeAmount; zero or negative values reach the device
     * unchanged.
     */
    public int dispenseChange(int changeAmount)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.dispenseChange(changeAmount);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int reset()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.reset();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * The clear type is forwarded unchecked.
     */
    public int memoryClear(int type)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.memoryClear(type);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * The new mode is passed straight to the device; this method keeps no copy of it.
     */
    public int changeMode(int newMode)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.changeMode(newMode);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * The time string is forwarded as given, with no format check here.
     */
    public int timeSet(String time)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.timeSet(time);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int collect(int storageNo, int unit)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.collect(storageNo, unit);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int collectCount(String changerData)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.collectCount(changerData);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * Uses the same order as readCashCounts: a null or empty array gives 1101 before the
     * connection is checked.
     */
    public int depositDataRead(String[] inventory)
    {
        int returnCode = 0;
        if ((inventory == null) || (inventory.length == 0)) {
            returnCode = 1101;
        } else {
            try
            {
                if (device != null) {
                    returnCode = device.depositDataRead(inventory);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    public int setDepositMode(int depositMode)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.setDepositMode(depositMode);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * A null or empty array gives 1101 before the connection is tested; otherwise the array goes
     * to the device.
     */
    public int readDepositMode(int[] depositMode)
    {
        int returnCode = 0;
        if ((depositMode == null) || (depositMode.length == 0)) {
            returnCode = 1101;
        } else {
            try
            {
                if (device != null) {
                    returnCode = device.readDepositMode(depositMode);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    public int childLock(int enableFlg)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.childLock(enableFlg);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int openDrawer(int reserved)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.openDrawer(reserved);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int supply()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.supply();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * Only the array is validated; mode goes through unchecked.
     */
    public int supplyCounts(int mode, String[] changerDataArray)
    {
        int returnCode = 0;
        if ((changerDataArray == null) || (changerDataArray.length == 0)) {
            returnCode = 1101;
        } else {
            try
            {
                if (device != null) {
                    returnCode = device.supplyCounts(mode, changerDataArray);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    public int beginDepositOutside()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.beginDepositOutside();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int dispenseChangeOutside(int changeAmount)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.dispenseChangeOutside(changeAmount);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int dispenseCashOutside(String cashCounts)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.dispenseCashOutside(cashCounts);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int beginCashReturn()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.beginCashReturn();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * changerData must have at least one row. Whether the rows themselves are allocated is not
     * checked here.
     */
    public int close(int closeType, int closeParameter, byte[][] changerData)
    {
        int returnCode = 0;
        if ((changerData == null) || (changerData.length == 0)) {
            returnCode = 1101;
        } else {
            try
            {
                if (device != null) {
                    returnCode = device.close(closeType, closeParameter, changerData);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    public int closeDataRead(int closingType, byte[][] changerDataArray)
    {
        int returnCode = 0;
        if ((changerDataArray == null) || (changerDataArray.length == 0)) {
            returnCode = 1101;
        } else {
            try
            {
                if (device != null) {
                    returnCode = device.closeDataRead(closingType, changerDataArray);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    /**
     * Only the outer array's length is checked; statusType is forwarded unchecked.
     */
    public int statusRead(int statusType, byte[][] deviceData)
    {
        int returnCode = 0;
        if ((deviceData == null) || (deviceData.length == 0)) {
            returnCode = 1101;
        } else {
            try
            {
                if (device != null) {
                    returnCode = device.statusRead(statusType, deviceData);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    public int sswSet(int deviceKind, int deviceNo, int mode)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.sswSet(deviceKind, deviceNo, mode);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int unitOpen(int unitNo)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.unitOpen(unitNo);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int beginAutoSeisaMode(int mode)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.beginAutoSeisaMode(mode);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * A null or empty changerDataArray gives 1101 even when disconnected; mode is not validated.
     */
    public int autoSeisaStatusRead(int mode, byte[][] changerDataArray)
    {
        int returnCode = 0;
        if ((changerDataArray == null) || (changerDataArray.length == 0)) {
            returnCode = 1101;
        } else {
            try
            {
                if (device != null) {
                    returnCode = device.autoSeisaStatusRead(mode, changerDataArray);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    public int salesRegister(int unitNo)
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.salesRegister(unitNo);
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public int settlement()
    {
        int returnCode = 0;
        try
        {
            if (device != null) {
                returnCode = device.settlement();
            } else {
                returnCode = 1002;
            }
        }
        catch (Exception e)
        {
            returnCode = 1104;
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    /**
     * Only receiveData is validated. sendData may be null or empty as far as this method is
     * concerned and is passed straight to the device.
     */
    public int sendCommand(byte[] sendData, byte[][] receiveData)
    {
        int returnCode = 0;
        if ((receiveData == null) || (receiveData.length == 0)) {
            returnCode = 1101;
        } else {
            try
            {
                if (device != null) {
                    returnCode = device.sendCommand(sendData, receiveData);
                } else {
                    returnCode = 1002;
                }
            }
            catch (Exception e)
            {
                returnCode = 1104;
                Log.e("CSJPOSLib", e.toString());
            }
        }
        return returnCode;
    }
    
    /**
     * Stored first, so the value survives a disconnect and goes to the next device created by
     * connectLib; always returns 0.
     */
    public int setDeviceFunction(int deviceFunction)
    {
        this.deviceFunction = deviceFunction;
        if (device != null) {
            device.setDeviceFunction(deviceFunction);
        }
        return 0;
    }
    
    /**
     * While connected the device is the source; otherwise the stored value is returned.
     */
    public int getDeviceFunction()
    {
        if (device != null) {
            return device.getDeviceFunction();
        }
        return deviceFunction;
    }
    
    /**
     * Only model 1 range-checks, accepting 0 through 999999. On model 1, 1000000 returns 1101 and
     * leaves both the field and the device unchanged. Other models accept any int, negative values
     * included.
     */
    public int setChangeSetting(int changeSetting)
    {
        switch (deviceModel)
        {
        case 1: 
            if ((changeSetting < 0) || (changeSetting > 999999)) {
                return 1101;
            }
            break;
        }
        m_ChangeSetting = changeSetting;
        if (device != null) {
            device.setChangeSetting(m_ChangeSetting);
        }
        return 0;
    }
    
    public int getChangeSetting()
    {
        if (device != null) {
            return device.getChangeSetting();
        }
        return m_ChangeSetting;
    }
    
    /**
     * No validation for any model; the constructor's model-based default is simply overwritten.
     */
    public int setEmptyCondition(int emptyCondition)
    {
        m_EmptyCondition = emptyCondition;
        if (device != null) {
            device.setEmptyCondition(m_EmptyCondition);
        }
        return 0;
    }
    
    public int getEmptyCondition()
    {
        if (device != null) {
            return device.getEmptyCondition();
        }
        return m_EmptyCondition;
    }
    
    public int setNearEmptyCondition(int nearEmptyCondition)
    {
        m_NearEmptyCondition = nearEmptyCondition;
        if (device != null) {
            device.setNearEmptyCondition(m_NearEmptyCondition);
        }
        return 0;
    }
    
    public int getNearEmptyCondition()
    {
        if (device != null) {
            return device.getNearEmptyCondition();
        }
        return m_NearEmptyCondition;
    }
    
    public int setStationAddress(int stationAddress)
    {
        m_StationAddress = stationAddress;
        if (device != null) {
            device.setStationAddress(m_StationAddress);
        }
        return 0;
    }
    
    /**
     * Read from the device while connected; otherwise the stored field, which connectLib copies
     * into the next device.
     */
    public int getStationAddress()
    {
        if (device != null) {
            return device.getStationAddress();
        }
        return m_StationAddress;
    }
    
    /**
     * Holds the extended code from the most recent connect attempt; the forwarding operations do
     * not change it.
     */
    public int getErrorCodeExtended()
    {
        return errorCodeExtended;
    }
    
    /**
     * Subclasses supply these two hooks, one taking an event code with its data and the other a
     * status value.
     */
    public abstract void logDE(int eventCode, String eventData);
    
    public abstract void logSE(int status);
}
