/*
 * Runs one InetAddress reachability check on its own thread and publishes the result in the
 * volatile reachable flag, which stays false when the name lookup or the check throws; callers
 * start the thread and then join it.
 */
package com.norvazo.csjposlib.transport;

import java.net.InetAddress;

final class PingThread extends Thread {
	public volatile boolean reachable;
	
	public PingThread( String host, int timeout ) {
		// constructor
		this.host = host;
		this.timeout = timeout;
		this.reachable = false;
	}
	
	private String host;
	private int timeout;
	
	@Override
	public void run() {
		try {
			reachable = InetAddress.getByName(host).isReachable(timeout);
		}
		catch(Exception e) {
			reachable = false;
		}
	}
}
