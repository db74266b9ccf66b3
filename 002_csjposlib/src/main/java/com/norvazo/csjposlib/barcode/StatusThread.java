/*
 * Watches a connection on the owner's command thread, holding the connection's ioLock for a whole
 * pass so its queries and reads do not interleave with other code that synchronizes on that lock.
 * Every sixth pass it calls isDeviceReady and reports 2001 or 2002; other passes just drain input.
 * Any exception reports 2002 and sets error. The next pass then restarts the connection, sending a
 * framed header when framed, and retries every 200 ms until start succeeds.
 */
package com.norvazo.csjposlib.barcode;

import android.util.Log;
import com.norvazo.csjposlib.device.Device;

/**
 * StatusThread class.
 * Periodically checks connection integrity.
 */

final class StatusThread extends Thread {
	private PollingDevice owner;
	
	public StatusThread( PollingDevice owner ) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        byte[] buffer = new byte[512];
        int heartBeat = 0;
        boolean error = false;
        
    	while ( this.owner.commandRunning ) {

    	    synchronized ( this.owner.connection.ioLock ) {

        		try {
    						
                    if (error)	{
                        try {
                            this.owner.connection.start();
                            if (this.owner.connection.framed) {
                                ByteBuilder values = new ByteBuilder();
                                values.append(Device.FRAME_HEADER);
                                byte[] header = new byte[] {0, 1, 83, 80, 49};
                                values.append(header);
                                this.owner.connection.enqueue(values.getBytes());
                            }
                            // Setting 4 defers the readiness check to the pass after a successful
                            // restart.
                            heartBeat = 4;
                            error = false;
                        } catch (Exception e) {
                            if ( this.owner.commandRunning ) {
                                try {
                                    Thread.sleep( 200 );
                                } catch (Exception ex) {}
                            }
                            // The continue skips the trailing sleep, so the sleep just above paces
                            // these retries; ioLock is released on leaving the block.
                            continue;
                        }
                    }

                    // Check the connection occasionally
    				if (heartBeat++ >= 5) {
    				    heartBeat = 0;
    				    
    				    if (this.owner.isDeviceReady()) {
    				    	this.owner.connection.reportStatus(
    				    			2001);	// online
    				    } else {
    				    	this.owner.connection.reportStatus(
    				    			2002);	// offline
    				    }
    				}
    				else
    				    this.owner.connection.read( buffer, buffer.length );
    				
    			} catch (Exception e) {
    				Log.e("Scanner", e.toString());
    				this.owner.connection.reportStatus(2002);
    				error = true;
    			}

    	    }

			// Sleeping outside the synchronized block lets other threads take ioLock between
			// passes.
			try {
				if ( this.owner.commandRunning )
					Thread.sleep( 200 );
			} catch (Exception ex) {}
    	}
    }
}
