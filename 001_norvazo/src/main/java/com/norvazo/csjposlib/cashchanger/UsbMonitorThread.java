/*
 * Supervises a CashChangerDevice link while pollerRunning holds, doing one pass under the channel
 * lock and then calling waitWhilePolling outside it. A normal pass polls status, reads deposit
 * data for two extended-status values, and reads all status when a refresh or overflow is flagged;
 * failures set needRecover and call markPowerOff. Recovery restarts the channel, sends the fixed
 * two-byte frame, refreshes the deposit and reads all status. The request is cleared only if both
 * return 0.
 */
package com.norvazo.csjposlib.cashchanger;

final class UsbMonitorThread extends Thread
{
	private CashChangerDevice device;

	public UsbMonitorThread(CashChangerDevice businessInstance)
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
		boolean[] refreshNeeded  = new boolean[1];    // 釣引き準備中フラグ
		boolean[] overflowNeeded = new boolean[1];    // あふれ検出フラグ
		
		// イベント監視
		while (device.pollerRunning)
		{
			synchronized (device.channel.lock)
			{
				try
				{
					// スレッド復旧
					if (needRecover && recoverEnabled)
					{
						// 通信エラー発生時にリカバリ
						device.channel.start();

						// キャッシュモードの解除
						byte[] cmdRelease   = {4, 4};
						device.sendFrame(cmdRelease);

						int result1 = device.refreshDeposit();
						if (result1 == 0)
						{
							// 拡張ステータス取得
							if (device.readAllStatus() == 0)
							{
								needRecover = false;
							}
						}
					}

					// 接続判定処理
					boolean connected;
					if (CashChangerDevice.queryNetworkStatus(device))
					{
						recoverEnabled = true;
						connected = true;
					}
					else
					{
						recoverEnabled = true;
						needRecover = true;
						connected = false;
						CashChangerDevice.markPowerOff(device);
					}

					// 通常監視
					if (connected && !needRecover)
					{
						// ポーリングコマンド
						int result;
						result = CashChangerDevice.pollStatus(device, devStatExt, refreshNeeded);
						// The flag is reset every pass so an overflow flag from an earlier pass
						// cannot trigger readAllStatus when pollDeposit is not called.
						overflowNeeded[0] = false;

						// あふれ状態を検出
						if (result == 0 && (devStatExt[0] == 0x01 || devStatExt[0] == 0x19))
						{
							// For example, with extended status 0x19 and refreshNeeded false,
							// pollDeposit runs, and if it sets overflowNeeded, readAllStatus still
							// follows.
							result = CashChangerDevice.pollDeposit(device, overflowNeeded);
						}
						
						// 釣引き準備中状態を検出
						if (result == 0 && (refreshNeeded[0] || overflowNeeded[0])) // あふれ検出時も拡張ステータス取得
						{
							// 拡張ステータス取得
							result = device.readAllStatus();
						}

						if (result != 0)
						{
							needRecover = true;
							CashChangerDevice.markPowerOff(device);
						}
					}
				}
				catch (Exception e)
				{
					// As in the other monitors, recovery is skipped for one pass after an
					// exception and retried on the pass after that.
					recoverEnabled = false;
					needRecover = true;
					CashChangerDevice.markPowerOff(device);
				}
			}

			CashChangerDevice.waitWhilePolling(device);
		}
	}
}
