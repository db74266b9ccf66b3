package com.norvazo.csjposlib.cashchanger;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.discovery.DeviceScanner;

/**
 * Opens a network link to a cash changer and offers raw send and receive plus a reachability
 * check, reporting outcomes as integer codes with 0 for success. One DataChannel is held while
 * connected: connectLib creates and enables it, sendData and receiveData need it, and
 * disconnectLib releases it. Calls must therefore run in the order connect, exchange, disconnect.
 * The shorter connect overloads fill in the outer timeout, a port-type-specific inner timeout and
 * frame mode 1. Connection failures also record a message for getLastError.
 */
public abstract class CashDeviceLib
{
	// バージョン ************************************************
	private static int    versionCode = 214;
	private static String versionName = "2.14";

	// ライブラリ設定 ********************************************
	private static int    defaultTimeout  = 9200; // 通信タイムアウト [mSec]
	private        int    timeoutType0    = 4000; // モデル0通信タイムアウト [mSec]
	private        int    timeoutType12   = 8000; // モデル1.2通信タイムアウト [mSec]
	private        int    timeoutType3    = 8000; // モデル3通信タイムアウト [mSec]
	private static int    minTimeout      = 1000; // 最小タイムアウト [mSec]
	private        String lastError = ""; // エラーメッセージ

	// 通信 ******************************************************
	private DataChannel   connection;  // 接続インスタンス 未接続時はnull

	// バージョン取得 ********************************************
	public int    getVersionCode() { return this.versionCode; }
	public String getVersionName() { return this.versionName; }

	// エラーメッセージ取得 **************************************
	public String getLastError() { String s = this.lastError; this.lastError = ""; return s; }

	// 接続/切断 *************************************************
	public int connectLib(int portType, String address)
	{
		return connectLib(portType, address, defaultTimeout);
	}

	public int connectLib(int portType, String address, int outerTimeout)
	{
		// Port type 0 uses the 4000 ms inner timeout, and types 1, 2 and 3 use 8000 ms. Any other
		// type keeps the 8000 ms starting value.
		int solidTimeout = 8000;
		switch (portType)
		{
		case 0:          solidTimeout = timeoutType0;   break;
		case 1:
		case 2:          solidTimeout = timeoutType12;  break;
		case 3:          solidTimeout = timeoutType3;   break;
		}
		return connectLib(portType, address, outerTimeout, solidTimeout);
	}

	public int connectLib(int portType, String address, int outerTimeout, int solidTimeout)
	{
		return connectLib(portType, address, outerTimeout, solidTimeout, 1);
	}

	/**
	 * A second call while connected returns 1001 and leaves the existing connection untouched. A
	 * frame mode other than 1 or 2 returns 1101.
	 */
	public int connectLib(int portType, String address, int outerTimeout, int solidTimeout, int frameMode)
	{
		lastError = "";
		int result = 0;

		try
		{
			// 接続中の場合
			if (connection != null)
			{
				result = 1001;
				return result;
			}

			// フレームモデルチェック
			if (frameMode != 1 && frameMode != 2)
			{
				result = 1101;
				return result;
			}

			// 接続処理
			ConnectionBuilder channel = new ConnectionBuilder((byte) 32);
			channel.linkVariant = frameMode;
			// An inner timeout below the 1000 ms floor is raised to it, so 500 becomes 1000. The
			// outer timeout is passed through as given.
			if (solidTimeout < minTimeout) { solidTimeout = minTimeout; }
			try
			{
				// Only port type 0 opens a connection. Any other type yields 1101 before a
				// DataChannel is created.
				switch (portType)
				{
				case 0:
					result = channel.connectNetwork(address, outerTimeout, solidTimeout);
					break;

				default:
					result = 1101;
				}
			}
			catch (DeviceException e)
			{
				// Extended code 60001 maps to 1004, and every other DeviceException maps to 1003.
				if (e.getErrorCodeExtended() == 60001)
				{
					result = 1004;
				}
				else
				{
					result = 1003;
				}

				Log.e("CSJPOSLib", e.getMessage() + " (" + e.getErrorCode() + "," + e.getErrorCodeExtended() + ")");
				lastError = e.getMessage();
			}

			if (result != 0)
			{
				return result;
			}

			// 通信準備
			connection = new DataChannel(channel);
			result = connection.enable();
			if (result != 0)
			{
				// 接続とじる
				disconnectLib();
				connection = null;
				return result;
			}
		}
		catch (Exception e)
		{
			result = 1104;
			Log.e("CSJPOSLib", e.toString());
			lastError = e.toString();

			// 接続とじる
			disconnectLib();
			return result;
		}
		return result;
	}

	public int connectLib(int portType, UsbDevice device)
	{
		lastError = "";
		int result = 0;

		try
		{
			// 接続中の場合
			if (connection != null)
			{
				result = 1001;
				return result;
			}

			// 接続処理
			new ConnectionBuilder((byte) 32);
			result = 1101;
		}
		catch (Exception e)
		{
			result = 1104;
			Log.e("CSJPOSLib", e.toString());
			lastError = e.toString();

			// 接続とじる
			disconnectLib();
			return result;
		}
		return result;
	}

	/**
	 * Returns 1002 when nothing is connected. The reference is cleared only on a zero result, so a
	 * failed disconnect leaves the channel in place for another try.
	 */
	public int disconnectLib()
	{
		int result = 0;

		try
		{
			// 未接続の場合
			if (connection != null)
			{
				// 切断処理
				result = connection.disconnect();
			}
			else
			{
				result = 1002;
			}

			// 正常切断時は接続インスタンスをnullとする
			if (result == 0)
			{
				connection = null;
			}
		}
		catch (Exception e)
		{
			result = 1002;
			Log.e("CSJPOSLib", e.toString());
		}
		return result;
	}

	// コンテキスト **********************************************
	public int setContext(Context context)
	{
		int result = 0;
		if (context == null)
		{
			result = 1101;
			return result;
		}
		return result;
	}

	// 入出力 ****************************************************
	public int sendData(byte[] sendData)
	{
		int result = 0;
		try
		{
			// 未接続の場合
			if (connection != null)
			{
				// 送信処理
				result = connection.sendData(sendData);
			}
			else
			{
				result = 1002;
			}
		}
		catch (Exception e)
		{
			result = 1104;
			Log.e("CSJPOSLib", e.toString());
		}
		return result;
	}

	public int receiveData(int timeOutMilliSecond, byte[][] receiveData)
	{
		int result = 0;
		// A null or empty holder is rejected with 1101 before the connection check, since received
		// data comes back through this array.
		if (receiveData == null || receiveData.length == 0)
		{
			result = 1101;
			return result;
		}
		try
		{
			// 未接続の場合
			if (connection != null)
			{
				// 受信処理
				result = connection.receiveData(timeOutMilliSecond, receiveData);
			}
			else
			{
				result = 1002;
			}
		}
		catch (Exception e)
		{
			result = 1104;
			Log.e("CSJPOSLib", e.toString());
		}
		return result;
	}

	// 疎通確認 **************************************************
	public int deviceCheckEx(int portType, String address, int outerTimeout, int frameMode, int[] modelNo)
	{
		int result = 1101;

		// パラメータチェック
		if (modelNo == null || modelNo.length == 0) return result;
		// Once the array is usable, modelNo[0] is set to -1, so any later parameter failure (all
		// return 1101) leaves no stale model number.
		modelNo[0] = -1;
		if (portType != 0)                                            return result;
		if (address == null)                                          return result;
		// The address must split into exactly four dot-separated parts, so "10.0.0" is rejected.
		// The parts themselves are not checked.
		if (address.split("\\.").length != 4)                         return result;
		if (frameMode < 1 || frameMode > 2)                           return result;

		int      statusCode = -1;
		DeviceScanner scanner = new DeviceScanner();

		// 疎通確認
		long startTime   = System.currentTimeMillis(); // 処理開始時間
		long rem         = outerTimeout;               // 残時間
		int  scanPhase   = 0;                          // スキャンフェーズ
		// Each try is capped: at most 200 ms the first time, 500 ms the second, 1000 ms the third,
		// then whatever time remains. With outerTimeout 3000 and tries that use their full caps,
		// the fourth try gets about 1300 ms. The loop stops as soon as a query returns anything
		// but -1.
		while (0 < rem)
		{
			switch (scanPhase)
			{
			case 0: if (rem > 200) rem = 200; break;
			case 1: if (rem > 500) rem = 500; break;
			case 2: if (rem > 1000) rem = 1000; break;
			}
			statusCode = scanner.queryState(frameMode, address, "public", (int)rem);
			if (statusCode != -1) break;
			scanPhase++;
			rem = outerTimeout - (System.currentTimeMillis() - startTime);
		}
		modelNo[0] = statusCode;
		// Any non-negative status counts as success and stays in modelNo[0]. A value of -1 or any
		// other negative gives 1105.
		result = (modelNo[0] >= 0) ? 0 : 1105;
		return result;
	}
}
