/*
 * Watches an unframed connection on the owner's command thread, passing about every 200 ms. Every
 * sixth pass, checkScanner asks DeviceScanner for the device state, and the result is reported
 * through the connection as 2001 (online) or 2002 (offline). After an offline result the next pass
 * restarts the connection. After an exception, the restart waits until a check reports online, and
 * the thread then first probes with one zero byte. Other passes just drain incoming bytes.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.discovery.DeviceScanner;

/**
 * ResponseThread class.
 * Periodically checks connection integrity.
 */

final class ResponseThread extends Thread {
	private PollingDevice owner;
	
	public ResponseThread( PollingDevice owner ) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        byte[] buffer = new byte[256];
        int heartBeat = 0;
        boolean error = false;
        boolean open = true;
        boolean active = true;
        
    	while ( this.owner.commandRunning ) {

    		try {
				if (error && open) {
				    this.owner.connection.start();
				    error = false;
                    // Setting 4 skips the check in this pass and forces it in the next, so a
                    // restarted link is rechecked about 200 ms later.
                    heartBeat = 4;
				}

                // Check the connection occasionally
				if (heartBeat++ >= 5) {
				    heartBeat = 0;
				    
				    if ( checkScanner( this.owner ) ) {
						open = true;
						active = true;
    				    this.owner.connection.reportStatus( 2001 );	// online
					} else {
						open = true;
						active = false;
						error = true;
						this.owner.connection.reportStatus( 2002 );	// offline
					}
				}

				if ( open && active ) {
					if ( error ) {
						// This probe runs only when error is still set from an exception and a
						// check has reported online. A reply within ten 200 ms waits clears error;
						// otherwise the next pass restarts the connection.
						this.owner.connection.enqueue( new byte[1] );
						
			            for ( int p = 0; p < 10 && this.owner.commandRunning; p++ ) {
    			            try {
	    		            	if ( this.owner.commandRunning )
								    Thread.sleep( 200 );
						    } catch ( Exception e ) {
					        	// Does nothing.
				            }

				            int i = this.owner.connection.read( buffer, buffer.length );
				            if ( i > 0 ) {
				                error = false;
				                break;
				            }
				        }
					} else
                        this.owner.connection.read( buffer, buffer.length);
				}
    				
			} catch (Exception e) {
				// With open false, the restart at the top of the loop is held back until
				// checkScanner reports online.
				open = false;
				error = true;
				this.owner.connection.reportStatus( 2002 );
			}

			try {
				if ( this.owner.commandRunning )
					Thread.sleep( 200 );
			} catch (Exception ex) {}
    	}
    }
    
    /**
     * Retries DeviceScanner while it returns -1, within one second overall. Per-attempt timeouts
     * go 200, then 500, then 1000 ms, each capped by the time left. Status 2 means online and 0
     * means offline; anything else, including a final -1, throws 108.
     */
    private static boolean checkScanner( PollingDevice context )
        throws DeviceException {
		
		String ip = context.connection.address;
		int wait = 0;
		int port = context.portNumber;
		int status = -1;

		DeviceScanner ds = new DeviceScanner();

        long interval = 1000;
        long finishTime = System.currentTimeMillis() + interval;
        long timeLeft = 0;
		
        do {
            timeLeft = finishTime - System.currentTimeMillis();
							
            if ( timeLeft <= 0 )
                break;
            
            switch ( wait ) {
                case 0:
                    if ( timeLeft > 200 )
                        timeLeft = 200;
                    break;
                case 1:
                    if ( timeLeft > 500 )
                        timeLeft = 500;
                    break;
                case 2:
                    if ( timeLeft > 1000 )
                        timeLeft = 1000;
                    break;
                default:
                    break;
            }
        
            status = ds.queryState( port, ip, "public", (int)timeLeft );
				
            if ( status != -1 )
                break;

            wait++;

        } while ( true );		
		
        switch ( status ) {
            case 0:
                return false;
            case 2:
                return true;
            default:
                throw new DeviceException( 108 );
        }
    }
}
