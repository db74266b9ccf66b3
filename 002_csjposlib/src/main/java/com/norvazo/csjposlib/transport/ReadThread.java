/*
 * Waits up to readTimeout ms on a SocketPort's input stream, polling every 5 ms, and copies the
 * first batch of available bytes into the caller's buffer. done becomes true when the wait ends
 * normally, with or without data, and false only on IOException.
 */
package com.norvazo.csjposlib.transport;

import java.io.IOException;

final class ReadThread extends Thread {
	public volatile boolean done;
	public int 	bytesRead;
	
	public ReadThread(final SocketPort socketPort, byte[] data, int length, int timeout) {
		mSocketPort = socketPort;
		
		buffer = data;
		maxLength = length;
		readTimeout = timeout;
		
		done = false;
		bytesRead = 0;
	}
	
	@Override
	public void run() {
		bytesRead = 0;
		
		try {
			long startTime = System.currentTimeMillis();
			long endTime = startTime + readTimeout;
			do	{
				// The batch is capped at maxLength. For example, 10 bytes available with maxLength
				// 4 reads 4 and leaves 6 in the stream.
				bytesRead = mSocketPort.inputStream.available();
				if(mSocketPort.inputStream.available() > 0){
					if(maxLength < bytesRead)
						bytesRead = maxLength;
					
					for(int i = 0 ; i < bytesRead ; i++) {
						buffer[i] = (byte)mSocketPort.inputStream.read();
					}
					break;
				}
				// check timeout
				try {
					Thread.sleep(5);
				}
				catch(Exception e) {}
			} while ( System.currentTimeMillis() < endTime );
			
			done = true;
		}
		catch (IOException e) {
			done = false;
		}
	}
	
	private SocketPort mSocketPort;
	private byte[] buffer;
	private int maxLength;
	private int readTimeout;
}
