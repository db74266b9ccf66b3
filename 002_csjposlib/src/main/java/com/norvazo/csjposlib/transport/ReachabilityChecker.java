/*
 * Repeats ping attempts through PingThread until one succeeds or the overall timeout has passed,
 * pausing 100 ms between attempts.
 */
package com.norvazo.csjposlib.transport;

final class ReachabilityChecker {

	public ReachabilityChecker(final SocketPort socketPort) {
		super();
		mSocketPort = socketPort;
	}
	
	/**
	 * At least one ping runs, even with a timeout of zero. Per-attempt timeouts grow, and for
	 * timeout 4000 they run 500, 500, 1000, 2000, 3000, 4000. A ping that starts near the deadline
	 * can run past it, because the deadline is checked only after the ping.
	 */
	public boolean pingHost(String host, int timeout) {
		boolean reachable = false;
		int attempts = 0;
		int pingTimeout = 500;
		final long endTime = System.currentTimeMillis() + timeout;
		
		do {
			reachable = checkReachable(host, pingTimeout);
			attempts++;
			
			if (reachable) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch(Exception e) {}	
	
			// grow the ping timeout on each retry
			if( attempts == 1){
				pingTimeout = 500;
			}else if( attempts == 2){
				pingTimeout = 1000;
			}else if(pingTimeout < timeout){
				pingTimeout += 1000;
			}
			
		} while(System.currentTimeMillis() < endTime);
		
		return reachable;
	}
	
	private boolean checkReachable( String host, int timeout ) {
		final PingThread pingThread = new PingThread(host,timeout);
		pingThread.start();
		try { pingThread.join(); } catch(InterruptedException e) {}
		
		return pingThread.reachable;
	}

	private SocketPort mSocketPort;
}
