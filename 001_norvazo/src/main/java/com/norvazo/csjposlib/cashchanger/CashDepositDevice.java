/*
 * Drives a cash deposit and change machine over a shared channel. Each public operation becomes
 * one or more checksummed command frames and returns an integer result code, where 0 is success.
 * Every command that starts with STX goes through sendAndAwait in three steps: an enquiry that
 * must be answered by DLE 0, the command itself answered by DLE 1, then repeated status requests
 * through parseStatusReply until the wanted two-byte reply code appears. parseStatusReply is the
 * single place that updates the cached mode, device, full, near-empty and cassette-wait state and
 * the denomination counters. It queues change codes in statusQueue and deposit updates in
 * depositEvents, which takeStatus and nextDepositEvent drain. The operation methods check opened
 * and powerState 2002, and most also check checkErrorState, then hold channel.lock for the whole
 * exchange.
 */
package com.norvazo.csjposlib.cashchanger;

import com.norvazo.csjposlib.device.StatusEvent;

import com.norvazo.csjposlib.device.Device;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.csjposlib.discovery.DeviceScanner;
import com.norvazo.csjposlib.logging.LogWriter;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Implements the CashDeviceBase operations for one device. The operations it does not support
 * return 1101 without touching the channel.
 */
final class CashDepositDevice extends CashDeviceBase {

    /** 応答待ち・再試行時の待機時間 (ms) */
    private static final long POLL_INTERVAL_MS = 200;

    /**
     * Started by open. pollThread is started only when the channel is not framed, so it can be
     * null, which disconnect allows for; receiveThread and eventThread are always started.
     */
    private Thread pollThread;
    private Thread receiveThread;
    private Thread eventThread;
    /**
     * Run flags for the three threads, volatile so that writes from disconnect are visible to
     * other threads that read them. pollingActive also decides whether sleepBriefly waits at all.
     */
    volatile boolean pollingActive;
    volatile boolean receivingActive;
    volatile boolean eventsActive;

    /**
     * Copied from connectMode in the constructor and passed as the port to the DeviceScanner probe
     * in checkOnline.
     */
    int portNumber = 0;
    /**
     * Only stored by setDataListener and setStatusListener; nothing in this class reads them
     * beyond that.
     */
    DataEventForwarder statusListener = null;
    StatusEventForwarder eventListener = null;

    /**
     * depositEvents holds ResultCodeD entries added when a deposit reply changes the counts, and
     * statusQueue holds StatusEvent codes. Every access synchronizes on the Vector itself.
     */
    private Vector depositEvents = null;
    private Vector statusQueue = null;

    /**
     * Set true only after initializeDevice succeeds and the threads are started; while it is false
     * the operation methods return 1003 (settlement returns 1002).
     */
    private Boolean opened = false;

    /**
     * 0, 11 or 12, derived from the slot bytes of a 0x31 0x32 status reply; when both apply, 11
     * takes precedence over 12.
     */
    private int nearEmptyStatus;
    /**
     * Either 0 or 31. It becomes 31 when a detail byte of a status reply is 0x38, and
     * checkErrorState then returns 1305.
     */
    private int deviceState;
    /**
     * Loaded from the dispense counts in a 0x31 0x33 reply. hasAtLeast and encodeAmountCopy check
     * requests against it before anything is sent.
     */
    private DenominationCounter dispenseCounts;
    /**
     * Loaded from the same 0x31 0x33 reply, with the 1 to 500 counts fixed at 0; readCashCounts
     * returns it as its second string.
     */
    private DenominationCounter depositLedger;

    /**
     * Sent as the second byte of every frame; it is the ASCII digit of stationAddress % 10.
     */
    private byte stationCode;
    /**
     * Ten per-slot switches, indexed like the ten slot bytes that parseStatusReply gathers. Only a
     * slot whose flag is true can raise 11 (empty) or 12 (near) respectively. The defaults enable
     * slots 0 to 6.
     */
    private boolean[] emptyFlags;
    private boolean[] nearEmptyFlags;
    /**
     * Set from byte 3 of a 0x31 0x32 reply: true when that byte is 0x30.
     */
    boolean stopped;
    /**
     * True only while pauseDeposit runs its count command, so that a status reply seen during that
     * time moves the mode to 3 rather than 2.
     */
    private boolean pauseInProgress;

    /**
     * Set from a 0x31 0x34 or 0x36 0x35 reply, true when any count in it is above zero.
     * waitForCompletion returns at once while it is false.
     */
    private Boolean hasDepositTotals;

    /**
     * Detail for a failed open. initializeDevice sets 62101, 62102 or 62103, mapped from the
     * result of the step that failed.
     */
    private int extendedErrorCode = 0;

    /**
     * Only stores settings and takes the channel link and connect mode from the builder; no frame
     * is sent until open.
     */
    public CashDepositDevice(ConnectionBuilder connectionChannel, int deviceFunction) {
        this.pollingActive = false;
        this.statusListener = null;
        this.eventListener = null;
        this.depositEvents = new Vector(0);
        this.statusQueue = new Vector(0);
        this.deviceFunction = deviceFunction;
        this.changeSetting = 0;
        this.emptyCondition = 0;
        this.nearEmptyCondition = 0;
        this.stationAddress = 0;
        this.emptyFlags = new boolean[] { true, true, true, true, true, true, true, false, false, false };
        this.nearEmptyFlags = new boolean[] { true, true, true, true, true, true, true, false, false, false };
        this.stationCode = 0x30; // ステーションアドレス 0 ('0')

        this.channel = connectionChannel.link;
        this.portNumber = connectionChannel.connectMode;

        new LogWriter("CSJPOSLibC");
    }

    /**
     * Queues a code for takeStatus. Every caller passes a non-zero code, which matters because
     * takeStatus returns 0 to mean that the queue is empty.
     */
    private void enqueueStatus(int code) {
        synchronized (this.statusQueue) {
            StatusEvent status = new StatusEvent(code);
            this.statusQueue.add(status);
        }
    }

    /**
     * Removes and returns the oldest queued code in FIFO order, or 0 when nothing is queued.
     */
    final int takeStatus() {
        synchronized (this.statusQueue) {
            return this.statusQueue.size() > 0 ? ((StatusEvent)this.statusQueue.remove(0)).getStatus() : 0;
        }
    }

    /**
     * Pops the oldest deposit event, puts its text into outData[0] and returns its code. On an
     * empty queue it writes an empty string and returns 0. outData needs at least one element.
     */
    private int takeDepositEvent(String[] outData) {
        synchronized (this.depositEvents) {
            if (this.depositEvents.size() > 0) {
                ResultCodeD resultCodeD = (ResultCodeD)this.depositEvents.remove(0);
                outData[0] = resultCodeD.text;
                return resultCodeD.code;
            }
        }

        outData[0] = "";
        return 0;
    }

    /**
     * Returns 1003 when initializeDevice fails, and getErrorCodeExtended then gives the cause.
     * Each run flag is set true before its thread is started, and opened is set last.
     */
    @Override
    public final int open() {
        if (!this.initializeDevice()) {
            return 1003;
        } else {
        	this.pollingActive = true;
        	// On a framed channel no poll thread is started and pollThread is not assigned.
        	if (!this.channel.framed) {
        		this.pollThread = new PollingThread(this);
        		this.pollThread.start();
        	}

        	this.receivingActive = true;
            this.receiveThread = new BtDataPollThread(this);
            this.receiveThread.start();

            this.eventsActive = true;
            this.eventThread = new StatusEventThread(this);
            this.eventThread.start();

            this.opened = true;
            return 0;
        }
    }

    /**
     * Clears each run flag and then joins its thread, waiting at most 1 s for each. An exception
     * in this block skips the joins that remain. The channel is released with byte 32 and is
     * dropped only when it reports that it is no longer alive. opened is cleared in every case,
     * and the result is always 0.
     */
    @Override
    public final int disconnect() {
    	try {
	    	this.pollingActive = false;
	    	if (this.pollThread != null) {
	    		this.pollThread.join(1000L);
	    	}
	
	        this.receivingActive = false;
	        this.receiveThread.join(1000L);
	        
	        this.eventsActive = false;
	        this.eventThread.join(1000L);
    	} catch(Exception e) { }

        if (this.channel != null) {
        	try {
	        	if (this.channel.isAlive()) {
	        		this.channel.release((byte) 32);
        		}
        	} catch(Exception e) { }

        	if (!this.channel.isAlive()) {
        		this.channel = null;
        	}
        }

        this.opened = false;
        return 0;
    }

    @Override
    public final void setDataListener(DataEventForwarder dataEventSource) {
        this.statusListener = dataEventSource;
    }

    @Override
    public final void setStatusListener(StatusEventForwarder statusEventSource) {
        this.eventListener = statusEventSource;
    }

    /**
     * Waits POLL_INTERVAL_MS only while pollingActive is true. Before open sets it and after
     * disconnect clears it, every retry loop that calls this one runs without delay.
     */
    final void sleepBriefly() {
        try {
            if (this.pollingActive) {
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resets every cached state field, then tests the link in order: a {0x04, 0x04} frame, a
     * device status query retried once, a cash status query and a deposit count query. A failure
     * at any step returns false with extendedErrorCode set: 62101 for a send failure or result
     * 1102, 62102 for 1105, and 62103 for anything else. open calls this before setting
     * pollingActive, so the sleep before the retry does not wait.
     */
    private boolean initializeDevice() {
        this.opened = false;
        // Has the same shape as the string that parseStatusReply builds, so a later deposit reply
        // whose counts are all zero matches it and queues no event.
        this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
        this.depositAmount = 0;
        this.mode = 2;
        this.fullStatus = 0;
        this.deviceStatus = 0;
        this.nearEmptyStatus = 0;
        this.deviceState = 0;
        this.cassetteWait = false;
        // No call to setStatusCode passes -1, so the first reply that yields 2001 or 2003 counts
        // as a change and is queued.
        this.powerState = -1;
        this.dispenseCounts = new DenominationCounter();
        this.depositLedger = new DenominationCounter();
        this.stopped = false;
        this.pauseInProgress = false;
        this.hasDepositTotals = false;
        this.extendedErrorCode = 0;

        try {
            byte[] initData = new byte[] { 0x04, 0x04 };
            this.sendFrame(initData);
        } catch (Exception e) {
            this.extendedErrorCode = 62101;
            return false;
        }

        int queryStatus;
        if ((queryStatus = this.queryDeviceStatus()) != 0) {
            this.sleepBriefly();
            queryStatus = this.queryDeviceStatus();
        }

        if (queryStatus != 0) {
            switch (queryStatus) {
                case 1102:
                    this.extendedErrorCode = 62101;
                    break;
                case 1105:
                    this.extendedErrorCode = 62102;
                    break;
                default:
                    this.extendedErrorCode = 62103;
            }

            return false;
        } else if ((queryStatus = this.queryCashStatus()) == 0) {
            queryStatus = this.queryDepositCounts();
        }

        if (queryStatus != 0) {
            switch (queryStatus) {
                case 1102:
                    this.extendedErrorCode = 62101;
                    break;
                case 1105:
                    this.extendedErrorCode = 62102;
                    break;
                default:
                    this.extendedErrorCode = 62103;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Throws DeviceException 1101 for a null payload. On a framed channel it first adds
     * Device.FRAME_HEADER, a big-endian 16-bit length and the bytes 'D' and '0'; for example, a
     * 7-byte payload gets the length bytes 0x00 0x07. PortIoException 1009 becomes 108, 1010
     * becomes 112, and any other code becomes 111.
     */
    private void sendFrame(byte[] payload) throws DeviceException {
        ByteBuilder packet = new ByteBuilder();
        if (payload == null) {
            throw new DeviceException(1101);
        } else {
            try {
            	if (this.channel.framed) {
                	// フレーム開始識別子追加
                	packet.add(Device.FRAME_HEADER);
            		
                	// データ長ヘッダ追加
                	byte[] commandData = new byte[4];
                	commandData[0] = (byte)(payload.length >> 8);
                	commandData[1] = (byte)payload.length;
                	commandData[2] = (byte)'D';
                	commandData[3] = (byte)'0';
                	packet.add(commandData);
            	}
            	
            	// データ追加
                packet.add(payload);
                
                // データ送信
                this.channel.enqueue(packet.getBytes());
            } catch (PortIoException e) {
                if (e.getResultCode() == 1009) {
            		throw new DeviceException(108);
                }
                else if (e.getResultCode() == 1010) {
                    throw new DeviceException(112);
                }
            	else {
                    throw new DeviceException(111);
            	}
            }
        }
    }

    /**
     * Collects bytes for up to 1 s. Each read of up to 1024 bytes is appended, and the loop stops
     * once a read returns fewer than 1024 bytes, or returns 0 after earlier data. A read error
     * with code 1010 is ignored and the read is retried; 1009 maps to 108 and other codes to 111.
     * An empty result means that nothing arrived in time.
     */
    private byte[] receiveFrame() throws DeviceException {
        byte[] data = new byte[0];
        byte[] tmp = new byte[1024];
        int totalRead = 0;
        long timeout = System.currentTimeMillis() + 1000L;

        int len;
        do {
            try {
                if ((len = this.channel.read(tmp, tmp.length)) > 0) {
                	totalRead += len;
                    byte[] newData = new byte[totalRead];
                    System.arraycopy(data, 0, newData, 0, data.length);
                    System.arraycopy(tmp, 0, newData, data.length, len);
                    data = newData;
                }
                
                // A short read is taken as the end of the reply. A full 1024-byte read may have
                // more behind it, so reading continues.
                if ((len > 0) && (len < tmp.length)) {
                	break;
                }
                else if ((len == 0) && (totalRead > 0)) {
                	break;
                }
            } catch (PortIoException e) {
                if (e.getResultCode() == 1009) {
            		throw new DeviceException(108);
                }
            	else if (e.getResultCode() != 1010) {
                    throw new DeviceException(111);
            	}
            }
            
            this.sleepBriefly();
        } while (System.currentTimeMillis() < timeout);

    	if (this.channel.framed) {
    		// 0x7f 'D' 'T' + 2 バイト長のフレームからデータ部のみを連結する
	    	byte[] buffer = new byte[0];
	    	byte[] temp;
	    	int frameTotal = 0;
	    	// The bound keeps n+4 inside the array. For example, 7f 44 54 00 03 a b c gives
	    	// frameLength 3 and copies a, b and c. n then rests on the last copied byte, so the
	    	// loop increment moves past it. A length larger than the bytes remaining is cut to
	    	// what is present, and bytes outside any marked frame are dropped.
	    	for (int n = 0; n < data.length - 4; n++) {
	    		if ((data[n] == 0x7f) && (data[n + 1] == 'D') && (data[n + 2] == 'T')) {
	    			int frameLength = ((data[n + 3] & 0xff) << 8) + (data[n + 4] & 0xff);
		    		n += 5;
		    		frameLength = Math.min(frameLength, data.length - n);
		    		frameTotal += frameLength;
		    		temp = new byte[frameTotal];
		    		System.arraycopy(buffer, 0, temp, 0, buffer.length);
		    		System.arraycopy(data, n, temp, buffer.length, frameLength);
		    		buffer = temp;
		    		n += frameLength - 1;
	    		}
	    	}
	        data = buffer;
    	}

    	return data;
    }

    /**
     * Sends one frame, then reads until the data forms a reply it recognizes: a lone EOT, exactly
     * DLE followed by '0' or '1', or an STX frame whose XOR from the byte after STX through ETX
     * equals the byte after ETX. packet accumulates every read, so a reply split across several
     * reads is joined. Returns 1102 on a send or read failure, 1105 when a read brings nothing,
     * and 1302 for an unknown first byte or a checksum mismatch. response[0] is empty on every
     * non-zero result.
     */
    private int sendAndReceive(byte[] command, byte[][] response) {
        int result = 0;
        ByteBuilder packet = new ByteBuilder();
        response[0] = new byte[0];

        try {
            this.sendFrame(command);
        } catch (Exception e) {
            return 1102;
        }

        this.sleepBriefly();

        while (result == 0) {
            byte[] received;
            int len;
            try {
                received = this.receiveFrame();
                len = received.length;
            } catch (Exception e) {
                return 1102;
            }

            if (len == 0) {
                result = 1105;
                break;
            }

            packet.addBytes(received, len);
            received = packet.getBytes();
            int parseResult = 0;
            ByteBuilder body = new ByteBuilder();

            response[0] = new byte[0];
            if (received.length == 0) { // Length 0
                parseResult = 1105;
            }
            else {
                if ((received[0] == 0x04) && (received.length == 1)) { // EOT
                    response[0] = new byte[] { received[0] };
                }
                else if (received[0] == 0x10) { // DLE 0 / DLE 1
                    if ((received.length == 2) && (received[0] == 0x10) && ((received[1] == 0x30) || (received[1] == 0x31))) {
                        response[0] = new byte[] { received[0], received[1] };
                    }
                }
                else if (received[0] == 0x02) { // STX
                    // Example: the 7-byte reply 02 30 31 32 33 03 xx is accepted when xx is 0x03,
                    // the XOR of 30 31 32 33 03. An STX frame with no qualifying ETX yet stays
                    // open and is read again. Frames of 6 bytes or fewer are never accepted.
                    byte checksum = 0;
                    for (int i = 1; i < received.length; i++) {
                        checksum ^= received[i];
                        if ((received[i] == 0x03) && (received.length > i + 1) && (received.length > 6)) { // ETX
                            if (checksum == received[i + 1]) {
                                // Callers read the first two bytes of this body as the reply code,
                                // for example 0x31 0x32, and compare byte 2 with 0x30.
                                body.append(received, 4, received.length - 6);
                                response[0] = body.getBytes();
                                break;
                            }
                            parseResult = 1302;
                            break;
                        }
                    }
                }
                else {
                    parseResult = 1302;
                }
            }

            result = parseResult;
            // Stops on an error or a recognized reply; otherwise it waits and reads more.
            if ((parseResult != 0) || (response[0].length != 0)) {
                break;
            }

            this.sleepBriefly();
        }

        return result;
    }

    /**
     * Sends the enquiry header, which must be answered by DLE '0', then the command, which must be
     * answered by DLE '1'. It then polls parseStatusReply until the reply code equals
     * expectedResponse, or until any reply of 2 or more bytes arrives when expectedResponse is
     * empty, and copies that reply into data[0]. Reply code 0x39 0x39 is copied and returns 1302.
     * A timeout of 0 means polling has no time limit. A wrong handshake reply returns 1302.
     */
    private int sendAndAwait(byte[] command, byte[] expectedResponse, long timeout, byte[][] data) {
        byte[][] cmdResponse = new byte[][] { new byte[0] };
        data[0] = new byte[0];

        // An empty command returns 1101 before anything is sent.
        if ((command.length == 0) && ((expectedResponse.length != 2) || (expectedResponse.length != 0))) {
            return 1101;
        } else {
        	int result;
            byte[] header = new byte[] { 0x04, this.stationCode, 0x48, 0x05 };
            byte[] auth = header;
            if ((result = this.sendAndReceive(auth, cmdResponse)) != 0) {
                return result;
            }
            else if ((cmdResponse[0].length == 2) && (cmdResponse[0][0] == 0x10) && (cmdResponse[0][1] == 0x30)) {
                byte[] data1 = command;
                if ((result = this.sendAndReceive(data1, cmdResponse)) != 0) {
                    return result;
                }
                else if ((cmdResponse[0].length == 2) && (cmdResponse[0][0] == 0x10) && (cmdResponse[0][1] == 0x31)) {
                    long endTime = System.currentTimeMillis() + timeout;

                    while ((result = this.parseStatusReply(cmdResponse)) == 0) {
                        if ((cmdResponse[0].length >= 2) && 
                            ((expectedResponse.length == 0) || 
                            (cmdResponse[0][0] == expectedResponse[0]) && (cmdResponse[0][1] == expectedResponse[1]))) {
                            data[0] = (byte[])cmdResponse[0].clone();
                            break;
                        }

                        if ((cmdResponse[0].length >= 2) && (cmdResponse[0][0] == 0x39) && (cmdResponse[0][1] == 0x39)) {
                            data[0] = (byte[])cmdResponse[0].clone();
                            return 1302;
                        }

                        this.sleepBriefly();
                        if (result != 0 || timeout != 0L && 
                            System.currentTimeMillis() >= endTime) {
                            break;
                        }
                    }

                    // Reaching here with result 0 and no data means the deadline passed. The extra
                    // queryDeviceStatus call refreshes the cached state, and its result is
                    // discarded.
                    if ((result == 0) && (data[0].length == 0)) {
                        result = 1105;
                        this.queryDeviceStatus();
                    }

                    return result;
                } else {
                    return 1302;
                }
            } else {
                return 1302;
            }
        }
    }

    /**
     * Queues the code only when it differs from powerState, so repeated polls that report the same
     * state raise a single event.
     */
    final void setStatusCode(int status) {
        if (this.powerState != status) {
            this.powerState = status;
            this.enqueueStatus(status);
        }
    }

    /**
     * Runs only when a previous step left hasDepositTotals true. It then re-queries device status
     * for up to 2 s, until a query fails or cassetteWait turns true, and returns the last query
     * result. A timeout with no error returns 0.
     */
    private int waitForCompletion() {
        int result = 0;
        long timeout;
        
        if (!this.hasDepositTotals) {
            return 0;
        } else {
            for (timeout = System.currentTimeMillis() + 2000L; System.currentTimeMillis() < timeout && ((result = this.queryDeviceStatus()) == 0 && !this.cassetteWait);
            this.sleepBriefly()) {
                new StringBuilder("再確認(").append(this.cassetteWait).append(")");
            }

            return result;
        }
    }

    /**
     * Sends the status enquiry, decodes the reply by its first two bytes, updates the cached state
     * and then acknowledges with DLE '1'. Each recognized reply code has its own block below, and
     * an unrecognized code changes nothing. Fields are read at fixed offsets, so a reply too short
     * for them throws inside that block's try, and the rest of the block is skipped. A reply
     * shorter than 2 bytes returns at once, without an acknowledgement.
     */
    private int parseStatusReply(byte[][] response) {
        byte[][] statusData = new byte[][] { new byte[0] };
        byte[][] ackResponse = new byte[][] { new byte[0] };
        response[0] = new byte[0];

        int result;
        byte[] data;
        byte[] authReq = new byte[] { 0x04, this.stationCode, 0x58, 0x05 };
        if ((result = this.sendAndReceive(authReq, statusData)) != 0) {
            return result;
        } else if (statusData[0].length < 2) {
            return result;
        } else if ((statusData[0][0] == 0x31) && (statusData[0][1] == 0x32)) {
            byte[] status = statusData[0];

            // Each new value starts at zero or at the current field and is compared with the
            // cached field afterwards, so that only real changes are queued.
            int newFullStatus = 0;
            int newNearEmptyStatus = 0;
            int newMode = this.mode;
            int newDeviceState = this.deviceState;
            int newPortType = this.powerState;
            boolean cassetteWait = false;

            try {
                // Byte 4 decides the power code: 0x30 gives 2001 and clears deviceState, 0x31 or
                // 0x32 gives 2003, and any other value keeps the current code.
                switch (status[4]) {
                case 0x30:
                    newPortType = 2001;
                    newDeviceState = 0;
                    break;
                case 0x31:
                case 0x32:
                    newPortType = 2003;
                    break;
                default:
                    break;
                }

                // Gathers ten slot bytes: status[5..10] go into slots 0 to 5, and the bytes at 11,
                // 13, 15 and 17 go into slots 6 to 9. This is the same indexing that emptyFlags
                // and nearEmptyFlags use.
                data = new byte[10];
                System.arraycopy(status, 5, data, 0, 6);
                System.arraycopy(status, 11, data, 6, 1);
                System.arraycopy(status, 13, data, 7, 1);
                System.arraycopy(status, 15, data, 8, 1);
                System.arraycopy(status, 17, data, 9, 1);

                // The two passes set precedence. The first pass sets 12 for an enabled slot at
                // 0x31 and 22 for a slot at 0x33; the second overwrites these with 11 for an
                // enabled slot at 0x32 and 21 for a slot at 0x34. Example: slot 0 at 0x31 and slot
                // 3 at 0x32, with both flags on, ends with 11.
                for (int i = 0; i < data.length; i++) {
                    if (this.nearEmptyFlags[i] && data[i] == 0x31) {
                        newNearEmptyStatus = 12;
                    }

                    if (data[i] == 0x33) {
                        newFullStatus = 22;
                    }
                }

                for (int i = 0; i < data.length; i++) {
                    if (this.emptyFlags[i] && data[i] == 0x32) {
                        newNearEmptyStatus = 11;
                    }

                    if (data[i] == 0x34) {
                        newFullStatus = 21;
                    }
                }

                // A byte 3 of 0x30 forces mode 1. Otherwise modes 2 and 3 stay as they are, and
                // any other mode becomes 3 while pauseDeposit runs, or 2 otherwise. This is how
                // the count commands of beginDeposit, pauseDeposit and restartDeposit move the
                // mode.
                if (status[3] == 0x30) {
                    this.stopped = true;
                    newMode = 1;
                } else {
                    this.stopped = false;
                    switch (this.mode) {
                        case 2:
                        case 3:
                            break;
                        default:
                            if (this.pauseInProgress) {
                                newMode = 3;
                            } else {
                                newMode = 2;
                            }
                    }
                }

                // Four 5-byte detail fields. A first byte of 0x38 in any of them sets deviceState
                // to 31 and turns mode 1 into mode 5.
                byte[] cashInDetail = new byte[5];
                byte[] ejectedAmount = new byte[5];
                byte[] eepromDetail = new byte[5];
                byte[] evErrorCode = new byte[5];
                System.arraycopy(status, 21, cashInDetail, 0, 5);
                System.arraycopy(status, 26, ejectedAmount, 0, 5);
                System.arraycopy(status, 31, eepromDetail, 0, 5);
                System.arraycopy(status, 41, evErrorCode, 0, 5);
                if ((cashInDetail[0] == 0x38) || (ejectedAmount[0] == 0x38) || (eepromDetail[0] == 0x38) || (evErrorCode[0] == 0x38)) {
                    newPortType = 2003;
                    newDeviceState = 31;
                    if (newMode == 1) {
                        newMode = 5;
                    }
                }

                // Bytes 1 or 2 of the first field at 0x31 give power code 2003 without an error
                // state. Bytes 1 or 2 of the second field, or byte 2 of the third field, at 0x31
                // set cassetteWait.
                if ((cashInDetail[1] == 0x31) || (cashInDetail[2] == 0x31)) {
                    newPortType = 2003;
                }

                if ((ejectedAmount[1] == 0x31) || (ejectedAmount[2] == 0x31) || (eepromDetail[2] == 0x31)) {
                    cassetteWait = true;
                }

                this.setStatusCode(newPortType);
                if (this.mode != newMode) {
                    this.mode = newMode;
                    new StringBuilder("計数状態(DepositStatus)プロパティ更新：").append(this.mode);
                }

                // deviceStatus follows deviceState only when entering 31, or when leaving 31, in
                // which case it takes nearEmptyStatus if that is non-zero. A return to 0 queues
                // 32, because a queued 0 could not be told apart from the empty result of
                // takeStatus.
                if (this.deviceState != newDeviceState) {
                    if (newDeviceState != 31) {
                        if (this.deviceState == 31) {
                            if (this.nearEmptyStatus != 0) {
                                this.deviceStatus = this.nearEmptyStatus;
                            } else {
                                this.deviceStatus = newDeviceState;
                            }
                        }
                    } else {
                        this.deviceStatus = newDeviceState;
                    }

                    this.deviceState = newDeviceState;
                    if (this.deviceState == 0) {
                        this.enqueueStatus(32);
                    } else {
                        this.enqueueStatus(newDeviceState);
                    }

                    new StringBuilder("デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：").append(this.deviceStatus);
                }

                // A change to 0 queues 23; otherwise the new 21 or 22 is queued.
                if (this.fullStatus != newFullStatus) {
                    this.fullStatus = newFullStatus;
                    if (this.fullStatus == 0) {
                        this.enqueueStatus(23);
                    } else {
                        this.enqueueStatus(newFullStatus);
                    }

                    new StringBuilder("フル状態(FullStatus)プロパティ更新＋イベント通知：").append(this.fullStatus);
                }

                // A new non-zero near-empty value becomes deviceStatus. Clearing it restores
                // deviceStatus to deviceState, or to 0, but only when deviceStatus was 11 or the
                // old value was 12. Clearing queues 13.
                if (this.nearEmptyStatus != newNearEmptyStatus) {
                    if (newNearEmptyStatus == 0) {
                        if ((this.deviceStatus == 11) || (this.nearEmptyStatus == 12)) {
                            if (this.deviceState != 0) {
                                this.deviceStatus = this.deviceState;
                            } else {
                                this.deviceStatus = newNearEmptyStatus;
                            }
                        }
                    } else {
                        this.deviceStatus = newNearEmptyStatus;
                    }

                    this.nearEmptyStatus = newNearEmptyStatus;
                    if (this.nearEmptyStatus == 0) {
                        this.enqueueStatus(13);
                    } else {
                        this.enqueueStatus(newNearEmptyStatus);
                    }

                    new StringBuilder("デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：").append(this.deviceStatus);
                }

                // Setting cassetteWait queues 101 and clearing it queues 102. checkErrorState
                // returns 1304 while it is set.
                if (this.cassetteWait != cassetteWait) {
                    this.cassetteWait = cassetteWait;
                    if (this.cassetteWait) {
                        this.enqueueStatus(101);
                    } else {
                        this.enqueueStatus(102);
                    }

                    new StringBuilder("抜き取り待ち状態更新：").append(this.cassetteWait);
                }
            } catch (Exception e) {
            }
        }

        // Counts reply. It holds six 3-digit dispense counts for 1 to 500 at offsets 3 to 33 in
        // steps of 6. For 1000 to 10000, a dispense count and a deposit count alternate in 3-byte
        // fields from offset 39. The 1 to 500 group is separated from the 1000 to 10000 group by
        // ';'.
        if ((statusData[0][0] == 0x31) && (statusData[0][1] == 0x33)) {
            byte[] status = statusData[0];
            data = new byte[3];
            int count1 = 0;
            int count5 = 0;
            int count10 = 0;
            int count50 = 0;
            int count100 = 0;
            int count500 = 0;
            int count1000 = 0;
            int depositCount1000 = 0;
            int count2000 = 0;
            int depositCount2000 = 0;
            int count5000 = 0;
            int depositCount5000 = 0;
            int count10000 = 0;
            int depositCount10000 = 0;
            String dispenseCountsStr = "";
            String depositCountsStr = "";

            try {
                System.arraycopy(status, 3, data, 0, 3);
                count1 = parseNumber(data);
                System.arraycopy(status, 9, data, 0, 3);
                count5 = parseNumber(data);
                System.arraycopy(status, 15, data, 0, 3);
                count10 = parseNumber(data);
                System.arraycopy(status, 21, data, 0, 3);
                count50 = parseNumber(data);
                System.arraycopy(status, 27, data, 0, 3);
                count100 = parseNumber(data);
                System.arraycopy(status, 33, data, 0, 3);
                count500 = parseNumber(data);
                System.arraycopy(status, 39, data, 0, 3);
                count1000 = parseNumber(data);
                System.arraycopy(status, 42, data, 0, 3);
                depositCount1000 = parseNumber(data);
                System.arraycopy(status, 45, data, 0, 3);
                count2000 = parseNumber(data);
                System.arraycopy(status, 48, data, 0, 3);
                depositCount2000 = parseNumber(data);
                System.arraycopy(status, 51, data, 0, 3);
                count5000 = parseNumber(data);
                System.arraycopy(status, 54, data, 0, 3);
                depositCount5000 = parseNumber(data);
                System.arraycopy(status, 57, data, 0, 3);
                count10000 = parseNumber(data);
                System.arraycopy(status, 60, data, 0, 3);
                depositCount10000 = parseNumber(data);

                dispenseCountsStr += "1:" + count1;
                dispenseCountsStr += ",5:" + count5;
                dispenseCountsStr += ",10:" + count10;
                dispenseCountsStr += ",50:" + count50;
                dispenseCountsStr += ",100:" + count100;
                dispenseCountsStr += ",500:" + count500;
                dispenseCountsStr += ";1000:" + count1000;
                dispenseCountsStr += ",2000:" + count2000;
                dispenseCountsStr += ",5000:" + count5000;
                dispenseCountsStr += ",10000:" + count10000;

                depositCountsStr += "1:0";
                depositCountsStr += ",5:0";
                depositCountsStr += ",10:0";
                depositCountsStr += ",50:0";
                depositCountsStr += ",100:0";
                depositCountsStr += ",500:0";
                depositCountsStr += ";1000:" + depositCount1000;
                depositCountsStr += ",2000:" + depositCount2000;
                depositCountsStr += ",5000:" + depositCount5000;
                depositCountsStr += ",10000:" + depositCount10000;

                this.dispenseCounts.loadCounts(dispenseCountsStr);
                this.depositLedger.loadCounts(depositCountsStr);
            } catch (Exception ex) {
            }
        }

        // Reply 0x31 0x34 only decides hasDepositTotals, from the sum of the six counts at offsets
        // 11 to 26. For example, 000 002 000 000 000 000 sums to 2 and sets it true.
        if ((statusData[0][0] == 0x31) && (statusData[0][1] == 0x34)) {
            byte[] status = statusData[0];
            data = new byte[3];
            int count1 = 0;
            int count5 = 0;
            int count10 = 0;
            int count50 = 0;
            int count100 = 0;
            int count500 = 0;

            try {
                System.arraycopy(status, 11, data, 0, 3);
                count1 = parseNumber(data);
                System.arraycopy(status, 14, data, 0, 3);
                count5 = parseNumber(data);
                System.arraycopy(status, 17, data, 0, 3);
                count10 = parseNumber(data);
                System.arraycopy(status, 20, data, 0, 3);
                count50 = parseNumber(data);
                System.arraycopy(status, 23, data, 0, 3);
                count100 = parseNumber(data);
                System.arraycopy(status, 26, data, 0, 3);
                count500 = parseNumber(data);
                System.arraycopy(status, 29, data, 0, 3);
                System.arraycopy(status, 32, data, 0, 3);
                System.arraycopy(status, 35, data, 0, 3);
                System.arraycopy(status, 38, data, 0, 3);

                int totalDeposit = count1 + count5 + count10 + count50 + count100 + count500;
                if (totalDeposit > 0) {
                    this.hasDepositTotals = true;
                } else {
                    this.hasDepositTotals = false;
                }
            } catch (Exception ex) {
            }
        }

        // Bytes 2 to 4: any of them at 0x31 gives power code 2003. Otherwise the code is 2001 when
        // deviceState is 0, and the current code is kept when it is not.
        if ((statusData[0][0] == 0x31) && (statusData[0][1] == 0x36)) {
            byte[] status = statusData[0];
            int cashInErrorCode = this.powerState;

            try {
                if ((status[2] == 0x31) || (status[3] == 0x31) || (status[4] == 0x31)) {
                    cashInErrorCode = 2003;
                } else if (this.deviceState == 0) {
                    cashInErrorCode = 2001;
                }

                this.setStatusCode(cashInErrorCode);
            } catch (Exception ex) {
            }
        }

        // Deposit reply, with an 8-digit amount at offset 3 and ten 3-digit counts from offset 11.
        // Only a change from the cached depositCounts string updates depositAmount and
        // depositCounts. Outside mode 2, such a change also queues a ResultCodeD for
        // nextDepositEvent.
        if ((statusData[0][0] == 0x36) && (statusData[0][1] == 0x30)) {
            byte[] status = statusData[0];
            int depositAmount = 0;
            int count1 = 0;
            int count5 = 0;
            int count10 = 0;
            int count50 = 0;
            int count100 = 0;
            int count500 = 0;
            int count1000 = 0;
            int count2000 = 0;
            int count5000 = 0;
            int count10000 = 0;
            String countDataStr = "";
            byte[] amountData = new byte[8];
            data = new byte[3];

            try {
                System.arraycopy(status, 3, amountData, 0, 8);
                depositAmount = parseNumber(amountData);
                System.arraycopy(status, 11, data, 0, 3);
                count1 = parseNumber(data);
                System.arraycopy(status, 14, data, 0, 3);
                count5 = parseNumber(data);
                System.arraycopy(status, 17, data, 0, 3);
                count10 = parseNumber(data);
                System.arraycopy(status, 20, data, 0, 3);
                count50 = parseNumber(data);
                System.arraycopy(status, 23, data, 0, 3);
                count100 = parseNumber(data);
                System.arraycopy(status, 26, data, 0, 3);
                count500 = parseNumber(data);
                System.arraycopy(status, 29, data, 0, 3);
                count1000 = parseNumber(data);
                System.arraycopy(status, 32, data, 0, 3);
                count2000 = parseNumber(data);
                System.arraycopy(status, 35, data, 0, 3);
                count5000 = parseNumber(data);
                System.arraycopy(status, 38, data, 0, 3);
                count10000 = parseNumber(data);

                countDataStr += "1:" + count1;
                countDataStr += ",5:" + count5;
                countDataStr += ",10:" + count10;
                countDataStr += ",50:" + count50;
                countDataStr += ",100:" + count100;
                countDataStr += ",500:" + count500;
                countDataStr += ";1000:" + count1000;
                countDataStr += ",2000:" + count2000;
                countDataStr += ",5000:" + count5000;
                countDataStr += ",10000:" + count10000;

                if (!this.depositCounts.equals(countDataStr)) {
                    this.depositAmount = depositAmount;
                    this.depositCounts = countDataStr;
                    if (this.mode != 2) {
                        synchronized (this.depositEvents) {
                            this.depositEvents.add(new ResultCodeD(depositAmount, countDataStr));
                        }
                    }

                    new StringBuilder("DepositAmount: ").append(this.depositAmount);
                    new StringBuilder("DepositCounts: ").append(this.depositCounts);
                }
            } catch (Exception ex) {
            }
        }

        // Reply 0x36 0x35 carries ten counts at offsets 3 to 30. hasDepositTotals becomes true
        // when their sum is above 0, which makes the waitForCompletion call that follows poll.
        if ((statusData[0][0] == 0x36) && (statusData[0][1] == 0x35)) {
            byte[] status = statusData[0];
            int count1 = 0;
            int count5 = 0;
            int count10 = 0;
            int count50 = 0;
            int count100 = 0;
            int count500 = 0;
            int count1000 = 0;
            int count2000 = 0;
            int count5000 = 0;
            int count10000 = 0;
            data = new byte[3];

            try {
                System.arraycopy(status, 3, data, 0, 3);
                count1 = parseNumber(data);
                System.arraycopy(status, 6, data, 0, 3);
                count5 = parseNumber(data);
                System.arraycopy(status, 9, data, 0, 3);
                count10 = parseNumber(data);
                System.arraycopy(status, 12, data, 0, 3);
                count50 = parseNumber(data);
                System.arraycopy(status, 15, data, 0, 3);
                count100 = parseNumber(data);
                System.arraycopy(status, 18, data, 0, 3);
                count500 = parseNumber(data);
                System.arraycopy(status, 21, data, 0, 3);
                count1000 = parseNumber(data);
                System.arraycopy(status, 24, data, 0, 3);
                count2000 = parseNumber(data);
                System.arraycopy(status, 27, data, 0, 3);
                count5000 = parseNumber(data);
                System.arraycopy(status, 30, data, 0, 3);
                count10000 = parseNumber(data);
                int totalDeposit = count1 + count5 + count10 + count50 + count100 + count500 + count1000 + count2000 + count5000 + count10000;
                if (totalDeposit > 0) {
                    this.hasDepositTotals = true;
                } else {
                    this.hasDepositTotals = false;
                }
            } catch (Exception ex) {
            }
        }

        // DLE '1' is sent for every reply of 2 or more bytes, whether recognized or not. Its
        // result replaces the parse result, and response[0] gets a copy of the reply only when it
        // is 0.
        result = this.sendAndReceive(new byte[] { 0x10, 0x31 }, ackResponse);
        if (result == 0) {
            response[0] = (byte[])statusData[0].clone();
        }

        return result;
    }

    /**
     * Device status request. The last byte is replaced by calculateChecksum, which for station 0
     * gives 0x7A from 30^48^33^32^03. It waits up to 30 s for reply 0x31 0x32, and parsing that
     * reply refreshes the status fields.
     */
    private int queryStatusFrame(byte[][] response) {
        byte[] auth = new byte[] { 0x02, this.stationCode, 0x48, 0x33, 0x32, 0x03, 122 };
        byte[] cmdReq = auth;
        byte[] expectedResponse = new byte[] { 0x31, 0x32 };
        cmdReq[cmdReq.length - 1] = (byte)calculateChecksum(cmdReq);
        return this.sendAndAwait(cmdReq, expectedResponse, 30000L, response);
    }

    /**
     * Runs the status request only for its effect on the cached fields; the reply bytes are
     * discarded.
     */
    final int queryDeviceStatus() {
        byte[][] statusResponse = new byte[][] { new byte[0] };
        return this.queryStatusFrame(statusResponse);
    }

    /**
     * Refreshes dispenseCounts and depositLedger through reply 0x31 0x33, then requires byte 2 of
     * the reply to be 0x30, and returns 1302 otherwise.
     */
    final int queryCashStatus() {
        byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x33, 0x33, 0x03, 123 };
        byte[] cmdReq = statusReq;
        byte[] expectedResponse = new byte[] { 0x31, 0x33 };
        byte[][] statusResponse = new byte[][] { new byte[0] };
        int result;
        cmdReq[cmdReq.length - 1] = (byte)calculateChecksum(cmdReq);
        if ((result = this.sendAndAwait(cmdReq, expectedResponse, 30000L, statusResponse)) != 0) {
            return result;
        } else {
            return statusResponse[0].length >= 3 && statusResponse[0][2] == 0x30 ? result : 1302;
        }
    }

    /**
     * Builds a 40-byte frame: eight header bytes ending in param1 and param2, then ten 3-digit
     * counts in order from 1 to 10000, then ETX and the checksum. A count above 999 gets more
     * digits from %03d and no longer fits the fixed buffer; collectCount rejects such counts
     * before calling. With timeout 0 the reply 0x31 0x34 is awaited without limit, and it needs 41
     * or more bytes with byte 2 at 0x30. When param2 is 0x31, the 30 count digits must be echoed
     * from reply offset 11, or the result is 1104.
     */
    private int sendCountsData(byte param1, byte param2, DenominationCounter counts) {
        byte[] cmdBytes = new byte[40];
        byte[] expectedResponse = new byte[] { 0x31, 0x34 };
        byte[][] statusResponse = new byte[][] { new byte[0] };
        byte[] count1 = String.format("%03d", counts.getCount(1)).getBytes();
        byte[] count5 = String.format("%03d", counts.getCount(5)).getBytes();
        byte[] count10 = String.format("%03d", counts.getCount(10)).getBytes();
        byte[] count50 = String.format("%03d", counts.getCount(50)).getBytes();
        byte[] count100 = String.format("%03d", counts.getCount(100)).getBytes();
        byte[] count500 = String.format("%03d", counts.getCount(500)).getBytes();
        byte[] count1000 = String.format("%03d", counts.getCount(1000)).getBytes();
        byte[] count2000 = String.format("%03d", counts.getCount(2000)).getBytes();
        byte[] count5000 = String.format("%03d", counts.getCount(5000)).getBytes();
        byte[] count10000 = String.format("%03d", counts.getCount(10000)).getBytes();
        int bufIndex = 0;
        
        cmdBytes[bufIndex++] = 0x02;
        cmdBytes[bufIndex++] = this.stationCode;
        cmdBytes[bufIndex++] = 0x48;
        cmdBytes[bufIndex++] = 0x33;
        cmdBytes[bufIndex++] = 0x34;
        cmdBytes[bufIndex++] = 0x30;
        cmdBytes[bufIndex++] = param1;
        cmdBytes[bufIndex++] = param2;
        for (byte b : count1) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count5) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count10) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count50) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count100) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count500) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count1000) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count2000) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count5000) {
            cmdBytes[bufIndex++] = b;
        }

        for (byte b : count10000) {
            cmdBytes[bufIndex++] = b;
        }

        cmdBytes[bufIndex++] = 0x03;
        cmdBytes[bufIndex] = (byte)calculateChecksum(cmdBytes);

        int result;
        if ((result = this.sendAndAwait(cmdBytes, expectedResponse, 0L, statusResponse)) != 0) {
            return result;
        } else if (statusResponse[0].length >= 41 && statusResponse[0][2] == 0x30) {
            if (param2 == 0x31) {
                for (int i = 0; i < 30; i++) {
                    if (cmdBytes[i + 8] != statusResponse[0][i + 11]) {
                        return 1104;
                    }
                }
            }

            return result;
        } else {
            return 1302;
        }
    }

    /**
     * Reads the deposit counts through reply 0x36 0x30, which updates depositAmount and
     * depositCounts, then checks that byte 2 is 0x30.
     */
    final int queryDepositCounts() {
        byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x38, 0x30, 0x03, 115 };
        byte[] cmdReq = statusReq;
        byte[] expectedResponse = new byte[] { 0x36, 0x30 };
        byte[][] statusResponse = new byte[][] { new byte[0] };
        int result;
        cmdReq[cmdReq.length - 1] = (byte)calculateChecksum(cmdReq);
        if ((result = this.sendAndAwait(cmdReq, expectedResponse, 30000L, statusResponse)) != 0) {
            return result;
        } else {
            return statusResponse[0].length >= 3 && statusResponse[0][2] == 0x30 ? result : 1302;
        }
    }

    /**
     * Builds a 38-byte dispense frame: five header bytes, ten 3-digit counts, a 0x31, ETX and the
     * checksum. It waits up to 120 s for reply 0x36 0x35. Byte 2 must be 0x30 and reply bytes 3 to
     * 32 must repeat the 30 count digits sent, or the result is 1104. A short reply or one without
     * 0x30 gives 1302.
     */
    private int sendDispenseData(DenominationCounter counts) {
        byte[] outData = new byte[38];
        byte[] expectedResponse = new byte[] { 0x36, 0x35 };
        byte[][] statusResponse = new byte[][] { new byte[0] };
        byte[] count1 = String.format("%03d", counts.getCount(1)).getBytes();
        byte[] count5 = String.format("%03d", counts.getCount(5)).getBytes();
        byte[] count10 = String.format("%03d", counts.getCount(10)).getBytes();
        byte[] count50 = String.format("%03d", counts.getCount(50)).getBytes();
        byte[] count100 = String.format("%03d", counts.getCount(100)).getBytes();
        byte[] count500 = String.format("%03d", counts.getCount(500)).getBytes();
        byte[] count1000 = String.format("%03d", counts.getCount(1000)).getBytes();
        byte[] count2000 = String.format("%03d", counts.getCount(2000)).getBytes();
        byte[] count5000 = String.format("%03d", counts.getCount(5000)).getBytes();
        byte[] count10000 = String.format("%03d", counts.getCount(10000)).getBytes();
        int bufIdx = 0;
        
        outData[bufIdx++] = 0x02;
        outData[bufIdx++] = this.stationCode;
        outData[bufIdx++] = 0x48;
        outData[bufIdx++] = 0x38;
        outData[bufIdx++] = 0x35;
        for (byte b : count1) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count5) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count10) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count50) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count100) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count500) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count1000) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count2000) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count5000) {
            outData[bufIdx++] = (byte)b;
        }

        for (byte b : count10000) {
            outData[bufIdx++] = (byte)b;
        }

        outData[bufIdx++] = 0x31;
        outData[bufIdx++] = 0x03;
        outData[bufIdx] = (byte)calculateChecksum(outData);

        int result;
        if ((result = this.sendAndAwait(outData, expectedResponse, 60000L * 2L, statusResponse)) != 0) {
            return result;
        } else if (statusResponse[0].length >= 33 && statusResponse[0][2] == 0x30) {
        	for (int i = 0; i < 30; i++) {
        		if (outData[i + 5] != statusResponse[0][i + 3]) {
        			return 1104;
        		}
        	}

			return result;
        }
        
        return 1302;
    }

    /**
     * Sends a two-byte count command and waits for reply 0x36 0x37 with byte 2 at 0x30. The
     * command 0x30 0x30 also clears the cached deposit amount and counts. It then polls device
     * status for up to 5 s until reply byte 3 equals type1, and returns 1302 if that never
     * happens. Example: the 0x30 0x30 of beginDeposit waits for byte 3 to be 0x30, which
     * parseStatusReply turns into mode 1.
     */
    private int sendCountCommand(byte type1, byte type2, long timeout) {
        byte[] outData = new byte[] { 0x02, this.stationCode, 0x48, 0x38, 0x37, type1, type2, 0x03, 116 };
        byte[] cmdReq = outData;
        byte[] expectedResponse = new byte[] { 0x36, 0x37 };
        byte[][] statusResponse = new byte[][] { new byte[0] };
        outData[outData.length - 1] = (byte)calculateChecksum(outData);
        int result;
        if ((result = this.sendAndAwait(cmdReq, expectedResponse, timeout, statusResponse)) != 0) {
            return result;
        } else if (statusResponse[0].length >= 3 && statusResponse[0][2] == 0x30) {
            if ((result == 0) && (type1 == 0x30) && (type2 == 0x30)) {
                this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
                this.depositAmount = 0;
            }

            long endTime = System.currentTimeMillis() + 5000L;
            // If the first poll already matches, the loop body never runs and the result stays 0.
            // Each mismatch sets 1302, and a later match replaces it with 0.
            while (System.currentTimeMillis() < endTime && ((result = this.queryStatusFrame(statusResponse)) == 0 && (statusResponse[0].length <= 3 || statusResponse[0][3] != type1))) {
            	result = 1302;
                this.sleepBriefly();
                new StringBuilder("再確認(").append(this.mode).append(")");
            }

            return result;
        }

        return 1302;
    }

    /**
     * time holds 12 characters in the form yyMMddHHmmss, as timeSet guarantees. Its first six
     * characters fill bytes 8 to 13, a 0x30 goes into byte 14, and the last six fill bytes 15 to
     * 20. The wait for reply 0x31 0x31 has no time limit.
     */
    private int sendTimeSet(String time) {
        byte[] outData = new byte[23];
        byte[] expectedResponse = new byte[] { 0x31, 0x31 };
        byte[][] statusResponse = new byte[][] { new byte[0] };
        byte[] timeBytes = time.getBytes();
        byte[] cmdReq = outData;
        outData[0] = 0x02;
        outData[1] = this.stationCode;
        outData[2] = 0x48;
        outData[3] = 0x33;
        outData[4] = 0x31;
        outData[5] = 0x31;
        outData[6] = 0x32;
        outData[7] = 0x30;
        outData[8] = timeBytes[0];
        outData[9] = timeBytes[1];
        outData[10] = timeBytes[2];
        outData[11] = timeBytes[3];
        outData[12] = timeBytes[4];
        outData[13] = timeBytes[5];
        outData[14] = 0x30;
        outData[15] = timeBytes[6];
        outData[16] = timeBytes[7];
        outData[17] = timeBytes[8];
        outData[18] = timeBytes[9];
        outData[19] = timeBytes[10];
        outData[20] = timeBytes[11];
        outData[21] = 0x03;
        outData[22] = (byte)calculateChecksum(cmdReq);

        int result;
        if ((result = this.sendAndAwait(cmdReq, expectedResponse, 0L, statusResponse)) != 0) {
            return result;
        } else {
            return statusResponse[0].length >= 3 && statusResponse[0][2] == 0x30 ? result : 1302;
        }
    }

    /**
     * A deviceState of 31 returns 1305 before cassetteWait is checked. Otherwise the result is
     * 1304 while cassetteWait is set, and 0 when it is not.
     */
    private int checkErrorState() {
        if (this.deviceState == 31) {
            return 1305;
        } else {
            return this.cassetteWait ? 1304 : 0;
        }
    }

    /**
     * XOR of every byte except the first and the last, so STX is left out and ETX is included. The
     * last byte is the slot that receives the result.
     */
    private static byte calculateChecksum(byte[] data) {
        byte sum = 0;

        for (int i = 1; i < data.length - 1; i++) {
            sum ^= data[i];
        }

        return sum;
    }

    /**
     * Converts ASCII digits to an int. A non-numeric field, such as one containing spaces, reads
     * as 0 instead of failing the whole reply.
     */
    private static int parseNumber(byte[] digits) {
        try {
            return Integer.parseInt(new String(digits, "UTF-8"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Allowed only in mode 2. The count command 0x30 0x30 clears the cached deposit, and its
     * status polling moves the mode to 1.
     */
    @Override
    public final int beginDeposit() {
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else {
            int result;
            if ((result = this.checkErrorState()) != 0) {
                return result;
            } else if (this.mode != 2) {
                return 1302;
            } else {
                synchronized (this.channel.lock) {
                    result = this.sendCountCommand((byte)48, (byte)48, 30000L);
                    return result;
                }
            }
        }
    }

    /**
     * Delegates to pauseDeposit, with the same mode rules.
     */
    @Override
    public final int fixDeposit() {
        return this.pauseDeposit();
    }

    /**
     * Allowed in mode 1 or 4. pauseInProgress stays true around the 0x31 0x30 count command, so
     * the status replies seen then move the mode to 3. Afterwards the deposit counts are read, and
     * the cash counts are read as well when the amount is above 0.
     */
    @Override
    public final int pauseDeposit() {
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else {
            int result;
            if ((result = this.checkErrorState()) != 0) {
                return result;
            } else if (this.mode != 1 && this.mode != 4) {
                return 1302;
            } else {
                synchronized (this.channel.lock) {
                    this.pauseInProgress = true;
                    if ((result = this.sendCountCommand((byte)49, (byte)48, 60000L)) == 0) {
                        result = this.queryDepositCounts();
                        if (result == 0 && this.depositAmount > 0) {
                            result = this.queryCashStatus();
                        }
                    }

                    this.pauseInProgress = false;
                    return result;
                }
            }
        }
    }

    /**
     * Requires mode 3 and a type from 1 to 3, and sets mode 2 before any exchange. Types 1 and 2,
     * and type 3 with no deposit, therefore return 0 with nothing sent. For type 3 with a deposit,
     * when the deposited counts give getLargeCount() of 10 or more, the amount is re-encoded from
     * dispenseCounts and sent as dispense data. Otherwise a single 0x38 0x34 request is sent with
     * a 120 s wait. A successful send is followed by a cash status read and waitForCompletion.
     */
    @Override
    public final int endDeposit(int dispenseType) {
        int result = 0;
        String[] encodedAmount = new String[] { "" };
        DenominationCounter denominationCounter = new DenominationCounter();
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if ((result = this.checkErrorState()) != 0) {
            return result;
        } else {
            switch (dispenseType) {
            case 1:
            case 2:
            case 3:
                if (this.mode != 3) {
                    return 1302;
                } else {
                    boolean autoDetect = false;
                    if ((dispenseType == 3) && (this.depositAmount > 0) && denominationCounter.loadCounts(this.depositCounts) && (denominationCounter.getLargeCount() >= 10)) {
                        autoDetect = true;
                        // This encoding check runs before the mode is changed, so a result of 1303
                        // here leaves the mode at 3.
                        if (!this.dispenseCounts.encodeAmountCopy(this.depositAmount, encodedAmount)) {
                            return 1303;
                        }
                    }

                    synchronized (this.channel.lock) {
                        this.mode = 2;
                        if ((dispenseType == 3) && (this.depositAmount > 0)) {
                            if (!autoDetect) {
                                byte[] outData = new byte[] { 0x02, this.stationCode, 0x48, 0x38, 0x34, 0x03, 119 };
                                byte[] cmdReq = outData;
                                byte[] expectedResponse = new byte[] { 0x36, 0x35 };
                                byte[][] statusResponse = new byte[][] { new byte[0] };
                                cmdReq[cmdReq.length - 1] = (byte)calculateChecksum(cmdReq);
                                result = this.sendAndAwait(cmdReq, expectedResponse, 120000L, statusResponse);
                                if (result == 0 && (statusResponse[0].length < 3 || statusResponse[0][2] != 0x30)) {
                                    result = 1302;
                                }
                            } else {
                                denominationCounter.loadCounts(encodedAmount[0]);
                                result = this.sendDispenseData(denominationCounter);
                            }

                            if (result == 0) {
                                result = this.queryCashStatus();
                                if (result == 0) {
                                    result = this.waitForCompletion();
                                }
                            }
                        }

                        return result;
                    }
                }
            default:
                return 1101;
            }
        }
    }

    /**
     * Allowed only in mode 3. The count command 0x30 0x31 waits for status byte 3 to be 0x30,
     * which parseStatusReply maps to mode 1.
     */
    @Override
    public final int restartDeposit() {
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else {
            int result;
            if ((result = this.checkErrorState()) != 0) {
                return result;
            } else if (this.mode != 3) {
                return 1302;
            } else {
                synchronized (this.channel.lock) {
                    result = this.sendCountCommand((byte)48, (byte)49, 30000L);
                    return result;
                }
            }
        }
    }

    /**
     * Reads cash status, then formats the two counters that this read refreshed; extraFlag is
     * always false. All outputs start empty, so a failure returns blank strings.
     */
    @Override
    public final int readCashCounts(String[] dispenseCountsOut, String[] depositCountsOut, boolean[] extraFlag) {
        int result = 0;
        dispenseCountsOut[0] = "";
        depositCountsOut[0] = "";
        extraFlag[0] = false;
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if ((result = this.checkErrorState()) != 0) {
            return result;
        } else {
            synchronized (this.channel.lock) {
                if ((result = this.queryCashStatus()) == 0) {
                    dispenseCountsOut[0] = this.dispenseCounts.formatCounts();
                    depositCountsOut[0] = this.depositLedger.formatCounts();
                    extraFlag[0] = false;
                }

                return result;
            }
        }
    }

    /**
     * counts is parsed by loadCounts. It is rejected with 1101 when it cannot be parsed, when
     * every count is zero, or when any count is above 999. It is rejected with 1303 when
     * dispenseCounts holds fewer than requested. This method does not check the mode.
     */
    @Override
    public final int dispenseCash(String counts) {
        int result = 0;
        DenominationCounter depositAmount = new DenominationCounter();
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if ((result = this.checkErrorState()) != 0) {
            return result;
        } else if (!depositAmount.loadCounts(counts)) {
            return 1101;
        } else if (depositAmount.getTotalCount() != 0 && depositAmount.getMaxCount() <= 999) {
            if (!this.dispenseCounts.hasAtLeast(counts)) {
                return 1303;
            } else {
                synchronized (this.channel.lock) {
                    result = this.sendDispenseData(depositAmount);
                    if (result == 0) {
                        result = this.queryCashStatus();
                        if (result == 0) {
                            result = this.waitForCompletion();
                        }
                    }

                    return result;
                }
            }
        } else {
            return 1101;
        }
    }

    /**
     * dispenseType is an amount from 0 to 999999. encodeAmountCopy splits it into counts drawn
     * from dispenseCounts, or fails with 1303. The dispense, cash status and waitForCompletion
     * steps then follow as in dispenseCash.
     */
    @Override
    public final int dispenseChange(int dispenseType) {
        int result = 0;
        String[] changeCounts = new String[] { "" };
        DenominationCounter denominationCounter = new DenominationCounter();
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if ((result = this.checkErrorState()) != 0) {
            return result;
        } else if (dispenseType >= 0 && dispenseType <= 999999) {
            if (!this.dispenseCounts.encodeAmountCopy(dispenseType, changeCounts)) {
                return 1303;
            } else {
                synchronized (this.channel.lock) {
                    denominationCounter.loadCounts(changeCounts[0]);
                    result = this.sendDispenseData(denominationCounter);
                    if (result == 0) {
                        result = this.queryCashStatus();
                        if (result == 0) {
                            result = this.waitForCompletion();
                        }
                    }

                    return result;
                }
            }
        } else {
            return 1101;
        }
    }

    /**
     * Like the other unsupported operations below, this returns 1101 without any check or
     * exchange.
     */
    @Override
    public final int reset() {
        return 1101;
    }

    @Override
    public final int memoryClear(int flags) {
        return 1101;
    }

    @Override
    public final int changeMode(int modeToChangeTo) {
        return 1101;
    }

    /**
     * Accepts yyMMddHHmm, to which 00 seconds are added, or yyMMddHHmmss. A strict
     * SimpleDateFormat parse rejects impossible values, such as month 13, with 1101.
     */
    @Override
    public final int timeSet(String time) {
        int result = 0;
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if ((result = this.checkErrorState()) != 0) {
            return result;
        } else {
            switch (time.length()) {
            case 10:
                time = time + "00";
                break;
            case 12:
                break;
            default:
                return 1101;
            }

            try {
                SimpleDateFormat dateFormat;
                (dateFormat = new SimpleDateFormat("yyMMddHHmmss")).setLenient(false);
                dateFormat.parse(time);
            } catch (Exception ex) {
                return 1101;
            }

            synchronized (this.channel.lock) {
                result = this.sendTimeSet(time);
                return result;
            }
        }
    }

    /**
     * Maps source and destination onto two command bytes that both start at 48. Source 0 sets the
     * first byte to 49 and source 4 sets the second to 50; destination 0 sets the first to 50 and
     * destination 8 sets the second to 50. Example: source 3 to destination 0 sends 50, 48, and
     * source 4 to destination 8 sends 48, 50. Source 0 to destination 0 returns 0 with nothing
     * sent, and the pairs 4 to 7 and 3 to 8 return 1101. Mode 2 is required. The second byte is
     * never 49, so no echo check runs.
     */
    @Override
    public final int collect(int source, int destination) {
        int sendByte1 = 48;
        int sendByte2 = 48;
        int result = 0;
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if ((result = this.checkErrorState()) != 0) {
            return result;
        } else {
            switch (source) {
            case 0:
                sendByte1 = 49;
                break;
            case 3:
                sendByte2 = 48;
                break;
            case 4:
                sendByte2 = 50;
                break;
            default:
                return 1101;
            }

            switch (destination) {
            case 0:
                if (source == 0) {
                    return 0;
                }

                sendByte1 = 50;
                break;
            case 7:
                if (source == 4) {
                    return 1101;
                }

                sendByte2 = 48;
                break;
            case 8:
                if (source == 3) {
                    return 1101;
                }

                sendByte2 = 50;
                break;
            default:
                return 1101;
            }

            if (this.mode != 2) {
                return 1302;
            } else {
                synchronized (this.channel.lock) {
                    if (sendByte1 != 48 && sendByte1 != 49 && sendByte1 != 50) {
                        result = 1101;
                    } else if (sendByte2 != 48 && sendByte2 != 50) {
                        result = 1101;
                    } else {
                        result = this.sendCountsData((byte)sendByte1, (byte)sendByte2, new DenominationCounter());
                    }

                    if (result == 0) {
                        result = this.queryCashStatus();
                        if (result == 0) {
                            result = this.waitForCompletion();
                        }
                    }

                    return result;
                }
            }
        }
    }

    /**
     * Applies the same count limits as dispenseCash and also requires mode 2. The first command
     * byte is 48 by default, 49 when getLargeCount() is 0, and 50 when getSmallCount() is 0. A
     * second byte of 49 makes sendCountsData verify the echoed counts.
     */
    @Override
    public final int collectCount(String counts) {
        int result = 0;
        DenominationCounter denominationCounter = new DenominationCounter();
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if ((result = this.checkErrorState()) != 0) {
            return result;
        } else if (!denominationCounter.loadCounts(counts)) {
            return 1101;
        } else if (denominationCounter.getTotalCount() != 0 && denominationCounter.getMaxCount() <= 999) {
            if (!this.dispenseCounts.hasAtLeast(counts)) {
                return 1303;
            } else if (this.mode != 2) {
                return 1302;
            } else {
                synchronized (this.channel.lock) {
                    byte sendByte1 = 48;
                    if (denominationCounter.getLargeCount() == 0) {
                        sendByte1 = 49;
                    }

                    if (denominationCounter.getSmallCount() == 0) {
                        sendByte1 = 50;
                    }

                    result = this.sendCountsData(sendByte1, (byte)49, denominationCounter);
                    if (result == 0) {
                        result = this.queryCashStatus();
                        if (result == 0) {
                            result = this.waitForCompletion();
                        }
                    }

                    return result;
                }
            }
        } else {
            return 1101;
        }
    }

    /**
     * Reads the deposit counts and returns the cached string, shaped like
     * 1:0,5:2,10:0,50:0,100:0,500:0;1000:1,2000:0,5000:0,10000:0.
     */
    @Override
    public final int depositDataRead(String[] address) {
        int result = 0;
        address[0] = "";
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if ((result = this.checkErrorState()) != 0) {
            return result;
        } else {
            synchronized (this.channel.lock) {
                if ((result = this.queryDepositCounts()) == 0) {
                    address[0] = this.depositCounts;
                }

                return result;
            }
        }
    }

    @Override
    public final int setDepositMode(int modeToEnter) {
        return 1101;
    }

    @Override
    public final int readDepositMode(int[] modes) {
        return 1101;
    }

    @Override
    public final int childLock(int childLockPower) {
        return 1101;
    }

    @Override
    public final int openDrawer(int drawer) {
        return 1101;
    }

    @Override
    public final int supply() {
        return 1101;
    }

    @Override
    public final int supplyCounts(int drawer, String[] counts) {
        return 1101;
    }

    @Override
    public final int beginDepositOutside() {
        return 1101;
    }

    @Override
    public final int dispenseChangeOutside(int amount) {
        return 1101;
    }

    @Override
    public final int dispenseCashOutside(String counts) {
        return 1101;
    }

    @Override
    public final int beginCashReturn() {
        return 1101;
    }

    @Override
    public final int close(int ticketNumber, int collectMode, byte[][] result) {
        return 1101;
    }

    @Override
    public final int closeDataRead(int index, byte[][] result) {
        return 1101;
    }

    /**
     * index selects one request and its expected reply code: 12, 13, 50, 51, 52, 58, 59 or 60, and
     * any other value gives 1101. The raw reply is returned in result[0] after a wait of up to 30
     * s. Replies with codes that parseStatusReply knows also update the cached state.
     */
    @Override
    public final int statusRead(int index, byte[][] result) {
        result[0] = new byte[0];
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else {
            byte[] cmdReq;
            byte[] expectedResponse;
            int result1;
            switch (index) {
            case 12: {
                byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x33, 0x32, 0x03, 122 };
                cmdReq = statusReq;
                statusReq[statusReq.length - 1] = (byte)calculateChecksum(cmdReq);
                expectedResponse = new byte[] { 0x31, 0x32 };
                break;
            }
            case 13: {
                byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x33, 0x33, 0x03, 123 };
                cmdReq = statusReq;
                statusReq[statusReq.length - 1] = (byte)calculateChecksum(cmdReq);
                expectedResponse = new byte[] { 0x31, 0x33 };
                break;
            }
            case 50: {
                byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x37, 0x30, 0x03, 124 };
                cmdReq = statusReq;
                statusReq[statusReq.length - 1] = (byte)calculateChecksum(cmdReq);
                expectedResponse = new byte[] { 0x35, 0x30 };
                break;
            }
            case 51: {
                byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x37, 0x31, 0x03, 125 };
                cmdReq = statusReq;
                statusReq[statusReq.length - 1] = (byte)calculateChecksum(cmdReq);
                expectedResponse = new byte[] { 0x35, 0x31 };
                break;
            }
            case 52: {
                byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x37, 0x32, 0x03, 126 };
                cmdReq = statusReq;
                statusReq[statusReq.length - 1] = (byte)calculateChecksum(cmdReq);
                expectedResponse = new byte[] { 0x35, 0x32 };
                break;
            }
            case 58: {
                byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x37, 0x38, 0x03, 116 };
                cmdReq = statusReq;
                statusReq[statusReq.length - 1] = (byte)calculateChecksum(cmdReq);
                expectedResponse = new byte[] { 0x35, 0x38 };
                break;
            }
            case 59: {
                byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x37, 0x39, 0x03, 117 };
                cmdReq = statusReq;
                statusReq[statusReq.length - 1] = (byte)calculateChecksum(cmdReq);
                expectedResponse = new byte[] { 0x35, 0x39 };
                break;
            }
            case 60: {
                byte[] statusReq = new byte[] { 0x02, this.stationCode, 0x48, 0x38, 0x30, 0x03, 0 };
                cmdReq = statusReq;
                statusReq[statusReq.length - 1] = (byte)calculateChecksum(cmdReq);
                expectedResponse = new byte[] { 0x36, 0x30 };
                break;
            }
            default:
                return 1101;
            }

            synchronized (this.channel.lock) {
                result1 = this.sendAndAwait(cmdReq, expectedResponse, 30000L, result);
                return result1;
            }
        }
    }

    @Override
    public final int sswSet(int group, int item, int value) {
        return 1101;
    }

    @Override
    public final int unitOpen(int unitNumber) {
        return 1101;
    }

    @Override
    public final int beginAutoSeisaMode(int autoCollectPower) {
        return 1101;
    }

    @Override
    public final int autoSeisaStatusRead(int cashierNumber, byte[][] result) {
        return 1101;
    }

    @Override
    public final int salesRegister(int cashierNumber) {
        return 1101;
    }

    /**
     * Sends request 0x34 0x31 and waits up to 30 s for reply 0x32 0x31 with byte 2 at 0x30,
     * returning 1302 otherwise. Unlike the other operations, it does not consult checkErrorState.
     */
    @Override
    public final int settlement() {
        int result = 0;
        if (!this.opened) {
            return 1002;
        } else if (this.powerState == 2002) {
            return 1102;
        } else {
            synchronized (this.channel.lock) {
                byte[] auth = new byte[] { 0x02, this.stationCode, 0x48, 0x34, 0x31, 0x03, 0 };
                byte[] cmdReq1 = auth;
                byte[] expectedResponse = new byte[] { 0x32, 0x31 };
                byte[][] statusResponse = new byte[][] { new byte[0] };
                cmdReq1[cmdReq1.length - 1] = (byte)calculateChecksum(cmdReq1);
                result = this.sendAndAwait(cmdReq1, expectedResponse, 30000L, statusResponse);
                if (result == 0 && (statusResponse[0].length < 3 || statusResponse[0][2] != 0x30)) {
                    result = 1302;
                }

                return result;
            }
        }
    }

    /**
     * A command starting with STX runs the full handshake and accepts the first reply of 2 or more
     * bytes within 120 s. The caller must supply the station byte, ETX and checksum itself,
     * because the frame is sent unchanged. Any other command is sent through sendAndReceive, and
     * the recognized reply is returned.
     */
    @Override
    public final int sendCommand(byte[] command, byte[][] response) {
        response[0] = new byte[0];
        if (!this.opened) {
            return 1003;
        } else if (this.powerState == 2002) {
            return 1102;
        } else if (command.length == 0) {
            response[0] = new byte[0];
            return 1101;
        } else {
        	int result = 0;
            synchronized (this.channel.lock) {
            	if (command[0] == 0x02) { // STX
                    result = this.sendAndAwait(command, new byte[0], 120000L, response);
            	}
            	else {
                    result = this.sendAndReceive(command, response);
            	}
                return result;
            }
        }
    }

    @Override
    public final int setDeviceFunction(int deviceFunction) {
        this.deviceFunction = deviceFunction;
        return 0;
    }

    @Override
    public final int getDeviceFunction() {
        return this.deviceFunction;
    }

    @Override
    public final int setChangeSetting(int changeSetting) {
        this.changeSetting = changeSetting;
        return 0;
    }

    @Override
    public final int getChangeSetting() {
        return this.changeSetting;
    }

    /**
     * Bits 0 to 5 enable slots 0 to 5 and bits 8 to 11 enable slots 6 to 9; bits 6 and 7 and bits
     * above 11 are ignored. Example: 0x0103 enables slots 0, 1 and 6.
     */
    @Override
    public final int setEmptyCondition(int emptyCondition) {
        this.emptyCondition = emptyCondition;
        byte low0bit = (byte)(emptyCondition & 63);
        byte high11bit = (byte)(emptyCondition >> 8 & 15);
        this.emptyFlags[0] = (low0bit & 1) != 0;
        this.emptyFlags[1] = (low0bit & 2) != 0;
        this.emptyFlags[2] = (low0bit & 4) != 0;
        this.emptyFlags[3] = (low0bit & 8) != 0;
        this.emptyFlags[4] = (low0bit & 16) != 0;
        this.emptyFlags[5] = (low0bit & 32) != 0;
        this.emptyFlags[6] = (high11bit & 1) != 0;
        this.emptyFlags[7] = (high11bit & 2) != 0;
        this.emptyFlags[8] = (high11bit & 4) != 0;
        this.emptyFlags[9] = (high11bit & 8) != 0;
        return 0;
    }

    @Override
    public final int getEmptyCondition() {
        return this.emptyCondition;
    }

    /**
     * Uses the same bit layout as setEmptyCondition, but fills nearEmptyFlags, which control which
     * slots can raise 12.
     */
    @Override
    public final int setNearEmptyCondition(int nearEmptyCondition) {
        this.nearEmptyCondition = nearEmptyCondition;
        byte low0bit = (byte)(nearEmptyCondition & 63);
        byte high11bit = (byte)(nearEmptyCondition >> 8 & 15);
        this.nearEmptyFlags[0] = (low0bit & 1) != 0;
        this.nearEmptyFlags[1] = (low0bit & 2) != 0;
        this.nearEmptyFlags[2] = (low0bit & 4) != 0;
        this.nearEmptyFlags[3] = (low0bit & 8) != 0;
        this.nearEmptyFlags[4] = (low0bit & 16) != 0;
        this.nearEmptyFlags[5] = (low0bit & 32) != 0;
        this.nearEmptyFlags[6] = (high11bit & 1) != 0;
        this.nearEmptyFlags[7] = (high11bit & 2) != 0;
        this.nearEmptyFlags[8] = (high11bit & 4) != 0;
        this.nearEmptyFlags[9] = (high11bit & 8) != 0;
        return 0;
    }

    @Override
    public final int getNearEmptyCondition() {
        return this.nearEmptyCondition;
    }

    /**
     * Only the last decimal digit is used: address 13 sends station byte 0x33.
     */
    @Override
    public final int setStationAddress(int stationAddress) {
        this.stationAddress = stationAddress;
        this.stationCode = (byte)(48 + this.stationAddress % 10);
        return 0;
    }

    @Override
    public final int getStationAddress() {
        return this.stationAddress;
    }

    /**
     * Set only by initializeDevice, and 0 after a successful open.
     */
    @Override
    public final int getErrorCodeExtended() {
        return this.extendedErrorCode;
    }

    /**
     * Lets callers in the package send a frame through the private sendFrame.
     */
    static void transmit(CashDepositDevice device, byte[] data) throws DeviceException {
        device.sendFrame(data);
    }

    /** 接続先を問い合わせ、応答 2 なら true、0 なら false を返す。それ以外はオフライン扱い。 */
    static boolean checkOnline(CashDepositDevice device) throws DeviceException {
        // The probe gets 2 s in total. The first try is capped at 200 ms, the second at 500 ms and
        // the third at 1000 ms, and later tries get whatever time remains. A result of -1 leads to
        // another try; any other value ends the loop.
        String hostAddress = device.channel.address;
        int port = device.portNumber;
        int state = -1;
        DeviceScanner probe = new DeviceScanner();
        int attempt = 0;
        long deadline = System.currentTimeMillis() + 2000L;
        long remaining;
        while (0L < (remaining = deadline - System.currentTimeMillis())) {
            switch (attempt) {
                case 0:
                    if (remaining > 200L) {
                        remaining = 200L;
                    }
                    break;
                case 1:
                    if (remaining > 500L) {
                        remaining = 500L;
                    }
                    break;
                case 2:
                    if (remaining > 1000L) {
                        remaining = 1000L;
                    }
                    break;
                default:
                    break;
            }
            if ((state = probe.queryState(port, hostAddress, "public", (int) remaining)) != -1) {
                break;
            }
            attempt++;
        }
        switch (state) {
            case 0:
                return false;
            case 2:
                return true;
            default:
                throw new DeviceException(108);
        }
    }

    /**
     * Records power code 2002 and queues it if it is new. While that code stands, the operation
     * methods return 1102.
     */
    static void resetPolling(CashDepositDevice device) {
        device.setStatusCode(2002);
    }

    /**
     * Runs one status enquiry for its state updates and its result code; the copy of the reply is
     * discarded.
     */
    static int pollStatus(CashDepositDevice device) {
        return device.parseStatusReply(new byte[1][0]);
    }

    /**
     * Lets callers in the package take the queued deposit events one at a time.
     */
    static int nextDepositEvent(CashDepositDevice device, String[] outData) {
        return device.takeDepositEvent(outData);
    }
}
