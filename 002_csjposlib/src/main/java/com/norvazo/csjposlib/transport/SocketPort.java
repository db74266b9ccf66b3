/*
 * Opens a TCP connection to a host and port, retrying with growing per-attempt timeouts, and
 * serves it as a PortConnection. Each blocking step runs on a helper thread that the calling
 * thread starts and joins at once: ConnectThread connects, WriteThread writes, ReadThread reads,
 * and PingThread pings through ReachabilityChecker. Before every write the host is checked, by a
 * DeviceScanner state query when bit 8 of flags is set and by pinging otherwise. A failed check
 * throws without sending. The three receive methods differ only in how long ReadThread waits for
 * the first bytes: 0, 20 or 500 ms.
 */
package com.norvazo.csjposlib.transport;

import android.os.Build;

import com.norvazo.csjposlib.device.DataBuffer;
import com.norvazo.csjposlib.device.PortConnection;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.device.Packet;
import com.norvazo.csjposlib.discovery.DeviceScanner;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketPort extends PortConnection {
	/**
	 * Saved so that reopen retries with the same timeout the caller first gave.
	 */
	private int connectTimeout = 0;
	/**
	 * Public because ConnectThread assigns it directly.
	 */
	public Socket socket = null;

	public SocketPort(final String portName, final String host, final int port, final int timeout) throws PortIoException {
		super();
		connect(host,port,timeout);
		this.portName = portName;
		portType = 6;
	}
	
	private void connect(final String host, final int port, final int timeout) {
		address = host;
		this.port = port;
		connectTimeout = timeout;

		final InetSocketAddress socketAddress = new InetSocketAddress(address, this.port);
		
		// The overall connect window is never shorter than 1000 ms. A timeout of 3000 gives 3000
		// ms, and a timeout of 500 gives 1000 ms.
		int totalTimeout = 1000;	// must >= 1000 msec.
		if ( timeout > totalTimeout) {
			totalTimeout = timeout;
		}
		
		int socketTimeout = 200;
		int attempts = 0;
		final long endTime = System.currentTimeMillis() + totalTimeout;
		boolean connected;
		do	{
			final long remaining = endTime - System.currentTimeMillis();
			// Each attempt's timeout is clipped to the time left. For example, 150 ms left with
			// socketTimeout 300 gives a 150 ms attempt.
			if ( remaining > 0 && socketTimeout > remaining ) {
				socketTimeout = (int) remaining;
			}
			
			// Ethernet connection
			final ConnectThread connectThread = new ConnectThread(this, socketAddress, socketTimeout);
			connectThread.start();
			try { connectThread.join(); } catch(InterruptedException e) {}
			
			connected = connectThread.connected;
			attempts++;
			if ( connected ) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
			
			// grow the socket timeout on each retry
			if ( attempts==1 ) {
				socketTimeout = 300;
			}
			else if ( attempts==2 ) {
				socketTimeout = 500;
			}
			else if ( attempts==3 ) {
				socketTimeout = 1000;
			}
			else {
				socketTimeout += 1000;
			}
		}while ( System.currentTimeMillis() < endTime );
		// Only the last attempt's result counts, since the loop breaks as soon as one attempt
		// connects.
		if ( connected == false ) {
			throw sneakyThrow(new PortIoException("Can not open the device"));
		}

		// Connected, Initialize Input/Output Buffer
		try {
			// Blocking reads on this socket give up with an exception after 4000 ms.
			socket.setSoTimeout(4000);
			outputStream = new PrintStream(socket.getOutputStream(),false);
			inputStream = socket.getInputStream();
		}
		catch(Exception e) {
			throw sneakyThrow(new PortIoException("Can not open the device"));
		}
	}

	@Override
	public void close() {
		//---------------------------------------------------------------------
		// Reset Command
		//---------------------------------------------------------------------
		try {
			// This is the same reset choice as the other ports, but with neither flag set it pings
			// the host for up to 1000 ms. Any failure is printed, so the close below always runs.
			if ( (flags & 1) != 0 ) {
				write(new byte[0]);
			}
			else if ( (flags & 8) != 0 ||
					  (flags & 0x10) != 0 ) {
				// Reset
				write(new byte[3]);
			}
			else {
				final ReachabilityChecker reachableChecker = new ReachabilityChecker(this);
				reachableChecker.pingHost(address, 1000);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		//---------------------------------------------------------------------
		// Close Input/Output Buffer
		//---------------------------------------------------------------------
		try {
			// close
			inputStream.close();
			outputStream.close();
			socket.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reopen() {
		close();
		
		connect(address , port , connectTimeout);
	}


	@Override
	public void sendNext() {
		Packet device = null;
		if ( (device=responseQueue.dequeue()) != null ) {
			// The DataBuffer cast is outside the try, so other content throws ClassCastException
			// instead of PortIoException 1009.
			final byte[]sendData = ((DataBuffer)device.content).getData();
			try {
				write(sendData);
			}
			catch(Exception e) {
				throw sneakyThrow(new PortIoException(1009));
			}
		}
	}

	@Override
	public int receiveNow(byte[] data, int length) {
		return read(data,length,0);
	}

	@Override
	public int receive(byte[] data, int length) {
		return read(data,length,20);
	}

	@Override
	public int receiveWithTimeout(byte[] data, int length) {
		return read(data,length,500);
	}
	
	/**
	 * With idleMilliseconds 0, ReadThread checks the stream once, sleeps 5 ms and finishes. The
	 * call throws 1009 only when ReadThread hit an IOException; an idle timeout returns 0.
	 */
	private int read(byte[] data, int length , int idleMilliseconds) {
		final ReadThread readThread = new ReadThread(this,data,length,idleMilliseconds);
		readThread.start();
		try { readThread.join(); } catch(InterruptedException e){}
		
		if ( readThread.done == false ) {
			throw sneakyThrow(new PortIoException(1009));
		}
		
		return readThread.bytesRead;
	}
	
	//==========================///
	// Internal Medhodes
	//==========================///
	private void write(byte[] data) throws PortIoException {
		boolean reachable = false;
		
		// When Build.PRODUCT is one of these two names, the reachability check is skipped.
		if("sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT)){
			reachable = true;
		}else if((flags & 8)!= 0){
			reachable = false;
			
			final String ip = address;
			int status = -1;
			int phase = 0;
	
			// The 4000 ms budget is split into per-query timeouts of at most 200, 500 and 1000 ms
			// for the first three tries. Later tries get whatever time is left. If nothing
			// answers, the tries take about 200 + 500 + 1000 ms, then the remaining 2300 ms.
			final long totalTimeout = 4000;
			long timeout = 0;
			String community = "public";
			final DeviceScanner dscan = new DeviceScanner();
			
			final long endTime = System.currentTimeMillis() + totalTimeout;
			do {
				timeout = endTime - System.currentTimeMillis();
				if ( timeout <= 0 ) {
					break;
				}
				else {
					switch(phase){
					case 0:
						if ( timeout > 200 ) {
							timeout = 200;
						}
						break;						
					case 1:
						if ( timeout > 500 ) {
							timeout = 500;
						}
						break;
					case 2:
						if ( timeout > 1000 ) {
							timeout = 1000;
						}
						break;
						default:
					}
				}
				// A status of -1 is retried. Any other status ends the loop, but only status 2
				// counts as reachable. If the budget runs out, status stays -1 and the write is
				// refused.
				status = dscan.queryState(1,ip,community,(int)timeout);
				if ( status != -1 )
					break;
	
				phase++;	
			} while(true);
			
			reachable = (status == 2 ? true : false);
		}else{
			final ReachabilityChecker reachableChecker = new ReachabilityChecker(this);
			reachable = reachableChecker.pingHost(address, 4000);
		}
		
		// Check Ethernet connection
		if(reachable == false){
			throw new PortIoException("Can not connect the device");
		}
		
		// The send happens only after the reachability check passes. If WriteThread reports an
		// IOException through done being false, the call throws 1009.
		final WriteThread writeThread = new WriteThread(this,data);
		writeThread.start();
		
		try { writeThread.join(); } catch(InterruptedException e) {}
		if ( writeThread.done ) {
			int bytesAvailable = writeThread.bytesAvailable;
		}
		else {
			throw new PortIoException(1009);
		}
		
		return;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
