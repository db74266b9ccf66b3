/*
 * Drives a cash-handling device with ten denominations from 1 to 10000 over the connection's
 * reader thread. Each public operation passes the same gate checks, takes the reader's lock,
 * builds a frame and runs it through sendAndRead; the frame is 2, 17, a command byte, two length
 * nibbles, data, 3 and an XOR checksum. Replies are joined by readResponse, which strips relay
 * block headers in relay mode. parseFrame turns a reply into a payload, and fixed-offset
 * three-digit fields in it give denomination counts. start must succeed before anything else
 * works: checkDevice resets the cached state and probes the device. The read helpers then compare
 * each reading with the cached fields and add an event code to statusQueue, or a count snapshot to
 * resultQueue, when something changed; 0 means success for every int result.
 */
package com.norvazo.csjposlib.cashchanger;

import com.norvazo.csjposlib.device.StatusEvent;

import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.Device;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.logging.LogWriter;
import com.norvazo.csjposlib.discovery.DeviceScanner;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Reads and writes inherited fields (status, depositState, fullStatus, depositCounts,
 * depositAmount, depositStatusCode, cashReturnWaiting, readerThread, deviceFunction,
 * changeSetting); the private fields below cache the device and deposit sub-states so each poll
 * can tell what changed.
 */
final class DepositDevice2 extends BaseDevice {
    /**
     * Copied from the connection in the constructor; checkRemoteStatus passes it to DeviceScanner
     * together with the reader's address.
     */
    int port = 0;
    /**
     * Volatile so that when disconnect clears it, other threads see the change; waitInterval
     * returns without sleeping once it is false.
     */
    volatile boolean running = false;
    DataEventRelay statusListener = null;
    ErrorListener eventListener = null;
    /**
     * Amount and count snapshots added by readDepositState and removed oldest first by
     * pollDepositResult; every access synchronizes on this Vector.
     */
    private Vector resultQueue = null;
    /**
     * StatusEvent codes added by queueStatus on each detected change and removed oldest first by
     * pollStatus.
     */
    private Vector statusQueue = null;
    /**
     * Set true only at the end of a successful start, and false by checkDevice and disconnect;
     * while it is false every public operation except the setters and getters returns 1003.
     */
    private Boolean connected = false;
    /**
     * Last status byte that queryStatus accepted; readStatus updates it on every successful read.
     */
    private byte lastResponse;
    /**
     * Device sub-state as last applied by readFullStatus: 0, 11 or 12 from parseDeviceStatus.
     */
    private int deviceStatus;
    /**
     * 31 while readDepositState sees deposit state 5, otherwise 0; while it is 31, checkReady
     * makes most operations return 1305.
     */
    private int depositStatus;
    /**
     * Inventory parsed from the most recent parseCashCounts reply; dispense and collect-by-count
     * calls check it before any frame is sent, and return 1303 if it cannot cover the request.
     */
    private DispenseRequest cashTable;
    /**
     * Volatile run flags for the status and event threads; start sets each one before starting its
     * thread, and disconnect clears each one before joining it.
     */
    volatile boolean statusThreadRunning;
    volatile boolean eventThreadRunning;
    /**
     * Stays null in relay mode, which is why disconnect checks it before joining.
     */
    private Thread pollThread;
    private Thread statusThread;
    private Thread eventThread;

    /**
     * Only takes the reader thread, port and function bits from its arguments; the queues start
     * empty and no frame is exchanged until start.
     */
    public DepositDevice2(ConnectionBuilder connection, int deviceFunction) {
        this.resultQueue = new Vector(0);
        this.statusQueue = new Vector(0);
        this.deviceFunction = deviceFunction;
        this.readerThread = connection.readerThread;
        this.port = connection.port;
        new LogWriter("CSJPOSLibS");
    }

    /**
     * Adds under the queue's monitor, so an add never overlaps pollStatus removing from the same
     * Vector.
     */
    private void queueStatus(int status) {
        Vector queue = this.statusQueue;
        synchronized (queue) {
            StatusEvent event = new StatusEvent(status);
            this.statusQueue.add(event);
        }
    }

    /**
     * Returns the oldest queued code and removes it, or returns 0 when nothing is queued.
     */
    final int pollStatus() {
        Vector queue = this.statusQueue;
        synchronized (queue) {
            return this.statusQueue.size() <= 0 ? 0 : ((StatusEvent) this.statusQueue.remove(0)).getStatus();
        }
    }

    /**
     * Writes the oldest snapshot's counts into counts[0] and returns its amount; with an empty
     * queue counts[0] becomes "" and 0 is returned. counts needs at least one slot.
     */
    private int pollDepositResult(String[] counts) {
        Vector queue = this.resultQueue;
        synchronized (queue) {
            DepositDataEntry entry;
            if (this.resultQueue.size() > 0) {
                entry = (DepositDataEntry) this.resultQueue.remove(0);
                counts[0] = entry.counts;
                return entry.amount;
            }
        }

        counts[0] = "";
        return 0;
    }

    /**
     * If checkDevice fails, returns 1003 and starts no thread. The poll thread is started only
     * outside relay mode; the status and event threads always start, each after its run flag is
     * set. connected becomes true last, so public operations keep refusing until every thread has
     * been started.
     */
    @Override
    public final int start() {
        if (!this.checkDevice()) {
            return 1003;
        } else {
            this.running = true;
            if (!this.readerThread.relayMode) {
                this.pollThread = new PollThread(this);
                this.pollThread.start();
            }

            this.statusThreadRunning = true;
            this.statusThread = new StatusThread(this);
            this.statusThread.start();
            this.eventThreadRunning = true;
            this.eventThread = new EventThread(this);
            this.eventThread.start();
            this.connected = true;
            return 0;
        }
    }

    /**
     * Stops the poll, status and event threads in that order, waiting up to one second for each.
     * Then sends control byte 32 to the reader thread if it is alive, and drops the reader
     * reference only when the thread has already ended. An exception during the joins skips the
     * remaining joins but still reaches the reader step. Always returns 0.
     */
    @Override
    public final int disconnect() {
        try {
            this.running = false;
            if (this.pollThread != null) {
                this.pollThread.join(1000L);
            }
            this.statusThreadRunning = false;
            this.statusThread.join(1000L);
            this.eventThreadRunning = false;
            this.eventThread.join(1000L);
        } catch (Exception ignored) {
        }

        if (this.readerThread != null) {
            try {
                if (this.readerThread.isAlive()) {
                    this.readerThread.sendControl((byte) 32);
                }
            } catch (Exception ignored) {
            }

            if (!this.readerThread.isAlive()) {
                this.readerThread = null;
            }
        }

        this.connected = false;
        return 0;
    }

    @Override
    public final void setStatusListener(DataEventRelay listener) {
        this.statusListener = listener;
    }

    @Override
    public final void setEventListener(ErrorListener listener) {
        this.eventListener = listener;
    }

    /**
     * Resets every cached value to its start state. status -1 means the first successful
     * readStatus always queues an event, depositState 2 suppresses count snapshots, and the counts
     * string is all zeros. Then it probes the device: sends 4, 4; reads the status byte, retrying
     * once; refreshes deposit state and full state; sets the device clock; sends deposit mode (1,
     * 1). Only a failed first send or a nonzero result makes start fail.
     */
    private boolean checkDevice() {
        boolean[] changed = new boolean[1];
        byte[] statusByte = new byte[1];
        this.connected = false;
        this.lastResponse = 0;
        // Same layout parseDepositState produces, so the first real reading is compared with zero
        // counts.
        this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
        this.depositAmount = 0;
        this.depositState = 2;
        this.fullStatus = 0;
        this.depositStatusCode = 0;
        this.deviceStatus = 0;
        this.depositStatus = 0;
        this.cashReturnWaiting = false;
        this.status = -1;
        this.cashTable = new DispenseRequest();

        try {
            byte[] command = new byte[]{4, 4};
            this.sendFrame(command);
        } catch (Exception e) {
            return false;
        }

        int result;
        // A status read that fails the first time is tried once more after 100 ms.
        if ((result = this.readStatus(statusByte, changed)) != 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            result = this.readStatus(statusByte, changed);
        }

        if (result != 0) {
            return false;
        } else {
            Date now;
            if ((result = this.readDepositState(changed)) == 0 && (result = this.readFullStatus()) == 0) {
                now = new Date();
                // SimpleDateFormat uses the JVM default time zone, so the device gets local time
                // as exactly the 12 characters setTime needs.
                result = this.setTime((new SimpleDateFormat("yyMMddHHmmss")).format(now));
                if (result == 0) {
                    result = this.sendDepositMode(1, 1, new byte[1][0]);
                }

                // Reached only after the deposit and full reads succeed. A 1302 from setTime or
                // sendDepositMode counts as success, but a 1302 from setTime also means
                // sendDepositMode is never sent.
                if (result == 1302) {
                    result = 0;
                }
            }

            return result == 0;
        }
    }

    /**
     * Writes one frame through the reader thread; null data is refused with 1101 before anything
     * is written. Port error 1009 becomes 108, 1010 becomes 112, and any other code becomes 111.
     */
    final void sendFrame(byte[] data) throws DeviceException {
        ByteBuilder builder = new ByteBuilder();
        if (data == null) {
            throw new DeviceException(1101);
        } else {
            try {
                if (this.readerThread.relayMode) {
                    // relayed connections wrap every frame in a header carrying its length
                    builder.appendAll(Device.FRAME_HEADER);
                    // The first two header bytes carry data.length, high byte first.
                    byte[] header = new byte[]{(byte) (data.length >> 8), (byte) data.length, 68, 48};
                    // Example: a 7-byte command gets header bytes 0, 7, 68, 48, and a 300-byte one
                    // gets 1, 44, 68, 48.
                    builder.appendAll(header);
                }

                builder.appendAll(data);
                // Header and data are passed to the reader in a single write call.
                this.readerThread.write(builder.getBytes());
            } catch (PortIoException e) {
                if (e.getResultCode() == 1009) {
                    throw new DeviceException(108);
                } else if (e.getResultCode() == 1010) {
                    throw new DeviceException(112);
                } else {
                    throw new DeviceException(111);
                }
            }
        }
    }

    /**
     * Collects what arrives within timeout ms, reading about every 50 ms and appending each chunk.
     * It stops early when a read returns fewer than 1024 bytes, or returns nothing after data has
     * already come in, so a full 1024-byte read always leads to another read. A negative timeout
     * is refused with 1101, and a zero timeout still makes one read. If nothing arrives, the
     * result is an empty array.
     */
    private byte[] readResponse(int timeout) throws DeviceException {
        int total = 0;
        byte[] buffer = new byte[1024];
        byte[] received = new byte[]{};
        if (timeout < 0) {
            throw new DeviceException(1101);
        } else {
            long deadline = System.currentTimeMillis() + (long) timeout;

            byte[] merged;
            do {
                try {
                    int count;
                    if ((count = this.readerThread.read(buffer, buffer.length)) > 0) {
                        total += count;
                        merged = new byte[total];
                        System.arraycopy(received, 0, merged, 0, received.length);
                        System.arraycopy(buffer, 0, merged, received.length, count);
                        received = merged;
                    }

                    if (count > 0 && count < buffer.length || count == 0 && total > 0) {
                        break;
                    }
                } catch (PortIoException e) {
                    if (e.getResultCode() == 1009) {
                        throw new DeviceException(108);
                    }

                    if (e.getResultCode() != 1010) {
                        throw new DeviceException(111);
                    }
                }

                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }
            } while (System.currentTimeMillis() < deadline);

            if (this.readerThread.relayMode) {
                // collect the payloads of all relay blocks (0x7F 'D' 'T' length-high length-low)
                merged = new byte[]{};
                int payloadTotal = 0;

                // Looks for each 127, 68, 84 marker. A block whose declared length runs past the
                // received bytes ends the scan, so only complete blocks count, and bytes outside
                // blocks are dropped. Example: 127, 68, 84, 0, 3, a, b, c at index 0 gives
                // blockLength 3, copies a, b, c, and the next index is 8, just past c.
                for (int index = 0; index < received.length - 4; ++index) {
                    if (received[index] == Byte.MAX_VALUE && received[index + 1] == 68 && received[index + 2] == 84) {
                        int blockLength = ((received[index + 3] & 0xFF) << 8) + (received[index + 4] & 0xFF);
                        // received.length - index - 5 is the number of bytes after this block's
                        // 5-byte header.
                        if (blockLength > received.length - index - 5) {
                            break;
                        }

                        byte[] grown = new byte[blockLength + payloadTotal];
                        System.arraycopy(merged, 0, grown, 0, merged.length);
                        System.arraycopy(received, index + 5, grown, merged.length, blockLength);
                        merged = grown;
                        index += 5 + blockLength - 1;
                        payloadTotal += blockLength;
                    }
                }

                return merged;
            } else {
                return received;
            }
        }
    }

    /**
     * Sends the single byte 5 and expects one accepted status byte back within 500 ms. If the
     * reply is not such a byte, or is 21, it sends 4, then 5 again, and reads once more. If the
     * retried reply still fails parseStatusByte, the result is 1302; a 21 on the retry is accepted
     * and returned in statusByte[0]. sendFrame and readResponse failures propagate as
     * DeviceException.
     */
    private int queryStatus(byte[] statusByte) throws DeviceException {
        byte[] command = new byte[]{5};
        this.sendFrame(command);

        try {
            Thread.sleep(50L);
        } catch (Exception ignored) {
        }

        byte[] response = this.readResponse(500);
        int result;
        if ((result = parseStatusByte(response, statusByte)) < 0 || result == 0 && statusByte[0] == 21) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            command = new byte[]{4};
            this.sendFrame(command);

            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            command = new byte[]{5};
            this.sendFrame(command);

            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }

            response = this.readResponse(500);
            // A two-byte reply to the second poll keeps only its second byte; for example 21, 6 is
            // read as 6.
            if (response.length == 2) {
                response = new byte[]{response[1]};
            }

            result = parseStatusByte(response, statusByte);
        }

        if (result < 0 || statusByte.length == 0) {
            result = 1302;
        }

        return result;
    }

    /**
     * Accepts only a reply of exactly one byte whose value is in the listed set: copies it to
     * statusByte[0] and returns 0. Anything else, including empty or longer replies, returns -1
     * with statusByte[0] reset to 0.
     */
    private static int parseStatusByte(byte[] response, byte[] statusByte) {
        int result = -1;
        statusByte[0] = 0;
        if (response.length == 1) {
            switch (response[0]) {
            case 1:
            case 6:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
                result = 0;
                statusByte[0] = response[0];
                break;
            default:
                break;
            }
        }

        return result;
    }

    /**
     * Classifies a reply that may be incomplete. If the first byte is one of the listed
     * single-byte codes, that byte alone becomes the payload whatever follows it: 6 and 23 give 0,
     * 21 gives -1, 24 gives 1301 and the others 1302. Otherwise it looks for 16, 2 and checks the
     * first frame found. Empty input gives 1105.
     */
    private static int parseFrame(byte[] data, byte[][] payload) {
        int result = 0;
        ByteBuilder builder = new ByteBuilder();
        payload[0] = new byte[0];
        if (data.length <= 0) {
            return 1105;
        } else {
            switch (data[0]) {
            case 1:
            case 7:
            case 18:
            case 20:
            case 25:
            case 26:
                payload[0] = new byte[]{data[0]};
                return 1302;
            case 6:
            case 23:
                payload[0] = new byte[]{data[0]};
                return 0;
            case 21:
                payload[0] = new byte[]{data[0]};
                return -1;
            case 24:
                payload[0] = new byte[]{data[0]};
                return 1301;
            default:
                break;
            }

            // a data frame starts with DLE STX followed by a two-nibble payload length
            int offset = 0;
            // Bytes that do not start 16, 2 set 1105 and are skipped one at a time. A start that
            // is incomplete breaks out with 0 and an empty payload, which tells readResult to keep
            // reading. Incomplete means a lone trailing 16, fewer than 4 bytes, or a declared
            // length longer than what has arrived.
            while (offset < data.length) {
                int remaining = data.length - offset;
                if ((remaining != 1 || data[offset] != 16)
                        && (remaining < 2 || data[offset] != 16 || data[offset + 1] != 2)) {
                    result = 1105;
                    offset++;
                    continue;
                }

                result = 0;
                int size;
                // The payload length comes from the low four bits of the next two bytes; 49 and 52
                // give (1 << 4) + 4 = 20, so the most is 255. The frame must also hold one byte
                // after the payload plus the checksum, hence the extra 4 and 2.
                if (remaining >= 4 && (size = ((data[offset + 2] & 15) << 4) + (data[offset + 3] & 15)) <= data.length - offset - 4 - 2) {
                    byte sum = 0;
                    int index;
                    // XORs from the first length byte through the byte just after the payload and
                    // compares with the next byte. For size 20 at offset 0 it XORs data[2] to
                    // data[24] and checks data[25].
                    for (index = offset + 2; index < offset + size + 4 + 2 - 1; index++) {
                        sum ^= data[index];
                    }

                    if (sum == data[index]) {
                        builder.append(data, offset + 4, size);
                        payload[0] = builder.getBytes();
                        return result;
                    }

                    // A complete frame with a wrong checksum gives 1105 even if a later frame in
                    // the buffer would be valid.
                    return 1105;
                }

                break;
            }

            return result;
        }
    }

    /**
     * Appends each chunk to builder and reparses the whole buffer, so a frame split across reads
     * is still found. When a 1500 ms read brings nothing, it sends 5, waits 100 ms and reads for
     * 500 ms. The loop ends on a nonzero parse result, an empty last read, or a found payload.
     * Ending without a payload gives 1105, and any I/O exception gives 1102.
     */
    private int readResult(byte[][] payload) {
        int result = 0;
        ByteBuilder builder = new ByteBuilder();
        payload[0] = new byte[0];

        byte[] response;
        int length;
        do {
            try {
                response = this.readResponse(1500);
                length = response.length;
            } catch (Exception e) {
                return 1102;
            }

            if (response.length > 0) {
                builder.appendAll(response);
                result = parseFrame(builder.getBytes(), payload);
            } else {
                try {
                    response = new byte[]{5};
                    this.sendFrame(response);
                } catch (Exception e) {
                    return 1102;
                }

                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }

                try {
                    response = this.readResponse(500);
                    length = response.length;
                } catch (Exception e) {
                    return 1102;
                }

                if (response.length > 0) {
                    // A leading 26 or 18 is removed before appending; if nothing follows it, the
                    // buffer is unchanged and the loop can poll again.
                    if (response[0] != 26 && response[0] != 18) {
                        builder.appendAll(response);
                        result = parseFrame(builder.getBytes(), payload);
                    } else if (response.length > 1) {
                        builder.append(response, 1, response.length - 1);
                        result = parseFrame(builder.getBytes(), payload);
                    }
                }
            }
        } while (result == 0 && length > 0 && payload[0].length == 0);

        if (payload[0].length == 0) {
            result = 1105;
        }

        return result;
    }

    /**
     * Same loop as readResult with three differences. A poll reply loses its first byte whenever
     * parseStatusByte accepts that byte alone. No pause separates the poll from its read. The
     * whole loop is capped at 10 seconds, checked only after each pass, so the last pass can run
     * past the cap.
     */
    private int readAnyResult(byte[][] payload) {
        int result = 0;
        ByteBuilder builder = new ByteBuilder();
        byte[] statusByte = new byte[1];
        payload[0] = new byte[0];
        long deadline = System.currentTimeMillis() + 10000L;

        byte[] response;
        int length;
        do {
            try {
                response = this.readResponse(1500);
                length = response.length;
            } catch (Exception e) {
                return 1102;
            }

            if (response.length > 0) {
                builder.appendAll(response);
                result = parseFrame(builder.getBytes(), payload);
            } else {
                try {
                    response = new byte[]{5};
                    this.sendFrame(response);
                } catch (Exception e) {
                    return 1102;
                }

                try {
                    response = this.readResponse(500);
                    length = response.length;
                } catch (Exception e) {
                    return 1102;
                }

                if (response.length > 0) {
                    if (parseStatusByte(new byte[]{response[0]}, statusByte) == 0) {
                        if (response.length > 1) {
                            builder.append(response, 1, response.length - 1);
                            result = parseFrame(builder.getBytes(), payload);
                        }
                    } else {
                        builder.appendAll(response);
                        result = parseFrame(builder.getBytes(), payload);
                    }
                }
            }
        } while (result == 0 && length > 0 && payload[0].length == 0 && System.currentTimeMillis() < deadline);

        if (payload[0].length == 0) {
            result = 1105;
        }

        return result;
    }

    /**
     * Sends frame, waits 100 ms and reads with readResult. Only -1, which parseFrame returns for a
     * leading 21, leads to the single retry: send 4, wait, send the same frame again, wait, read
     * again. A second -1 becomes 1302; other nonzero codes return at once, and a send failure
     * returns 1102.
     */
    private int sendAndRead(byte[] frame, byte[][] response) {
        int result = 0;
        response[0] = new byte[0];

        try {
            this.sendFrame(frame);
        } catch (Exception e) {
            return 1102;
        }

        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }

        if ((result = this.readResult(response)) < 0) {
            byte[] command = new byte[]{4};

            try {
                this.sendFrame(command);
            } catch (Exception e) {
                return 1102;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            try {
                this.sendFrame(frame);
            } catch (Exception e) {
                return 1102;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            if ((result = this.readResult(response)) < 0) {
                result = 1302;
            }

        }

        return result;
    }

    /**
     * Same retry pattern as sendAndRead but reads through readAnyResult, so each wait for a reply
     * is capped at 10 seconds; in this class only reset uses it.
     */
    private int sendAndReadRetry(byte[] frame, byte[][] response) {
        int result = 0;
        response[0] = new byte[0];

        try {
            this.sendFrame(frame);
        } catch (Exception e) {
            return 1102;
        }

        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }

        if ((result = this.readAnyResult(response)) < 0) {
            byte[] command = new byte[]{4};

            try {
                this.sendFrame(command);
            } catch (Exception e) {
                return 1102;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            try {
                this.sendFrame(frame);
            } catch (Exception e) {
                return 1102;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }

            if ((result = this.readAnyResult(response)) < 0) {
                result = 1302;
            }

        }


        return result;
    }

    /**
     * Queues the value only when it differs from the current status, so repeated identical
     * readings raise one event. setOffline passes 2002, the value that makes public operations
     * return 1102.
     */
    final void setDeviceStatus(int status) {
        if (this.status != status) {
            this.status = status;
            this.queueStatus(status);
        }
    }

    /**
     * Updates depositState and queues nothing, so a change of deposit state by itself raises no
     * event.
     */
    private void setDepositStatusValue(int depositState) {
        if (this.depositState != depositState) {
            this.depositState = depositState;
            new StringBuilder("計数状態(DepositStatus)プロパティ更新：").append(this.depositState);
        }

    }

    /**
     * Queues 101 when waiting begins and 102 when it ends, and only on a change.
     */
    private void setCashReturnWaiting(boolean waiting) {
        if (this.cashReturnWaiting != waiting) {
            this.cashReturnWaiting = waiting;
            if (this.cashReturnWaiting) {
                this.queueStatus(101);
            } else {
                this.queueStatus(102);
            }

            new StringBuilder("抜き取り待ち状態更新：").append(this.cashReturnWaiting);
        }

    }

    /**
     * Reads one status byte through queryStatus and maps it. Bytes 1, 6, 18, 20, 23 and 25 give
     * status 2001; bytes 19, 21, 24 and 26 give 2003. 6 and 23 also set deposit state 2 and clear
     * return-waiting, and 18 sets return-waiting. If the query fails, its code is returned, or
     * 1302 for an exception, before anything is updated.
     */
    private int readStatus(byte[] statusByte, boolean[] changed) {
        byte[] received = new byte[1];
        int newStatus = this.status;
        int newDepositState = this.depositState;
        boolean newWaiting = this.cashReturnWaiting;
        int newDeviceStatus = this.deviceStatus;
        int newDepositStatus = this.depositStatus;
        int newFullStatus = this.fullStatus;
        statusByte[0] = 0;
        changed[0] = false;

        int result;
        try {
            if ((result = this.queryStatus(received)) != 0) {
                return result;
            }
        } catch (Exception e) {
            return 1302;
        }

        statusByte[0] = received[0];
        if (received[0] != this.lastResponse) {
            this.lastResponse = received[0];
        }

        switch (statusByte[0]) {
        case 1:
        case 6:
        case 18:
        case 20:
        case 23:
        case 25:
            newStatus = 2001;
            break;
        case 7:
        case 19:
        case 21:
        case 24:
        case 26:
            newStatus = 2003;
            break;
        default:
            break;
        }

        switch (statusByte[0]) {
        case 6:
        case 23:
            newDepositState = 2;
            break;
        default:
            break;
        }

        switch (statusByte[0]) {
        case 6:
        case 23:
            newWaiting = false;
            break;
        case 18:
            newWaiting = true;
            break;
        default:
            break;
        }

        this.setDeviceStatus(newStatus);
        this.setDepositStatusValue(newDepositState);
        this.setCashReturnWaiting(newWaiting);

        // The device, deposit and full fields are compared here but never stored: 6 clears all
        // three, 23 means device state 12 and 24 means deposit status 31. For example, byte 23
        // while deviceStatus is 0 sets changed[0], and deviceStatus stays 0.
        switch (statusByte[0]) {
        case 6:
            newDepositStatus = 0;
            newDeviceStatus = 0;
            newFullStatus = 0;
            break;
        case 23:
            newDepositStatus = 0;
            newDeviceStatus = 12;
            newFullStatus = 0;
            break;
        case 24:
            newDepositStatus = 31;
            break;
        default:
            break;
        }

        if (newDeviceStatus != this.deviceStatus || newDepositStatus != this.depositStatus || newFullStatus != this.fullStatus) {
            changed[0] = true;
        }

        return result;
    }

    /**
     * Refreshes the status byte, then asks the device for deposit state and counts, and returns at
     * the first failure. A state change sets changed[0]. A new counts string replaces the cached
     * amount and counts, sets changed[0], and adds a snapshot to resultQueue unless depositState
     * is 2. Identical counts return 0 and nothing is queued.
     */
    private int readDepositState(boolean[] changed) {
        int result = 0;
        int[] amount = new int[1];
        String[] counts = new String[]{""};
        int[] state = new int[]{this.depositState};
        boolean[] waiting = new boolean[]{this.cashReturnWaiting};
        byte[] statusByte = new byte[1];
        boolean[] statusChanged = new boolean[1];
        changed[0] = false;
        if ((result = this.readStatus(statusByte, statusChanged)) != 0) {
            return result;
        } else if ((result = this.parseDepositState(amount, counts, state, waiting)) != 0) {
            return result;
        } else {
            if (this.depositState != state[0]) {
                changed[0] = true;
            }

            this.setDepositStatusValue(state[0]);
            this.setCashReturnWaiting(waiting[0]);
            // State 5 maps to 31. Entering it queues 31 and sets depositStatusCode to 31. Leaving
            // it queues 32 and resets the code to 0, for example a reading of state 4 while
            // depositStatus is 31.
            int newDepositStatus = state[0] == 5 ? 31 : 0;

            if (this.depositStatus != newDepositStatus) {
                if (newDepositStatus == 31) {
                    this.depositStatusCode = 31;
                } else if (this.depositStatus == 31) {
                    this.depositStatusCode = 0;
                }

                this.depositStatus = newDepositStatus;
                if (this.depositStatus == 0) {
                    this.queueStatus(32);
                } else {
                    this.queueStatus(newDepositStatus);
                }

                new StringBuilder("デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：").append(this.depositStatusCode);
            }

            if (this.depositCounts.equals(counts[0])) {
                return 0;
            } else {
                this.depositAmount = amount[0];
                this.depositCounts = counts[0];
                // Snapshots are skipped while depositState is 2, which readStatus sets for status
                // bytes 6 and 23 and checkDevice sets at start.
                if (this.depositState != 2) {
                    int entryAmount = amount[0];
                    String entryCounts = counts[0];
                    Vector queue = this.resultQueue;
                    synchronized (queue) {
                        this.resultQueue.add(new DepositDataEntry(entryAmount, entryCounts));
                    }
                }

                new StringBuilder("DepositAmount: ").append(this.depositAmount);
                new StringBuilder("DepositCounts: ").append(this.depositCounts);
                changed[0] = true;
            }

            return result;
        }
    }

    /**
     * Reads status, then the inventory counts, which replace cashTable, then status again, then
     * the unit state; it stops at the first nonzero result. A fullStatus change queues the new
     * value, or 23 when it returns to 0. A deviceStatus change queues the new value, or 13 when it
     * returns to 0. The other counts, the extra flag and the deposit output from the parsers are
     * not used here.
     */
    final int readFullStatus() {
        int result = 0;
        String[] cashCounts = new String[]{""};
        String[] otherCounts = new String[]{""};
        boolean[] extraFlag = new boolean[1];
        byte[] statusByte = new byte[1];
        byte[] secondStatusByte = new byte[1];
        int[] newFullStatus = new int[]{this.fullStatus};
        int[] newDeviceStatus = new int[]{this.deviceStatus};
        int[] newDepositStatus = new int[]{this.depositStatus};
        boolean[] changed = new boolean[1];
        if ((result = this.readStatus(statusByte, changed)) != 0) {
            return result;
        } else if ((result = this.parseCashCounts(cashCounts, otherCounts, extraFlag)) != 0) {
            return result;
        } else {
            this.cashTable.parse(cashCounts[0]);
            if ((result = this.readStatus(secondStatusByte, changed)) != 0) {
                return result;
            } else if ((result = this.parseDeviceStatus(newFullStatus, newDeviceStatus, newDepositStatus)) != 0) {
                return result;
            } else {
                int full = newFullStatus[0];
                if (this.fullStatus != full) {
                    this.fullStatus = full;
                    if (this.fullStatus == 0) {
                        this.queueStatus(23);
                    } else {
                        this.queueStatus(full);
                    }

                    new StringBuilder("フル状態(FullStatus)プロパティ更新＋イベント通知：").append(this.fullStatus);
                }

                int device = newDeviceStatus[0];
                if (this.deviceStatus != device) {
                    // depositStatusCode takes any nonzero device value. A return to 0 is copied
                    // only if the code was 11 or the old device state was 12, so a code of 31
                    // survives the device state going from 11 to 0.
                    if (device != 0 || this.depositStatusCode == 11 || this.deviceStatus == 12) {
                        this.depositStatusCode = device;
                    }

                    this.deviceStatus = device;
                    if (this.deviceStatus == 0) {
                        this.queueStatus(13);
                    } else {
                        this.queueStatus(device);
                    }

                    new StringBuilder("デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：").append(this.depositStatusCode);
                }

                return result;
            }
        }
    }

    /**
     * Sends the fixed deposit-state request and decodes the payload: byte 2 is a mode digit, and
     * bytes 4 and 6 are checked as a pair. The first matching rule wins. A '2' in either gives
     * state 4, and a '3' or '6' gives 5. A '4' only sets waiting. Otherwise mode '2' gives 3 and
     * mode '1' gives 1, and with no match the current state stays. A short or non-numeric payload
     * gives 1104, leaving the outputs at their reset values.
     */
    private int parseDepositState(int[] amount, String[] counts, int[] state, boolean[] waiting) {
        // The final byte is the XOR of the bytes between the first and last: 17 ^ 65 ^ 48 ^ 48 ^ 3
        // = 83.
        byte[] command = new byte[]{2, 17, 65, 48, 48, 3, 83};
        byte[][] response = new byte[1][0];
        byte[] field = new byte[3];
        int newState = this.depositState;
        amount[0] = 0;
        counts[0] = "";
        state[0] = this.depositState;
        waiting[0] = false;
        int result;
        if ((result = this.sendAndRead(command, response)) == 0) {
            try {
                byte mode = response[0][2];
                byte first = response[0][4];
                byte second = response[0][6];
                if (first == 50 || second == 50) {
                    newState = 4;
                } else if (first == 51 || second == 51) {
                    newState = 5;
                } else if (first == 54 || second == 54) {
                    newState = 5;
                } else if (first == 52 || second == 52) {
                    waiting[0] = true;
                } else if (mode == 50) {
                    newState = 3;
                } else if (mode == 49) {
                    newState = 1;
                }

                // three-digit counts, from the 10000 note at offset 7 down to the 1 coin at offset 34
                System.arraycopy(response[0], 34, field, 0, 3);
                int count1 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 31, field, 0, 3);
                int count5 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 28, field, 0, 3);
                int count10 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 25, field, 0, 3);
                int count50 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 22, field, 0, 3);
                int count100 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 19, field, 0, 3);
                int count500 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 16, field, 0, 3);
                int count1000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 13, field, 0, 3);
                int count2000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 10, field, 0, 3);
                int count5000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 7, field, 0, 3);
                int count10000 = Integer.parseInt(new String(field, "UTF-8"));
                // Example: 2 of 10000, 1 of 1000 and 3 of 100 give 20000 + 1000 + 300 = 21300.
                // Even 999 of every denomination is 999 * 18666 = 18647334, well within int.
                int total = count1 * 1 + count5 * 5 + count10 * 10 + count50 * 50 + count100 * 100 + count500 * 500
                        + count1000 * 1000 + count2000 * 2000 + count5000 * 5000 + count10000 * 10000;
                // Lower six denominations, a semicolon, then the upper four; readDepositState
                // compares this whole string with the cached depositCounts.
                String text = "1:" + count1 + ",5:" + count5 + ",10:" + count10 + ",50:" + count50 + ",100:" + count100 + ",500:" + count500 + ";1000:" + count1000 + ",2000:" + count2000 + ",5000:" + count5000 + ",10000:" + count10000;
                amount[0] = total;
                counts[0] = text;
                state[0] = newState;
            } catch (Exception e) {
                result = 1104;
            }
        }

        return result;
    }

    /**
     * Reads the inventory reply as three-digit fields. Offsets 0 to 9 hold 2000, 10000, 5000 and
     * 1000, and offsets 12 to 21 hold a second group of those four. Offsets 24 to 41 hold 500 down
     * to 1. A short or non-numeric payload gives 1104 and leaves the outputs empty.
     */
    private int parseCashCounts(String[] cashCounts, String[] otherCounts, boolean[] extraFlag) {
        byte[] command = new byte[]{2, 17, 50, 48, 48, 3, 32};
        byte[][] response = new byte[1][0];
        byte[] field = new byte[3];
        int trailingCount1 = 0;
        int trailingCount2 = 0;
        cashCounts[0] = "";
        otherCounts[0] = "";
        extraFlag[0] = false;
        int result;
        if ((result = this.sendAndRead(command, response)) == 0) {
            try {
                System.arraycopy(response[0], 0, field, 0, 3);
                int count2000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 3, field, 0, 3);
                int count10000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 6, field, 0, 3);
                int count5000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 9, field, 0, 3);
                int count1000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 12, field, 0, 3);
                int secondary2000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 15, field, 0, 3);
                int secondary10000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 18, field, 0, 3);
                int secondary5000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 21, field, 0, 3);
                int secondary1000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 24, field, 0, 3);
                int count500 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 27, field, 0, 3);
                int count100 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 30, field, 0, 3);
                int count50 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 33, field, 0, 3);
                int count10 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 36, field, 0, 3);
                int count5 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 39, field, 0, 3);
                int count1 = Integer.parseInt(new String(field, "UTF-8"));
                // The two trailing fields are read only when the payload is long enough: a 78-byte
                // payload yields only the field at 74, and anything shorter leaves both at 0 and
                // extraFlag false.
                if (response[0].length > 77) {
                    System.arraycopy(response[0], 74, field, 0, 3);
                    trailingCount1 = Integer.parseInt(new String(field, "UTF-8"));
                }

                if (response[0].length > 80) {
                    System.arraycopy(response[0], 77, field, 0, 3);
                    trailingCount2 = Integer.parseInt(new String(field, "UTF-8"));
                }

                cashCounts[0] = "1:" + count1 + ",5:" + count5 + ",10:" + count10 + ",50:" + count50 + ",100:" + count100 + ",500:" + count500 + ";1000:" + count1000 + ",2000:" + count2000 + ",5000:" + count5000 + ",10000:" + count10000;
                // Only the second group of the upper four denominations appears here; the lower
                // six are always reported as 0.
                otherCounts[0] = "1:0,5:0,10:0,50:0,100:0,500:0;1000:" + secondary1000 + ",2000:" + secondary2000 + ",5000:" + secondary5000 + ",10000:" + secondary10000;
                extraFlag[0] = trailingCount1 + trailingCount2 > 0;
            } catch (Exception e) {
                result = 1104;
            }
        }

        return result;
    }

    /**
     * Sends the fixed unit-state request. It derives a deposit code of 0 or 31, a full state of 0,
     * 21 or 22, and a device state of 0, 11 or 12 from ASCII digit bytes at fixed offsets.
     */
    private int parseDeviceStatus(int[] fullStatus, int[] deviceStatus, int[] depositStatus) {
        byte[] command = new byte[]{2, 17, 59, 48, 50, 56, 48, 3, 35};
        byte[][] response = new byte[1][0];
        byte[] depositFields = new byte[8];
        byte[] unitFields = new byte[12];
        int newFullStatus = 0;
        int newDeviceStatus = 0;
        int newDepositStatus = 0;
        // These are the values left in the outputs when the request or parsing fails; 23 and 13
        // match the codes readFullStatus queues when a state returns to 0.
        fullStatus[0] = 23;
        deviceStatus[0] = 13;
        depositStatus[0] = 0;
        int result;
        if ((result = this.sendAndRead(command, response)) == 0) {
            try {
                // Eight deposit bytes come from offsets 0 to 3 and 40 to 43, and twelve unit bytes
                // from 8 to 13 and 52 to 57; a payload shorter than 58 bytes throws and gives
                // 1104.
                System.arraycopy(response[0], 0, depositFields, 0, 4);
                System.arraycopy(response[0], 40, depositFields, 4, 4);
                System.arraycopy(response[0], 8, unitFields, 0, 6);
                System.arraycopy(response[0], 52, unitFields, 6, 6);

                // Any deposit byte other than '0' (48) gives 31.
                for (int index = 0; index < depositFields.length && newDepositStatus == 0; ++index) {
                    if (depositFields[index] != 48) {
                        newDepositStatus = 31;
                    }
                }

                // A '4' (52) anywhere gives full state 21 and takes priority, and only without one
                // is '3' checked for 22. In the same way '0' gives device state 11 before '1' is
                // checked for 12; unit digits '1', '0', '3' give full 22 and device 11.
                for (int index = 0; index < unitFields.length && newFullStatus == 0; ++index) {
                    if (unitFields[index] == 52) {
                        newFullStatus = 21;
                    }
                }

                for (int index = 0; index < unitFields.length && newFullStatus == 0; ++index) {
                    if (unitFields[index] == 51) {
                        newFullStatus = 22;
                    }
                }

                for (int index = 0; index < unitFields.length && newDeviceStatus == 0; ++index) {
                    if (unitFields[index] == 48) {
                        newDeviceStatus = 11;
                    }
                }

                for (int index = 0; index < unitFields.length && newDeviceStatus == 0; ++index) {
                    if (unitFields[index] == 49) {
                        newDeviceStatus = 12;
                    }
                }

                fullStatus[0] = newFullStatus;
                deviceStatus[0] = newDeviceStatus;
                depositStatus[0] = newDepositStatus;
            } catch (Exception e) {
                result = 1104;
            }
        }

        return result;
    }

    /**
     * kind 0 selects the first request and any other value the second. The reply holds twelve
     * three-digit fields at offsets 0 to 35, in the same order as parseCashCounts without the
     * second group. The last two fields are added after two more semicolons, for example
     * ...,10000:0;5;12.
     */
    private int readDepositAmount(int kind, String[] counts) {
        byte[] firstCommand = new byte[]{2, 17, 60, 48, 50, 48, 48, 3, 44};
        byte[] secondCommand = new byte[]{2, 17, 60, 48, 50, 48, 49, 3, 45};
        byte[][] response = new byte[1][0];
        byte[] field = new byte[3];
        counts[0] = "";
        byte[] command = kind == 0 ? firstCommand : secondCommand;
        int result;
        if ((result = this.sendAndRead(command, response)) == 0) {
            try {
                System.arraycopy(response[0], 0, field, 0, 3);
                int count2000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 3, field, 0, 3);
                int count10000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 6, field, 0, 3);
                int count5000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 9, field, 0, 3);
                int count1000 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 12, field, 0, 3);
                int count500 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 15, field, 0, 3);
                int count100 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 18, field, 0, 3);
                int count50 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 21, field, 0, 3);
                int count10 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 24, field, 0, 3);
                int count5 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 27, field, 0, 3);
                int count1 = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 30, field, 0, 3);
                int firstExtra = Integer.parseInt(new String(field, "UTF-8"));
                System.arraycopy(response[0], 33, field, 0, 3);
                int secondExtra = Integer.parseInt(new String(field, "UTF-8"));
                counts[0] = "1:" + count1 + ",5:" + count5 + ",10:" + count10 + ",50:" + count50 + ",100:" + count100 + ",500:" + count500 + ";1000:" + count1000 + ",2000:" + count2000 + ",5000:" + count5000 + ",10000:" + count10000 + ";" + firstExtra + ";" + secondExtra;
            } catch (Exception e) {
                result = 1104;
            }
        }

        return result;
    }

    /**
     * Builds an 11-byte frame: 2, 17, the command, length nibbles 48 and 52 for four data bytes,
     * then '0', the operation digit, '0', the mode digit, 3 and the checksum. Only the first
     * character of each number is used, so 12 would send '1'; callers here pass only 0 to 2.
     */
    private int sendDepositMode(int operation, int mode, byte[][] response) {
        String text = Integer.toString(operation);
        char[] chars = text.toCharArray();
        byte[] operationDigit = new byte[]{(byte) chars[0]};
        text = Integer.toString(mode);
        chars = text.toCharArray();
        byte[] modeDigit = new byte[]{(byte) chars[0]};
        byte[] frame = new byte[11];
        frame[0] = 2;
        frame[1] = 17;
        frame[2] = 73;
        frame[3] = 48;
        frame[4] = 52;
        frame[5] = 48;
        frame[6] = operationDigit[0];
        frame[7] = 48;
        frame[8] = modeDigit[0];
        frame[9] = 3;
        frame[10] = checkSum(frame);
        return this.sendAndRead(frame, response);
    }

    /**
     * time must have at least 12 bytes, normally yyMMddHHmmss; shorter input throws
     * ArrayIndexOutOfBoundsException. Length nibbles 48 and 60 declare (0 << 4) + 12 = 12 data
     * bytes, at offsets 5 to 16.
     */
    private int setTime(String time) {
        byte[][] response = new byte[1][0];
        byte[] digits = time.getBytes();
        byte[] frame = new byte[19];
        frame[0] = 2;
        frame[1] = 17;
        frame[2] = 55;
        frame[3] = 48;
        frame[4] = 60;
        frame[5] = digits[0];
        frame[6] = digits[1];
        frame[7] = digits[2];
        frame[8] = digits[3];
        frame[9] = digits[4];
        frame[10] = digits[5];
        frame[11] = digits[6];
        frame[12] = digits[7];
        frame[13] = digits[8];
        frame[14] = digits[9];
        frame[15] = digits[10];
        frame[16] = digits[11];
        frame[17] = 3;
        frame[18] = checkSum(frame);
        return this.sendAndRead(frame, response);
    }

    /**
     * A deposit status of 31 gives 1305 and is checked before return-waiting, which gives 1304;
     * most public operations run this after the connection and offline checks.
     */
    private int checkReady() {
        if (this.depositStatus == 31) {
            return 1305;
        } else {
            return this.cashReturnWaiting ? 1304 : 0;
        }
    }

    // XOR over every byte except the leading STX and the checksum slot itself
    private static byte checkSum(byte[] frame) {
        // Example for reset's frame 2, 17, 48, 48, 48, 3, 34: 17 ^ 48 ^ 48 ^ 48 ^ 3 = 34. The last
        // slot must exist, but its current value does not enter the sum.
        byte sum = 0;
        for (int index = 1; index < frame.length - 1; ++index) {
            sum ^= frame[index];
        }

        return sum;
    }

    /**
     * Asks DeviceScanner for the state at the reader's address and port, retrying while it returns
     * -1. The timeouts are 200, 500 and 1000 ms, then whatever remains of two seconds. A reply of
     * 0 gives false and 2 gives true; any other reply, or running out of time with -1, throws
     * DeviceException 108.
     */
    private boolean checkRemoteStatus() throws DeviceException {
        String address = this.readerThread.address;
        int port = this.port;
        int result = -1;
        DeviceScanner client = new DeviceScanner();
        int attempt = 0;
        long deadline = System.currentTimeMillis() + 2000L;
        long remaining;
        // each attempt gets a longer timeout, all within two seconds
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

            if ((result = client.queryState(port, address, "public", (int) remaining)) != -1) {
                break;
            }

            attempt++;
        }

        switch (result) {
        case 0:
            return false;
        case 2:
            return true;
        default:
            throw new DeviceException(108);
        }
    }

    /**
     * Goes through setDeviceStatus, so 2002 is queued only if it is not already the current
     * status; after that, public operations return 1102.
     */
    private void setOffline() {
        this.setDeviceStatus(2002);
    }

    /**
     * Sleeps 200 ms unless running is already false, in which case it returns at once; an
     * interrupt only cuts the sleep short.
     */
    private void waitInterval() {
        try {
            if (!this.running) {
                return;
            }

            Thread.sleep(200L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Common gate: 1003 when not connected, 1102 when status is 2002, then checkReady. The command
     * and the reads after it run under the reader lock, so they do not interleave with frames from
     * other callers.
     */
    @Override
    public final int beginDeposit() {
        int result = 0;
        byte[] command = new byte[]{2, 17, 69, 48, 48, 3, 87};
        byte[][] response = new byte[1][0];
        boolean[] changed = new boolean[1];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.sendAndRead(command, response)) == 0) {
                    // Zeroing the cache before readDepositState means the first non-zero counts
                    // reading counts as a change.
                    this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
                    this.depositAmount = 0;
                    result = this.readDepositState(changed);
                }

                return result;
            }
        }
    }

    /**
     * Delegates to pauseDeposit with no extra steps.
     */
    @Override
    public final int fixDeposit() {
        return this.pauseDeposit();
    }

    /**
     * Once the command is accepted, polls every 200 ms until depositState is 3, 5 or 1 or a read
     * fails. The full status is reread only in rounds where readDepositState reported a change.
     * There is no time limit, and the reader lock is held the whole time.
     */
    @Override
    public final int pauseDeposit() {
        int result = 0;
        byte[] command = new byte[]{2, 17, 71, 48, 48, 3, 85};
        byte[][] response = new byte[1][0];
        boolean[] changed = new boolean[1];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.sendAndRead(command, response)) == 0) {
                    while (result == 0) {
                        if ((result = this.readDepositState(changed)) == 0 && changed[0]) {
                            result = this.readFullStatus();
                        }

                        if (this.depositState == 3 || this.depositState == 5 || this.depositState == 1) {
                            break;
                        }

                        try {
                            Thread.sleep(200L);
                        } catch (Exception ignored) {
                        }
                    }
                }

                return result;
            }
        }
    }

    /**
     * After the end command and a status read succeed, mode 3 with a positive cached amount pays
     * the cached counts back through dispenseCash. If that returns 1303, dispenseChange is tried
     * for the same amount. Both calls take the reader lock again, which Java allows for the same
     * thread, and both repeat the gate checks.
     */
    @Override
    public final int endDeposit(int mode) {
        int result = 0;
        byte[] command = new byte[]{2, 17, 70, 48, 48, 3, 84};
        byte[][] response = new byte[1][0];
        byte[] statusByte = new byte[1];
        boolean[] changed = new boolean[1];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.sendAndRead(command, response)) == 0 && (result = this.readStatus(statusByte, changed)) == 0 && mode == 3) {
                    if (this.depositAmount > 0 && (result = this.dispenseCash(this.depositCounts)) == 1303) {
                        result = this.dispenseChange(this.depositAmount);
                    }
                }

                return result;
            }
        }
    }

    /**
     * Unlike beginDeposit it keeps the cached counts, so readDepositState flags a change only if
     * the device counts differ from them.
     */
    @Override
    public final int restartDeposit() {
        int result = 0;
        byte[] command = new byte[]{2, 17, 72, 48, 48, 3, 90};
        byte[][] response = new byte[1][0];
        boolean[] changed = new boolean[1];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.sendAndRead(command, response)) == 0) {
                    result = this.readDepositState(changed);
                }

                return result;
            }
        }
    }

    /**
     * The outputs are cleared before the gate, so a refused call still leaves empty strings and
     * false; a successful read also replaces cashTable.
     */
    @Override
    public final int readCashCounts(String[] cashCounts, String[] otherCounts, boolean[] extraFlag) {
        int result = 0;
        cashCounts[0] = "";
        otherCounts[0] = "";
        extraFlag[0] = false;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.parseCashCounts(cashCounts, otherCounts, extraFlag)) == 0) {
                    this.cashTable.parse(cashCounts[0]);
                }

                return result;
            }
        }
    }

    /**
     * deviceFunction bit 2 selects three-digit counts: 30 data bytes, up to 999 each. Otherwise
     * counts are two digits: 20 bytes, up to 99. A count string that does not parse, totals zero
     * or exceeds the limit gives 1101. One that cashTable cannot cover gives 1303 and nothing is
     * sent. After an accepted frame the full status is reread, which refreshes cashTable.
     */
    @Override
    public final int dispenseCash(String counts) {
        int result = 0;
        DispenseRequest request = new DispenseRequest();
        String format = "%02d";
        int fieldLength = 20;
        int maxCount = 99;
        if ((this.deviceFunction & 2) != 0) {
            format = "%03d";
            fieldLength = 30;
            maxCount = 999;
        }

        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else if (!request.parse(counts)) {
            return 1101;
        } else {
            if (request.getTotalCount() != 0 && request.getMaxCount() <= maxCount) {
                if (!this.cashTable.canDispense(counts)) {
                    return 1303;
                } else {
                    byte[] count1 = String.format(format, request.getCount(1)).getBytes();
                    byte[] count5 = String.format(format, request.getCount(5)).getBytes();
                    byte[] count10 = String.format(format, request.getCount(10)).getBytes();
                    byte[] count50 = String.format(format, request.getCount(50)).getBytes();
                    byte[] count100 = String.format(format, request.getCount(100)).getBytes();
                    byte[] count500 = String.format(format, request.getCount(500)).getBytes();
                    byte[] count1000 = String.format(format, request.getCount(1000)).getBytes();
                    byte[] count2000 = String.format(format, request.getCount(2000)).getBytes();
                    byte[] count5000 = String.format(format, request.getCount(5000)).getBytes();
                    byte[] count10000 = String.format(format, request.getCount(10000)).getBytes();
                    // Seven bytes besides the counts: 2, 17, the command, two length nibbles, 3
                    // and the checksum.
                    byte[] frame = new byte[fieldLength + 7];
                    int index = 0;
                    frame[index++] = 2;
                    frame[index++] = 17;
                    frame[index++] = 53;
                    frame[index++] = 49;
                    // Length 20 is sent as '1' and 48 + 4, and length 30 as '1' and 48 + 14 = 62.
                    // These are the two nibbles parseFrame reads back.
                    frame[index++] = (byte) (48 + fieldLength % 16);
                    // Counts go out as 2000, 10000, 5000, 1000, 500, 100, 50, 10, 5, 1, the order
                    // parseCashCounts reads; 3 of 1000 in two-digit mode puts '0', '3' at offsets
                    // 11 and 12.
                    for (byte digit : count2000) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count10000) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count5000) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count1000) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count500) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count100) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count50) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count10) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count5) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count1) {
                        frame[index++] = digit;
                    }

                    frame[index++] = 3;
                    frame[index] = checkSum(frame);
                    synchronized (this.readerThread.lock) {
                        // The reply payload is dropped; only the result code decides whether the
                        // full status is reread.
                        if ((result = this.sendAndRead(frame, new byte[1][0])) == 0) {
                            result = this.readFullStatus();
                        }

                        return result;
                    }
                }
            } else {
                return 1101;
            }
        }
    }

    /**
     * deviceFunction bit 1 widens the amount to six digits, up to 999999; otherwise it has five
     * digits, up to 99999. A negative or too-large amount gives 1101, while 0 is accepted. An
     * amount cashTable cannot make up gives 1303.
     */
    @Override
    public final int dispenseChange(int amount) {
        int result = 0;
        String format = "%05d";
        int fieldLength = 5;
        int maxAmount = 99999;
        if ((this.deviceFunction & 1) != 0) {
            format = "%06d";
            fieldLength = 6;
            maxAmount = 999999;
        }

        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else if (amount >= 0 && amount <= maxAmount) {
            if (!this.cashTable.canDispenseAmount(amount)) {
                return 1303;
            } else {
                // Example: 1234 with five digits becomes '01234', frame[4] is 48 + 5 and the frame
                // is 12 bytes long.
                byte[] digits = String.format(format, amount).getBytes();
                byte[] frame = new byte[fieldLength + 7];
                int index = 0;
                frame[index++] = 2;
                frame[index++] = 17;
                frame[index++] = 49;
                frame[index++] = 48;
                frame[index++] = (byte) (fieldLength + 48);
                for (byte digit : digits) {
                    frame[index++] = digit;
                }

                frame[index++] = 3;
                frame[index] = checkSum(frame);
                synchronized (this.readerThread.lock) {
                    if ((result = this.sendAndRead(frame, new byte[1][0])) == 0) {
                        result = this.readFullStatus();
                    }

                    return result;
                }
            }
        } else {
            return 1101;
        }
    }

    /**
     * Skips checkReady, so it is accepted even when deposit status is 31 or return-waiting is set.
     * It uses sendAndReadRetry, so each wait for a reply is capped at 10 seconds.
     */
    @Override
    public final int reset() {
        byte[] command = new byte[]{2, 17, 48, 48, 48, 3, 34};
        byte[][] response = new byte[1][0];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else {
            synchronized (this.readerThread.lock) {
                return this.sendAndReadRetry(command, response);
            }
        }
    }

    /**
     * Only kinds 1 and 2 choose a frame, and any other kind gives 1101; like reset, it does not
     * call checkReady.
     */
    @Override
    public final int memoryClear(int kind) {
        int result = 0;
        byte[] firstCommand = new byte[]{2, 17, 51, 48, 50, 48, 49, 3, 34};
        byte[] secondCommand = new byte[]{2, 17, 51, 48, 50, 48, 50, 3, 33};
        byte[] command = null;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else {
            switch (kind) {
            case 1:
                command = firstCommand;
                break;
            case 2:
                command = secondCommand;
                break;
            default:
                return 1101;
            }

            synchronized (this.readerThread.lock) {
                result = this.sendAndRead(command, new byte[1][0]);
                return result;
            }
        }
    }

    /**
     * Modes 1, 2 and 3 choose frames whose data byte 5 is '0', '1' or '2'. Example for mode 1: 17
     * ^ 54 ^ 48 ^ 50 ^ 48 ^ 48 ^ 3 = 38, the checksum in the first frame. Any other mode gives
     * 1101.
     */
    @Override
    public final int changeMode(int mode) {
        int result = 0;
        byte[] firstCommand = new byte[]{2, 17, 54, 48, 50, 48, 48, 3, 38};
        byte[] secondCommand = new byte[]{2, 17, 54, 48, 50, 49, 48, 3, 39};
        byte[] thirdCommand = new byte[]{2, 17, 54, 48, 50, 50, 48, 3, 36};
        byte[] command = null;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            switch (mode) {
            case 1:
                command = firstCommand;
                break;
            case 2:
                command = secondCommand;
                break;
            case 3:
                command = thirdCommand;
                break;
            default:
                return 1101;
            }

            synchronized (this.readerThread.lock) {
                result = this.sendAndRead(command, new byte[1][0]);
                return result;
            }
        }
    }

    /**
     * Accepts 10 characters, with seconds filled as '00', or exactly 12. The text must parse
     * strictly as yyMMddHHmmss, so a month of 13 gives 1101. Only then is the frame sent.
     */
    @Override
    public final int timeSet(String time) {
        int result = 0;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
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
                SimpleDateFormat format;
                (format = new SimpleDateFormat("yyMMddHHmmss")).setLenient(false);
                format.parse(time);
            } catch (Exception e) {
                return 1101;
            }

            synchronized (this.readerThread.lock) {
                result = this.setTime(time);
                return result;
            }
        }
    }

    /**
     * Accepts targets 0 to 5, 7 and 8 and modes 0 to 8 and 10, each written as 48 plus its value,
     * so mode 10 becomes 58. Length nibbles 50 and 48 declare 32 data bytes: the two selectors and
     * thirty '0' digits.
     */
    @Override
    public final int collect(int target, int mode) {
        int result = 0;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            switch (target) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                switch (mode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                    byte[] frame = new byte[39];
                    frame[0] = 2;
                    frame[1] = 17;
                    frame[2] = 56;
                    frame[3] = 50;
                    frame[4] = 48;
                    frame[5] = (byte) (target + 48);
                    frame[6] = (byte) (mode + 48);

                    for (int index = 7; index < 37; ++index) {
                        frame[index] = 48;
                    }

                    frame[37] = 3;
                    frame[38] = checkSum(frame);
                    synchronized (this.readerThread.lock) {
                        if ((result = this.sendAndRead(frame, new byte[1][0])) == 0) {
                            result = this.readFullStatus();
                        }

                        return result;
                    }
                default:
                    return 1101;
                }
            default:
                return 1101;
            }
        }
    }

    /**
     * Uses the same frame shape as collect, with selectors fixed at 54 and 57 and the thirty bytes
     * holding three-digit counts in dispenseCash's order. Counts are always three digits here, so
     * the limit is 999 whatever deviceFunction holds.
     */
    @Override
    public final int collectCount(String counts) {
        int result = 0;
        DispenseRequest request = new DispenseRequest();
        String format = "%03d";
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else if (!request.parse(counts)) {
            return 1101;
        } else {
            if (request.getTotalCount() != 0 && request.getMaxCount() <= 999) {
                if (!this.cashTable.canDispense(counts)) {
                    return 1303;
                } else {
                    byte[] count1 = String.format(format, request.getCount(1)).getBytes();
                    byte[] count5 = String.format(format, request.getCount(5)).getBytes();
                    byte[] count10 = String.format(format, request.getCount(10)).getBytes();
                    byte[] count50 = String.format(format, request.getCount(50)).getBytes();
                    byte[] count100 = String.format(format, request.getCount(100)).getBytes();
                    byte[] count500 = String.format(format, request.getCount(500)).getBytes();
                    byte[] count1000 = String.format(format, request.getCount(1000)).getBytes();
                    byte[] count2000 = String.format(format, request.getCount(2000)).getBytes();
                    byte[] count5000 = String.format(format, request.getCount(5000)).getBytes();
                    byte[] count10000 = String.format(format, request.getCount(10000)).getBytes();
                    byte[] frame;
                    (frame = new byte[39])[0] = 2;
                    frame[1] = 17;
                    frame[2] = 56;
                    frame[3] = 50;
                    frame[4] = 48;
                    frame[5] = 54;
                    frame[6] = 57;
                    frame[7] = count2000[0];
                    frame[8] = count2000[1];
                    frame[9] = count2000[2];
                    frame[10] = count10000[0];
                    frame[11] = count10000[1];
                    frame[12] = count10000[2];
                    frame[13] = count5000[0];
                    frame[14] = count5000[1];
                    frame[15] = count5000[2];
                    frame[16] = count1000[0];
                    frame[17] = count1000[1];
                    frame[18] = count1000[2];
                    frame[19] = count500[0];
                    frame[20] = count500[1];
                    frame[21] = count500[2];
                    frame[22] = count100[0];
                    frame[23] = count100[1];
                    frame[24] = count100[2];
                    frame[25] = count50[0];
                    frame[26] = count50[1];
                    frame[27] = count50[2];
                    frame[28] = count10[0];
                    frame[29] = count10[1];
                    frame[30] = count10[2];
                    frame[31] = count5[0];
                    frame[32] = count5[1];
                    frame[33] = count5[2];
                    frame[34] = count1[0];
                    frame[35] = count1[1];
                    frame[36] = count1[2];
                    frame[37] = 3;
                    // A selector becomes '0' when its side of the request totals zero: byte 6 for
                    // getCoinTotal, byte 5 for getBillTotal. The checksum is computed after that
                    // change.
                    if (request.getCoinTotal() == 0) {
                        frame[6] = 48;
                    }

                    if (request.getBillTotal() == 0) {
                        frame[5] = 48;
                    }

                    frame[38] = checkSum(frame);
                    synchronized (this.readerThread.lock) {
                        if ((result = this.sendAndRead(frame, new byte[1][0])) == 0) {
                            result = this.readFullStatus();
                        }

                        return result;
                    }
                }
            } else {
                return 1101;
            }
        }
    }

    /**
     * Returns the cached counts only after a successful refresh; on failure counts[0] stays "".
     */
    @Override
    public final int depositDataRead(String[] counts) {
        int result = 0;
        boolean[] changed = new boolean[1];
        counts[0] = "";
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.readDepositState(changed)) == 0) {
                    counts[0] = this.depositCounts;
                }

                return result;
            }
        }
    }

    /**
     * Modes 0, 1 and 2 are sent with operation 1, the same call checkDevice makes with mode 1; any
     * other mode gives 1101.
     */
    @Override
    public final int setDepositMode(int mode) {
        int result = 0;
        byte[][] response = new byte[1][0];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            switch (mode) {
            case 0:
            case 1:
            case 2:
                synchronized (this.readerThread.lock) {
                    result = this.sendDepositMode(1, mode, response);
                    return result;
                }
            default:
                return 1101;
            }
        }
    }

    /**
     * Sends operation 0 and reads the mode digit at payload offset 3; a short or non-digit payload
     * gives 1104 and leaves mode[0] at 0.
     */
    @Override
    public final int readDepositMode(int[] mode) {
        int result = 0;
        byte[][] response = new byte[1][0];
        mode[0] = 0;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.sendDepositMode(0, 0, response)) == 0) {
                    try {
                        byte[] digit = new byte[]{response[0][3]};
                        mode[0] = Integer.parseInt(new String(digit));
                    } catch (Exception e) {
                        return 1104;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Modes 0 and 1 choose frames that differ only in data byte 5, '0' or '1', and in the
     * checksum; any other mode gives 1101.
     */
    @Override
    public final int childLock(int mode) {
        int result = 0;
        byte[] unlockCommand = new byte[]{2, 17, 76, 48, 50, 48, 48, 3, 92};
        byte[] lockCommand = new byte[]{2, 17, 76, 48, 50, 49, 48, 3, 93};
        byte[] command = null;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            switch (mode) {
            case 0:
                command = unlockCommand;
                break;
            case 1:
                command = lockCommand;
                break;
            default:
                return 1101;
            }

            synchronized (this.readerThread.lock) {
                result = this.sendAndRead(command, new byte[1][0]);
                return result;
            }
        }
    }

    /**
     * Drawers 0, 1 and 2 choose frames whose data byte 6 is '0', '1' or '2'; any other drawer
     * gives 1101.
     */
    @Override
    public final int openDrawer(int drawer) {
        int result = 0;
        byte[] firstCommand = new byte[]{2, 17, 80, 48, 50, 48, 48, 3, 64};
        byte[] secondCommand = new byte[]{2, 17, 80, 48, 50, 48, 49, 3, 65};
        byte[] thirdCommand = new byte[]{2, 17, 80, 48, 50, 48, 50, 3, 66};
        byte[] command = null;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            switch (drawer) {
            case 0:
                command = firstCommand;
                break;
            case 1:
                command = secondCommand;
                break;
            case 2:
                command = thirdCommand;
                break;
            default:
                return 1101;
            }

            synchronized (this.readerThread.lock) {
                result = this.sendAndRead(command, new byte[1][0]);
                return result;
            }
        }
    }

    /**
     * Sends the fixed command and returns only the result code; the reply payload is dropped.
     */
    @Override
    public final int supply() {
        int result = 0;
        byte[] command = new byte[]{2, 17, 83, 48, 48, 3, 65};
        byte[][] response = new byte[1][0];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                result = this.sendAndRead(command, response);
                return result;
            }
        }
    }

    /**
     * kind 0 or 1 is passed to readDepositAmount under the reader lock; any other kind gives 1101
     * and leaves counts[0] empty.
     */
    @Override
    public final int supplyCounts(int kind, String[] counts) {
        int result = 0;
        counts[0] = "";
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            switch (kind) {
            case 0:
            case 1:
                synchronized (this.readerThread.lock) {
                    result = this.readDepositAmount(kind, counts);
                    return result;
                }
            default:
                return 1101;
            }
        }
    }

    /**
     * Same flow as beginDeposit with a different command byte: the counts cache is zeroed before
     * the deposit state is reread.
     */
    @Override
    public final int beginDepositOutside() {
        int result = 0;
        byte[] command = new byte[]{2, 17, 84, 48, 48, 3, 70};
        byte[][] response = new byte[1][0];
        boolean[] changed = new boolean[1];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.sendAndRead(command, response)) == 0) {
                    this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
                    this.depositAmount = 0;
                    result = this.readDepositState(changed);
                }

                return result;
            }
        }
    }

    /**
     * Same checks, limits and frame layout as dispenseChange; only the command byte differs, 85
     * instead of 49.
     */
    @Override
    public final int dispenseChangeOutside(int amount) {
        int result = 0;
        String format = "%05d";
        int fieldLength = 5;
        int maxAmount = 99999;
        if ((this.deviceFunction & 1) != 0) {
            format = "%06d";
            fieldLength = 6;
            maxAmount = 999999;
        }

        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else if (amount >= 0 && amount <= maxAmount) {
            if (!this.cashTable.canDispenseAmount(amount)) {
                return 1303;
            } else {
                byte[] digits = String.format(format, amount).getBytes();
                byte[] frame = new byte[fieldLength + 7];
                int index = 0;
                frame[index++] = 2;
                frame[index++] = 17;
                frame[index++] = 85;
                frame[index++] = 48;
                frame[index++] = (byte) (fieldLength + 48);
                for (byte digit : digits) {
                    frame[index++] = digit;
                }

                frame[index++] = 3;
                frame[index] = checkSum(frame);
                synchronized (this.readerThread.lock) {
                    if ((result = this.sendAndRead(frame, new byte[1][0])) == 0) {
                        result = this.readFullStatus();
                    }

                    return result;
                }
            }
        } else {
            return 1101;
        }
    }

    /**
     * Same checks, limits and frame layout as dispenseCash; only the command byte differs, 86
     * instead of 53.
     */
    @Override
    public final int dispenseCashOutside(String counts) {
        int result = 0;
        DispenseRequest request = new DispenseRequest();
        String format = "%02d";
        int fieldLength = 20;
        int maxCount = 99;
        if ((this.deviceFunction & 2) != 0) {
            format = "%03d";
            fieldLength = 30;
            maxCount = 999;
        }

        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else if (!request.parse(counts)) {
            return 1101;
        } else {
            if (request.getTotalCount() != 0 && request.getMaxCount() <= maxCount) {
                if (!this.cashTable.canDispense(counts)) {
                    return 1303;
                } else {
                    byte[] count1 = String.format(format, request.getCount(1)).getBytes();
                    byte[] count5 = String.format(format, request.getCount(5)).getBytes();
                    byte[] count10 = String.format(format, request.getCount(10)).getBytes();
                    byte[] count50 = String.format(format, request.getCount(50)).getBytes();
                    byte[] count100 = String.format(format, request.getCount(100)).getBytes();
                    byte[] count500 = String.format(format, request.getCount(500)).getBytes();
                    byte[] count1000 = String.format(format, request.getCount(1000)).getBytes();
                    byte[] count2000 = String.format(format, request.getCount(2000)).getBytes();
                    byte[] count5000 = String.format(format, request.getCount(5000)).getBytes();
                    byte[] count10000 = String.format(format, request.getCount(10000)).getBytes();
                    byte[] frame = new byte[fieldLength + 7];
                    int index = 0;
                    frame[index++] = 2;
                    frame[index++] = 17;
                    frame[index++] = 86;
                    frame[index++] = 49;
                    frame[index++] = (byte) (48 + fieldLength % 16);
                    for (byte digit : count2000) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count10000) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count5000) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count1000) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count500) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count100) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count50) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count10) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count5) {
                        frame[index++] = digit;
                    }

                    for (byte digit : count1) {
                        frame[index++] = digit;
                    }

                    frame[index++] = 3;
                    frame[index] = checkSum(frame);
                    synchronized (this.readerThread.lock) {
                        if ((result = this.sendAndRead(frame, new byte[1][0])) == 0) {
                            result = this.readFullStatus();
                        }

                        return result;
                    }
                }
            } else {
                return 1101;
            }
        }
    }

    /**
     * Same flow as beginDeposit: the counts cache is zeroed after the command is accepted, so the
     * next readDepositState counts a non-zero reading as a change.
     */
    @Override
    public final int beginCashReturn() {
        int result = 0;
        byte[] command = new byte[]{2, 17, 87, 48, 48, 3, 69};
        byte[][] response = new byte[1][0];
        boolean[] changed = new boolean[1];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            synchronized (this.readerThread.lock) {
                if ((result = this.sendAndRead(command, response)) == 0) {
                    this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
                    this.depositAmount = 0;
                    result = this.readDepositState(changed);
                }

                return result;
            }
        }
    }

    /**
     * kind must be 0 or 1. value is zero-padded to eight digits, so 1500 becomes '00001500'. The
     * data is '0', the kind digit, the eight digits and '00': twelve bytes, as length nibbles 48
     * and 60 declare. The reply payload is handed back to the caller.
     */
    @Override
    public final int close(int kind, int value, byte[][] response) {
        int result = 0;
        response[0] = new byte[0];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            switch (kind) {
            case 0:
            case 1:
               byte[] digits = String.format("%08d", value).getBytes();
               byte[] frame = new byte[19];
               frame[0] = 2;
               frame[1] = 17;
               frame[2] = 82;
               frame[3] = 48;
               frame[4] = 60;
               frame[5] = 48;
               frame[6] = (byte) (kind + 48);
               frame[7] = digits[0];
               frame[8] = digits[1];
               frame[9] = digits[2];
               frame[10] = digits[3];
               frame[11] = digits[4];
               frame[12] = digits[5];
               frame[13] = digits[6];
               frame[14] = digits[7];
               frame[15] = 48;
               frame[16] = 48;
               frame[17] = 3;
               frame[18] = checkSum(frame);
               synchronized (this.readerThread.lock) {
                  result = this.sendAndRead(frame, response);
                  return result;
               }
            default:
               return 1101;
            }
        }
    }

    /**
     * index must be below 24. It is split into two nibbles, so 23 gives 49 and 55. The reply
     * payload is handed back to the caller.
     */
    @Override
    public final int closeDataRead(int index, byte[][] response) {
        int result = 0;
        response[0] = new byte[0];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else if (index >= 24) {
            return 1101;
        } else {
            byte[] frame;
            (frame = new byte[9])[0] = 2;
            frame[1] = 17;
            frame[2] = 89;
            frame[3] = 48;
            frame[4] = 50;
            frame[5] = (byte) (48 + index / 16);
            frame[6] = (byte) (48 + index % 16);
            frame[7] = 3;
            frame[8] = checkSum(frame);
            synchronized (this.readerThread.lock) {
                result = this.sendAndRead(frame, response);
                return result;
            }
        }
    }

    /**
     * kind must be 0 or 1. number and value are each split into value / 16 and value % 16 plus 48,
     * so 200 gives 60 and 56; only 0 to 255 fits the two nibbles.
     */
    @Override
    public final int sswSet(int kind, int number, int value) {
        int result = 0;
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else if ((result = this.checkReady()) != 0) {
            return result;
        } else {
            switch (kind) {
            case 0:
            case 1:
                byte[] frame;
                (frame = new byte[13])[0] = 2;
                frame[1] = 17;
                frame[2] = 63;
                frame[3] = 48;
                frame[4] = 54;
                frame[5] = 48;
                frame[6] = (byte) (kind + 48);
                frame[7] = (byte) (48 + number / 16);
                frame[8] = (byte) (48 + number % 16);
                frame[9] = (byte) (48 + value / 16);
                frame[10] = (byte) (48 + value % 16);
                frame[11] = 3;
                frame[12] = checkSum(frame);
                synchronized (this.readerThread.lock) {
                    result = this.sendAndRead(frame, new byte[1][0]);
                    return result;
                }
            default:
                return 1101;
            }
        }
    }

    /**
     * Returns 1101 for every value without touching the device.
     */
    @Override
    public final int salesRegister(int value) {
        return 1101;
    }

    /**
     * Sends a caller-built frame through sendAndRead, so the caller supplies framing and checksum.
     * The single byte 5 is handled differently: it goes through queryStatus, and the one status
     * byte becomes the response. This path does not call checkReady.
     */
    @Override
    public final int sendCommand(byte[] command, byte[][] response) {
        response[0] = new byte[0];
        if (!this.connected) {
            return 1003;
        } else if (this.status == 2002) {
            return 1102;
        } else {
            synchronized (this.readerThread.lock) {
                int result;
                if (command.length == 1 && command[0] == 5) {
                    try {
                        byte[] statusByte = new byte[1];
                        if ((result = this.queryStatus(statusByte)) == 0) {
                            response[0] = new byte[]{statusByte[0]};
                        }

                        return result;
                    } catch (Exception e) {
                        return 1302;
                    }
                }

                result = this.sendAndRead(command, response);
                return result;
            }
        }
    }

    /**
     * The dispense methods read the function bits on each call, so a change applies from the next
     * call.
     */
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
}
