/*
 * Base for devices watched by three background threads that share this object's connection. The
 * command thread is a StatusThread for framed connections and a ResponseThread otherwise; it
 * tracks link state and reports it. A DispatchThread forwards incoming blocks to the data
 * listener, and an EventPollThread runs alongside. Each thread loops while its volatile flag stays
 * true: startThreads sets each flag before starting its thread, and stopThreads clears them in
 * turn, joining each thread for up to a second before releasing the connection.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.logging.LogWriter;

/**
 * Base class for devices that are watched by background threads,
 * and provides methods for starting and stopping those threads.
 */

public abstract class PollingDevice extends Device {
    private Thread dispatchThread;
    private Thread commandThread;
    private Thread watchThread;
    
    protected int portNumber;

    /**
     * These flags are volatile so that a flag cleared by the caller's thread is seen by the loops
     * on the worker threads.
     */
    volatile boolean watchRunning;
    volatile boolean dispatchRunning;
    volatile boolean commandRunning;

    /**
     * Worker threads read these fields directly; DispatchThread skips delivery while dataListener
     * is null.
     */
    DataListener2 dataListener;
    ErrorListener errorListener;
    
    public PollingDevice()
    {
        this.portNumber = 0;
        
        new LogWriter("CSJPOSLibS");
        
        this.commandRunning = false;
        
        this.dataListener = null;
        this.errorListener = null;
    }
    
	/**
	 * Stops all running threads.
	 * Waits up to one second for each thread to end,
	 * then releases the connection.
	 */
	protected final void stopThreads() {
	    // Each flag is cleared just before its join, so threads are stopped in the order command,
	    // dispatch, watch.
	    try {
	        this.commandRunning = false;
	        this.commandThread.join(1000);
	        this.dispatchRunning = false;
	        this.dispatchThread.join(1000);
	        this.watchRunning = false;
	        this.watchThread.join(1000);
	    } catch ( Exception e ) {
	        // Does nothing.
	    }

		// Release is attempted only while the link is alive. The field is cleared only if the
		// connection reports dead afterwards, so a failed release keeps the reference.
		if ( this.connection == null )
			return;

		try {
			if ( this.connection.isAlive() )
				this.connection.release( (byte)16 );
		} catch ( Exception e ) {
			// Does nothing.
		}

		if ( !this.connection.isAlive() )
			this.connection = null;
	}

    public final void setDataListener(DataListener2 listener)
    {
        this.dataListener = listener;
    }
    
    public final void setErrorListener(ErrorListener listener)
    {
        this.errorListener = listener;
    }
    
    public final void setExtraBytes( byte[] extra ) {
        // Writes straight into the connection, so a connection must already be set.
        this.connection.terminator = extra;
    }
    
    /**
     * Requires a connection, since its framed setting chooses the command thread. Setting each
     * flag before start keeps the new loop from exiting at once.
     */
    protected final void startThreads() {
        this.commandRunning = true;

        if (this.connection.framed)
        {
            StatusThread statusThread = new StatusThread( this );
            this.commandThread = statusThread;
        }
        else
        {
            ResponseThread responseThread = new ResponseThread( this );
            this.commandThread = responseThread;
        }

        this.commandThread.start();
        
        this.dispatchRunning = true;
        DispatchThread dispatchThread = new DispatchThread( this );
        this.dispatchThread = dispatchThread;
        this.dispatchThread.start();

        this.watchRunning = true;
        EventPollThread watchThread = new EventPollThread( this );
        this.watchThread = watchThread;
        this.watchThread.start();
    }
	
    /**
     * Sends a framed status query, then reads for up to 500 ms in 60 ms steps, looking for a reply
     * that starts 127, 71, 85. The byte five positions after that start gives the result: true if
     * either of its low two bits is set. Throws 108 if sending fails or no bytes arrive at all;
     * returns false if data came but held no complete reply.
     */
    final boolean isDeviceReady() throws DeviceException, InterruptedException {
        ByteBuilder values = new ByteBuilder();
		
		values.append( Device.FRAME_HEADER );
		byte[] header = new byte[] { 0, 0, 71, 85 };
		values.append( header );

        try {
            this.connection.enqueue( values.getBytes() );
        } catch ( Exception e ) {
            throw new DeviceException( 108 );
        }

        this.sleep( 60 );

        byte[] dataBytes = new byte[512];
        
        long now = System.currentTimeMillis();
        long finishTime = now + 500;
        
        boolean sawStreamEnd = false;
        
        while ( System.currentTimeMillis() < finishTime ) {
            int bytesIn = 0;
            try {
                bytesIn = this.connection.read( dataBytes, 
                    dataBytes.length );
            } catch ( Exception e ) {
                // Treated as no data.
            }

            if ( bytesIn > 0 ) {
                sawStreamEnd = true;
                
                int messageLen = bytesIn;
                
                // The bound messageLen - 3 keeps p + 2 inside the bytes read. A reply starting at
                // index 0 puts the status byte at index 5, which counts only if it was read.
                for ( int p = 0; p < messageLen - 3; p++ ) {
                    if ( dataBytes[p] == 127 && dataBytes[p+1] == 71 
                        && dataBytes[p+2] == 85) {
                        p = p + 5;
                        if ( p < messageLen ) {
                            if ( ( dataBytes[p] & 0x03 ) != 0 )
                                return true;
                            else
                                return false;
                        }
                    }
                }
            }
            this.sleep( 60 );
        }
        
        if(!sawStreamEnd)
            throw new DeviceException( 108 );
        
        return false;
    }
}
