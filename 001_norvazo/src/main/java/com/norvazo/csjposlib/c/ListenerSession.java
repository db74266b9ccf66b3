package com.norvazo.csjposlib.c;

import com.norvazo.csjposlib.barcode.DataListener2;
import com.norvazo.csjposlib.barcode.ErrorListener;
import com.norvazo.csjposlib.barcode.PollingDevice;
import com.norvazo.csjposlib.core.ConnectionBuilder;

/*
 * The event device's session once PosLibBase has connected: it takes the open link and the
 * status query code that answered, starts the polling threads, and hands on the listeners and
 * the block terminator.
 */
final class ListenerSession extends PollingDevice
{
	ListenerSession(ConnectionBuilder channel)
	{
		connection = channel.link;
		portNumber = channel.connectMode;
		startThreads();
	}

	void setDataCallback(DataListener2 callback)
	{
		setDataListener(callback);
	}

	void setStatusCallback(ErrorListener callback)
	{
		setErrorListener(callback);
	}

	void setEventFilter(byte[] filter)
	{
		setExtraBytes(filter);
	}

	int disconnect()
	{
		stopThreads();
		return 0;
	}
}
