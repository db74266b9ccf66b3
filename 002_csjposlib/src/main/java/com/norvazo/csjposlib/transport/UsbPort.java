/*
 * Opens a USB device with exactly one interface that has bulk IN and OUT endpoints, asks for
 * permission if it is not held, claims the interface and serves it as a PortConnection. Writes
 * push data through bulk OUT transfers in a loop until every byte is accepted. Reads take one bulk
 * IN packet and copy as much as fits. Permission is awaited by polling UsbManager for up to 30 s
 * while UsbPermissionReceiver is registered. reopen closes, then opens again with the saved
 * context and device.
 */
package com.norvazo.csjposlib.transport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norvazo.csjposlib.device.DataBuffer;
import com.norvazo.csjposlib.device.PortConnection;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.device.Packet;

public final class UsbPort  extends PortConnection {
	/**
	 * Doubled to 16000 ms for large writes or when longWriteTimeout is set.
	 */
	private int          writeTimeout = 8000;		// write timeout is 8000 msec
	private int          readTimeout  = 500;		// default is 500 msec
	private long         permissionTimeout = 30000;	// 30sec
	
	private UsbManager     usbManager;
	private UsbEndpoint    outEndpoint = null;
	private UsbEndpoint    inEndpoint = null;
	private UsbDevice      device = null;
	private UsbInterface   usbInterface = null;
	/**
	 * Package-private so that UsbPermissionReceiver can unregister itself through this context.
	 */
	Context				   context;
	
	public UsbPort(final String portName, final Context appContext,final UsbDevice usbDevice) throws PortIoException {
		super();
		open(appContext , usbDevice);
		this.portName = portName;
		portType = 2;
	}


	private void open(final Context appContext, final UsbDevice usbDevice) {
		// Every failure here, including each PortIoException and a null device, is caught and
		// replaced by one generic "Can not open the device" PortIoException.
		try {
			outEndpoint = null;
			inEndpoint  = null;
			
			context    = appContext;
			device     = usbDevice;
			
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			if ( usbManager == null ) {
				throw new PortIoException("Can not open the device");
			}
			
			if ( device.getInterfaceCount() != 1 ) {
				throw new PortIoException("Can not open the device");
			}
			
			usbInterface = device.getInterface(0);
			if ( usbInterface.getEndpointCount() <= 0 ) {
				throw new PortIoException("Can not open the device");
			}
			// Non-bulk endpoints are skipped. If several bulk endpoints share a direction, the
			// last one found is kept.
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				final UsbEndpoint tempEndpoint = usbInterface.getEndpoint(i);
				if (tempEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (tempEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
						inEndpoint = tempEndpoint;
					else
						outEndpoint = tempEndpoint;
				}
			}
			if ( inEndpoint == null || outEndpoint == null ) {
				throw new PortIoException("Can not open the device");
			}
			
			// request permission
			requestPermission(device);
			
			usbConnection = usbManager.openDevice(device);
			if ( usbConnection != null ) {
				// claim
				usbConnection.claimInterface(usbInterface, false);
				
				// finished
			}
			else {
				// Open the device failed
				throw new PortIoException("Can not open the device");
			}
		}
		catch (Exception e) {
			throw sneakyThrow(new PortIoException("Can not open the device"));
		}
	}

	@Override
	public void close() {
		// --------------------------------
		// Reset Command
		// --------------------------------
		try {
			// Bit 1 of flags sends an empty write, bit 8 or 0x10 sends three zero bytes, and
			// otherwise the thread pauses 2 ms. Errors are printed so that the release and close
			// below still run.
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
			e.printStackTrace();
		}
		
		// --------------------------------
		// Close
		// --------------------------------
		try {
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reopen() {
		close();
		open(context , device);
	}


	@Override
	public void sendNext() {
		Packet device = null;
		if ( (device=responseQueue.dequeue()) != null ) {
			// Content that is not a DataBuffer throws ClassCastException, since the cast precedes
			// the try.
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
		// A 1 ms bulk timeout makes this close to a non-waiting poll.
		return bulkRead(data,length,1);
	}

	@Override
	public int receive(byte[] data, int length) {
		return bulkRead(data,length,readTimeout);
	}

	@Override
	public int receiveWithTimeout(byte[] data, int length) {
		return bulkRead(data,length,500);
	}

	//==========================///
	// Internal Medhodes
	//==========================///
	private int bulkRead(byte[] data, int length , int readingTimeout) {
		// Claims the interface with force on every call, then reads at most one max-size packet.
		// The count is capped at length. Example: max packet 64 with 20 bytes received and length
		// 8 copies and returns 8, and the other 12 bytes are discarded. A negative transfer result
		// returns 0.
		int numberOfData = 0;
		
		try {
			final UsbInterface Interface = findInterface(inEndpoint);
			if ( usbConnection.claimInterface(Interface,true) == false ) {
				throw new PortIoException(1009);
			}
			byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
			int timeout = 1;
			// A timeout of zero or less becomes 1 ms.
			if ( readingTimeout > 0 ) {
				timeout = readingTimeout;
			}
			numberOfData = usbConnection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout);
		
			if ( length < numberOfData) {
				numberOfData = length;
			}
			if ( numberOfData > 0) {
				for ( int i=0 ; i<numberOfData ; i++) {
					data[i] = buffer[i];
				}
				return numberOfData;
			}
			return 0;
		}
		catch(Exception e) {
			throw sneakyThrow(new PortIoException(1009));
		}
	}
	
	/**
	 * Matches by reference against each endpoint of each interface and returns null when none
	 * holds the endpoint.
	 */
	private UsbInterface findInterface(final UsbEndpoint endpoint) {
		int i;
		int j;
		for ( i=0 ; i < device.getInterfaceCount() ; i++ ) {
			final UsbInterface Interface = device.getInterface(i);
			for ( j=0 ; j < Interface.getEndpointCount() ; j++ ) {
				if ( Interface.getEndpoint(j) == endpoint ) {
					return Interface;
				}
			}
		}
		return null;
	}

	//--------------------------------------------------
	// USB Write
	//--------------------------------------------------
	private void write(byte[] data) throws PortIoException, InterruptedException {
		int bytesOffset = 0;
		int bytesRemains = data.length;
		byte[] tmp;
		int sentSize = 0;

		
		// number of data > limit size ?
		int timeout = writeTimeout;
		// Example: 4000 bytes, which is over 3072, with writeTimeout 8000 gives a 16000 ms timeout
		// per transfer.
		if ( data.length > 3072 || longWriteTimeout ) {
			timeout = writeTimeout << 1;
		}

		final UsbInterface Interface = findInterface(outEndpoint);
		if ( usbConnection.claimInterface(Interface, true)) {
			// Each pass copies the unsent tail into a fresh array and sends it; a partial send
			// moves the offset forward. Example: 5000 bytes with 4096 accepted leaves 904 for the
			// next pass. Empty data skips the loop but still claims the interface.
			while ( bytesRemains > 0 ) {
				tmp = new byte[bytesRemains];
				
				System.arraycopy(data, bytesOffset, tmp, 0, tmp.length);
				sentSize = usbConnection.bulkTransfer(outEndpoint, tmp, tmp.length, timeout);
				if ( sentSize < 0 ) {
					throw new PortIoException("Write Fail");
				}
				
				bytesOffset += sentSize;
				bytesRemains -= sentSize;
				
				// waiting
				Thread.sleep(2);
			}
		}
		else {
			throw new PortIoException("Can not connect the device");
		}
		
		return;
	}

	private boolean requestPermission(final UsbDevice device) {
		// When permission is already held, no receiver is registered and no request is sent. The
		// return value is always the final hasPermission check.
		if ( usbManager.hasPermission(device ) == false ) {
			// Register Broadcast Receiver
			final String INTENT_ACTION_GRANT_USB = "com.norvazo.port.android.USB_PERMISSION";
			// FLAG_IMMUTABLE means the system cannot change this intent.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION_GRANT_USB), PendingIntent.FLAG_IMMUTABLE);
			final IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_GRANT_USB);
			
			context.registerReceiver(permissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			usbManager.requestPermission( device, pendingIntent);
			
			// wait permission is granted
			long startTime = System.currentTimeMillis();
			do {
				if ( usbManager.hasPermission(device) ) {
					break;	//request successful
				}
				try {
					Thread.sleep(100);
				}
				catch(Exception e) {}
				
				// check timeout
				long currentTime = System.currentTimeMillis();
				if ( currentTime - startTime >= permissionTimeout ) {
					break;	// wait permission timeout
				}
			} while(true);
		}
		
		// permission result
		return usbManager.hasPermission(device);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Field initializers run after super() and before the constructor calls open, so this field is
	 * set by the time requestPermission registers it.
	 */
	final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);
}
