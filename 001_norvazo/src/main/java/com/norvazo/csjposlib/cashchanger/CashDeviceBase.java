package com.norvazo.csjposlib.cashchanger;

import com.norvazo.csjposlib.device.PortConnection;

abstract class CashDeviceBase
{
	public PortConnection channel;  // the open port (ConnectionBuilder.link)
	public int    portType;      //!< 通信ポート種別
	public String address;       //!< アドレス
	public int    readTimeout;   //!< 受信タイムアウト
	public int    writeTimeout;  //!< 送信タイムアウト
	public int    retryCount;    //!< リトライ回数
	public int    lastStatus;    //!< 最終ステータス
	public int    dataLength;    //!< データ長
	public Boolean deviceReady;   //!< 起動完了フラグ
	public int    baudRate;      //!< 通信速度
	public int    statusCode;    //!< ステータスコード
	public int    pollInterval;  //!< イベント監視間隔
	public int    mode;          //!< 動作モード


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
