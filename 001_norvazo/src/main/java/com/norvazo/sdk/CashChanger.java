/*
 * Offers the cash changer operations to Android apps by subclassing LoggingCashChanger, with each
 * override calling the superclass method of the same name and signature and returning its result
 * unaltered. The class keeps no fields, so all connection, deposit and configuration state lives
 * in the superclass. Any call order that state needs, such as setting a context or connecting
 * before device commands, is not checked here. Array arguments are handed over as the same
 * objects, so values the superclass writes into them reach the caller.
 */
package com.norvazo.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.cashchanger.LoggingCashChanger;

/**
 * Public Android entry point for the cash changer library.
 * Every call is passed on unchanged to the underlying implementation.
 */
public class CashChanger extends LoggingCashChanger {

/**
 * Passes 0 as the version, so new CashChanger() behaves the same as new CashChanger(0).
 */
public CashChanger () {
super(0);
}

/**
 * The version value goes to the superclass constructor untouched, and no range is checked here.
 */
public CashChanger (int version) {
super(version);
}

@Override
public int setContext(Context context) {
   // Overrides in this class add no behaviour, so the returned int is whatever status code the
   // superclass produces.
   return super.setContext(context);
}

@Override
public int connect(int connection_type, String device_name) {
   // All five connect overloads forward their arguments in the same order. The shorter ones fill
   // in no defaults themselves and leave that to the matching superclass overload.
   return super.connect(connection_type, device_name);
}

@Override
public int connect(int connection_type, String device_name, int timeout ) {
   return super.connect(connection_type, device_name, timeout);
}

@Override
public int connect(int connection_type, String device_name, int timeout, int flags ) {
   return super.connect(connection_type, device_name, timeout, flags);
}

@Override
public int connect(int connection_type, String device_name, int timeout, int flags, int flags_ex) {
   return super.connect(connection_type, device_name, timeout, flags, flags_ex);
}

@Override
public int connect(int connection_type, UsbDevice usb_device) {
   // The UsbDevice is passed as is, and this class neither opens it nor asks for permission.
   return super.connect(connection_type, usb_device);
}

@Override
public int disconnect() {
   return super.disconnect();
}

@Override
public int setDataEventCallback(DataListenerCashChanger EventCallback) {
   // Only the listener reference is forwarded and this class keeps no copy, so events go to
   // whatever listener the superclass last stored.
   return super.setDataEventCallback(EventCallback);
}

@Override
public int setStatusUpdateEventCallback(StatusUpdateListener StatusCallback) {
   return super.setStatusUpdateEventCallback(StatusCallback);
}

@Override
public int getVersionCode() {
   return super.getVersionCode();
}

@Override
public String getVersionName(){
   return super.getVersionName();
}

@Override
public void setLog( int mode, String log_path, int size) {
   // The method returns nothing, so a failure to set up logging cannot be seen through this
   // wrapper's return value.
   super.setLog(mode, log_path, size);
}

@Override
public void setLog( int mode, String log_path, int size, int rotation) {
   super.setLog(mode, log_path, size, rotation);
}

@Override
public int beginDeposit() {
   // No guard on deposit state exists here. Calling fixDeposit, pauseDeposit or endDeposit without
   // a prior beginDeposit is handled, or not, by the superclass alone.
   return super.beginDeposit();
}

@Override
public int fixDeposit() {
   return super.fixDeposit();
}

@Override
public int pauseDeposit() {
   return super.pauseDeposit();
}

@Override
public int endDeposit() {
   return super.endDeposit();
}

@Override
public int endDeposit(int cash_enclosure) {
   return super.endDeposit(cash_enclosure);
}

@Override
public int restartDeposit(){
   return super.restartDeposit();
}

@Override
public int readCashCounts(String[] cash_counts, boolean[] discrepancy) {
   // cash_counts and discrepancy are the caller's own arrays, so anything the superclass stores in
   // their elements is visible afterwards. Their required lengths are not checked here.
   return super.readCashCounts(cash_counts, discrepancy);
}

@Override
public int readCashCounts(String[] cash_counts, String[] currency_ids, boolean[] discrepancy) {
   return super.readCashCounts(cash_counts, currency_ids, discrepancy);
}

@Override
public int dispenseCash(String cash_counts) {
   return super.dispenseCash(cash_counts);
}

@Override
public int dispenseChange(int amount) {
   return super.dispenseChange(amount);
}

@Override
public int reset() {
   return super.reset();
}

@Override
public int memoryClear(int type) {
   return super.memoryClear(type);
}

@Override
public int changeMode(int type) {
   return super.changeMode(type);
}

@Override
public int timeSet(String yy_mm_dd_hh_mm) {
   return super.timeSet(yy_mm_dd_hh_mm);
}

@Override
public int collect(int collect_type, int open_device) {
   return super.collect(collect_type, open_device);
}

@Override
public int collectCount(String cash_counts) {
   return super.collectCount(cash_counts);
}

@Override
public int depositDataRead(String[] cash_counts) {
   // The same out-parameter pattern applies: a result written into an element of cash_counts is
   // what the caller reads back.
   return super.depositDataRead(cash_counts);
}

@Override
public int setDepositMode(int auto_close) {
   return super.setDepositMode(auto_close);
}

@Override
public int readDepositMode(int[] auto_close ) {
   return super.readDepositMode(auto_close);
}

@Override
public int openDrawer(int drawer_no) {
   return super.openDrawer(drawer_no);
}

@Override
public int childLock(int childlock_status) {
   return super.childLock(childlock_status);
}

@Override
public int supply() {
   return super.supply();
}

@Override
public int supplyCounts(int count, String[] cash_counts) {
   return super.supplyCounts(count, cash_counts);
}

@Override
public int beginDepositOutside() {
   return super.beginDepositOutside();
}

@Override
public int dispenseChangeOutside(int amount) {
   return super.dispenseChangeOutside(amount);
}

@Override
public int dispenseCashOutside(String cash_counts) {
   return super.dispenseCashOutside(cash_counts);
}

@Override
public int beginCashReturn() {
   return super.beginCashReturn();
}

@Override
public int close(int status_no, int status_mode, byte[][] status_data) {
   // A byte[][] parameter lets the callee put a freshly sized byte array into an element that the
   // caller then reads. closeDataRead, statusRead, autoSeisaStatusRead and sendCommand pass such
   // arrays through in the same way.
   return super.close(status_no, status_mode, status_data);
}

@Override
public int closeDataRead(int datacode, byte[][] data ) {
   return super.closeDataRead(datacode, data);
}

@Override
public int statusRead(int datacode, byte[][] data ) {
   return super.statusRead(datacode, data);
}

@Override
public int sswSet(int datacode, int option, int information) {
   return super.sswSet(datacode, option, information);
}

@Override
public int unitOpen(int datacode) {
   return super.unitOpen(datacode);
}

@Override
public int beginAutoSeisaMode(int auto_close) {
   return super.beginAutoSeisaMode(auto_close);
}

@Override
public int autoSeisaStatusRead(int status_data, byte[][] sarray)
{
  return super.autoSeisaStatusRead(status_data, sarray);
}

@Override
public int salesRegister(int amount) {
   return super.salesRegister(amount);
}

@Override
public int settlement() {
   return super.settlement();
}

@Override
public int sendCommand(byte[] cmd, byte[][] response) {
   // cmd is forwarded unparsed, so malformed bytes are not rejected before they reach the
   // superclass.
   return super.sendCommand(cmd, response);
}

@Override
public int getPowerState() {
   return super.getPowerState();
}

@Override
public int getDepositAmount() {
   return super.getDepositAmount();
}

@Override
public String getDepositCounts() {
   return super.getDepositCounts();
}

@Override
public int getDepositStatus() {
   return super.getDepositStatus();
}

@Override
public int getDeviceStatus() {
   return super.getDeviceStatus();
}

@Override
public int getFullStatus() {
   return super.getFullStatus();
}

@Override
public boolean getCassetteWait() {
   // Getters read state held in the superclass and the wrapper caches nothing, so each call
   // reflects the superclass at that moment.
   return super.getCassetteWait();
}

@Override
public int setDeviceFunction( int function) {
   // Setter and getter pairs forward values without validation, so an out-of-range setting is
   // accepted or refused only by the superclass.
   return super.setDeviceFunction(function);
}

@Override
public int getDeviceFunction() {
   return super.getDeviceFunction();
}

@Override
public int setChangeSetting( int setting) {
   return super.setChangeSetting(setting);
}

@Override
public int getChangeSetting() {
   return super.getChangeSetting();
}

@Override
public int setEmptyCondition( int setting) {
   return super.setEmptyCondition(setting);
}

@Override
public int getEmptyCondition() {
   return super.getEmptyCondition();
}

@Override
public int setNearEmptyCondition( int setting) {
   return super.setNearEmptyCondition(setting);
}

@Override
public int getNearEmptyCondition() {
   return super.getNearEmptyCondition();
}

@Override
public int setStationAddress( int address) {
   return super.setStationAddress(address);
}

@Override
public int getStationAddress() {
   return super.getStationAddress();
}

@Override
public int getErrorCodeExtended() {
   // This wrapper records no error state of its own, so the value comes entirely from the
   // superclass.
   return super.getErrorCodeExtended();
}

}
