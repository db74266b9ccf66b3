/*
 * Base for a reference-counted port that moves bytes to and from a device through hooks a subclass
 * implements: reopen, close, sendNext, receive, receiveNow and receiveWithTimeout.
 * Outgoing data is wrapped into packets on responseQueue, and sendNext is then run under
 * ioLock. read, transmit and receiveAvailable also do their I/O under ioLock; when flag bit 16
 * is set they then pass the bytes through processResponse, which cuts terminated blocks into
 * readyBlocks for pollBlock. Status values go into a deduplicated event list read by pollStatus.
 * ConnectionManager increments usage and sets flags on open; release undoes that, and the last
 * release stops the device and unregisters the port.
 */
package com.norvazo.csjposlib.device;

import android.hardware.usb.UsbDeviceConnection;

import com.norvazo.csjposlib.barcode.ByteBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class PortConnection implements Device
{
    
    /**
     * Port reference count. Used to indicate how many times the port was opened.
     * 
     * @see #setFlag(byte)
     * @see #removeFlag(byte)
     */
    public UsageCounter usage = null;

    /**
     * Port resource name/address. Resource name varies according to the connection type.
     */
    public String portName = null;

    /**
     * Port type. Port type varies according to the connection type.
     * 
     * @see Device
     */
    public int portType = 0;

    /**
     * Device address (IP address, Bluetooth address or USB device name) and TCP port, set by the
     * transport.
     */
    public String address = null;
    public int port = 0;
    public boolean longWriteTimeout = false;

    /**
     * Output stream used to send data to the device.
     */
    public OutputStream outputStream = null;

    /**
     * Input stream used to retrieve data from the device.
     */
    public InputStream inputStream = null;

    /**
     * USB connection object.
     */
    public UsbDeviceConnection usbConnection = null;

    /**
     * Queue of outgoing packets.
     */
    public MessageQueue responseQueue = null;

    private int pendingState = -1;

    /**
     * Port label.
     */
    public String label = null;
    
    /**
     * Port handling mode.
     */
    public int mode = 0;
    
    public int retryCount;
    
    public boolean closed = false;

    /**
     * Bit set of open modes. ConnectionManager.openPort ORs in each caller's flags and release
     * clears the caller's bits. Bit 16 switches on processResponse for all reads and writes.
     */
    public byte flags;
    
    /**
     * When true, processResponse splits only the payload of framed packets and hands the other
     * bytes back. ConnectionManager sets it for Bluetooth opens whose flags are not 1, and nothing
     * shown resets it.
     */
    public boolean framed;
    
    /**
     * A null or empty terminator makes processResponse split on CR, also swallowing one LF right
     * after it.
     */
    public byte[] terminator = null;

    /**
     * Unterminated tail of the last split, prepended to the next chunk so that a block spread over
     * several reads comes out whole.
     */
    private byte[] pendingData = null;
    /**
     * FIFO of complete blocks, filled by processResponse and drained by pollBlock; both lock on
     * the vector itself rather than on this.
     */
    private Vector readyBlocks = null;
    private Vector statusEvents = null;
    /**
     * Last status queued by reportStatus. It starts at 0, so a first status of 0 is never queued.
     */
    private int lastStatus = 0;
    /**
     * Incomplete framed packet, header included, kept until enough bytes arrive to hold its whole
     * payload.
     */
    private ByteBuilder pendingBuilder = null;
    
    /**
     * Local scope synchronizer. Used for locking intent purpose only.
     */
    public Object lock;
    
    /**
     * Object for I/O processing locking intent.
     */
    public Object ioLock;
    
    /**
     * Echo data processing mode switch. Set only while sendEchoed is running.
     */
    protected boolean echoMode = false;
    
    /**
     * Last status word found by dispatchStatus.
     */
    public int lastValue = 0;

    /**
     * Set when the printer's status is watched by other means, so a print need not wait for its completion answer.
     */
    public boolean statusMonitor = false;
    
    /** 
     * Command buffer.
     */
    public ByteBuilder receiveBuffer = new ByteBuilder();

    public int receiveLength = 0;
    
    /**
     * Port connector constructor. Member initialization and transaction queue initialization.
     * 
     * @throws PortIoException if the reference count is not zero
     */
    public PortConnection() throws PortIoException
    {
        this.usage = new UsageCounter();
        this.outputStream = null;
        this.inputStream = null;
        this.usbConnection = null;
        this.responseQueue = new MessageQueue();
        this.flags = 0;
        this.framed = false;
        this.terminator = null;
        // The buffers start empty rather than null because processResponse reads their lengths on
        // its first call.
        this.pendingData = new byte[0];
        this.readyBlocks = new Vector(0);
        this.statusEvents = new Vector(0);
        this.pendingBuilder = new ByteBuilder();
        this.lock = new Object();
        this.ioLock = new Object();
        if (this.usage.getValue() != 0)
        {
            throw new PortIoException(10001);
        }
    }

    /**
     * True while at least one open is not yet matched by a release.
     */
    public final boolean isAlive()
    {
        if (this.usage.getValue() != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Wraps the bytes in a DataBuffer and a Packet and queues them. It then runs the subclass's
     * sendNext under ioLock, so only one thread at a time drains the queue or does port I/O.
     */
    public final void enqueue(byte[] data) throws PortIoException
    {
        int state = this.pendingState;
        DataBuffer dataBuffer = new DataBuffer(data);
        Packet packet = new Packet(dataBuffer);
        this.responseQueue.enqueue(packet);
        synchronized (this.ioLock)
        {
            sendNext();
        }
    }

    public final void sendEchoed(byte[] data, boolean echo) throws PortIoException
    {
        synchronized (this.ioLock)
        {
            try
            {
                // sendNext runs synchronously inside enqueue, so it sees echoMode set for exactly
                // this call; the finally block resets the flag even if enqueue throws.
                this.echoMode = echo;
                enqueue(data);
            }
            finally
            {
                this.echoMode = false;
            }
        }
    }

    public final int read(byte[] buffer, int length) throws PortIoException
    {
        synchronized (this.ioLock)
        {
            // The I/O runs under ioLock. processResponse is called outside that lock but is itself
            // synchronized on this.
            length = receive(buffer, length);
        }
        // With bit 16 set, the buffer is rewritten in place and the returned length becomes
        // whatever processResponse leaves. In unframed mode the contents stay as read.
        if (isFlagSet((byte) 16))
        {
            length = processResponse(buffer, length);
        }
        return length;
    }

    public final int transmit(byte[] data, int length) throws PortIoException
    {
        synchronized (this.ioLock)
        {
            length = receiveWithTimeout(data, length);
        }
        // The reply waited for goes through the same splitting, so its terminated blocks also land
        // in readyBlocks.
        if (isFlagSet((byte) 16))
        {
            length = processResponse(data, length);
        }
        return length;
    }

    public final int receiveAvailable(byte[] buffer, int length) throws PortIoException
    {
        synchronized (this.ioLock)
        {
            length = receiveNow(buffer, length);
        }
        if (isFlagSet((byte) 16))
        {
            length = processResponse(buffer, length);
        }
        return length;
    }
    /**
     * Decrements the port reference count and clears the given flag. On the last reference the
     * device is stopped, the port is unregistered and the queue receives a null element.
     */
    public final synchronized void release(byte flag)
    {
        try
        {
            // Locking on usage as well as on this keeps the count check and the count change
            // together, so no other holder of the counter's monitor can interleave.
            synchronized (this.usage)
            {
                // The port is already fully released, so a repeated call does nothing.
                if (this.usage.getValue() == 0)
                {
                    return;
                }
                else
                {
                    if (this.usage.getValue() > 1)
                    {
                        // Other users remain, so only this caller's flag bits are cleared and the
                        // device keeps running.
                        this.usage.decrement();
                        clearFlag(flag);
                        return;
                    }
                    else
                    {
                        try
                        {
                            // close runs before anything changes. If it throws, the count
                            // stays at 1, the port stays registered, and the failure surfaces as
                            // PortIoException 10000.
                            close();
                        }
                        catch (Throwable exception)
                        {
                            throw new PortIoException(10000);
                        }
                        this.usage.decrement();
                        clearFlag(flag);
                        // Unregisters the port under portName, which must equal the key openPort
                        // registered it with.
                        ConnectionManager.getInstance().removePort(this.portType, this.portName);
                        // The null element is what a caller blocked in MessageQueue.dequeue
                        // receives after the last release.
                        this.responseQueue.enqueue(null);
                        return;
                    }
                }
            }
        }
        catch (Throwable th)
        {
            // rethrow lets checked exceptions such as PortIoException leave a method that declares
            // none.
            throw rethrow(th);
        }
    }

    public final void start()
    {
        reopen();
    }

    public abstract void close();

    public abstract void reopen();

    public abstract void sendNext();

    public abstract int receiveWithTimeout(byte[] bArr, int i);

    public abstract int receiveNow(byte[] bArr, int i);

    public abstract int receive(byte[] bArr, int i);

    /**
     * Scans the response backwards for a status word and forwards for the ";1" sequence.
     * The status word found is stored in lastValue.
     * 
     * @return 1 if either was found, 0 otherwise
     */
    public final int dispatchStatus(byte[] response, int responseSize)
    {
        int updateVal = 0;
        if (response == null || responseSize <= 0)
        {
            return 0;
        }
        
        int i = 0;
        statusCheck: {
            if (responseSize >= 4)
            {
                // Scans every four-byte window from the end back to offset 0 and reads each one
                // little-endian, so the last matching word wins. With responseSize 6, the windows
                // start at 2, 1 and 0.
                i = responseSize - 4;
                while (i >= 0)
                {
                    int status = ((response[i] & 255) << 0)
                            | ((response[i + 1] & 255) << 8)
                            | ((response[i + 2] & 255) << 16)
                            | ((response[i + 3] & 255) << 24);
                    if ((status & 2425393171L) == 16) {
                        updateVal = 1;
                        break statusCheck;
                    }
                    // Stopping at 0 keeps i a valid index.
                    if (i == 0)
                    {
                        break;
                    }
                    i--;
                }
            }
        }

        if (updateVal == 1)
        {
            // The matching word is read again from the same window and saved, so callers can
            // examine its bits after the call.
            this.lastValue = ((response[i] & 255) << 0)
                    | ((response[i + 1] & 255) << 8)
                    | ((response[i + 2] & 255) << 16)
                    | ((response[i + 3] & 255) << 24);
        }
        boolean val = false;
        if (responseSize >= 3)
        {
            // Looks for the byte pair 59, 49 anywhere in the response, independently of the status
            // search.
            for (int index = 0; index < responseSize - 1; index++)
            {
                if ((response[index] == 59) && (response[index + 1] == 49))
                {
                    val = true;
                    break;
                }
            }
        }
        // Either finding gives 1. lastValue is left untouched when no status word matches.
        int finalUpdateVal = 0;
        finalUpdateVal |= updateVal;
        if (val == true)
        {
            finalUpdateVal |= 1;
        }
        return finalUpdateVal;
    }

    /**
     * Looks for status words in the response and maps the first error found to a code.
     * 
     * @return error code at index 0 and the scan position at index 1
     */
    public final int[] parseStatus(byte[] response, int responseSize)
    {
        // ints[1] doubles as the scan cursor, so the loop resumes after each word it has examined.
        int[] ints = new int[2];
        int errorCode = 0;
        int startIndex = 0;
        int updateVal = 0;
        boolean valid = this.closed;
        if ((response != null) && (responseSize >= 4))
        {
            while (ints[1] < responseSize)
            {
                boolean val = false;
                // Finds the next byte whose masked bits match, as a candidate first byte of a
                // status word.
                for (startIndex = ints[1]; startIndex < responseSize; startIndex++)
                {
                    if (((response[startIndex] & 147) == 16))
                    {
                        val = true;
                        break;
                    }
                }
                // The scan ends when fewer than four bytes remain from the candidate, or when
                // there is no candidate at all (startIndex equals responseSize).
                if (startIndex > responseSize - 4)
                {
                    break;
                }
                int status = ((response[startIndex] & 255) << 0)
                        | ((response[startIndex + 1] & 255) << 8)
                        | ((response[startIndex + 2] & 255) << 16)
                        | ((response[startIndex + 3] & 255) << 24);
                if ((status & 2425393171L) == 16)
                {
                    // Bits are checked in a fixed order and the first hit decides: bit 5 gives
                    // 201, then bit 18 gives 203, then bit 3 gives 108, and bit 11 gives 108 only
                    // when bits 16 and 17 are both clear. For example, a matching word with bits 5
                    // and 3 both set yields 201.
                    if ((status & (1 << 5)) != 0)
                    {
                        ints[0] = 201;
                    }
                    else if ((status & 0x40000) != 0)
                    {
                        ints[0] = 203;
                    }
                    else if ((status & (1 << 3)) != 0)
                    {
                        ints[0] = 108;
                    }
                    else if ((status & (1 << 16 | 1 << 17)) == 0)
                    {
                        if ((status & (1 << 11)) != 0)
                        {
                            ints[0] = 108;
                        }
                    }
                }
                if (val == true)
                {
                    // The next scan starts after this word. For example, a candidate at 3 in a
                    // 10-byte response is read from 3 to 6, and scanning resumes at 7.
                    ints[1] = startIndex + 4;
                }
                else
                {
                    ints[1] += 4;
                }
                // The first nonzero code stops the loop, so later words are not examined; ints[0]
                // stays 0 when no word maps to a code.
                if (ints[0] != 0)
                {
                    break;
                }
            }
        }
        return ints;
    }

    /**
     * Splits the received data into terminated blocks, which are added to the ready block list.
     * In framed mode only the payload of framed packets is split; the other bytes are written
     * back into the data array.
     */
    private synchronized int processResponse(byte[] data, int dataSize)
    {
        byte[] bytes = null;
        ByteBuilder buffer1 = new ByteBuilder();
        ByteBuilder buffer2 = new ByteBuilder();
        ByteBuilder merged = new ByteBuilder();
        
        dataReceiver: 
        {
            // Empty or null input returns dataSize untouched and adds nothing to readyBlocks.
            if (dataSize == 0)
            {
                break dataReceiver;
            }
            if (data == null)
            {
                break dataReceiver;
            }
            if (this.framed)
            {
                // packets: 0x7F 'B' 'C', two length bytes, payload
                if (this.pendingBuilder.length() > 0)
                {
                    // A packet cut off by the previous call is placed ahead of the new bytes, so
                    // its header is parsed again together with the rest of it.
                    merged.appendAll(this.pendingBuilder.getBytes());
                    this.pendingBuilder = new ByteBuilder();
                }
                merged.appendFirst(data, dataSize);
                bytes = merged.getBytes();
                
                for (int i = 0; i < bytes.length; i++)
                {
                    // A header needs more than five bytes left at i: three marker bytes, two
                    // length bytes and at least one more.
                    if ((bytes.length - i > 5) && (bytes[i] == 127) 
                            && (bytes[i + 1] == 66) && (bytes[i + 2] == 67) )
                    {
                        int packetLength = ((bytes[i + 3] & 255) << 8)
                                + (bytes[i + 4] & 255);
                        // The payload is not fully present yet. Everything from the header on is
                        // saved in pendingBuilder and the loop ends, so the packet is retried on
                        // the next call.
                        if (packetLength > bytes.length - i - 5)
                        {
                            this.pendingBuilder.append(
                                    bytes, i, bytes.length - i);
                            i += (bytes.length - i);
                        }
                        else
                        {
                            buffer2.append(bytes, i + 5, packetLength);
                            // Moves i to the payload's last byte, so the loop's increment lands on
                            // the first byte after the packet.
                            i = i + 5 + packetLength - 1;
                        }
                    }
                    else if ((bytes[i] == 127) && (bytes.length - i <= 5)
                            && ((bytes.length - i < 2) || (bytes[i + 1] == 66))
                            && ((bytes.length - i < 3) || (bytes[i + 2] == 67)))
                    {
                        // A header cut off at the end of the chunk is kept for the next call.
                        this.pendingBuilder.append(bytes, i, bytes.length - i);
                        i += (bytes.length - i);
                    }
                    else
                    {
                        // Bytes outside packets are kept for the caller and are later copied back
                        // into data.
                        buffer1.append(bytes[i]);
                    }
                }
            }
            else
            {
                // In unframed mode, all bytes are both split into blocks and handed back
                // unchanged.
                buffer2.appendFirst(data, dataSize);
                buffer1.appendFirst(data, dataSize);
            }
        
            byte[] terminator;
            boolean crTerminator = false;
                
            if (this.terminator != null && this.terminator.length != 0)
            {
                // configured terminator
                terminator = this.terminator;
                crTerminator = false;
            }
            else
            {
                // carriage return (CR, 0x0D) terminator, optionally followed by LF
                terminator = new byte[1];
                terminator[0] = 0x0D;
                crTerminator = true;
            }
        
            // Each pass cuts at most one block and then loops on the remainder, so a chunk holding
            // several terminators yields several blocks in order.
            while (buffer2.length() > 0)
            {
                ByteBuilder buffer3;
                buffer3 = new ByteBuilder();
               
                bytes = buffer2.getBytes();
                buffer2 = new ByteBuilder();
                
                // Leftover unterminated bytes from earlier are joined in front of this chunk
                // before the search.
                if (this.pendingData.length > 0)
                {
                    ByteBuilder buffer;
                    buffer = new ByteBuilder();
                    buffer.appendAll(this.pendingData);
                    buffer.appendAll(bytes);
                    bytes = buffer.getBytes();
                    this.pendingData = new byte[0];
                }
                
                int nextIndex = -1;              
               
                // Searches for the first full occurrence of the terminator. A terminator longer
                // than the data gives no iterations and so no match.
                for ( int i = 0 ; i < bytes.length - terminator.length + 1; i++ )
                {
                    int j = 0;
                    
                    while ( ( j < terminator.length) &&
                            (bytes[i + j] == terminator[j]) ) { j++; }
                    
                    if ( j == terminator.length )
                    {
                        nextIndex = i;
                        break;
                    }
                }
               
                if ( nextIndex != -1 )
                {
                    buffer3.appendFirst(bytes, nextIndex);
                    
                    buffer2 = new ByteBuilder();
                    
                    int next = nextIndex + terminator.length;
                    int remainingLength = bytes.length - next;
                    
                    
                    // With the default CR, one LF directly after it is also consumed. For example,
                    // "AB\r\nCD" gives the block "AB" and leaves "CD" for the next pass; there no
                    // CR is found, so "CD" becomes pendingData.
                    if ((crTerminator == true) && ( remainingLength > 0 ) )
                    {
                        if (bytes[next] == 10)
                        {
                            next++;
                            remainingLength--;
                        }
                    }
                    else if (crTerminator == true)
                    {
                        // A CR ending the chunk is kept, so an LF arriving next is still consumed.
                        this.pendingData = terminator;
                    }
                    
                    if (remainingLength > 0)
                    {
                        buffer2.append(bytes, next, remainingLength);
                    }
                    
                    // Two terminators in a row produce an empty block, which is dropped.
                    if (buffer3.length() > 0)
                    {
                        byte[] responseBytes;
                        responseBytes = buffer3.getBytes();
                        synchronized(this.readyBlocks)
                        {
                            this.readyBlocks.add(responseBytes);
                        }
                    }
                    
                }
                else
                {
                    // Without a terminator, the whole remainder waits in pendingData; buffer2 is
                    // then empty, so the loop ends.
                    this.pendingData = bytes;
                }
            }
            
            // data is overwritten from index 0 with the bytes meant for the caller, and the new
            // length is returned. In framed mode this excludes packet bytes, so data shrinks.
            System.arraycopy(buffer1.getBytes(), 0, data, 0, buffer1.length());
            dataSize = buffer1.length();
        }
        
        return dataSize;
    }

    /**
     * Returns the oldest block first. An empty array, rather than null, means no block is ready.
     */
    public final byte[] pollBlock()
    {
        synchronized (this.readyBlocks)
        {
            if (this.readyBlocks.size() <= 0)
            {
                return new byte[0];
            }
            byte[] buffer = (byte[]) this.readyBlocks.remove(0);
            return buffer;
        }
    }

    public final void reportStatus(int status)
    {
        synchronized (this.statusEvents)
        {
            // Only a change from the previous value is queued, so repeated identical reports
            // produce a single event.
            if (this.lastStatus != status)
            {
                StatusEvent statusEvent = new StatusEvent(status);
                this.statusEvents.add(statusEvent);
                this.lastStatus = status;
            }
        }
    }

    public final int pollStatus()
    {
        synchronized (this.statusEvents)
        {
            // Returns 0 when no event is queued, the same value lastStatus starts at.
            if (this.statusEvents.size() <= 0)
            {
                return 0;
            }
            StatusEvent statusEvent = (StatusEvent) this.statusEvents.remove(0);
            int updateStatus = statusEvent.getStatus();
            return updateStatus;
        }
    }
    
    /**
     * Flag status check on port connection.
     * 
     * @param flag Status flag
     * @return true if status flag is enabled, false otherwise
     */
    public final boolean isFlagSet(byte flag)
    {
        // Every bit of flag must be present. With flags 0x11, flag 0x10 is set but 0x12 is not; a
        // flag of 0 always counts as set.
        if ((flag & this.flags) == flag)
        {
            return true;   
        }
        return false;
    }
    
    /**
     * Sets as specified flag to port connection.
     * 
     * @param flag Any valid flag status.
     * @return true if flag is not already set, false if already set
     */
    public final boolean setFlag(byte flag)
    {
        // Returns false only when every bit is already set; a partly set flag still gets its
        // missing bits.
        if (this.isFlagSet(flag)) { return false; }
        this.flags |= flag;
        return true;
    }
    
    /**
     * Removes the specified flag from port connection.
     * 
     * @param flag Any valid flag status.
     * @return true if flag is set, false if not set
     */
    private boolean clearFlag(byte flag)
    {
        if (!isFlagSet(flag)) {return false;}
        // Clears the bits of flag only if all of them were set; otherwise flags is left as it is.
        flags &= ~flag;
        return true;
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown as it is. The
     * RuntimeException return type only lets callers write throw rethrow(th).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
