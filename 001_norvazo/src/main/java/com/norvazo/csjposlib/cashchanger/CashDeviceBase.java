/*
 * Abstract contract for a cash deposit and change device. Subclasses keep a set of public state
 * fields current and implement int-returning operations for deposits, dispensing, collection,
 * settings and raw commands. Results come back as return codes and, where a method takes arrays,
 * through slots the caller supplies. Event delivery is wired by passing in the two forwarders,
 * which relay to the owning cash changer's listeners and log each event.
 */
package com.norvazo.csjposlib.cashchanger;

import com.norvazo.csjposlib.device.PortConnection;

abstract class CashDeviceBase
{
	public PortConnection channel;  // the open port (ConnectionBuilder.link)
	public int    powerState;    //!< 電源状態
	public String depositCounts; //!< 入金枚数
	public int    depositAmount; //!< 入金金額
	public int    fullStatus;    //!< フル状態
	public int    deviceStatus;  //!< デバイス状態
	public int    changeSetting; //!< 釣銭設定
	public int    nearEmptyCondition; //!< ニアエンプティ条件
	/**
	 * This is a boxed Boolean, so it holds null rather than false until a subclass assigns it.
	 */
	public Boolean cassetteWait;  //!< 抜き取り待ち状態
	public int    deviceFunction; //!< デバイス機能
	public int    stationAddress; //!< 局アドレス
	public int    emptyCondition; //!< エンプティ条件
	public int    mode;          //!< 入金状態


	/**
	 * Implementations get forwarders rather than end-user listeners. Every event therefore passes
	 * through DataEventForwarder or StatusEventForwarder, which log after delivering.
	 */
	public abstract void setDataListener(DataEventForwarder dataForwarder);
	public abstract void setStatusListener(StatusEventForwarder statusForwarder);

	public abstract int open();
	public abstract int disconnect();

	public abstract int beginDeposit();
	public abstract int fixDeposit();
	public abstract int pauseDeposit();
	public abstract int endDeposit(int i);
	public abstract int restartDeposit();

	public abstract int readCashCounts(String[] counts, String[] details, boolean[] flags);
	public abstract int dispenseChange(int i);
	public abstract int dispenseCash(String s);
	public abstract int reset();
	public abstract int memoryClear(int i);
	public abstract int changeMode(int i);
	public abstract int timeSet(String s);
	public abstract int collect(int i, int j);
	public abstract int collectCount(String s);
	public abstract int depositDataRead(String[] data);
	public abstract int setDepositMode(int mode);
	public abstract int readDepositMode(int[] modes);
	public abstract int childLock(int lock);
	public abstract int openDrawer(int i);
	public abstract int supply();
	public abstract int supplyCounts(int i, String[] counts);

	public abstract int beginDepositOutside();
	public abstract int dispenseChangeOutside(int amount);
	public abstract int dispenseCashOutside(String s);
	public abstract int beginCashReturn();

	public abstract int close(int i, int j, byte[][] data);
	public abstract int closeDataRead(int i, byte[][] data);
	public abstract int statusRead(int i, byte[][] data);
	public abstract int sswSet(int i, int j, int k);
	public abstract int unitOpen(int i);
	public abstract int beginAutoSeisaMode(int i);
	public abstract int autoSeisaStatusRead(int i, byte[][] data);
	public abstract int salesRegister(int i);
	public abstract int settlement();

	/**
	 * Takes the raw command bytes plus a byte[][] holder for the response, following the same
	 * array out-parameter style as statusRead and closeDataRead.
	 */
	public abstract int sendCommand(byte[] command, byte[][] response);
	public abstract int setDeviceFunction(int function);
	public abstract int getDeviceFunction();
	public abstract int setChangeSetting(int setting);
	public abstract int getChangeSetting();
	public abstract int setEmptyCondition(int condition);
	public abstract int getEmptyCondition();
	public abstract int setNearEmptyCondition(int condition);
	public abstract int getNearEmptyCondition();
	public abstract int setStationAddress(int stationAddress);
	public abstract int getStationAddress();
	
	public abstract int getErrorCodeExtended();
	
}
