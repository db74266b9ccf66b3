package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.logging.LogWriter;

/**
 * Implementation of the the Device class.
 */

public abstract class BaseDevice extends Device {
    protected String deviceName;

    public BaseDevice()
    {
        this.deviceName = "";
        new LogWriter("CSJPOSLibD");
    }
    
	
	/**
	 * Send command or data to device using the current session.
	 * 
	 * @param buffer     Data buffer to send to device (command or data array)
	 * 
	 * @exception DeviceException  (see Error codes)
	 */    
    protected final void sendData(byte[] buffer) throws DeviceException {
		ByteBuilder bb = new ByteBuilder();
		
		// A null buffer is refused before anything is written.
		if (buffer == null)
		    throw new DeviceException( 1101 );
		    
		try {
			// Framed connections need the frame header and a 4-byte header ahead of the data.
			if (this.connection.framed) {
			    bb.append(Device.FRAME_HEADER);
				// Length field holds the high and low bytes of the buffer length.
				byte[] header = new byte[] { (byte)(buffer.length >> 8), (byte)buffer.length, 68, 48 };
				bb.append(header);
			}

			bb.append(buffer);
			this.connection.enqueue(bb.getBytes());
		} catch (PortIoException e) {
			// Port code 1009 maps to 108, 1010 to 112, everything else to 111.
			if (e.getResultCode() == 1009)
				throw new DeviceException( 108 );
			else if (e.getResultCode() == 1010)
				throw new DeviceException( 112 );
			else
				throw new DeviceException( 111 ); 
		}
	}

	/**
	 * Read data from device if available.
	 *  
	 * @param wait		Number of miliseconds to wait for reponse
	 * 
	 * @return			byte array containing response from device (empty if none)
	 * 
	 * @exception DeviceException  (see Error codes)
	 */
	
    protected final byte[] readData( int wait ) 
    	throws DeviceException {

		byte[] response = new byte[1024];		// Set output buffer
		byte[] newData = new byte[0];

		// A negative wait is refused; zero still makes one read attempt.
		if (wait < 0)
			throw new DeviceException( 1101 );

		long endTime = System.currentTimeMillis() + wait;
        int bytesRead = 0;

		do {							
			try {
				int bytesIn = this.connection.read(response, 1024);
                if ( bytesIn > 0 ) {
                    bytesRead += bytesIn;
                    // Resize output data array
                    int currentSize = newData.length;
                    byte[] keepData = newData;
                    newData = new byte[currentSize + bytesIn];
                    System.arraycopy(keepData, 0, newData, 0, currentSize);
                    System.arraycopy(response, 0, newData, currentSize, bytesIn);
                }

                // A short read, or an empty read after data arrived, ends reading before the wait
                // runs out.
                if ( ( bytesIn > 0 && bytesIn < 1024 ) ||
                    ( bytesIn == 0 && bytesRead > 0 ) )
                    break;

			} catch (PortIoException e) {
				if (e.getResultCode() == 1009)
					throw new DeviceException( 108 );
				else if (e.getResultCode() != 1010)
					throw new DeviceException( 111 );
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		} while ( System.currentTimeMillis() < endTime );
		
		if (this.connection.framed) {
			byte[] dataStream = null;
			int i = 0;
			
			dataStream = new byte[0];
			// Framed replies are scanned for 127,68,84 markers; each frame's payload is joined
			// into one stream.
			while (i < newData.length - 3) {
				if ( newData[i] == 127 && newData[i+1] == 68 && newData[i+2] == 84 ) {
				    
					// A marker with no room for its two length bytes stops the scan.
					if ( i + 4 >= newData.length )
						break;

                    // Resize output data array
					int length = ( (int)newData[i+3] << 8 ) + ( (int)newData[i+4] & 0xFF );
					// A length past the bytes received stops the scan and returns what was joined
					// so far.
					if ( length < 0 || length > newData.length - ( i + 5 ) )
						break;
					i += 5;
					byte[] keepData = dataStream;
					dataStream = new byte[ keepData.length + length ];
					System.arraycopy( keepData, 0, dataStream, 0, keepData.length );
					System.arraycopy( newData, i, dataStream, keepData.length, length );
					// The loop's own increment then lands on the first byte after the payload.
					i = i + length - 1;
				}
				i++;
			}
			return dataStream;
		}
		else
			return newData;
		
	}

	/**
	 * Closes a current connection to the device.
	 */
	protected final void closeDevice() {
		if ( this.connection == null )
			return;

		try {
			if ( this.connection.isAlive() )
				this.connection.release( (byte)8 );
		} catch ( Exception e ) {
			// Does nothing.
		}

		// The connection is dropped only if it is no longer alive after the control byte.
		if ( !this.connection.isAlive() )
			this.connection = null;
	}
}
