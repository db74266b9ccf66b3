/*
 * Opens an RFCOMM Bluetooth socket to a device address and serves it as a PortConnection, with
 * blocking writes through a PrintStream and polling reads from the socket's input stream. The
 * constructor connects before it sets the port name and type, so a failed connect throws before
 * either is set. sendNext sends one queued packet per call through write. receive takes only bytes
 * already buffered, and receiveWithTimeout repeats it every 10 ms for up to 500 ms. reopen closes,
 * then reconnects with the address and mode that connect saved. PortIoExceptions leave methods
 * that declare no throws clause through sneakyThrow.
 */
package com.norvazo.csjposlib.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.norvazo.csjposlib.device.DataBuffer;
import com.norvazo.csjposlib.device.PortConnection;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.device.Packet;

import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

public final class BluetoothPort extends PortConnection {
	/**
	 * Fixed service record UUID, used for both secure and insecure sockets.
	 */
	private static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Saved by connect so that reopen reconnects in the same secure or insecure mode.
	 */
	private boolean insecure = false;
	private BluetoothSocket socket = null;
	
	public BluetoothPort(final String portName, final String address, final boolean insecure) throws PortIoException {
		super();
		connect(address,insecure);
		this.portName = portName;
		portType = 7;
	}
	
	/**
	 * Any exception in these steps, including the PortIoException for a null socket, lands in the
	 * catch. There the socket is closed, the thread pauses for one second, and the error is
	 * rethrown as a new PortIoException that carries the original's toString text.
	 */
	private void connect(final String address, final boolean insecure) {
		try {
			this.address = address;
			
			this.insecure = insecure;
				
			// ------------------------------------
			// EStablish connection
			// ------------------------------------
			// 1. get btAdapter
			final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// 2. get btDevice
			final BluetoothDevice btDevice = btAdapter.getRemoteDevice(address);
			
			// 3. cancel discovery
			if ( btAdapter.isDiscovering() ) {
				// A running discovery scan slows the RFCOMM connect, so it is stopped first.
				btAdapter.cancelDiscovery( );
			}
			
			// 4. create socket
			if ( insecure ) {
				this.socket = btDevice.createInsecureRfcommSocketToServiceRecord(serviceUuid);
			}
			else {
				this.socket = btDevice.createRfcommSocketToServiceRecord(serviceUuid);
			}
			if ( this.socket == null ) {
				throw new PortIoException("Can not open the device.");
			}
			
			// 5. connect socket
			this.socket.connect();
			
			// 6. get Ouput/InputStream
			outputStream = new PrintStream(this.socket.getOutputStream(),false);
			// The PrintStream is created without autoflush, so write must call flush itself.
			inputStream = this.socket.getInputStream();

		}
		catch(Exception e) {
			// close
			if ( this.socket != null ) {
				// Closing releases a socket that was created but could not connect; close errors
				// and the sleep's interruption are swallowed, so the original failure is the one
				// reported.
				try {
					this.socket.close();
					Thread.sleep(1000);
				} catch (Exception ee) {}
			}
			
			throw sneakyThrow(new PortIoException(e.toString()));
		}
	}

	@Override
	public void close() {
		// --------------------------------
		// Reset Command
		// --------------------------------
		if (outputStream == null && inputStream == null) {
			// After a close that succeeded both streams are null, so a second close returns here
			// and does nothing.
			return;
		}
		
		// The reset bytes go out only when isFlagSet(1) holds. Inside, bit 1 of flags sends an
		// empty write; otherwise bit 8 or 0x10 sends three zero bytes; otherwise the thread just
		// pauses 2 ms. For example, flags 0x10 writes {0,0,0}.
		if(isFlagSet((byte) 1)) {
			try {
				if ( (flags & 1) != 0 ) {
					write(new byte[0]);
				}
				else if ( (flags & 8) != 0 ||
						  (flags & 0x10) != 0 ) {
					// Reset
					write(new byte[3]);
				}
				else {
					Thread.sleep(2);
				}
			} catch (Exception e) {
				// A failed reset is only printed, so the streams and socket below still get
				// closed.
				e.printStackTrace();
			}
		}
		
		// --------------------------------
		// Close
		// --------------------------------
		try {
			// The fields are nulled only if all three closes succeed; if one throws, the
			// null-stream check in the next close does not return early.
			inputStream.close();
			outputStream.close();
			this.socket.close();
			outputStream = null;
			inputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reopen() {
		close();
		
		// reconnect
		connect(address , this.insecure);
	}


	@Override
	public void sendNext() {
		Packet device = null;
		// An empty queue makes this a no-op. The cast to DataBuffer sits outside the try, so a
		// packet with other content fails with ClassCastException, while a write failure becomes
		// PortIoException 1009.
		if ( (device=responseQueue.dequeue()) != null ) {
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
		return receive(data,length);
	}

	@Override
	public int receive(byte[] data, int length) {
		// Loops until nothing more is available or length bytes are stored, and never waits for
		// data. Example: length 4 with 6 bytes buffered reads 4 and returns 4, leaving 2 for the
		// next call. With nothing buffered it returns 0 at once.
		int numberOfData = 0;
		
		// read everything that is already available
		try {
			int available = 0;
			
			do {
				available = inputStream.available();
				if ( inputStream.available() > 0 ) {
					int count = 0;
					for ( count = 0; count < available && numberOfData < length ; count++ ) {
						data[numberOfData++] = (byte)inputStream.read();
					}
				}
			} while ( available != 0 && numberOfData < length );
		}
		catch(IOException e) {
			// read failed
			throw sneakyThrow(new PortIoException(1009));
		}
		
		return numberOfData;
	}

	@Override
	public int receiveWithTimeout(byte[] data, int length) {

		// Stops at the first call that returns data. With no data it polls about every 10 ms and
		// returns 0 once 500 ms have passed.
		int ret = 0;
		final long maxElapsedMilliseconds = 500;
		long endMilliseconds = 0;
		int waitingMilliseconds = 10;
		
		endMilliseconds = System.currentTimeMillis() + maxElapsedMilliseconds;
		do {
			ret = receive(data, length);
			if ( ret > 0 ) {
				break;
			}
			
			// waiting
			try { Thread.sleep(waitingMilliseconds); } catch(Exception e) {}
			
			if ( System.currentTimeMillis() >= endMilliseconds ) {
				break;
			}
		} while(true);
		
		return ret;
	}
	//==========================///
	// Internal Medhodes
	//==========================///
	private void write(byte[] data) throws IOException, InterruptedException {
		// Blocking send.
		outputStream.write(data , 0, data.length);
		outputStream.flush();
		// A 2 ms pause after each flush spaces consecutive writes.
		Thread.sleep(2);
		
		inputStream.available();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable is thrown unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(...)" so the compiler
		// sees that path end.
		throw (T) thrown;
	}
}
