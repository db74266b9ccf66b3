/*
 * Drives a cash device reached at the frame addresses 0, 1, 4 and 13 over a byte channel. Most
 * operations build fixed, checksummed frames, send them through sendAndCheck and test the state
 * field of each reply before going on, polling in 100 ms steps while a unit stays busy. Replies
 * are cached in shared volatile frame fields, and updateStatus turns them into power, full, device
 * and wait states, queueing a StatusEvent for each change; readDepositCounts queues deposit totals
 * as ResultCodeA records, which pollData drains as pollStatus drains the events. open must succeed
 * first: it queries the device on the caller's thread, then starts the polling threads and sets
 * connected. Public operations check the connection, the communication state and cached errors,
 * then do their I/O under channel.lock and return 0 or a numeric result code; several return 1101
 * with no I/O at all.
 */
package com.norvazo.csjposlib.cashchanger;

import com.norvazo.csjposlib.device.StatusEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import com.norvazo.csjposlib.discovery.DeviceScanner;
import com.norvazo.csjposlib.logging.LogWriter;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.Device;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.core.ConnectionBuilder;

final class CashDepositDriver extends CashDeviceBase {

    /**
     * Copied from the builder's connectMode; isConnected passes it as the port argument of
     * queryState.
     */
    volatile int deviceMode;
    /**
     * Written only by setDataListener and setStatusListener here; volatile, so a listener assigned
     * on the caller's thread is visible to other threads without extra locking.
     */
    volatile DataEventForwarder dataListener;
    volatile StatusEventForwarder statusListener;
    /**
     * open sets this true before it starts its threads, and disconnect clears it before joining
     * each of them with a 1000 ms limit.
     */
    volatile boolean running;
    volatile boolean readRunning;
    volatile boolean writeRunning;
    /**
     * Set true by dispenseDenominations after a dispense leaves its busy phase. readDepositStatus
     * clears it once neither count frame shows the masked state 20 and checkEmptyState succeeds.
     */
    volatile boolean depositPending;
    private Thread readThread;
    private Thread writeThread;
    private Thread statusThread;
    /**
     * Both queues are plain Vectors used as FIFOs: writers append and readers remove index 0, each
     * inside a synchronized block on the queue itself, so the status path and the data path never
     * take the same lock.
     */
    private Vector depositDataQueue;
    private Vector statusQueue;
    /**
     * Boxed flag that public operations test through auto-unboxing; while it is false they return
     * 1003. open sets it true only after every polling thread has been started.
     */
    private volatile Boolean connected;
    /**
     * Last replies from the units addressed 1 and 4, filled by queryDeviceStatus and
     * readDepositCounts. Each query first resets them to empty, so a failed query leaves them
     * empty rather than stale, and every reader checks the length before indexing.
     */
    private volatile byte[] statusFrame1;
    private volatile byte[] statusFrame2;
    /**
     * Last replies from the units addressed 0 and 13, filled by queryCounts and queryStatus; they
     * follow the same reset-before-query rule as the status frames.
     */
    private volatile byte[] countFrame1;
    private volatile byte[] countFrame2;
    /**
     * deviceStatusA keeps the last empty-side code taken from the count frames (0, 11 or 12), and
     * deviceStatusB keeps the last error code (0 or 31). updateStatus merges the two into the
     * inherited deviceStatus.
     */
    private volatile int deviceStatusA;
    private volatile int deviceStatusB;
    /**
     * Filled by readCashCounts2 from two count sets in the replies of units 0 and 13. The dispense
     * and refund paths check requests against cashCounts only.
     */
    private volatile DenominationCounter cashCounts;
    private volatile DenominationCounter cashCounts2;
    /**
     * True when the two flag bytes that readCashCounts2 reads add up to more than zero.
     */
    private volatile boolean discrepancy;
    /**
     * updateStatus sets this when bit 0 of byte 6 of the second count frame is set, and only open
     * clears it again. collect and collectCount pass it to checkDeposit, which uses it to pick
     * unit 13's start command.
     */
    private volatile boolean collectFlag;
    /**
     * emptyMaskA is built in open from a device reply, while emptyMaskB, emptyMaskC and the two
     * near-empty masks come from the condition setters. updateStatus ANDs these masks with bytes 4
     * and 5 of the frames.
     */
    private volatile byte emptyMaskA;
    private volatile byte emptyMaskB;
    private volatile byte emptyMaskC;
    private volatile byte nearEmptyMaskB;
    private volatile byte nearEmptyMaskC;
    /**
     * open resets this to 0 on every call and sets it to 62101, 62102, 62103 or 62200 when opening
     * fails.
     */
    private volatile int errorCodeExtended;

    public CashDepositDriver(ConnectionBuilder connectionChannel, int deviceFunction)
    {
        // The constructor only copies the channel and the mode from the builder and sets defaults;
        // no I/O happens until open.
        this.deviceMode = 0;
        this.running = false;
        this.connected = Boolean.valueOf(false);
        this.dataListener = null;
        this.statusListener = null;

        this.depositDataQueue = new Vector(0);
        this.statusQueue = new Vector(0);

        this.deviceFunction = deviceFunction;

        this.changeSetting = 0;
        this.stationAddress = 0;
        // The default condition 3391 (0x0D3F) yields emptyMaskB 7 and emptyMaskC 63, the same
        // values setEmptyCondition(3391) would compute, so the masks agree with the stored
        // conditions before any setter is called.
        this.emptyCondition = 3391;
        this.nearEmptyCondition = 3391;
        this.emptyMaskB = 7;
        this.emptyMaskC = 63;
        this.nearEmptyMaskB = 7;
        this.nearEmptyMaskC = 63;

        this.errorCodeExtended = 0;

        this.channel = connectionChannel.link;
        this.deviceMode = connectionChannel.connectMode;

        new LogWriter("CSJPOSLibC");
    }

    /**
     * Wraps the code in a StatusEvent and appends it under the status queue's lock. setStatus and
     * updateStatus call it when a cached value changes.
     */
    private void queueStatus(int status) {
        synchronized (this.statusQueue) {
            StatusEvent event = new StatusEvent(status);
            this.statusQueue.add(event);
        }
    }

    /**
     * Removes and returns the oldest queued status code. An empty queue gives 0, so 0 means
     * nothing is waiting.
     */
    final int pollStatus() {
        synchronized (this.statusQueue) {
            if (this.statusQueue.size() <= 0) {
                return 0;
            }
            StatusEvent event = (StatusEvent) this.statusQueue.remove(0);
            return event.getStatus();
        }
    }

    /**
     * Takes the oldest deposit record: its text goes into counts[0] and its code is returned. With
     * an empty queue, counts[0] becomes "" and the result is 0. counts must have at least one
     * slot.
     */
    final int pollData(String[] counts) {
        synchronized (this.depositDataQueue) {
            if (this.depositDataQueue.size() > 0) {
                ResultCodeA record = (ResultCodeA) this.depositDataQueue.remove(0);
                counts[0] = record.text;
                return record.code;
            }
        }
        counts[0] = "";

        return 0;
    }

    @Override
    public final int open()
    {
        // Resets every cached field, then talks to the device on the caller's thread before any
        // background thread exists. The result is 0 on success or 1003 on any failure, with the
        // detail left in errorCodeExtended.
        boolean bool = false;
        int i = 0;
        this.connected = Boolean.valueOf(false);
        this.statusFrame1 = new byte[0];
        this.statusFrame2 = new byte[0];
        this.countFrame1 = new byte[0];
        this.countFrame2 = new byte[0];
        // Coins come first, then a semicolon, then bills. readDepositCounts builds strings in the
        // same layout, so a string equal to this one means nothing has been counted.
        this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
        this.depositAmount = 0;
        // Mode 2 is the starting deposit state. queryDeviceStatus may move it to 1, and the chain
        // below branches on that.
        this.mode = 2;
        this.fullStatus = 0;
        this.deviceStatus = 0;

        this.deviceStatusA = 0;
        this.deviceStatusB = 0;
        this.cassetteWait = Boolean.valueOf(false);
        this.powerState = -1;
        this.cashCounts = new DenominationCounter();
        this.cashCounts2 = new DenominationCounter();
        this.discrepancy = false;
        this.depositPending = false;
        // This default stays only if the mask query below fails; a successful reply rebuilds the
        // mask from 8.
        this.emptyMaskA = 15;
        this.collectFlag = false;
        this.errorCodeExtended = 0;
        // Failures are mapped the same way at every step: 1102 becomes 62101, 1105 becomes 62102
        // and any other code becomes 62103.
        if ((i = queryDeviceStatus()) != 0) {
            switch (i) {
                case 1102:
                    this.errorCodeExtended = 62101;
                    break;
                case 1105:
                    this.errorCodeExtended = 62102;
                    break;
                default:
                    this.errorCodeExtended = 62103;
            }
        } else if (((this.statusFrame1[1] & 0x1) == 1)
                || ((this.statusFrame2[1] & 0x1) == 1)) {
            // Bit 0 of byte 1 set in either status frame rejects the open with 62200.
            // queryDeviceStatus returns 0 only after it has stored both frames.
            this.errorCodeExtended = 62200;
        } else if ((this.countFrame1[1] & 0x1) == 1 ^ (this.countFrame2[1] & 0x1)
                == 1) {
            // Because == binds tighter than ^, this tests whether exactly one of the two count
            // frames has bit 0 of byte 1 set. When both are set or both are clear, open carries
            // on.
            this.errorCodeExtended = 62200;
        } else {
            // Reply bytes 35 to 37 each add a weight to emptyMaskA, which starts at 8: a value of
            // 1 adds 4, 2 adds 2, 3 adds 1, 4 adds 16, and any other value adds nothing. Example:
            // the bytes 1, 3, 0 give 8 + 4 + 1 = 13.
            byte[] command = {-1, 3, 1, 8, 19, 25};
            byte[][] response = new byte[1][0];
            if ((i = sendAndCheck(command, response)) == 0) {
                this.emptyMaskA = 8;
                for (int j = 0; j < 3; j++) {
                    switch (response[0][(j + 35)]) {
                        case 1:
                            this.emptyMaskA = ((byte) (this.emptyMaskA + 4));
                            break;
                        case 2:
                            this.emptyMaskA = ((byte) (this.emptyMaskA + 2));
                            break;
                        case 3:
                            this.emptyMaskA = ((byte) (this.emptyMaskA + 1));
                            break;
                        case 4:
                            this.emptyMaskA = ((byte) (this.emptyMaskA + 16));
                            break;
                        default:
                            break;
                    }
                }
            }
            // After the mask query, open is done if mode is still 2. Any other mode means a
            // deposit is under way, and refreshDeposit must also succeed so that the counts
            // already taken are read in.
            if (i != 0) {
                switch (i) {
                    case 1102:
                        this.errorCodeExtended = 62101;
                        break;
                    case 1105:
                        this.errorCodeExtended = 62102;
                        break;
                    default:
                        this.errorCodeExtended = 62103;
                }
            } else if (this.mode == 2) {
                bool = true;
            } else if ((i = refreshDeposit()) != 0) {
                switch (i) {
                    case 1102:
                        this.errorCodeExtended = 62101;
                        break;
                    case 1105:
                        this.errorCodeExtended = 62102;
                        break;
                    default:
                        this.errorCodeExtended = 62103;
                }
            } else if (i != 0) {
                switch (i) {
                    case 1102:
                        this.errorCodeExtended = 62101;
                        break;
                    case 1105:
                        this.errorCodeExtended = 62102;
                        break;
                    default:
                        this.errorCodeExtended = 62103;
                }
            } else {
                bool = true;
            }
        }
        if (!bool) {
            return 1003;
        }
        // running must be true before the threads start. The monitor thread is created only for
        // unframed channels, yet readRunning is set in both cases.
        this.running = true;
        if (!this.channel.framed) {
            this.readThread = new NetMonitorThread(this);
            this.readThread.start();
        }
        this.readRunning = true;

        this.writeThread = new NetDataPollThread(this);
        this.writeThread.start();
        this.writeRunning = true;

        this.statusThread = new NetStatusPollThread(this);
        this.statusThread.start();
        // connected is set last, so public calls keep returning 1003 until all the threads have
        // been started.
        this.connected = Boolean.valueOf(true);
        return 0;
    }

    @Override
    public final int disconnect() {
        // Clears running, then joins the threads that open started, waiting at most 1000 ms for
        // each. Any exception from the joins is discarded, and the method returns 0 in every case.
        try {
            this.running = false;
            if (this.readThread != null) {
                this.readThread.join(1000L);
            }
            this.readRunning = false;
            this.writeThread.join(1000L);
            this.writeRunning = false;
            this.statusThread.join(1000L);
        } catch (Exception e) {
        }
        // The channel is released with the byte value 32 while it is alive. The reference is
        // dropped only if the channel reports that it is no longer alive afterwards.
        if (this.channel != null) {
            try {
                if (this.channel.isAlive()) {
                    this.channel.release((byte) 32);
                }
            } catch (Exception e) {
            }
            if (!this.channel.isAlive()) {
                this.channel = null;
            }
        }
        this.connected = Boolean.valueOf(false);

        return 0;
    }

    @Override
    public final void setDataListener(DataEventForwarder listener) {
        this.dataListener = listener;
    }

    @Override
    public final void setStatusListener(StatusEventForwarder listener) {
        this.statusListener = listener;
    }

    private byte[] readFrame() throws DeviceException {
        // Collects bytes for at most 1500 ms, pausing 50 ms between reads. A read shorter than
        // 1024 bytes ends the burst, and so does an empty read after data has arrived; a full
        // 1024-byte read keeps the loop going. The result may be empty.
        int i = 1024;
        int j = 0;
        byte[] chunk = new byte[i];
        byte[] received = new byte[0];
        long l1 = System.currentTimeMillis();
        long l2 = l1 + 1500L;
        do {
            try {
                int k;
                // Each successful read grows the buffer by copying the old bytes and the new chunk
                // into a fresh array of j bytes.
                if ((k = this.channel.read(chunk, i)) > 0) {
                    j += k;
                    byte[] merged = new byte[j];
                    System.arraycopy(received, 0, merged, 0,
                            received.length);
                    System.arraycopy(chunk, 0, merged,
                            received.length, k);
                    received = merged;
                }
                if (((k > 0) && (k < i)) || ((k == 0) && (j > 0))) {
                    break;
                }
            } catch (PortIoException e) {
                // Result 1009 becomes DeviceException 108. Result 1010 is ignored, so the loop
                // retries after the pause; any other result becomes 111.
                if (e.getResultCode() == 1009) {
                    throw new DeviceException(108);
                }
                if (e.getResultCode() != 1010) {
                    throw new DeviceException(111);
                }
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        } while (System.currentTimeMillis() < l2);

        if (this.channel.framed) {
            // strip the network framing: 0x7F 'D' 'T', 2-byte length, payload
            byte[] payload = new byte[0];
            j = 0;
            // The bound length - 4 keeps m + 4 inside the array while the five-byte prefix is
            // read.
            for (int m = 0; m < received.length - 4; m++) {
                if ((received[m] == 127)
                        && (received[(m + 1)] == 68)
                        && (received[(m + 2)] == 84)
                        ) {
                    // The block length is big-endian in the two bytes after the marker. Example:
                    // 7F 44 54 00 03 AA BB CC gives i = 3 and the payload AA BB CC.
                    i = ((received[(m + 3)] & 0xFF) << 8) + (received[(m + 4)] & 0xFF);
                    // A block whose declared length runs past the received bytes ends the scan,
                    // but complete blocks found before it are still returned.
                    if (i > received.length - m - 5) {
                        break;
                    }
                    m += 5;
                    j += i;
                    byte[] mergedPayload = new byte[j];
                    System.arraycopy(payload, 0, mergedPayload, 0,
                            payload.length);
                    System.arraycopy(received, m, mergedPayload,
                            payload.length, i);
                    payload = mergedPayload;
                    // Together with the loop's m++, this moves m to the first byte after the
                    // payload. Bytes outside marked blocks are dropped.
                    m += i - 1;
                }
            }
            received = payload;
        }
        return received;
    }

    // frame: 0xFF, length, address, payload..., XOR of length through payload
    private static int parseFrame(byte[] data, byte address, byte[][] payload) {
        // Finds the first frame whose 0xFF start byte has the wanted address two bytes later,
        // checks it, and returns its bytes from the address onward in payload[0]. The length byte
        // counts the address and the payload. Example: FF 03 01 08 13 19 has length 3, and 03 ^ 01
        // ^ 08 ^ 13 = 19 (all hex), so payload[0] becomes 01 08 13. An incomplete frame gives 0
        // with an empty payload, a bad checksum gives 1102, and empty input gives 1105.
        int i = 0;
        ByteBuilder packet = new ByteBuilder();

        int m = 0;

        payload[0] = new byte[m];
        if (data.length <= 0) {
            return 1105;
        }
        for (int j = 0; j < data.length; j++) {
            // A candidate needs at least three bytes from j. Only the first candidate is examined:
            // the loop breaks after it whether or not the frame was complete.
            if ((data.length - j >= 3)
                    && (data[j] == -1)
                    && (data[(j + 2)] == address)) {
                i = 0;
                // If fewer than the declared length plus the checksum byte have arrived, i stays 0
                // and the payload stays empty, which tells the caller to read more.
                if (data[(j + 1)] <= data.length - j - 3) {
                    byte k = 0;
                    for (m = j + 1; m < j + data[(j + 1)] + 2; m++) {
                        k ^= data[m];
                    }
                    if (k == data[m]) {
                        packet.append(data, j + 2, data[(j + 1)]);
                        payload[0] = packet.getBytes();
                    } else {
                        i = 1102;
                    }
                }
                break;
            }
        }
        // Pauses 50 ms before reporting an incomplete frame, so the caller's next read has time to
        // receive more bytes.
        if ((i == 0) && (payload[0].length == 0)) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }

        return i;
    }

    private int receiveResponse(byte address, byte[][] payload) {
        // Appends each read to one growing buffer and reparses the whole buffer, so a frame split
        // across reads is still found. It loops until a payload appears, parseFrame reports an
        // error, or a read returns nothing. A failed read returns 1102, and ending with no payload
        // returns 1105.
        int j = 0;
        ByteBuilder packet = new ByteBuilder();
        byte[] frame;
        int k = 0;
        payload[0] = new byte[k];
        do {
            try {
                frame = readFrame();
                k = frame.length;
            } catch (Exception e) {
                return 1102;
            }
            if (frame.length > 0) {
                packet.append(frame);
                j = parseFrame(packet.getBytes(), address, payload);
            }
        } while ((j == 0) && (k > 0) && (payload[0].length == 0));
        if (payload[0].length == 0) {
            j = 1105;
        }
        return j;
    }

    private int transmit(byte[] command, byte[][] response) {
        // Sends one command and waits for the reply whose address byte equals command[2]. Any
        // failure while sending is caught by the outer handler and returned as 1102, so the
        // DeviceException codes chosen inside never reach the caller.
        int j = 0;
        byte k = command[2];
        
        response[0] = new byte[0];
        try {
            ByteBuilder packet = new ByteBuilder();
            if (command == null) {
                throw new DeviceException(1101);
            }
            try {
                // On a framed channel the command is preceded by Device.FRAME_HEADER and a
                // four-byte header: the command length big-endian, then the byte values 68 and 48.
                if (this.channel.framed) {
                    packet.append(Device.FRAME_HEADER);
                    byte[] header = new byte[4];
                    header[0] = ((byte) (command.length >> 8));
                    header[1] = ((byte) command.length);
                    header[2] = 68;
                    header[3] = 48;
                    packet.append(header);
                }
                packet.append(command);
                this.channel.enqueue(packet.getBytes());
            } catch (PortIoException e) {
                if (e.getResultCode() == 1009) {
                    throw new DeviceException(108);
                }
                if (e.getResultCode() == 1010) {
                    throw new DeviceException(112);
                }
                throw new DeviceException(111);
            }
        } catch (Exception e) {
            return 1102;
        }
        // The 50 ms pause gives the device time to answer before the first read; a successful
        // reply is followed by a further 2 ms.
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
        if ((j = receiveResponse(k, response)) == 0) {
            try {
                Thread.sleep(2L);
            } catch (Exception e) {
            }
        }

        return j;
    }

    private int sendAndCheck(byte[] command, byte[][] response) {
        // Works like transmit but also rejects a reply whose first byte after the address has
        // either of its top two bits set, returning 1302. Example: 0x41 & 0xC0 = 0x40, so a reply
        // with 0x41 there fails. Most operations then test byte 2 of the reply for an expected
        // state.
        int j = 0;
        response[0] = new byte[0];
        if (((j = transmit(command, response)) == 0)
                && ((response[0][1] & 0xC0) != 0)) {
            j = 1302;
        }

        return j;
    }

    final void setStatus(int powerStatus) {
        // Queues the power code only when it changes, so repeated updateStatus calls with the same
        // outcome produce one event.
        if (this.powerState != powerStatus) {
            this.powerState = powerStatus;
            queueStatus(this.powerState);
        }
    }

    final void handleCommError() {
        // The value 2002 makes every public operation that checks powerState return 1102 until
        // updateStatus next records 2001 or 2003.
        setStatus(2002);
    }

    private void setDepositStatus(int depositStatus) {
        // Records the deposit state without queueing an event; the values used in this class are 1
        // to 5.
        if (this.mode != depositStatus) {
            this.mode = depositStatus;
            new StringBuilder("計数状態(DepositStatus)プロパティ更新：").append(this.mode);
        }
    }

    private void updateStatus(Boolean checkStatusWait, Boolean checkCountWait) {
        // Decodes the cached frames into the inherited state fields and queues one event for each
        // value that changed. A frame pair is decoded only when both of its frames have more than
        // 7 bytes, so callers clear one pair to have it skipped. checkStatusWait and
        // checkCountWait choose which pair may set the wait condition.
        int j = 0;
        int k = 0;
        int m = 0;
        // Starts at 2001 and becomes 2003 when any of the fault bits tested below is set in either
        // pair.
        int n = 2001;
        boolean bool = false;
        if ((this.statusFrame1.length > 7) && (this.statusFrame2.length > 7)) {
            byte b1 = this.statusFrame1[1];
            byte b2 = this.statusFrame1[2];
            byte b3 = this.statusFrame1[3];
            byte b4 = this.statusFrame1[4];
            byte b5 = this.statusFrame1[5];
            byte b6 = this.statusFrame1[6];
            byte b7 = this.statusFrame1[7];
            byte b8 = this.statusFrame2[1];
            byte b9 = this.statusFrame2[2];
            byte b10 = this.statusFrame2[3];
            byte b11 = this.statusFrame2[4];
            byte b12 = this.statusFrame2[5];
            byte b13 = this.statusFrame2[6];
            byte b14 = this.statusFrame2[7];
            // Bit 0x10 of byte 1, bit 0x01 of byte 2, or byte 2 masked with 0x3E equal to 16, in
            // either frame, raises the power code to 2003. Example: byte 2 = 0x11 masks to 0x10 =
            // 16 and also has bit 0 set, so two tests fire.
            if (((b1 & 0x10) != 0) || ((b8 & 0x10) != 0)) {
                n = 2003;
            }
            if (((b2 & 0x1) != 0) || ((b9 & 0x1) != 0)) {
                n = 2003;
            }
            if (((b2 & 0x3E) == 16) || ((b9 & 0x3E) == 16)) {
                n = 2003;
            }
            if ((checkStatusWait.booleanValue())
                    && (((b3 & 0x2) != 0) || ((b10 & 0x2) != 0))) {
                bool = true;
            }
            // Byte 4 gives the full code 21 and byte 5 gives 22, and 21 wins when both apply.
            // statusFrame1 is masked with emptyMaskA and statusFrame2 with 0xBF, which is every
            // bit except 0x40.
            if ((((b4 & this.emptyMaskA) != 0) || ((b11 & 0xBF) != 0))) {
                k = 21;
            }

            if ((((b5 & this.emptyMaskA) != 0) || ((b12 & 0xBF) != 0))
                    && (k == 0)) {
                k = 22;
            }

            // Byte 6 masked with 0xF8, or byte 7 masked with 0xCF, marks an error: the power code
            // becomes 2003 and the error code 31.
            if (((b6 & 0xF8) != 0) || ((b13 & 0xF8) != 0)) {
                n = 2003;
                m = 31;
            }
            if (((b7 & 0xCF) != 0) || ((b14 & 0xCF) != 0)) {
                n = 2003;
                m = 31;
            }
            // A change queues the new code, or 23 when the code drops back to 0. When the status
            // frames were skipped, fullStatus keeps its old value.
            int fullStatus = k;
            if (this.fullStatus != fullStatus) {
                this.fullStatus = fullStatus;
                if (this.fullStatus == 0) {
                    this.queueStatus(23);
                } else {
                    this.queueStatus(fullStatus);
                }
                new StringBuilder("フル状態(FullStatus)プロパティ更新＋イベント通知：").append(this.fullStatus);
            }
        }
        if ((this.countFrame1.length > 7) && (this.countFrame2.length > 7)) {
            byte b1 = this.countFrame1[1];
            byte b2 = this.countFrame1[2];
            byte b3 = this.countFrame1[3];
            byte b4 = this.countFrame1[4];
            byte b5 = this.countFrame1[5];
            byte b6 = this.countFrame1[6];
            byte b7 = this.countFrame1[7];
            byte b8 = this.countFrame2[1];
            byte b9 = this.countFrame2[2];
            byte b10 = this.countFrame2[3];
            byte b11 = this.countFrame2[4];
            byte b12 = this.countFrame2[5];
            byte b13 = this.countFrame2[6];
            byte b14 = this.countFrame2[7];
            if (((b1 & 0x10) != 0) || ((b8 & 0x10) != 0)) {
                n = 2003;
            }
            if (((b2 & 0x1) != 0) || ((b9 & 0x1) != 0)) {
                n = 2003;
            }
            if (((b2 & 0x3E) == 16) || ((b9 & 0x3E) == 16)) {
                n = 2003;
            }
            if ((checkCountWait.booleanValue())
                    && (((b3 & 0x10) != 0) || ((b10 & 0x10) != 0))) {
                bool = true;
            }
            // The empty test combines the mask built in open with the configured mask. Example:
            // emptyMaskA 13 (0b1101) AND emptyMaskB 7 (0b0111) gives 5 (0b0101), so only bits 0
            // and 2 of the first unit's byte 4 count; the second unit's byte 4 is masked with
            // emptyMaskC.
            if (((b4 & (byte) (this.emptyMaskA & this.emptyMaskB)) != 0)
                    || ((b11 & this.emptyMaskC) != 0)) {
                j = 11;
            }
            // Near-empty (12) is tested on byte 5 with the near-empty masks, and only when the
            // empty code 11 was not set.
            if ((((b5 & (byte) (this.emptyMaskA & this.nearEmptyMaskB)) != 0) || ((b12 & this.nearEmptyMaskC) != 0))
                    && (j == 0)) {
                j = 12;
            }

            if (((b6 & 0xF8) != 0) || ((b13 & 0xF8) != 0)) {
                n = 2003;
                m = 31;
            }
            // Nothing here clears the flag again, so it stays set once set.
            if ((b13 & 0x1) != 0) {
                this.collectFlag = true;
            }
            // Count frames mask byte 7 with 0x6F, where status frames use 0xCF.
            if (((b7 & 0x6F) != 0) || ((b14 & 0x6F) != 0)) {
                n = 2003;
                m = 31;
            }
            int deviceStatus = j;
            // When the empty code clears to 0, deviceStatus falls back to the error code in
            // deviceStatusB if one is set, or else to 0, but only when deviceStatus was 11 or the
            // previous empty code was 12. A non-zero code replaces deviceStatus at once. The event
            // is 13 for a return to 0, and otherwise the code itself.
            if (this.deviceStatusA != deviceStatus) {
                if (deviceStatus == 0) {
                    if ((this.deviceStatus == 11)
                            || (this.deviceStatusA == 12)) {
                        if (this.deviceStatusB != 0) {
                            this.deviceStatus = this.deviceStatusB;
                        } else {
                            this.deviceStatus = deviceStatus;
                        }
                    }
                } else {
                    this.deviceStatus = deviceStatus;
                }
                this.deviceStatusA = deviceStatus;
                if (this.deviceStatusA == 0) {
                    this.queueStatus(13);
                } else {
                    this.queueStatus(deviceStatus);
                }

                new StringBuilder("デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：")
                        .append(this.deviceStatus);
            }
        }
        // This runs even when both pairs were skipped. In that case n is still 2001, and that is
        // the value setStatus records.
        setStatus(n);
        int errorStatus = m;
        // Error 31 overrides deviceStatus. When the error clears, deviceStatus goes back to the
        // current empty code, or to 0 if there is none. Event 32 marks the clearing and 31 marks
        // the error.
        if (this.deviceStatusB != errorStatus) {
            if (errorStatus == 31) {
                this.deviceStatus = errorStatus;
            } else if (this.deviceStatusB == 31) {
                if (this.deviceStatusA != 0) {
                    this.deviceStatus = this.deviceStatusA;
                } else {
                    this.deviceStatus = errorStatus;
                }
            }
            this.deviceStatusB = errorStatus;
            if (this.deviceStatusB == 0) {
                this.queueStatus(32);
            } else {
                this.queueStatus(errorStatus);
            }
            new StringBuilder("デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：")
                    .append(this.deviceStatus);
        }
        // Only the pair the caller allowed can set the wait flag, so a call with both arguments
        // false clears it. Event 101 is queued when the flag turns on and 102 when it turns off.
        boolean waiting = bool;
        if (this.cassetteWait.booleanValue() != waiting) {
            this.cassetteWait = Boolean.valueOf(waiting);
            if (this.cassetteWait.booleanValue()) {
                this.queueStatus(101);
            } else {
                this.queueStatus(102);
            }
            new StringBuilder("抜き取り待ち状態更新：").append(this.cassetteWait);
        }
    }

    final int queryDeviceStatus() {
        // Reads status frames from units 1 and 4, then count frames through queryStatus, and
        // decodes them with only the count-side wait check. When mode is 2 and bit 0 of byte 1 is
        // set in either count frame, mode moves to 1. Returns the first failing call's code.
        int j = 0;
        byte[] firstCommand = {-1, 3, 1, 4, 3, 5};
        byte[] secondCommand = {-1, 3, 4, 4, 3, 0};

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        this.statusFrame1 = new byte[0];
        this.statusFrame2 = new byte[0];
        // Both frames are stored only if both sends succeed, so a half-successful query leaves
        // both empty.
        if ((j = sendAndCheck(firstCommand, firstResponse)) == 0) {
            if ((j = sendAndCheck(secondCommand, secondResponse)) == 0) {
                this.statusFrame1 = firstResponse[0];
                this.statusFrame2 = secondResponse[0];
            }
        }
        if (j != 0) {
            return j;
        }

        if ((j = queryStatus()) != 0) {
            return j;
        }

        updateStatus(Boolean.valueOf(false), Boolean.valueOf(true));

        byte b1 = this.countFrame1.length > 1 ? this.countFrame1[1] : 0;
        byte b2 = this.countFrame2.length > 1 ? this.countFrame2[1] : 0;
        if ((this.mode == 2) && (((b1 & 0x1) == 1) || ((b2 & 0x1) == 1))) {
            setDepositStatus(1);

        }

        return j;

    }

    final int refreshDeposit() {
        // Reads the deposit totals from units 1 and 4, which also refreshes the status frames,
        // then the count frames, and decodes them with only the status-side wait check. If mode is
        // anything but 2 and bit 0 of byte 1 is clear in both count frames, the deposit counts as
        // ended and mode returns to 2.
        int j = 0;
        if ((j = readDepositCounts()) != 0) {
            return j;
        }
        if ((j = queryStatus()) != 0) {
            return j;
        }
        updateStatus(Boolean.valueOf(true), Boolean.valueOf(false));
        byte b1 = this.countFrame1.length > 1 ? this.countFrame1[1] : 0;
        byte b2 = this.countFrame2.length > 1 ? this.countFrame2[1] : 0;
        if ((this.mode != 2) && (((b1 & 0x1) != 1) && ((b2 & 0x1) != 1))) {
            setDepositStatus(2);
            return j;
        }
        new StringBuilder("DepositAmount: ").append(this.depositAmount);
        new StringBuilder("DepositCounts: ").append(this.depositCounts);
        return j;
    }

    final int readDepositStatus() {
        // The status frames are cleared so updateStatus decodes only the count pair. While either
        // count frame still has byte 2 masked with 0x3E equal to 20, depositPending is left alone;
        // otherwise checkEmptyState must succeed before it is cleared. Example: byte 2 = 0x15
        // masks to 0x14 = 20, so the unit is still busy.
        int j = 0;
        this.statusFrame1 = new byte[0];
        this.statusFrame2 = new byte[0];
        if ((j = queryCounts()) != 0) {
            return j;
        }

        updateStatus(Boolean.valueOf(false), Boolean.valueOf(true));
        byte b1 = this.countFrame1.length > 2 ? this.countFrame1[2] : 0;
        byte b2 = this.countFrame2.length > 2 ? this.countFrame2[2] : 0;
        
        if (((b1 & 0x3E) != 20) && ((b2 & 0x3E) != 20)) {
            if ((j = checkEmptyState()) != 0) {
                return j;
            }
            this.depositPending = false;
        }
        return j;
    }

    private int ensureCounted() {
        // Refreshes cashCounts, cashCounts2 and discrepancy through readCashCounts2 and returns
        // its code unchanged.
        int j = readCashCounts2();

        if (j != 0) {
            return j;
        }
        return j;
    }

    private int checkDeposit(boolean collecting) {
        // Starts an operation on unit 0 and then on unit 13, and each reply needs byte 2 masked
        // with 0x3E equal to 32. When collecting is true, unit 13's command carries 48 in byte 4
        // instead of 32, with its checksum changed to match.
        byte[] firstCommand = {-1, 3, 0, 0, 48, 51};
        byte[] secondCommand = {-1, 3, 13, 0, 32, 46};
        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];

        if (collecting) {
            secondCommand = new byte[] {-1, 3, 13, 0, 48, 62};
        }

        int j = 0;
        if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
            return j;
        }
        if ((firstResponse[0][2] & 0x3E) != 32) {
            return 1302;
        }
        // If unit 13 refuses with 1302 or reports the wrong state, a stop command goes to unit 0,
        // its result ignored, and 1302 is returned. Any other send failure returns its own code
        // without that stop.
        if (((j = sendAndCheck(secondCommand, secondResponse)) == 1302)
                || ((j == 0) && ((secondResponse[0][2] & 0x3E) != 32))) {
            byte[] stopCommand = {-1, 3, 0, 5, 0, 6};
            sendAndCheck(stopCommand, firstResponse);
            return 1302;
        }
        return j;
    }

    private int readDenominations(DenominationCounter counts) {
        // Writes the requested counts to both units: four bill counts in a 14-byte frame for unit
        // 0 (byte 2 left 0) and six coin counts in an 18-byte frame for unit 13. Each count takes
        // two BCD bytes, hundreds pair first, so only 0 to 9999 survive: 1234 becomes 0x12, 0x34,
        // and 12345 would wrap to 2345. The bills go in the order 10000, 5000, 1000, 2000. Both
        // replies must show state 18 under mask 0x3E, or the result is 1302.
        int j = 0;
        byte[] firstCommand = new byte[12 + 2];
        firstCommand[0] = -1;
        firstCommand[1] = 11;
        firstCommand[3] = 1;
        byte[] secondCommand = new byte[16 + 2];
        secondCommand[0] = -1;
        secondCommand[1] = 15;
        secondCommand[2] = 13;
        secondCommand[3] = 1;
        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        byte[] billCounts = new byte[8];
        byte[] coinCounts = new byte[12];
        billCounts[0] = toBcd(counts.getCount(10000) % 10000 / 100);
        billCounts[1] = toBcd(counts.getCount(10000) % 100);
        billCounts[2] = toBcd(counts.getCount(5000) % 10000 / 100);
        billCounts[3] = toBcd(counts.getCount(5000) % 100);
        billCounts[4] = toBcd(counts.getCount(1000) % 10000 / 100);
        billCounts[5] = toBcd(counts.getCount(1000) % 100);
        billCounts[6] = toBcd(counts.getCount(2000) % 10000 / 100);
        billCounts[7] = toBcd(counts.getCount(2000) % 100);
        coinCounts[0] = toBcd(counts.getCount(500) % 10000 / 100);
        coinCounts[1] = toBcd(counts.getCount(500) % 100);
        coinCounts[2] = toBcd(counts.getCount(100) % 10000 / 100);
        coinCounts[3] = toBcd(counts.getCount(100) % 100);
        coinCounts[4] = toBcd(counts.getCount(50) % 10000 / 100);
        coinCounts[5] = toBcd(counts.getCount(50) % 100);
        coinCounts[6] = toBcd(counts.getCount(10) % 10000 / 100);
        coinCounts[7] = toBcd(counts.getCount(10) % 100);
        coinCounts[8] = toBcd(counts.getCount(5) % 10000 / 100);
        coinCounts[9] = toBcd(counts.getCount(5) % 100);
        coinCounts[10] = toBcd(counts.getCount(1) % 10000 / 100);
        coinCounts[11] = toBcd(counts.getCount(1) % 100);
        for (int i = 0; i < billCounts.length; i++) {
            firstCommand[(5 + i)] = billCounts[i];
        }
        for (int i = 0; i < coinCounts.length; i++) {
            secondCommand[(5 + i)] = coinCounts[i];
        }
        // The checksum is filled in last, after every data byte is in place, because it covers the
        // bytes from the length through the payload.
        firstCommand[(firstCommand.length - 1)] = xorChecksum(firstCommand);
        secondCommand[(secondCommand.length - 1)] = xorChecksum(secondCommand);
        if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
            return j;
        }
        if ((j = sendAndCheck(secondCommand, secondResponse)) != 0) {
            return j;
        }
        if (((firstResponse[0][2] & 0x3E) != 18)
                || ((secondResponse[0][2] & 0x3E) != 18)) {
            return 1302;
        }
        return j;
    }

    private int checkStatusBits(byte status1, byte status2) {
        // Each unit whose byte 2 masked with 0x0E equals 2 is sent its command and must answer
        // state 20; a unit in any other state is skipped. If neither unit matches, the method
        // returns 0 with no I/O. Example: a status byte 0x22 masks to 2, which triggers the send.
        int j = 0;
        byte[] firstCommand = {-1, 3, 0, 2, 0, 1};
        byte[] secondCommand = {-1, 3, 13, 2, 0, 12};

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        if ((status1 & 0xE) == 2) {
            if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
                return j;
            }
            if ((firstResponse[0][2] & 0x3E) != 20) {
                return 1302;
            }
        }
        if ((status2 & 0xE) == 2) {
            if ((j = sendAndCheck(secondCommand, secondResponse)) != 0) {
                return j;
            }
            if ((secondResponse[0][2] & 0x3E) != 20) {
                return 1302;
            }
        }
        return j;
    }

    private int readDepositCounts() {
        // Reads units 1 and 4 into the status frames, updates mode from them, and parses the
        // deposited counts and total when a unit reports counting. In mode 3 it stores the frames
        // and returns before touching mode or counts.
        byte[] firstCommand = {-1, 3, 1, 4, 0, 6};
        byte[] secondCommand = {-1, 3, 4, 4, 0, 3};

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        int j = 0;
        String str1 = "";
        String str2;
        int k;
        DenominationCounter denominations = new DenominationCounter();
        this.statusFrame1 = new byte[0];
        this.statusFrame2 = new byte[0];
        if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
            return j;
        }
        if ((j = sendAndCheck(secondCommand, secondResponse)) != 0) {
            return j;
        }
        this.statusFrame1 = firstResponse[0];
        this.statusFrame2 = secondResponse[0];
        if (this.mode == 3) {
            return j;
        }
        byte b1 = this.statusFrame1.length > 2 ? this.statusFrame1[2] : 0;
        byte b2 = this.statusFrame2.length > 2 ? this.statusFrame2[2] : 0;
        // Byte 2 masked with 0x3E equal to 18 on either unit moves mode to 4. Otherwise modes 4
        // and 5 go back to 1. An active error code 31 then forces mode 5 over both.
        if (((b1 & 0x3E) == 18) || ((b2 & 0x3E) == 18)) {
            setDepositStatus(4);
        } else if ((this.mode == 4) || (this.mode == 5)) {
            setDepositStatus(1);
        }

        if (this.deviceStatusB == 31) {
            setDepositStatus(5);
        }

        // Counts are parsed only when a unit's byte 2 masked with 0x0E equals 2; in every other
        // case the cached totals stay as they are.
        if (((b1 & 0xE) != 2) && ((b2 & 0xE) != 2)) {
            return j;
        }
        // Each denomination is a two-byte BCD field. Unit 1 offsets 12, 14, 16 and 18 hold 10000,
        // 5000, 1000 and 2000, and unit 4 offsets 12 to 22 hold 500, 100, 50, 10, 5 and 1. A reply
        // too short for these offsets throws, which yields 1104.
        try {
            byte[] digits = new byte[2];
            System.arraycopy(firstResponse[0], 12, digits, 0, 2);
            int m = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 14, digits, 0, 2);
            int n = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 16, digits, 0, 2);
            int i1 = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 18, digits, 0, 2);

            int i2 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 12, digits, 0, 2);
            int i3 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 14, digits, 0, 2);
            int i4 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 16, digits, 0, 2);

            int i5 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 18, digits, 0, 2);
            int i6 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 20, digits, 0, 2);
            int i7 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 22, digits, 0, 2);
            int i8 = bcdToInt(digits);
            str2 = str1 + "1:" + String.valueOf(i8);
            str2 = str2 + ",5:" + String.valueOf(i7);
            str2 = str2 + ",10:" + String.valueOf(i6);
            str2 = str2 + ",50:" + String.valueOf(i5);
            str2 = str2 + ",100:" + String.valueOf(i4);
            str2 = str2 + ",500:" + String.valueOf(i3);
            str2 = str2 + ";1000:" + String.valueOf(i1);

            str2 = str2 + ",2000:" + String.valueOf(i2);
            str2 = str2 + ",5000:" + String.valueOf(n);
            str2 = str2 + ",10000:" + String.valueOf(m);
            denominations.loadCounts(str2);
            // The total weights each count by its face value. Example: one 10000 and three 100
            // give 10000 + 300 = 10300.
            k = 0;
            k = k + denominations.getCount(10000) * 10000;
            k = k + denominations.getCount(5000) * 5000;
            k = k + denominations.getCount(2000) * 2000;
            k = k + denominations.getCount(1000) * 1000;

            k = k + denominations.getCount(500) * 500;
            k = k + denominations.getCount(100) * 100;
            k = k + denominations.getCount(50) * 50;
            k = k + denominations.getCount(10) * 10;
            k = k + denominations.getCount(5) * 5;
            k = k + denominations.getCount(1);
        } catch (Exception e) {
            return 1104;
        }
        // Totals are replaced, and a record queued, only when the new string differs from the
        // cached one, so polling an unchanged deposit queues nothing. In mode 2 the cache is still
        // updated but no record is queued.
        if (!this.depositCounts.equals(str2)) {
            this.depositAmount = k;
            this.depositCounts = str2;
            if (this.mode != 2) {
                synchronized (this.depositDataQueue) {
                    this.depositDataQueue.add(new ResultCodeA(k, str2));
                }
            }
            new StringBuilder("DepositAmount: ").append(this.depositAmount);
            new StringBuilder("DepositCounts: ").append(this.depositCounts);
        }
        return j;
    }

    private int queryCounts() {
        // Reads units 0 and 13 into the count frames. The commands differ from queryStatus only in
        // byte 4 (0 here, 1 there) and in the checksum. Both frames are cleared first and stored
        // only when both sends succeed.
        byte[] firstCommand = {-1, 3, 0, 4, 0, 7};
        byte[] secondCommand = {-1, 3, 13, 4, 0, 10};

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        int j = 0;
        this.countFrame1 = new byte[0];
        this.countFrame2 = new byte[0];
        if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
            return j;
        }
        if ((j = sendAndCheck(secondCommand, secondResponse)) != 0) {
            return j;
        }
        this.countFrame1 = firstResponse[0];
        this.countFrame2 = secondResponse[0];
        return j;
    }

    private int queryStatus() {
        // Uses the same pattern as queryCounts with byte 4 set to 1. queryDeviceStatus and
        // refreshDeposit read bit 0 of byte 1 from the frames it stores.
        byte[] firstCommand = {-1, 3, 0, 4, 1, 6};
        byte[] secondCommand = {-1, 3, 13, 4, 1, 11};

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        int j = 0;
        this.countFrame1 = new byte[0];
        this.countFrame2 = new byte[0];
        if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
            return j;
        }
        if ((j = sendAndCheck(secondCommand, secondResponse)) != 0) {
            return j;
        }
        this.countFrame1 = firstResponse[0];
        this.countFrame2 = secondResponse[0];
        return j;
    }

    private int checkEmptyState() {
        // Sends to units 0 and 13, and both replies need byte 2 masked with 0x3D equal to 32.
        // Unlike 0x3E, the mask 0x3D keeps bit 0 and drops bit 1: 0x22 passes as 0x20, while 0x21
        // stays 0x21 and fails.
        byte[] firstCommand = {-1, 3, 0, 5, 0, 6};
        byte[] secondCommand = {-1, 3, 13, 5, 0, 11};

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        int j = 0;
        if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
            return j;
        }
        if ((j = sendAndCheck(secondCommand, secondResponse)) != 0) {
            return j;
        }
        if ((((firstResponse[0][2] & 0x3D) != 32)
                || ((secondResponse[0][2] & 0x3D) != 32))) {
            return 1302;
        }
        return j;
    }

    private int setClock(String timestamp)
{
        // Takes the 12-digit text that timeSet passes in and packs each two-digit field into one
        // BCD byte, for example "45" into 0x45. The frame goes to unit 4, and its length byte 9
        // counts the address, two command bytes and six fields. A non-numeric field gives 1101,
        // and the reply must show 40 under mask 0x3D.
        byte[] command = new byte[6 + 6];
        command[0] = -1;
        command[1] = 9;
        command[2] = 4;
        command[3] = 2 + 4;
        command[4] = ((byte) (8 + 8));
        byte[][] response = new byte[1][0];
        try {
            command[5] = toBcd(Integer.parseInt(timestamp.substring(0, 2)));
            command[6] = toBcd(Integer.parseInt(timestamp.substring(2, 4)));

            command[7] = toBcd(Integer.parseInt(timestamp.substring(4,6)));
            command[8] = toBcd(Integer.parseInt(timestamp.substring(6,8)));
            command[9] = toBcd(Integer.parseInt(timestamp.substring(8,10)));
            command[10] = toBcd(Integer.parseInt(timestamp.substring(10,12)));
        } catch (Exception e) {
            return 1101;
        }
        command[(command.length - 1)] = xorChecksum(command);
        int j = 0;
        if ((j = sendAndCheck(command, response)) != 0) {
            return j;
        }
        if ((response[0][2] & 0x3D) != 40) {
            return 1302;
        }
        return j;
    }

    private int readCashCounts2()
{
        // Reads two count sets from units 0 and 13 as two-byte BCD fields at odd offsets starting
        // at 7. Unit 0 offsets 7, 9, 11 and 13 give the first set's 10000, 5000, 1000 and 2000,
        // and offsets 15 to 21 give the second set's. Unit 13 offsets 7 to 17 give the first set's
        // 500 down to 1, and offsets 19 to 29 give the second set's. A short reply gives 1104.
        int j = 0;
        byte[] firstCommand = {-1, 3, 0, 8, 33, 42};
        byte[] secondCommand = {-1, 3, 13, 8, 33, 39};

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
            return j;
        }
        if ((j = sendAndCheck(secondCommand, secondResponse)) != 0) {
            return j;
        }
        try {
            byte[] digits = new byte[2];
            String str1 = "";
            String str2 = "";

            System.arraycopy(firstResponse[0], 7, digits, 0, 2);
            int k1 = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 9, digits, 0, 2);
            int k2 = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 11, digits, 0, 2);
            int k3 = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 13, digits, 0, 2);
            int m = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 15, digits, 0, 2);
            int n = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 17, digits, 0, 2);
            int i1 = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 19, digits, 0, 2);
            int i2 = bcdToInt(digits);
            System.arraycopy(firstResponse[0], 21, digits, 0, 2);
            int i3 = bcdToInt(digits);
            byte b1 = firstResponse[0][23];

            System.arraycopy(secondResponse[0], 7, digits, 0, 2);
            int i4 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 9, digits, 0, 2);
            int i5 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 11, digits, 0, 2);
            int i6 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 13, digits, 0, 2);
            int i7 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 15, digits, 0, 2);
            int i8 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 17, digits, 0, 2);
            int i9 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 19, digits, 0, 2);
            int i10 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 21, digits, 0, 2);
            int i11 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 23, digits, 0, 2);
            int i12 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 25, digits, 0, 2);
            int i13 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 27, digits, 0, 2);
            int i14 = bcdToInt(digits);
            System.arraycopy(secondResponse[0], 29, digits, 0, 2);
            int i15 = bcdToInt(digits);
            byte b2 = secondResponse[0][31];
            String str3 = str1 + "1:" + String.valueOf(i9);
            str3 = str3 + ",5:" + String.valueOf(i8);
            str3 = str3 + ",10:" + String.valueOf(i7);
            str3 = str3 + ",50:" + String.valueOf(i6);
            str3 = str3 + ",100:" + String.valueOf(i5);

            str3 = str3 + ",500:" + String.valueOf(i4);
            str3 = str3 + ";1000:" + String.valueOf(k3);
            str3 = str3 + ",2000:" + String.valueOf(m);
            str3 = str3 + ",5000:" + String.valueOf(k2);
            str3 = str3 + ",10000:" + String.valueOf(k1);

            str2 = str2 + "1:" + String.valueOf(i15);
            str2 = str2 + ",5:" + String.valueOf(i14);
            str2 = str2 + ",10:" + String.valueOf(i13);
            str2 = str2 + ",50:" + String.valueOf(i12);
            str2 = str2 + ",100:" + String.valueOf(i11);

            str2 = str2 + ",500:" + String.valueOf(i10);
            str2 = str2 + ";1000:" + String.valueOf(i2);
            str2 = str2 + ",2000:" + String.valueOf(i3);

            str2 = str2 + ",5000:" + String.valueOf(i1);
            str2 = str2 + ",10000:" + String.valueOf(n);

            boolean bool = b1 + b2 > 0 ? true : false;
            // The three fields are assigned only after every offset has been read, so a short
            // reply leaves the previous counts and flag in place.
            this.cashCounts.loadCounts(str3);
            this.cashCounts2.loadCounts(str2);
            this.discrepancy = bool;
            new StringBuilder("Counts: ").append(str3);
            new StringBuilder("Counts2: ").append(str2);
            new StringBuilder("Discrepancy: ").append(bool);
        } catch (Exception e) {
            return 1104;
        }
        return j;
    }

    private int checkRestartState()
{
    // Sends to units 1 and 4, and both replies need 40 under mask 0x3D. beginDeposit, supply and
    // restartDeposit all finish through this check.
    byte[] firstCommand = {-1, 3, 1, 15, 0, 13};
    byte[] secondCommand = {-1, 3, 4, 15, 0, 8};

    byte[][] firstResponse = new byte[1][0];
    byte[][] secondResponse = new byte[1][0];
    int j = 0;
    if ((j = sendAndCheck(firstCommand, firstResponse)) != 0) {
        return j;
    }
    if ((j = sendAndCheck(secondCommand, secondResponse)) != 0) {
        return j;
    }
    if ((((firstResponse[0][2] & 0x3D) != 40)
                || ((secondResponse[0][2] & 0x3D) != 40))) {
        return 1302;
    }
    return j;
}

private int checkErrors() {
    // This precondition is shared by most public operations. An active error code 31 gives 1305
    // and a pending wait gives 1304; both come from state cached by updateStatus, not from a new
    // query.
    if (this.deviceStatusB == 31) {
        return 1305;
    }
    if (this.cassetteWait.booleanValue()) {
        return 1304;
    }
    return 0;
}

// XOR of every byte between the leading 0xFF and the checksum byte
private static byte xorChecksum(byte[] command) {
    byte d = 0;
    // Matches the check in parseFrame: for FF 03 01 08 13 19 (hex) the result is 0x19, the last
    // byte.
    for (int i = 1; i < command.length - 1; i++) {
        d = (byte) (d ^ command[i]);
    }
    return d;
}

private static int bcdToInt(byte[] digits) {
    // Reads four packed decimal digits, most significant first. Example: 0x12, 0x34 give 1000 +
    // 200 + 30 + 4 = 1234.
    return (digits[1] & 0xF) + (digits[1] & 0xF0) / 16 * 10 + (digits[0] & 0xF) * 100 + (digits[0] & 0xF0) / 16 * 1000;
}

private static byte toBcd(int value) {
    // Packs the two lowest decimal digits of value into one byte: 57 gives 0x57 and 123 gives
    // 0x23, so callers split larger numbers into pairs first.
    return (byte) (byte) (value % 10 + (value % 100 / 10 << 4));
}

private int dispenseDenominations(DenominationCounter counts) {
    // Starts units 0 and 13, stopping unit 0 if unit 13 refuses, refreshes the cash counts, writes
    // the requested counts, and then waits for the dispense to finish. dispenseCash,
    // dispenseChange and endDeposit call it while they hold channel.lock.
    int j = 0;

    byte[] firstCommand = {-1, 3, 0, 0, 16, 19};
    byte[] secondCommand = {-1, 3, 13, 0, 16, 30};
        byte[][] firstResponse = new byte[1][0];
    byte[][] secondResponse = new byte[1][0];
    if ((j = this.sendAndCheck(firstCommand, firstResponse)) == 0) {
        if ((firstResponse[0][2] & 0x3E) != 32) {
            j = 1302;
        } else if (((j = this.sendAndCheck(secondCommand, secondResponse)) == 1302)
                || ((j == 0) && ((secondResponse[0][2] & 0x3E) != 32))) {
            byte[] stopCommand = {-1, 3, 0, 5, 0, 6};
            this.sendAndCheck(stopCommand, firstResponse);
            j = 1302;
        }
    }
    if (j != 0) {
        return j;
    }
    if ((j = readCashCounts2()) != 0) {
        return j;
    }

    if ((j = readDenominations(counts)) != 0) {
        return j;
    }
    // The status frames are cleared so that updateStatus in the loop below decodes only the count
    // frames.
    this.statusFrame1 = new byte[0];

    this.statusFrame2 = new byte[0];
    // Polls every 100 ms for as long as either unit shows state 18 under mask 0x3E; the loop ends
    // only when that state changes or a query fails.
    do {
        if ((j = queryCounts()) != 0) {
            return j;
        }
        updateStatus(Boolean.valueOf(false), Boolean.valueOf(false));
        byte i = this.countFrame1.length > 2 ? this.countFrame1[2] : 0;
        byte i2 = this.countFrame2.length > 2 ? this.countFrame2[2] : 0;
        
        if (((i & 0x3E) == 18) || ((i2 & 0x3E) == 18)) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        } else {
            if ((j = checkStatusBits(i, i2)) != 0) {
                return j;
            }
            break;
        }
    } while (true);
    // The flag is set before the final status read. readDepositStatus clears it if the units have
    // left state 20; otherwise it stays set.
    this.depositPending = true;
    try {
        // 200 ms pauses come before and after the final read, and readDepositStatus's result
        // becomes the method's result.
        Thread.sleep(200L);
    } catch (Exception e) {
    }
    j = readDepositStatus();
    try {
        Thread.sleep(200L);
    } catch (Exception e) {
    }
    return j;
    }

@Override
public final int beginDeposit() {
    // Valid only in mode 2. It starts units 1 and 4, each needing state 32, then requires
    // checkRestartState to succeed, after which mode moves to 1.
    int i = 0;
    // Most public operations begin with the same guards in this order: connection (1003),
    // communication failure 2002 (1102), then checkErrors.
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((i = checkErrors()) != 0) {
        return i;
    }
    if (this.mode != 2) {
        return 1302;
    }
    // Every device exchange below runs under channel.lock, so other calls made under the same lock
    // cannot interleave their frames with these.
    synchronized (this.channel.lock) {
        byte[] firstCommand = {-1, 3, 1, 0, 17, 19};
        byte[] secondCommand = {-1, 3, 4, 0, 17, 22};
        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        // If unit 4 refuses with 1302 or the wrong state, a stop command goes to unit 1, its
        // result ignored, and 1302 is returned.
        if ((i = this.sendAndCheck(firstCommand, firstResponse)) == 0) {
            if ((firstResponse[0][2] & 0x3E) != 32) {
                i = 1302;
            } else if (((i = this.sendAndCheck(secondCommand, secondResponse)) == 1302)
                    || ((i == 0) && ((secondResponse[0][2] & 0x3E) != 32))) {
                byte[] stopCommand = {-1, 3, 1, 5, 0, 7};
                this.sendAndCheck(stopCommand, firstResponse);
                i = 1302;
            }
        }
        if (i != 0) {
            return i;
        }
        if ((i = checkRestartState()) != 0) {
            return i;
        }
        // The totals are reset only after both units confirm, so a failed start leaves the
        // previous deposit's values in place.
        this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
        this.depositAmount = 0;
        this.setDepositStatus(1);
        return i;
    }
}

@Override
public final int fixDeposit() {
    // Runs exactly the same sequence as pauseDeposit.
    return pauseDeposit();
}

@Override
public final int pauseDeposit() {
    // Has no mode precondition. It waits in 100 ms steps while either unit still shows state 18,
    // then sends the pause pair to units 1 and 4, which must both answer 40 under mask 0x3D, and
    // sets mode 3.
    int i = 0;
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((i = checkErrors()) != 0) {
        return i;
    }
    synchronized (this.channel.lock) {
        // The count frames are cleared so each updateStatus in the loop decodes only the status
        // frames it has just read.
        this.countFrame1 = new byte[0];
        this.countFrame2 = new byte[0];
        do {
            if ((i = readDepositCounts()) != 0) {
                return i;
            }
            this.updateStatus(Boolean.valueOf(true), Boolean.valueOf(false));
            byte i1 = this.statusFrame1.length > 2 ? this.statusFrame1[2] : 0;
            byte i2 = this.statusFrame2.length > 2 ? this.statusFrame2[2] : 0;
            if (((i1 & 0x3E) == 18) || ((i2 & 0x3E) == 18)) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                continue;
            }
            break;
        } while (true);
        byte[] firstCommand = {-1, 3, 1, 14, 0, 12};
        byte[] secondCommand = {-1, 3, 4, 14, 0, 9};

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        // Short-circuit order: a failed first send keeps its code and skips the second, and the
        // state check runs only when both sends returned 0.
        if (((i = this.sendAndCheck(firstCommand, firstResponse)) == 0)
                && ((i = this.sendAndCheck(secondCommand, secondResponse)) == 0)
                && ((((firstResponse[0][2] & 0x3D) != 40)
                || ((secondResponse[0][2] & 0x3D) != 40)))) {
            i = 1302;
        }
        if (i != 0) {
            return i;
        }
        this.setDepositStatus(3);
        return i;
    }
}

@Override
public final int endDeposit(int endMode) {
    // Needs mode 3 and an endMode of 1, 2 or 3. It drives units 1 and 4 out of the deposit, sends
    // the end pair, sets mode 2, and for endMode 3 with a non-zero total dispenses a refund.
    int i = 0;
    String[] arrayOfString = {""};
    DenominationCounter refund = new DenominationCounter();
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((i = checkErrors()) != 0) {
        return i;
    }
    switch (endMode) {
        case 1:
        case 2:
        case 3:
            break;
        default:
            return 1101;
    }
    if (this.mode != 3) {
        return 1302;
    }
    synchronized (this.channel.lock) {
        // The refund is planned before the deposit is closed. If cashCounts holds the deposited
        // denominations, those are returned; otherwise encodeAmount picks a mix for depositAmount,
        // and 1303 is returned when it finds none.
        if ((endMode == 3) && (this.depositAmount > 0)) {
            if ((i = ensureCounted()) != 0) {
                return i;
            }
            if (this.cashCounts.hasAtLeast(this.depositCounts)) {
                refund.loadCounts(this.depositCounts);
            } else {
                if (!this.cashCounts.encodeAmount(this.depositAmount, arrayOfString)) {
                    return 1303;
                }
                refund.loadCounts(arrayOfString[0]);
            }
        }
        if ((i = readDepositCounts()) != 0) {
            return i;
        }

        this.updateStatus(Boolean.valueOf(true), Boolean.valueOf(false));
        byte i1 = this.statusFrame1.length > 2 ? this.statusFrame1[2] : 0;
        byte i2 = this.statusFrame2.length > 2 ? this.statusFrame2[2] : 0;
        byte[] firstCommand = {-1, 3, 1, 2, 0, 0};
        byte[] secondCommand = {-1, 3, 4, 2, 0, 5};
        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        // This works like checkStatusBits but for units 1 and 4: a unit showing 2 under mask 0x0E
        // gets the command and must answer state 20.
        if ((i1 & 0xE) == 2) {
            if ((i = this.sendAndCheck(firstCommand, firstResponse)) != 0) {
                return i;
            }
            if ((firstResponse[0][2] & 0x3E) != 20) {
                return 1302;
            }
        }

        // A send failure on unit 4 is not returned here; it stays in i and is returned just below.
        if ((i2 & 0xE) == 2) {
            if ((i = this.sendAndCheck(secondCommand, secondResponse)) == 0) {
                if ((secondResponse[0][2] & 0x3E) != 20) {
                    return 1302;
                }
            }
        }

        if (i != 0) {
            return i;
        }
        // Waits in 100 ms steps while either unit still shows state 20.
        do {
            if ((i = readDepositCounts()) != 0) {
                return i;
            }
            this.updateStatus(Boolean.valueOf(true), Boolean.valueOf(false));
            byte i3 = this.statusFrame1.length > 2 ? this.statusFrame1[2] : 0;
            byte i4 = this.statusFrame2.length > 2 ? this.statusFrame2[2] : 0;
            
            if (((i3 & 0x3E) == 20) || ((i4 & 0x3E) == 20)) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                continue;
            }
            break;
        } while (true);
        byte[] firstEndCommand = {-1, 3, 1, 5, 0, 7};
        byte[] secondEndCommand = {-1, 3, 4, 5, 0, 2};
        byte[][] firstEndResponse = new byte[1][0];
        byte[][] secondEndResponse = new byte[1][0];
        // Both units must answer 32 under mask 0x3D, and the first failing send's code wins, as in
        // pauseDeposit.
        if (((i = this.sendAndCheck(firstEndCommand, firstEndResponse)) == 0)
                && ((i = this.sendAndCheck(secondEndCommand, secondEndResponse)) == 0)
                && ((((firstEndResponse[0][2] & 0x3D) != 32)
                || ((secondEndResponse[0][2] & 0x3D) != 32)))) {
            i = 1302;
        }
        if (i != 0) {
            return i;
        }
        this.setDepositStatus(2);
        // The refund runs after mode is already 2, so a dispense failure is reported while the
        // deposit stays closed.
        if ((endMode == 3) && (this.depositAmount > 0)) {
            i = dispenseDenominations(refund);
        }

        return i;
    }
}

@Override
public final int restartDeposit() {
    // Needs mode 3. It sends the checkRestartState pair and returns to mode 1, keeping
    // depositCounts and depositAmount, which beginDeposit would zero.
    int j = 0;
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((j = checkErrors()) != 0) {
        return j;
    }
    if (this.mode != 3) {
        return 1302;
    }
    synchronized (this.channel.lock) {
        if ((j = checkRestartState()) != 0) {
            return j;
        }
        this.setDepositStatus(1);
        return j;
    }
}

@Override
public final int readCashCounts(String[] cashCounts, String[] otherCounts, boolean[] extraFlag) {
    // The output slots are cleared first, so callers see "" and false after any failure. The
    // counts are read fresh from the device through ensureCounted rather than taken from the
    // cache.
    int i = 0;
    cashCounts[0] = "";
    otherCounts[0] = "";
    extraFlag[0] = false;
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((i = checkErrors()) != 0) {
        return i;
    }
    synchronized (this.channel.lock) {
        if ((i = ensureCounted()) != 0) {
            return i;
        }
        cashCounts[0] = this.cashCounts.formatCounts();
        otherCounts[0] = this.cashCounts2.formatCounts();
        extraFlag[0] = this.discrepancy;
        return i;
    }
}

@Override
public final int dispenseCash(String counts) {
    // Rejects text that does not parse, an all-zero request and any count above 9999, the largest
    // value readDenominations can hold in two BCD bytes. When cashCounts holds fewer than
    // requested, the result is 1303.
    int j = 0;
    DenominationCounter request = new DenominationCounter();
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((j = checkErrors()) != 0) {
        return j;
    }
    if (!request.loadCounts(counts)) {
        return 1101;
    }
    if ((request.getTotalCount() == 0) || (request.getMaxCount() > 9999)) {
        return 1101;
    }
    synchronized (this.channel.lock) {
        if ((j = ensureCounted()) != 0) {
            return j;
        }
        if (!this.cashCounts.hasAtLeast(counts)) {
            return 1303;
        }
        j = dispenseDenominations(request);
        return j;
    }
}

@Override
public final int dispenseChange(int amount) {
    // A negative amount gives 1101. The denominations come from encodeAmount over the freshly read
    // cashCounts, and 1303 is returned when it finds no mix.
    int j = 0;
    DenominationCounter request = new DenominationCounter();
    String[] arrayOfString = {""};
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((j = checkErrors()) != 0) {
        return j;
    }
    if (amount < 0) {
        return 1101;
    }
    synchronized (this.channel.lock) {
        if ((j = ensureCounted()) != 0) {
            return j;
        }
        if (!this.cashCounts.encodeAmount(amount, arrayOfString)) {
            return 1303;
        }
        request.loadCounts(arrayOfString[0]);
        j = dispenseDenominations(request);
        return j;
    }
}

@Override
public final int reset() {
    // Returns 1101 without any device exchange, as do the other operations in this class whose
    // body is only return 1101.
    return 1101;
}

@Override
public final int memoryClear(int target) {
    return 1101;
}

@Override
public final int changeMode(int newMode) {
    return 1101;
}

@Override
public final int timeSet(String timestamp) {
    // Accepts 10 or 12 characters; a 10-character value gets "00" appended by falling through into
    // the 12 case. Non-lenient parsing rejects out-of-range fields with 1101 before any I/O, and
    // reformatting gives setClock exactly 12 digits.
    int j = 0;
    String str = null;
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((j = checkErrors()) != 0) {
        return j;
    }
    switch (timestamp.length()) {
        case 10:
            timestamp = timestamp + "00";
        case 12:
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
                dateFormat.setLenient(false);
                Date date = dateFormat.parse(timestamp);
                SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
                str = formatter.format(date);
            } catch (Exception e) {
                return 1101;
            }
            break;
        default:
            return 1101;
    }
    synchronized (this.channel.lock) {
        // Unit 4 must accept the start command with state 32 before the clock is written.
        byte[] startCommand = {-1, 3, 4, 0, 0, 7};
        byte[][] startResponse = new byte[1][0];
        if (((j = this.sendAndCheck(startCommand, startResponse)) == 0)
                && ((startResponse[0][2] & 0x3E) != 32)) {
            j = 1302;
        }
        if (j != 0) {
            return j;
        }
        j = setClock(str);
        // The end command is sent even when setClock failed, so the start is followed by an end in
        // both cases. setClock's error takes precedence, and the end command's error is reported
        // only when setClock succeeded.
        byte[] endCommand = {-1, 3, 4, 5, 0, 2};
        byte[][] endResponse = new byte[1][0];
        int m;
        if (((m = this.sendAndCheck(endCommand, endResponse)) == 0)
                && ((endResponse[0][2] & 0x3D) != 32)) {
            m = 1302;
        }
        if ((j == 0) && (m != 0)) {
            j = m;
        }
        return j;
    }
}

@Override
public final int collect(int collectMode, int target) {
    // Only collectMode 0 or 3 and target 0 or 7 are accepted, and the pair 0 and 0 is rejected.
    // Mode 3 selects unit 0 and target 7 selects unit 13. checkDeposit starts both units, the
    // chosen collect frames are sent, the method waits out states 18 and 20, and it finishes with
    // checkEmptyState.
    int i = 0;
    boolean bool1 = false;
    boolean bool2 = false;
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((i = checkErrors()) != 0) {
        return i;
    }
    switch (collectMode) {
        case 0:
            break;
        case 3:
            bool1 = true;
            break;
        default:
            return 1101;
    }
    switch (target) {
        case 0:
            break;
        case 7:
            bool2 = true;
            break;
        default:
            return 1101;
    }
    if ((collectMode == 0) && (target == 0)) {
        return 1101;
    }
    synchronized (this.channel.lock) {
        if ((i = checkDeposit(this.collectFlag)) != 0) {
            return i;
        }
        // The frames are fixed, with byte 4 set to 0x80 and every count byte zero, and their
        // checksums are precomputed: 11 ^ 1 ^ 0x80 = 0x8A (-118) for unit 0 and 15 ^ 13 ^ 1 ^ 0x80
        // = 0x83 (-125) for unit 13.
        byte[] firstCommand = new byte[14];
        firstCommand[0] = -1;
        firstCommand[1] = 11;
        firstCommand[3] = 1;
        firstCommand[4] = -128;
        firstCommand[13] = -118;

        byte[] secondCommand = new byte[18];
        secondCommand[0] = -1;
        secondCommand[1] = 15;
        secondCommand[2] = 13;
        secondCommand[3] = 1;
        secondCommand[4] = -128;
        secondCommand[17] = -125;

        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        // A wrong state from unit 0 only records 1302, so unit 13's frame is still sent before the
        // error is returned.
        if (bool1) {
            if ((i = this.sendAndCheck(firstCommand, firstResponse)) != 0) {
                return i;
            }
            if ((firstResponse[0][2] & 0x3E) != 18) {
                i = 1302;
            }
        }
        if (bool2) {
            int k;
            if ((k = this.sendAndCheck(secondCommand, secondResponse)) != 0) {
                i = k;
            } else if ((secondResponse[0][2] & 0x3E) != 18) {
                i = 1302;
            }
        }
        if (i != 0) {
            return i;
        }
        this.statusFrame1 = new byte[0];
        this.statusFrame2 = new byte[0];
        // Polls every 100 ms while either unit shows state 18, then runs checkStatusBits; the next
        // loop polls while either unit shows state 20.
        do {
            if ((i = this.queryCounts()) != 0) {
                return i;
            }
            this.updateStatus(Boolean.valueOf(false), Boolean.valueOf(false));
            byte i1 = this.countFrame1.length > 2 ? this.countFrame1[2] : 0;
            byte i2 = this.countFrame2.length > 2 ? this.countFrame2[2] : 0;
            
            if (((i1 & 0x3E) == 18) || ((i2 & 0x3E) == 18)) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                continue;
            }
            if ((i = checkStatusBits(i1, i2)) != 0) {
                return i;
            }
            break;
        } while (true);
        do {
            if ((i = this.queryCounts()) != 0) {
                return i;
            }
            this.updateStatus(Boolean.valueOf(false), Boolean.valueOf(false));
            byte i3 = this.countFrame1.length > 2 ? this.countFrame1[2] : 0;
            byte i4 = this.countFrame2.length > 2 ? this.countFrame2[2] : 0;
            
            if (((i3 & 0x3E) == 20) || ((i4 & 0x3E) == 20)) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                continue;
            }
            break;
        } while (true);
        if ((i = checkEmptyState()) != 0) {
            return i;
        }
        return i;
    }
}

@Override
public final int collectCount(String counts) {
    // Follows the same flow as collect but writes per-denomination counts with readDenominations.
    // Each count is capped at 999, tighter than the 9999 of dispenseCash, and the requested counts
    // must be held in cashCounts.
    int i = 0;
    DenominationCounter request = new DenominationCounter();
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((i = checkErrors()) != 0) {
        return i;
    }
    if (!request.loadCounts(counts)) {
        return 1101;
    }
    if ((request.getTotalCount() == 0) || (request.getMaxCount() > 999)) {
        return 1101;
    }
    synchronized (this.channel.lock) {
        if ((i = ensureCounted()) != 0) {
            return i;
        }
        if (!this.cashCounts.hasAtLeast(counts)) {
            return 1303;
        }
        if ((i = checkDeposit(this.collectFlag)) != 0) {
            return i;
        }
        if ((i = readDenominations(request)) != 0) {
            return i;
        }
        this.statusFrame1 = new byte[0];
        this.statusFrame2 = new byte[0];
        do {
            if ((i = this.queryCounts()) != 0) {
                return i;
            }
            this.updateStatus(Boolean.valueOf(false), Boolean.valueOf(false));
            byte i1 = this.countFrame1.length > 2 ? this.countFrame1[2] : 0;
            byte i2 = this.countFrame2.length > 2 ? this.countFrame2[2] : 0;
            
            if (((i1 & 0x3E) == 18) || ((i2 & 0x3E) == 18)) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                continue;
            }
            if ((i = checkStatusBits(i1, i2)) != 0) {
                return i;
            }
            break;
        } while (true);

        this.statusFrame1 = new byte[0];
        this.statusFrame2 = new byte[0];
        do {
            if ((i = this.queryCounts()) != 0) {
                return i;
            }
            this.updateStatus(Boolean.valueOf(false), Boolean.valueOf(false));
            byte i3 = this.countFrame1.length > 2 ? this.countFrame1[2] : 0;
            byte i4 = this.countFrame2.length > 2 ? this.countFrame2[2] : 0;
            
            if (((i3 & 0x3E) == 20) || ((i4 & 0x3E) == 20)) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                continue;
            }
            break;
        } while (true);
        if ((i = checkEmptyState()) != 0) {
            return i;
        }


        return i;
    }
}

@Override
public final int depositDataRead(String[] counts) {
    // Refreshes from the device and fills counts[0] with the cached count string only when
    // refreshDeposit succeeds; on failure it stays "".
    int i = 0;
    counts[0] = "";
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((i = checkErrors()) != 0) {
        return i;
    }
    synchronized (this.channel.lock) {
        if ((i = this.refreshDeposit()) == 0) {
            counts[0] = this.depositCounts;
        }
        return i;
    }
}

@Override
public final int setDepositMode(int depositMode) {
    return 1101;
}

@Override
public final int readDepositMode(int[] depositMode) {
    depositMode[0] = 0;
    return 1101;
}

@Override
public final int childLock(int lockMode) {
    return 1101;
}

@Override
public final int openDrawer(int drawer) {
    return 1101;
}

@Override
public final int supply() {
    // Follows the same sequence as beginDeposit, but the start commands carry the byte value 32 in
    // byte 4 instead of 17. On success the totals are zeroed and mode is set to 1.
    int j = 0;
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    if ((j = checkErrors()) != 0) {
        return j;
    }
    if (this.mode != 2) {
        return 1302;
    }
    synchronized (this.channel.lock) {
        byte[] firstCommand = {-1, 3, 1, 0, 32, 34};
        byte[] secondCommand = {-1, 3, 4, 0, 32, 39};
        byte[][] firstResponse = new byte[1][0];
        byte[][] secondResponse = new byte[1][0];
        if ((j = this.sendAndCheck(firstCommand, firstResponse)) == 0) {
            if ((firstResponse[0][2] & 0x3E) != 32) {
                j = 1302;
            } else if (((j = this.sendAndCheck(secondCommand, secondResponse)) == 1302)
                    || ((j == 0) && ((secondResponse[0][2] & 0x3E) != 32))) {
                byte[] stopCommand = {-1, 3, 1, 5, 0, 7};
                this.sendAndCheck(stopCommand, firstResponse);
                j = 1302;
            }
        }
        if (j != 0) {
            return j;
        }
        if ((j = checkRestartState()) != 0) {
            return j;
        }
        this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";

        this.depositAmount = 0;
        this.setDepositStatus(1);
        return j;
    }
}

@Override
public final int supplyCounts(int kind, String[] counts) {
    counts[0] = "";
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
public final int close(int closeMode, int value, byte[][] response) {
    return 1101;
}

@Override
public final int closeDataRead(int record, byte[][] response) {
    return 1101;
}

@Override
public final int statusRead(int statusKind, byte[][] response) {
    return 1101;
}

@Override
public final int sswSet(int target, int first, int second) {
    return 1101;
}

@Override
public final int unitOpen(int unit) {
    return 1101;
}

@Override
public final int beginAutoSeisaMode(int flags) {
    return 1101;
}

@Override
public final int autoSeisaStatusRead(int statusKind, byte[][] response) {
    return 1101;
}

@Override
public final int salesRegister(int value) {
    return 1101;
}

@Override
public final int settlement() {
    return 1101;
}

@Override
public final int sendCommand(byte[] command, byte[][] response) {
    // A raw pass-through: the caller supplies a complete frame with its own checksum, command[2]
    // selects the reply address, and no state bits are checked. Unlike the other device
    // operations, it skips checkErrors.
    int j = 0;
    response[0] = new byte[0];
    if (!this.connected) {
        return 1003;
    }
    if (this.powerState == 2002) {
        return 1102;
    }
    synchronized (this.channel.lock) {
        j = this.transmit(command, response);
    }
    return j;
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

@Override
public final int setEmptyCondition(int condition) {
    // Splits the condition. Its low six bits become emptyMaskC. From the upper byte, bit 0 stays
    // bit 0 while bits 2 and 3 shift down to bits 1 and 2 of emptyMaskB, and bit 1 is dropped.
    // Example: 0x0D3F gives emptyMaskC 0x3F and an upper byte 0x0D, so emptyMaskB = 1 + (0x0C >>
    // 1) = 7.
    this.emptyCondition = condition;
    this.emptyMaskC = ((byte) (condition & 0x3F));
    byte b1 = (byte) (condition >> 8);
    this.emptyMaskB = ((byte) (b1 & 0x1));
    this.emptyMaskB = ((byte) (this.emptyMaskB + (byte) ((b1 & 0xC) >> 1)));
    return 0;
}

@Override
public final int getEmptyCondition() {
    return this.emptyCondition;
}

@Override
public final int setNearEmptyCondition(int condition) {
    // Applies the same split to the near-empty masks. The cast sits in a different place, but the
    // result is the same because 0x0C fits in a byte.
    this.nearEmptyCondition = condition;
    this.nearEmptyMaskC = ((byte) (condition & 0x3F));
    byte b1 = (byte) (condition >> 8);
    this.nearEmptyMaskB = ((byte) (b1 & 0x1));
    this.nearEmptyMaskB = ((byte) (this.nearEmptyMaskB + ((byte) (b1 & 0xC) >> 1)));
    return 0;
}

@Override
public final int getNearEmptyCondition() {
    return this.nearEmptyCondition;
}

@Override
public final int setStationAddress(int stationAddress) {
    this.stationAddress = stationAddress;
    return 0;
}

@Override
public final int getStationAddress() {
    return this.stationAddress;
}

@Override
public final int getErrorCodeExtended() {
    return this.errorCodeExtended;
}

// queries the device over the network within 2 s, widening the per-attempt timeout each retry
final boolean isConnected() throws DeviceException {
    String host = this.channel.address;
    int port = this.deviceMode;
    int result = -1;
    DeviceScanner client = new DeviceScanner();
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
        // queryState returning -1 means no answer, so the loop tries again with the next, larger
        // cap; any other value ends the loop. Attempts after the third may use all the remaining
        // time.
        if ((result = client.queryState(port, host, "public", (int) remaining)) != -1) {
            break;
        }
        attempt++;
    }
    // 0 maps to false and 2 to true. Any other value, including -1 left over when the 2 s pass
    // without an answer, throws DeviceException 108.
    switch (result) {
        case 0:
            return false;
        case 2:
            return true;
        default:
            throw new DeviceException(108);
    }
}
}
