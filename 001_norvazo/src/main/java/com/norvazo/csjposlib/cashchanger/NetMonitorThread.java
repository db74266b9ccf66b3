/*
 * Supervises a CashDepositDriver link while running holds. Each pass takes the channel lock,
 * retries recovery if an earlier pass failed, checks the connection, then makes one round of
 * status or deposit queries chosen by mode and depositPending. A non-zero result, a lost
 * connection or an exception each set needRecover and call handleCommError. The 500 ms sleep
 * happens outside the lock, so the lock is free between passes.
 */
package com.norvazo.csjposlib.cashchanger;

final class NetMonitorThread extends Thread
{

	private CashDepositDriver device;
	
	public NetMonitorThread(CashDepositDriver businessInstance)
    {
        this.device = businessInstance;
    }
	
    
    @Override
    public final void run()
    {
        // 初期化
        boolean needRecover;    // 復旧要求（通信エラー検出時に true ）
        boolean recoverEnabled; // 復旧処理の実行可否（例外発生直後は false ）
        needRecover        = false;
        recoverEnabled     = true;
        
        // イベント監視
        while (device.running)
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

                        // ステータス取得
                        int result = device.queryDeviceStatus(); 
                        // Only a zero status clears the request; otherwise the next pass repeats
                        // start and the query.
                        if (result == 0)
                        {
                        	needRecover = false;
                        }
                    }

                    // 接続判定処理
                    boolean connected;     // 接続状態
                    if (device.isConnected())
                    {
                        recoverEnabled = true;
                        connected = true;
                    }
                    else
                    {
                        recoverEnabled = true;
                        connected = false;
                        needRecover = true;
                        device.handleCommError();
                    }
                    
                    // 通常監視
                    if (connected && !needRecover)
                    {
                    	int result = 0;
                    	// In mode 2 without a pending deposit, the status is queried. In any other
                    	// mode, the deposit is refreshed. In mode 2 with a deposit pending,
                    	// neither runs, result stays 0, and readDepositStatus follows.
                    	if(device.mode == 2 && !device.depositPending){
                        	result = device.queryDeviceStatus();
                    	}
                    	if(device.mode != 2){
                    		result = device.refreshDeposit();
                    	}
                        // In modes other than 2, readDepositStatus runs only after refreshDeposit
                        // has returned 0.
                        if(result == 0 && device.depositPending){
                        	result = device.readDepositStatus();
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
                    // After an exception, recovery waits one pass. The next pass skips it because
                    // this flag is false, but that pass's connection check sets it back to true,
                    // so the pass after that retries.
                    recoverEnabled = false;
                    needRecover = true;
                    device.handleCommError();
                }
            }
            
            if(device.running){
                try
                {
                    Thread.sleep(500L);
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    
}
