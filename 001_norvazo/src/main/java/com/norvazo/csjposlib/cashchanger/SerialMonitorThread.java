/*
 * Supervises a DeviceModel1 link while monitorRunning holds, with one pass under the channel lock
 * per poll interval. A normal pass sends a poll and, when the poll reports needRefresh, a
 * refreshDeposit; any failure marks the link for recovery and calls handleCommError. Recovery
 * reopens the channel, sends the fixed two-byte frame, polls, then sets the device clock to the
 * current time. The request is cleared only when both the poll and the clock set return 0.
 */
package com.norvazo.csjposlib.cashchanger;

import java.text.SimpleDateFormat;
import java.util.Date;

final class SerialMonitorThread extends Thread
{
	private DeviceModel1 device;
	
	public SerialMonitorThread (DeviceModel1 businessInstance)
	{
		this.device = businessInstance;
	}
	
	@Override
	public final void run()
	{
		// 初期化
		boolean needRecover    = false;    // 復旧要求（通信エラー検出時に true ）
		boolean recoverEnabled = true;     // 復旧処理の実行可否（例外発生直後は false ）
		byte[]  devStatExt     = new byte[1];  // 拡張ステータスコード
		boolean[] needRefresh  = new boolean[1];    // 釣引き準備中フラグ
		
		// イベント監視
		while (device.monitorRunning)
		{
			synchronized (device.channel.lock)
			{
				try
				{
					// スレッド復旧
					if (needRecover && recoverEnabled)
					{
						// 通信エラー発生時にリカバリ
						device.channel.recover();

						// キャッシュモードの解除
						byte[] cmdRelease   = {4, 4};
						device.sendFrame(cmdRelease);

						// ポーリングコマンドでデバイス状態の保留解除を行う
						int result1 = device.poll(devStatExt, needRefresh);
						if (result1 == 0)
						{
							// 日時設定
							Date date = new Date();
							// The pattern gives 14 digits, year through second, in the default
							// time zone.
							SimpleDateFormat sm = new SimpleDateFormat("yyyyMMddHHmmss");
							String strDate = sm.format(date);
							result1 = device.setClock(strDate);
							if (result1 == 0)
							{
								needRecover = false;
							}
						}
					}

					// 接続判定処理
					boolean connected;
					if (device.isConnected())
					{
						recoverEnabled = true;
						connected = true;
					}
					else
					{
						recoverEnabled = true;
						needRecover = true;
						connected = false;
						device.handleCommError();
					}

					// 通常監視
					if (connected && !needRecover)
					{
						// ポーリングコマンド
						int result;
						result = device.poll(devStatExt, needRefresh);
						if (result == 0)
						{
							// 釣引き準備中状態を検出
							if (needRefresh[0])
							{
								// 釣引き準備コマンド
								result = device.refreshDeposit();
							}
						}

						if (result != 0)
						{
							needRecover = true;
							device.handleCommError();
						}
					}
				}
				catch (Exception e)
				{
					// Setting this to false skips recovery on the next pass only, because that
					// pass's connection check sets it true again.
					recoverEnabled = false;
					needRecover = true;
					device.handleCommError();
				}
			}

			// The wait runs outside the synchronized block, so the channel lock is free while
			// waiting.
			device.waitPollInterval();
		}
	}
}
