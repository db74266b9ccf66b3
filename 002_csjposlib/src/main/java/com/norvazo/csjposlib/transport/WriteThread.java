/*
 * Writes one byte array to the SocketPort's output stream on its own thread, flushes, waits 2 ms
 * and records how many input bytes are then available. The caller reads the volatile done flag
 * after join; it is false when the write, flush or available call throws IOException.
 */
package com.norvazo.csjposlib.transport;

import java.io.IOException;

final class WriteThread extends Thread {
	public volatile boolean done;
	public int bytesAvailable;
	
	public WriteThread(final SocketPort socketPort, byte[] data) {
		mSocketPort = socketPort;
		
		this.data = data;
		
		done = false;
		bytesAvailable = 0;
	}
	
	@Override
	public void run() {
		bytesAvailable = 0;
		
		try	{
			mSocketPort.outputStream.write(data,0,data.length);
			mSocketPort.outputStream.flush();
			
			try	{ Thread.sleep(2); } catch(Exception e) {}
			
			bytesAvailable = mSocketPort.inputStream.available();
			
			done = true;
		}
		catch (IOException e) {
			done = false;
		}
	}
	
	private SocketPort mSocketPort;
	private byte[] data;
}
