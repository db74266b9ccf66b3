/*
 * Runs one Socket.connect with a timeout on its own thread and stores the new socket straight into
 * the SocketPort's public socket field. The caller reads the volatile connected flag after join;
 * it stays false on IOException, and the unconnected socket is left in the field.
 */
package com.norvazo.csjposlib.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class ConnectThread extends Thread {
	public volatile boolean connected;
	
	public ConnectThread(final SocketPort socketPort, final InetSocketAddress socketAddress, final int timeout) {
		mSocketPort = socketPort;
		
		mSocketAddress = socketAddress;
		mTimeout = timeout;
		connected = false;
	}
	
	@Override
	public void run() {
		
		mSocketPort.socket = null;
		
		try {
			// Create client Socket
			mSocketPort.socket = new Socket();
			
			// connecting with timeout
			mSocketPort.socket.connect(mSocketAddress , mTimeout);
			
			connected = true;
		}
		catch (IOException e) {
			connected = false;
		}
	}
	
	private SocketPort mSocketPort;
	private InetSocketAddress mSocketAddress;
	private int mTimeout;
}
