/*
 * Runs on its own thread and passes each non-empty block from the owner's connection to the
 * owner's data listener. Between polls it pauses 100 ms, and it stops once the owner clears
 * dispatchRunning.
 */
package com.norvazo.csjposlib.barcode;

import android.util.Log;

/**
 * DispatchThread class.
 * Passes packets read from the connection to the data listener.
 */

final class DispatchThread extends Thread {
	private PollingDevice owner;
	
	public DispatchThread( PollingDevice owner ) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        while ( this.owner.dispatchRunning ) {
        	
            byte[] buffer = null;
			try {
                // Any exception here, including one from a null buffer, is only logged, so the
                // loop keeps running.
                buffer = this.owner.connection.pollBlock();
                if ( buffer.length > 0 ) {
		            if ( this.owner.dataListener != null )
			            this.owner.dataListener.onDataEvent( buffer );
                }
            } catch ( Exception e ) {
                Log.e( "Event", e.toString() );
            }

            try {
                // The sleep is skipped once the flag is cleared, so a join in stopThreads can
                // return sooner.
                if (this.owner.dispatchRunning)
                    Thread.sleep(100);
            } catch (Exception e) {}
        }
    }
}
