/*
 * Drives a cash deposit and dispense device over a channel, turning each supported operation into
 * a byte command and returning an integer result code, with 0 meaning success. Commands are arrays
 * that start with 2 and 17 and end with 3 and an XOR checksum. sendFrame queues them on the
 * channel. sendAndReceive, readResponse and parseResponse gather and check the reply, and they
 * resend once when the device answers with byte 21. open runs initialize, which resets the cached
 * state, reads status and sets the device clock, then starts reader, status and event threads that
 * receive this instance. readStatus and updateDepositCounts compare each reply with the cached
 * power, device, full, cassette and deposit state and queue StatusEvent codes and DepositDataEntry
 * records, which pollStatus and pollDepositCounts hand out oldest first. Device operations first
 * check that the device is open, not at power state 2002 and mostly not in an error or wait state,
 * then hold channel.lock for the whole exchange.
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
 * Keeps the device state inherited from CashDeviceBase (mode, powerState, fullStatus,
 * deviceStatus, cassetteWait, depositCounts, depositAmount) in step with the device's replies;
 * operations this class does not carry out return 1101 without contacting the device.
 */
final class DepositDevice extends CashDeviceBase
{
  /**
   * Copied from the connection's connectMode and passed as the first argument of
   * DeviceScanner.queryState in probeDevice.
   */
  int deviceId = 0;
  /**
   * Set true by open before the reader thread starts and cleared by disconnect before that thread
   * is joined; waitPollInterval skips its 200 ms sleep once it is false.
   */
  volatile boolean polling;
  /**
   * Like polling, each of these flags is set just before its thread starts and cleared in
   * disconnect just before that thread is joined.
   */
  volatile boolean statusPolling;
  volatile boolean eventPolling;
  DataEventForwarder depositListener = null;
  private Thread readerThread;
  private Thread statusThread;
  private Thread eventThread;
  StatusEventForwarder errorListener = null;
  
  /**
   * FIFO of DepositDataEntry records filled by updateDepositCounts and drained by
   * pollDepositCounts; every access holds the vector's own monitor, so status threads and callers
   * can share it.
   */
  private Vector countRecords = null;
  /**
   * FIFO of StatusEvent codes filled by addEvent and drained by pollStatus, both under the
   * vector's monitor.
   */
  private Vector statusEvents = null;
  /**
   * True only between a successful open and disconnect; most device operations test it first and
   * return 1003 while it is false.
   */
  private Boolean opened = Boolean.valueOf(false);
  /**
   * Status byte taken from byte 1 of the latest readStatus reply; initialize resets it to 0.
   */
  private byte lastResponse;
  /**
   * Cassette value derived by readStatus from reply bytes 10 to 17: 0, 11 or 12.
   */
  private int cassetteState;
  
  /**
   * Only copies the channel and settings from the builder; no device I/O happens until open.
   */
  public DepositDevice(ConnectionBuilder context, int initialDeviceFunction)  
  {
    polling = false;
    depositListener = null;
    errorListener = null;
    
    countRecords = new Vector(0);
    statusEvents = new Vector(0);
    
    deviceFunction = initialDeviceFunction;
    channel = context.link;
    deviceId = context.connectMode;
    
    new LogWriter("CSJPOSLibS");
  }

  /**
   * Either 0 or 31, as derived by readStatus; while it is 31, checkDeviceState refuses operations
   * with 1305.
   */
  private int deviceState;

  private void addEvent(int status)
  {
    synchronized (statusEvents) {
      StatusEvent event = new StatusEvent(status);
      statusEvents.add(event);
    }
  }
  
  /**
   * Returns the oldest queued event code and removes it; a return of 0 means the queue was empty.
   */
  final int pollStatus() {
    synchronized (statusEvents) { 
      if (statusEvents.size() <= 0) {
        return 0;
      }
      StatusEvent event = (StatusEvent)statusEvents.remove(0);
      return event.getStatus();
    }
  }
  
  /**
   * Removes the oldest queued record, writes its counts string into counts[0] and returns its
   * amount; with an empty queue it writes an empty string and returns 0.
   */
  private int pollDepositCounts(String[] counts)
  {
    synchronized (countRecords) {
      if (countRecords.size() > 0) { 
        DepositDataEntry entry = (DepositDataEntry)countRecords.remove(0);
        counts[0] = entry.counts;
        return entry.amount;
      }
    }
    counts[0] = "";
    
    return 0;
  }
  
  @Override
  public final int open()
  {
    // initialize does all of open's device I/O; if any step fails, no thread is started and opened
    // stays false.
    if (!initialize()) {
      return 1003;
    }
    polling = true;
    // A framed connection has no separate reader thread
    if (!channel.framed) {
      readerThread = new ReaderThread(this);
      readerThread.start();
    }
    
    statusPolling = true;
    statusThread = new StatusThread(this);
    statusThread.start();
    
    eventPolling = true;
    eventThread = new EventThread(this);
    eventThread.start();
    
    // opened turns true only after all threads are running, so operations called during open still
    // get 1003.
    opened = Boolean.valueOf(true);
    
    return 0;
  }
  
  @Override
  public final int disconnect()
  {
    // Each stop flag is cleared just before its thread is joined, and each join waits at most 1000
    // ms; an exception here skips the joins that remain.
    try { 
      polling = false;
      if (readerThread != null) {
        readerThread.join(1000L);
      }
      
      statusPolling = false;
      statusThread.join(1000L);
      
      eventPolling = false;
      eventThread.join(1000L);
    }
    catch (Exception e) {}
    if (channel != null) {
      try {
        if (channel.isAlive()) {
          // The port is released (interface 32) only while the connection is alive, and any
          // failure is ignored.
          channel.release((byte)32);
        }
      }
      catch (Exception e) {
      }
      // Only a channel that is no longer alive is dropped; a channel still alive after the release
      // is kept.
      if (!channel.isAlive()) {
        channel = null;
      }
    }
    opened = Boolean.valueOf(false);
    
    return 0;
  }
  
  @Override
  public final void setDataListener(DataEventForwarder listener)
  {
    depositListener = listener;
  }
  
  @Override
  public final void setStatusListener(StatusEventForwarder listener)
  {
    errorListener = listener;
  }
  
  /**
   * Resets the cached state to idle values, sends two bytes of 4, reads status and sets the device
   * clock from host time; any failed step returns false, which open turns into 1003.
   */
  private boolean initialize()
  {
    boolean[] arrayOfBoolean = new boolean[1];
    byte[] status = new byte[1];
    int i;
    
    opened = Boolean.valueOf(false);
    
    lastResponse = 0;
    // Zero counts in the same format that readDepositCounts builds, so updateDepositCounts treats
    // any nonzero count the device reports as a change.
    depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
    depositAmount = 0;
    // Mode 2 is the value readStatus sets when reply byte 2 is 48, and endDeposit sets it too;
    // while mode is 2, updateDepositCounts queues no records.
    mode = 2;
    fullStatus = 0;
    deviceStatus = 0;
    cassetteState = 0;
    deviceState = 0;
    cassetteWait = Boolean.valueOf(false);
    // -1 matches neither 2001 nor 2003, so the first status reply that yields one of them queues a
    // power event through setState.
    powerState = -1;

    // Sent without a checksum; an exception from the send ends initialization at once.
    byte[] initData = { 4, 4 };
    try {
      sendFrame(initData);
    } catch (Exception e) {
      return false;
    }

    // A single retry after 100 ms covers a device that misses the first status request; a second
    // failure fails initialization.
    i = readStatus(status, arrayOfBoolean);
    if (i != 0) {
      try {
        Thread.sleep(100L);
      } catch (Exception e) {}
      
      i = readStatus(status, arrayOfBoolean);
    }

    if (i != 0) {
      return false;
    }

    // The clock command copies exactly 14 digits, which the yyyyMMddHHmmss pattern gives for
    // four-digit years.
    Date now = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    String str = dateFormat.format(now);
    i = setDeviceClock(str);
    // A 1302 answer to the clock command is accepted, so initialization still succeeds when the
    // device refuses the clock setting.
    if (i == 1302) {
      i = 0;
    }
    if (i != 0) {
      return false;
    }

    return true;
  }
  
  /**
   * Queues one command on the channel, adding a header only on framed links; every failure,
   * including null data (DeviceException 1101), is rethrown unchecked through rethrow.
   */
  final void sendFrame(byte[] data)
  {
    try
    {
      ByteBuilder packet = new ByteBuilder();
      if (data == null) {
        throw new DeviceException(1101);
      }
      try {
        if (channel.framed) {
          packet.append(Device.FRAME_HEADER);

          // Bytes 0 and 1 are overwritten below with the payload length and bytes 68 and 48 stay
          // as given; for example, a 7-byte command gives 0x00 0x07.
          byte[] header = new byte[] { 0, 0, 68, 48 };
          // The frame length is stored in two bytes, high byte first.
          header[0] = (byte)(data.length >> 8);
          header[1] = (byte)data.length;
          packet.append(header);
        }

        packet.append(data);

        channel.enqueue(packet.getBytes());
      } catch (PortIoException e) {
        // PortIoException code 1009 becomes DeviceException 108, code 1010 becomes 112 and any
        // other code becomes 111.
        if (e.getResultCode() == 1009)
          throw new DeviceException(108);
        if (e.getResultCode() == 1010)
          throw new DeviceException(112);
        throw new DeviceException(111);
      }
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Gathers bytes until the device pauses or the timeout runs out, then, on framed links, keeps
   * only the payload of complete blocks; a negative timeout throws DeviceException 1101.
   */
  private byte[] receiveFrame(int timeout) {
    try
    {
      byte[] chunk = new byte[1024];
      int i;
      int j = 0;
      byte[] received = new byte[0];

      if (timeout < 0) {
        throw new DeviceException(1101);
      }

      long l = System.currentTimeMillis() + timeout;
      do {
        try {
          // A read of 1 to 1023 bytes is taken as the end of a reply, and so is an empty read
          // after some data; a full 1024-byte chunk keeps the loop reading while time remains, so
          // reads of 1024 and then 300 bytes return 1324 bytes.
          i = channel.read(chunk, 1024);
          if (i > 0) {
            j += i;
            byte[] merged = new byte[j];
            System.arraycopy(received, 0, merged, 0, received.length);
            System.arraycopy(chunk, 0, merged, received.length, i);
            received = merged;
          }
          if ((i > 0) && (i < 1024))
            break;
          if ((i == 0) && (j > 0))
            break;
        }
        catch (PortIoException e) {
          if (e.getResultCode() == 1009)
            throw new DeviceException(108);
          if (e.getResultCode() != 1010) {
            throw new DeviceException(111);
          }
        }
        try {
          // Every pass waits 50 ms, including an empty one, so a 500 ms timeout allows about ten
          // reads.
          Thread.sleep(50L);
        } catch (Exception e) {}
      }
      while (System.currentTimeMillis() < l);

      // Framed data: collect the payload of every 0x7F 'D' 'T' block
      if (channel.framed) {
        int k = 0;
        i = 0;
        byte[] payload = new byte[0];

        // Worked example: bytes 7F 44 54 00 02 AA BB give length 2, which fits the 2 bytes after
        // the header, so AA BB is appended and the scan ends past the block.
        while (k < received.length - 3) {
          if ((received[k] == Byte.MAX_VALUE) && (received[(k + 1)] == 68) && (received[(k + 2)] == 84)) {
            // A header cut off after the marker, or a stated length longer than the bytes left,
            // stops the scan; only the complete blocks found before it are returned.
            if (k + 4 >= received.length) {
              break;
            }
            // Length is two bytes, high byte first; for example, 0x01 0x04 gives 260.
            j = ((received[(k + 3)] & 0xFF) << 8) + (received[(k + 4)] & 0xFF);
            if (j > received.length - (k + 5)) {
              break;
            }
            i += j;
            k += 5;

            byte[] mergedPayload = new byte[i];
            System.arraycopy(payload, 0, mergedPayload, 0, payload.length);
            System.arraycopy(received, k, mergedPayload, payload.length, j);
            payload = mergedPayload;
            // Leaves k on the block's last payload byte, so the k++ below moves to the first byte
            // after the block.
            k += j - 1;
          }
          k++;
        }

        return payload;
      }
      return received;
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Sends ENQ and expects one acknowledgement byte; if none arrives or the byte is 21, it waits,
   * sends 4, sends ENQ again and reads once more. Any remaining failure returns 1302, and on
   * success status[0] holds the byte.
   */
  private int requestStatus(byte[] status)
  {
    int j;

    byte[] response;

    byte[] command = { 5 };
    sendFrame(command);
    try {
      Thread.sleep(50L);
    }
    catch (Exception e)
    {
    }
    response = receiveFrame(500);
    j = parseAck(response, status);
    if ((j < 0) || ((j == 0) && (status[0] == 21)))
    {
      try {
        Thread.sleep(100L);
      }
      catch (Exception e)
      {
      }

      command = new byte[] { 4 };
      sendFrame(command);
      try {
        Thread.sleep(100L);
      }
      catch (Exception e)
      {
      }

      command = new byte[] { 5 };
      sendFrame(command);
      try {
        Thread.sleep(50L);
      }
      catch (Exception e)
      {
      }

      response = receiveFrame(500);
      // A two-byte reply is cut to its second byte, because parseAck accepts only a single byte.
      if (response.length == 2)
      {
        byte[] trimmed = new byte[1];
        trimmed[0] = response[1];
        response = trimmed;
      }
      j = parseAck(response, status);
    }

    if ((j < 0) || (status.length == 0)) {
      j = 1302;
    }
    return j;
  }
  
  /**
   * Accepts only a one-byte reply whose value is in the listed set, copies it into ack[0] and
   * returns 0; any other input returns -1 and leaves ack[0] at 0.
   */
  private static int parseAck(byte[] response, byte[] ack)
  {
    int i = -1;
    ack[0] = 0;

    if (response.length == 1) {
      switch (response[0]) {
      case 6:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 23:
      case 24:
      case 26:
        i = 0;
        ack[0] = response[0];
        break;
      default:
        break;
      }
    }
    return i;
  }
  
  /**
   * Turns the bytes gathered so far into a result code and, in payload[0], either a single control
   * byte or the data of one checked block; a result of 0 with an empty payload means the block is
   * not complete yet.
   */
  private static int parseResponse(byte[] data, byte[][] payload)
  {
    int i = 0;
    boolean j = false;
    ByteBuilder packet = new ByteBuilder();
    int k = 0;
    int n = 0;
    int i1 = 0;
    int i2 = 0;
    payload[0] = new byte[0];

    if (data.length <= 0) {
      return 1105;
    }

    // A reply that starts with one of these bytes is settled at once, with that byte as the whole
    // payload: 6 and 23 give 0, 24 gives 1301, 21 gives -1 (which makes sendAndReceive resend) and
    // the rest give 1302.
    switch (data[0]) {
    case 6:
    case 23:
      i = 0;
      j = true;
      break;
    case 7:
    case 17:
    case 18:
    case 19:
    case 20:
    case 26:
    case 127:
      i = 1302;
      j = true;
      break;
    case 21:
      i = -1;
      j = true;
      break;
    case 24:
      i = 1301;
      j = true;
      break;
    default:
      break;
    }
    
    if (j) {
      payload[0] = new byte[] { data[0] };
      return i;
    }

    // Look for DLE STX, then check the length and the XOR checksum of the block
    while (i2 < data.length) {
      k = data.length - i2;
      // A match is DLE STX, or a lone DLE as the final byte, which may be the start of a block
      // still arriving; other bytes are skipped with the result set to 1105, so input with no
      // match returns 1105.
      if (((k != 1) || (data[i2] != 16))
          && ((k < 2) || (data[i2] != 16) || (data[(i2 + 1)] != 2))) {
        i = 1105;
        i2++;
        continue;
      }

      // From here, a block that is still too short leaves the loop with 0 and an empty payload,
      // which makes readResponse keep reading.
      i = 0;
      if (k >= 4)
      {
        // The length comes from the low four bits of each of the two bytes after DLE STX; for
        // example, bytes 0x31 0x34 give (1 << 4) + 4 = 20.
        n = ((data[(i2 + 2)] & 0xF) << 4) + (data[(i2 + 3)] & 0xF);
        // A block is DLE STX, two length bytes, n data bytes, one more byte and the checksum byte,
        // so n + 6 bytes in all must be present from i2 on.
        if (n <= data.length - i2 - 4 - 2) {
          byte b = 0;
          // XOR runs from the first length byte through the byte after the data (indices i2+2 to
          // i2+n+4) and must equal the byte at i2+n+5; a mismatch gives 1105 at once.
          for (i1 = i2 + 2; i1 < i2 + n + 4 + 2 - 1; i1++) {
            b ^= data[i1];
          }
          if (b != data[i1]) {
            return 1105;
          }
          // Only the n data bytes are returned; the framing, length and trailing bytes are
          // dropped.
          packet.append(data, i2 + 4, n);
          payload[0] = packet.getBytes();
          return i;
        }
      }
      break;
    }
    
    return i;
  }
  
  /**
   * Reads and parses until a payload or an error code appears; when a read is empty it sends ENQ
   * to ask for the reply again. Exceptions from sending or reading return 1102, and ending with no
   * payload returns 1105.
   */
  private int readResponse(byte[][] response)
  {
    int i;
    int j = 0;
    ByteBuilder packet = new ByteBuilder();
    byte[] received = null;
    byte[] status = new byte[1];
    boolean k = true;

    response[0] = new byte[0];

    do {
      try {
        // Each read is added to the bytes already gathered and the whole buffer is parsed again,
        // so a reply split across several reads is still found.
        received = receiveFrame(1500);
        i = received.length;
      } catch (Exception e) {
        return 1102;
      }

      if (received.length > 0) {
        packet.append(received);
        j = parseResponse(packet.getBytes(), response);
      }
      else {
        // k turns false after a reply of a single acknowledgement byte other than 26 or 18; the
        // next empty read then ends the loop instead of sending ENQ again.
        if (!k)
          break;
        try
        {
          sendFrame(new byte[] { 5 });
        } catch (Exception e) {
          return 1102;
        }
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
        try
        {
          received = receiveFrame(500);
          i = received.length;
        } catch (Exception e) {
          return 1102;
        }
        if (received.length > 0)
        {
          // A leading acknowledgement byte is dropped and only what follows it is parsed; a reply
          // that does not start with one is parsed whole.
          if (parseAck(new byte[] { received[0] }, status) == 0) {
            if (received.length > 1)
            {
              packet.append(received, 1, received.length - 1);
              j = parseResponse(packet.getBytes(), response);
            }
            else if ((received[0] != 26) && (received[0] != 18)) {
              k = false;
            }
          }
          else
          {
            packet.append(received);
            j = parseResponse(packet.getBytes(), response);
          }
        }
      }
    } while ((j == 0) && (i > 0) && (response[0].length == 0));

    // A payload with a nonzero code is returned as it is, so byte 21 reaches sendAndReceive as -1.
    if (response[0].length == 0) {
      j = 1105;
    }
    return j;
  }
  
  /**
   * Sends a command and reads its reply; a negative result (the device answered 21) leads to a
   * single recovery: byte 4, 100 ms, the same command again, and a second read whose negative
   * result becomes 1302. Exceptions from sending give 1102.
   */
  private int sendAndReceive(byte[] command, byte[][] response)
  {
    int i;

    response[0] = new byte[0];
    try {
      sendFrame(command);
    } catch (Exception e) {
      return 1102;
    }
    try {
      Thread.sleep(100L);
    }
    catch (Exception e)
    {
    }
    i = readResponse(response);

    // Zero and positive codes, errors among them, are returned without a resend.
    if (i >= 0)
    {
      return i;
    }
    try
    {
      sendFrame(new byte[] { 4 });
    } catch (Exception e) {
      return 1102;
    }
    try
    {
      Thread.sleep(100L);
    }
    catch (Exception e)
    {
    }
    try
    {
      sendFrame(command);
    } catch (Exception e) {
      return 1102;
    }
    try
    {
      Thread.sleep(100L);
    }
    catch (Exception e)
    {
    }

    i = readResponse(response);
    if (i < 0) {
      return 1302;
    }

    return i;
  }
  
  /**
   * Queues the new power state as an event only when it differs from the cached one, so repeated
   * polls with the same result queue nothing.
   */
  final void setState(int state)
  {
    if (powerState != state) {
      powerState = state;
      addEvent(state);
    }
  }
  
  /**
   * Changes mode only; unlike the other state updates, it queues no event.
   */
  private void setDepositStatus(int depositStatus)
  {
    if (mode != depositStatus) {
      mode = depositStatus;

      new StringBuilder("計数状態(DepositStatus)プロパティ更新：").append(mode);
    }
  }
  
  /**
   * Requests a status block, derives power, device, deposit, cassette-wait, full and cassette
   * states from fixed byte positions, stores each changed value and queues an event for each
   * change. depositing[0] reports whether reply byte 2 is 49.
   */
  private int readStatus(byte[] status, boolean[] depositing)
  {
    // Fixed request whose last byte is already its checksum: 17 ^ 72 ^ 48 ^ 48 ^ 3 = 90.
    byte[] command = { 2, 17, 72, 48, 48, 3, 90 };
    byte[][] response = new byte[1][0];
    // The locals start from the cached values, so a byte that matches no case below leaves that
    // part of the state unchanged.
    int k = powerState;
    int i5 = mode;
    boolean i2 = cassetteWait.booleanValue();
    int i3;

    status[0] = 0;
    depositing[0] = false;
    int i6;
    if ((i6 = sendAndReceive(command, response)) != 0) {
      return i6;
    }

    // A one-byte payload is a bare control byte rather than a status block and fails with 1104;
    // the parsing below reads payload bytes up to index 19, and up to 21 while depositing.
    if (response[0].length == 1) {
      return 1104;
    }

    status[0] = response[0][1];

    if (status[0] != lastResponse) {
      lastResponse = status[0];
    }

    // Status byte 48 or 52 to 57 gives power state 2001, and 49 to 51 gives 2003.
    switch (status[0])
    {
    case 48:
    case 52:
    case 53:
    case 54:
    case 55:
    case 56:
    case 57:
      k = 2001;
      break;
    case 49:
    case 50:
    case 51:
      k = 2003;
      break;
    default:
      break;
    }
    // Bit 3 of byte 0 forces 2003 whatever byte 1 holds; for example, 0x38 & 0x8 is 8.
    if ((response[0][0] & 0x8) != 0) {
      k = 2003;
    }

    switch (status[0])
    {
    case 49:
      i3 = 31;
      break;
    default:
      i3 = 0;
      break;
    }
    // Byte 3 equal to 69 with byte 4 equal to 50 or 51 also gives device state 31, and while
    // depositing it gives mode 5.
    if ((response[0][3] == 69) && ((response[0][4] == 50) || (response[0][4] == 51)))
    {
      i3 = 31;
    }

    switch (response[0][2])
    {
    case 48:
      depositing[0] = false;
      i5 = 2;
      break;
    case 49:
      depositing[0] = true;
      // While mode is 3, which fixDeposit sets, a depositing reply keeps mode at 3 instead of 1.
      if (mode != 3) {
        i5 = 1;
      }

      for (int i9 = 20; i9 <= 21; i9++)
      {
        switch (response[0][i9])
        {
        case 49:
          i5 = 5;
          break;
        default:
          break;
        }
      }

      if ((response[0][3] == 69) && ((response[0][4] == 50) || (response[0][4] == 51)))
      {
        i5 = 5;
      }
      break;
    default:
      break;
    }

    // The wait flag is false only when the masked byte is 48; for example, 0x31 & 0xF4 = 0x30
    // gives false, while 0x34 & 0xF4 = 0x34 gives true.
    switch ((byte)(response[0][9] & 0xf4))
    {
    case 48:
      i2 = false;
      break;
    default:
      i2 = true;
      break;
    }

    int n3 = 0;
    int n9 = 0;

    // For bytes 10 to 17, a 49 anywhere sets the cassette value to 11 and a 52 anywhere sets the
    // full value to 21; a 50 gives 12 and a 51 gives 22 only when nothing is set yet.
    for (int i9 = 10; i9 <= 17; i9++)
    {
      switch (response[0][i9])
      {
      case 49:
        n9 = 11;
        break;
      case 50:
        if (n9 == 0) {
          n9 = 12;
        }
        break;
      case 51:
        if (n3 == 0) {
          n3 = 22;
        }
        break;
      case 52:
        n3 = 21;
        break;
      default:
        break;
      }
    }

    // Bit 0 of byte 18 or 19 forces full state 21 whatever bytes 10 to 17 said.
    if (((response[0][18] & 0x1) != 0) || ((response[0][19] & 0x1) != 0)) {
      n3 = 21;
    }

    setState(k);

    // deviceStatus becomes 31 on entering the error and returns to 0 only when leaving it; the
    // queued event is 32 when the error clears and 31 when it starts.
    if (deviceState != i3) {
      if (i3 == 31)
        deviceStatus = i3;
      else if (deviceState == 31) {
        deviceStatus = i3;
      }
      deviceState = i3;

      if (deviceState == 0)
        addEvent(32);
      else {
        addEvent(i3);
      }

      new StringBuilder("デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：").append(deviceStatus);
    }

    setDepositStatus(i5);

    // Entering the wait state queues 101 and leaving it queues 102.
    if (cassetteWait.booleanValue() != i2) {
      cassetteWait = Boolean.valueOf(i2);
      if (cassetteWait.booleanValue())
      {
        addEvent(101);
      }
      else {
        addEvent(102);
      }

      new StringBuilder("抜き取り待ち状態更新：").append(cassetteWait);
    }

    // A cleared full state queues 23; otherwise the event is the new value, 21 or 22.
    if (fullStatus != n3) {
      fullStatus = n3;
      if (fullStatus == 0)
        addEvent(23);
      else {
        addEvent(n3);
      }

      new StringBuilder("フル状態(FullStatus)プロパティ更新＋イベント通知：").append(fullStatus);
    }

    // A nonzero cassette value is copied into deviceStatus; a zero one clears deviceStatus only
    // when it holds 11 or 12, so a 31 set above survives. A cleared cassette queues 13, otherwise
    // 11 or 12.
    if (cassetteState != n9) {
      if ((n9 != 0) || (deviceStatus == 11) || (deviceStatus == 12))
      {
        deviceStatus = n9;
      }
      cassetteState = n9;
      if (cassetteState == 0) {
        addEvent(13);
      }
      else {
        addEvent(n9);
      }

      new StringBuilder("デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：").append(deviceStatus);
    }

    return i6;
  }
  
  /**
   * Reads the counts from the device and, when the counts string has changed, stores it with the
   * new amount; outside mode 2, the change is also queued for pollDepositCounts.
   */
  final int updateDepositCounts()
  {
    int[] arrayOfInt = new int[1];
    String[] arrayOfString1 = { "" };

    int i = readDepositCounts(arrayOfInt, arrayOfString1);
    if (i != 0) {
      return i;
    }

    // The comparison is on the string only; when it matches, nothing is stored or queued and 0 is
    // returned.
    if (depositCounts.equals(arrayOfString1[0])) {
      return 0;
    }

    depositAmount = arrayOfInt[0];
    depositCounts = arrayOfString1[0];

    if (mode != 2) {
      int j = arrayOfInt[0];
      String str = arrayOfString1[0];

      synchronized (countRecords) {
        countRecords.add(new DepositDataEntry(j, str));
      }
    }

    new StringBuilder("DepositAmount: ").append(depositAmount);
    new StringBuilder("DepositCounts: ").append(depositCounts);

    return i;
  }
  
  /**
   * Requests the deposit counts, parses fixed-width digit fields into per-denomination counts and
   * returns their total value in amount[0] and a counts string in counts[0]; a failed exchange
   * returns its code.
   */
  private int readDepositCounts(int[] amount, String[] counts)
  {
    int j = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    int i4 = 0;
    int i5 = 0;
    int i6 = 0;
    int i7 = 0;
    String str = "";

    byte[] outData = new byte[7];
    outData[0] = 2;
    outData[1] = 17;
    outData[2] = 111;
    outData[3] = 48;
    outData[4] = 48;
    outData[5] = 3;
    byte[] command = outData;

    byte[][] response = new byte[1][0];

    byte[] noteField = new byte[3];
    byte[] coinField = new byte[4];

    amount[0] = 0;
    counts[0] = "";

    // The checksum goes into the last byte, covering bytes 1 to 5.
    command[6] = checksum(command);
    int i8;
    if ((i8 = sendAndReceive(command, response)) != 0) {
      return i8;
    }
    try
    {
      // Payload layout: four 3-digit note fields at offsets 0, 3, 6 and 9 for 10000, 5000, 2000
      // and 1000, then six 4-digit coin fields at 12 to 32 for 500 down to 1; a short payload or
      // non-digit text ends in the catch and returns 1104.
      System.arraycopy(response[0], 32, coinField, 0, 4);
      j = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 28, coinField, 0, 4);
      k = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 24, coinField, 0, 4);
      m = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 20, coinField, 0, 4);
      n = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 16, coinField, 0, 4);
      i1 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 12, coinField, 0, 4);
      i2 = Integer.parseInt(new String(coinField, "UTF-8"));

      System.arraycopy(response[0], 9, noteField, 0, 3);
      i3 = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 6, noteField, 0, 3);
      i4 = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 3, noteField, 0, 3);
      i5 = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 0, noteField, 0, 3);
      i6 = Integer.parseInt(new String(noteField, "UTF-8"));

      // For example, a 1000 field of 002 and a 100 field of 0003, with all other fields zero, give
      // 2*1000 + 3*100 = 2300.
      i7 += 1 * j;
      i7 += 5 * k;
      i7 += 10 * m;
      i7 += 50 * n;
      i7 += 100 * i1;
      i7 += 500 * i2;
      i7 += 1000 * i3;
      i7 += 2000 * i4;
      i7 += 5000 * i5;
      i7 += 10000 * i6;

      // Coins from 1 to 500 are joined by commas, and a semicolon separates them from the notes,
      // matching the zero string that initialize and beginDeposit set.
      str = new StringBuilder(String.valueOf(str)).append("1:").append(j).toString();
      str = new StringBuilder(String.valueOf(str)).append(",5:").append(k).toString();
      str = new StringBuilder(String.valueOf(str)).append(",10:").append(m).toString();
      str = new StringBuilder(String.valueOf(str)).append(",50:").append(n).toString();
      str = new StringBuilder(String.valueOf(str)).append(",100:").append(i1).toString();
      str = new StringBuilder(String.valueOf(str)).append(",500:").append(i2).toString();
      str = new StringBuilder(String.valueOf(str)).append(";1000:").append(i3).toString();
      str = new StringBuilder(String.valueOf(str)).append(",2000:").append(i4).toString();
      str = new StringBuilder(String.valueOf(str)).append(",5000:").append(i5).toString();
      str = new StringBuilder(String.valueOf(str)).append(",10000:").append(i6).toString();

      amount[0] = i7;
      counts[0] = str;
      return 0;
    }
    catch (Exception e) {
      return 1104;
    }
  }

  /**
   * Requests the count table and splits it into two counts strings, cashCounts and otherCounts,
   * each in the deposit-counts format; a short payload or non-digit text returns 1104.
   */
  private int readCashCountTable(String[] cashCounts, String[] otherCounts, boolean[] extraFlag)
  {
    int j = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    int i4 = 0;
    int i5 = 0;
    int i6 = 0;
    int i7 = 0;
    int i8 = 0;
    int i9 = 0;
    int i10 = 0;
    int i11 = 0;
    int i12 = 0;
    int i13 = 0;
    int i14 = 0;
    int i15 = 0;
    int i16 = 0;
    String str1 = "";
    String str2 = "";

    byte[] outData = { 2, 17, 50, 48, 48, 3, 32 };
    byte[] command = outData;
    byte[][] response = new byte[1][0];

    byte[] noteField = new byte[3];
    byte[] coinField = new byte[4];

    cashCounts[0] = "";
    otherCounts[0] = "";
    extraFlag[0] = false;

    int i23 = 0;

    if ((i23 = sendAndReceive(command, response)) != 0) {
      return i23;
    }
    try
    {
      // Layout: eight 3-digit note fields (offsets 0 to 21: 10000, 5000, 2000 and 1000 for
      // cashCounts, then the same four for otherCounts), then twelve 4-digit coin fields (24 to
      // 44: 500 down to 1 for cashCounts; 48 to 68: the same for otherCounts).
      System.arraycopy(response[0], 0, noteField, 0, 3);
      j = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 3, noteField, 0, 3);
      k = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 6, noteField, 0, 3);
      m = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 9, noteField, 0, 3);
      n = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 12, noteField, 0, 3);
      i1 = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 15, noteField, 0, 3);
      i2 = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 18, noteField, 0, 3);
      i3 = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 21, noteField, 0, 3);
      i4 = Integer.parseInt(new String(noteField, "UTF-8"));
      System.arraycopy(response[0], 24, coinField, 0, 4);
      i5 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 28, coinField, 0, 4);
      i6 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 32, coinField, 0, 4);
      i7 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 36, coinField, 0, 4);
      i8 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 40, coinField, 0, 4);
      i9 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 44, coinField, 0, 4);
      i10 = Integer.parseInt(new String(coinField, "UTF-8"));

      System.arraycopy(response[0], 48, coinField, 0, 4);
      i11 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 52, coinField, 0, 4);
      i12 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 56, coinField, 0, 4);
      i13 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 60, coinField, 0, 4);
      i14 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 64, coinField, 0, 4);
      i15 = Integer.parseInt(new String(coinField, "UTF-8"));
      System.arraycopy(response[0], 68, coinField, 0, 4);
      i16 = Integer.parseInt(new String(coinField, "UTF-8"));

      str1 = new StringBuilder(String.valueOf(str1)).append("1:").append(i10).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(",5:").append(i9).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(",10:").append(i8).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(",50:").append(i7).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(",100:").append(i6).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(",500:").append(i5).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(";1000:").append(n).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(",2000:").append(m).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(",5000:").append(k).toString();
      str1 = new StringBuilder(String.valueOf(str1)).append(",10000:").append(j).toString();

      str2 = new StringBuilder(String.valueOf(str2)).append("1:").append(i16).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(",5:").append(i15).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(",10:").append(i14).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(",50:").append(i13).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(",100:").append(i12).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(",500:").append(i11).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(";1000:").append(i4).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(",2000:").append(i3).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(",5000:").append(i2).toString();
      str2 = new StringBuilder(String.valueOf(str2)).append(",10000:").append(i1).toString();

      cashCounts[0] = str1;
      otherCounts[0] = str2;
      // extraFlag is reported false on success as well as on failure.
      extraFlag[0] = false;
      return 0;
    } catch (Exception e) {
    }
    return 1104;
  }

  /**
   * Copies the first 14 bytes of timestamp into the command as digits, so the caller must pass at
   * least 14 characters in yyyyMMddHHmmss form; the result is that of sendAndReceive.
   */
  final int setDeviceClock(String timestamp)
  {
    byte[][] response = new byte[1][0];

    byte[] digits = timestamp.getBytes();

    byte[] command = new byte[21];
    command[0] = 2;
    command[1] = 17;
    command[2] = 114;
    command[3] = 48;
    command[4] = 62;
    command[5] = digits[0];
    command[6] = digits[1];
    command[7] = digits[2];
    command[8] = digits[3];
    command[9] = digits[4];
    command[10] = digits[5];
    command[11] = digits[6];
    command[12] = digits[7];
    command[13] = digits[8];
    command[14] = digits[9];
    command[15] = digits[10];
    command[16] = digits[11];
    command[17] = digits[12];
    command[18] = digits[13];

    command[19] = 3;

    // The checksum covers bytes 1 to 19, the timestamp digits among them.
    command[20] = checksum(command);

    return sendAndReceive(command, response);
  }
  
  /**
   * An error state (31) is checked first and gives 1305; a pending cassette wait gives 1304;
   * otherwise 0.
   */
  private int checkDeviceState()
  {
    if (deviceState == 31) {
      return 1305;
    }
    if (cassetteWait.booleanValue()) {
      return 1304;
    }
    return 0;
  }
  
  // XOR of every byte between the first and the last one
  private static byte checksum(byte[] command)
  {
    // Example: for reset's command 2, 17, 48, 48, 48, 3 the XOR of 17, 48, 48, 48 and 3 is 34, the
    // byte stored after it.
    byte b = 0;
    for (int i = 1; i < command.length - 1; i++) {
      b = (byte)(b ^ command[i]);
    }
    return b;
  }
  
  /**
   * Starts a deposit; on success it zeroes the cached counts and reads status and counts under the
   * same lock.
   */
  @Override
  public final int beginDeposit()
  {
    byte[] outData = new byte[14];
    outData[0] = 2;
    outData[1] = 17;
    outData[2] = 70;
    outData[3] = 48;
    outData[4] = 55;
    outData[5] = 48;
    outData[6] = 48;
    outData[7] = 48;
    outData[8] = 48;
    outData[9] = 48;
    outData[10] = 48;
    outData[11] = 48;
    outData[12] = 3;
    byte[] command = outData;

    command[5] = 49;

    // changeSetting fills bytes 6 to 11 as six zero-padded digits; for example, 500 becomes
    // 000500.
    byte[] digits = String.format("%06d", new Object[] { Integer.valueOf(changeSetting) }).getBytes();

    int i = 6;
    for (byte b : digits) {
      command[(i++)] = b;
    }

    command[13] = checksum(command);

    // The command is built before these checks, but nothing is sent unless all of them pass.
    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int j = checkDeviceState();
    if (j != 0) {
      return j;
    }

    // Status and counts are read under the same lock as the command, so no other holder of
    // channel.lock can interleave its own exchange.
    synchronized (channel.lock) {
      byte[][] response = new byte[1][0];
      if ((j = sendAndReceive(command, response)) == 0)
      {
        // Zeroing the counts first makes the following updateDepositCounts treat any count the
        // device already holds as a change and store it.
        depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
        depositAmount = 0;
        j = readStatus(new byte[1], new boolean[1]);
        if (j == 0) {
          j = updateDepositCounts();
        }
      }
    }

    return j;
  }
  
  @Override
  public final int fixDeposit()
  {
    byte[] outData = new byte[9];
    outData[0] = 2;
    outData[1] = 17;
    outData[2] = 95;
    outData[3] = 48;
    outData[4] = 50;
    outData[5] = 48;
    outData[6] = 48;
    outData[7] = 3;
    byte[] command = outData;
    byte[][] response = new byte[1][0];

    // Bytes 5 and 6 select the fixing variant of this command, which endDeposit sends with other
    // byte 6 values.
    command[5] = 62;

    command[6] = 60;

    command[8] = checksum(command);

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    synchronized (channel.lock) {
      if ((i = sendAndReceive(command, response)) == 0) {
        // Mode 3 is set before the counts are read, so the new counts are queued (mode is not 2),
        // and later status reads keep mode 3 while the device reports a deposit.
        setDepositStatus(3);
        i = updateDepositCounts();
      }
    }

    return i;
  }
  
  @Override
  public final int pauseDeposit()
  {
    return 1101;
  }

  @Override
  public final int endDeposit(int endMode)
  {
    byte[] outData = new byte[9];
    outData[0] = 2;
    outData[1] = 17;
    outData[2] = 95;
    outData[3] = 48;
    outData[4] = 50;
    outData[5] = 48;
    outData[6] = 48;
    outData[7] = 3;
    byte[] command = outData;

    // Modes 1 and 2 send byte 6 as 62 and mode 3 sends 61; any other mode returns 1101 without
    // sending.
    switch (endMode) {
    case 1:
    case 2:
    case 3:
      command[5] = 62;
      if (endMode == 3)
        command[6] = 61;
      else {
        command[6] = 62;
      }

      command[8] = checksum(command);

      if (!opened.booleanValue()) {
        return 1003;
      }

      if (powerState == 2002) {
        return 1102;
      }

      int j = checkDeviceState();
      if (j != 0) {
        return j;
      }

      synchronized (channel.lock) {
        // The deposit is marked finished and the counts are read only once the device has accepted
        // the command.
        j = sendAndReceive(command, new byte[1][0]);
        if (j == 0) {
          // Mode is 2 when the counts are read, so the final counts update depositCounts and
          // depositAmount but are not queued for pollDepositCounts.
          setDepositStatus(2);
          j = updateDepositCounts();
        }
      }
      return j;
    default:
      return 1101;
    }
  }

  @Override
  public final int restartDeposit()
  {
    return 1101;
  }

  /**
   * Out-parameters are cleared before any check, so callers see empty strings whenever a code
   * other than 0 is returned.
   */
  @Override
  public final int readCashCounts(String[] cashCounts, String[] otherCounts, boolean[] extraFlag)
  {
    cashCounts[0] = "";
    otherCounts[0] = "";
    extraFlag[0] = false;

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    synchronized (channel.lock) {
      i = readCashCountTable(cashCounts, otherCounts, extraFlag);
    }

    return i;
  }
  
  /**
   * Dispenses the denomination counts given as a string parsed by DenominationCounter; the result
   * is that of sendAndReceive.
   */
  @Override
  public final int dispenseCash(String counts)
  {
    DenominationCounter request = new DenominationCounter();

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    if (!request.loadCounts(counts)) {
      return 1101;
    }

    // An empty request, or any count above 999, is refused, which keeps every count within its
    // 3-digit note field.
    if ((request.getTotalCount() == 0) || (request.getMaxCount() > 999))
    {
      return 1101;
    }

    byte[] count1 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(1)) }).getBytes();
    byte[] count5 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(5)) }).getBytes();
    byte[] count10 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(10)) }).getBytes();
    byte[] count50 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(50)) }).getBytes();
    byte[] count100 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(100)) }).getBytes();
    byte[] count500 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(500)) }).getBytes();
    byte[] count1000 = String.format("%03d", new Object[] { Integer.valueOf(request.getCount(1000)) }).getBytes();
    byte[] count2000 = String.format("%03d", new Object[] { Integer.valueOf(request.getCount(2000)) }).getBytes();
    byte[] count5000 = String.format("%03d", new Object[] { Integer.valueOf(request.getCount(5000)) }).getBytes();
    byte[] count10000 = String.format("%03d", new Object[] { Integer.valueOf(request.getCount(10000)) }).getBytes();

    // Layout: 5 header bytes, four 3-digit note fields, six 4-digit coin fields, the byte 3 at
    // index 41 and the checksum at 42, 43 bytes in all.
    byte[] command = new byte[43];
    int k = 0;

    command[(k++)] = 2;
    command[(k++)] = 17;
    command[(k++)] = 53;
    command[(k++)] = 50;
    command[(k++)] = 52;

    // Fields run from the highest denomination to the lowest, the same order in which
    // readDepositCounts parses its reply.
    for (byte b1 : count10000) {
      command[(k++)] = b1;
    }

    for (byte b1 : count5000) {
      command[(k++)] = b1;
    }

    for (byte b1 : count2000) {
      command[(k++)] = b1;
    }

    for (byte b1 : count1000) {
      command[(k++)] = b1;
    }

    for (byte b1 : count500) {
      command[(k++)] = b1;
    }

    for (byte b1 : count100) {
      command[(k++)] = b1;
    }

    for (byte b1 : count50) {
      command[(k++)] = b1;
    }

    for (byte b1 : count10) {
      command[(k++)] = b1;
    }

    for (byte b1 : count5) {
      command[(k++)] = b1;
    }

    for (byte b1 : count1) {
      command[(k++)] = b1;
    }

    command[(k++)] = 3;

    command[k] = checksum(command);

    synchronized (channel.lock) {
      return sendAndReceive(command, new byte[1][0]);
    }
  }

  /**
   * Dispenses change for an amount of 0 to 999999, sent as six zero-padded digits; for example,
   * 1234 goes out as 001234.
   */
  @Override
  public final int dispenseChange(int amount)
  {
    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    if ((amount < 0) || (amount > 999999)) {
      return 1101;
    }

    byte[] digits = String.format("%06d", new Object[] { Integer.valueOf(amount) }).getBytes();

    // 5 header bytes, 6 digits, the byte 3 and the checksum make 13 bytes.
    byte[] command = new byte[13];
    int j = 0;

    command[(j++)] = 2;
    command[(j++)] = 17;
    command[(j++)] = 109;
    command[(j++)] = 48;
    command[(j++)] = 54;

    for (byte b1 : digits) {
      command[(j++)] = b1;
    }

    command[(j++)] = 3;

    command[j] = checksum(command);

    synchronized (channel.lock) {
      return sendAndReceive(command, new byte[1][0]);
    }
  }

  /**
   * This and the other methods that only return 1101 send nothing to the device and change no
   * state.
   */
  @Override
  public final int dispenseChangeOutside(int amount)
  {
    return 1101;
  }

  @Override
  public final int dispenseCashOutside(String counts)
  {
    return 1101;
  }

  @Override
  public final int beginDepositOutside()
  {
    return 1101;
  }

  @Override
  public final int beginCashReturn()
  {
    return 1101;
  }

  /**
   * Unlike the other operations, reset skips checkDeviceState, so it can be sent while the device
   * is in error state 31 or waiting for cassette removal.
   */
  @Override
  public final int reset()
  {
    byte[] outData = { 2, 17, 48, 48, 48, 3, 34 };
    byte[] command = outData;
    byte[][] response = new byte[1][0];

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    synchronized (channel.lock) {
      return sendAndReceive(command, response);
    }
  }

  @Override
  public final int memoryClear(int target)
  {
    return 1101;
  }

  @Override
  public final int changeMode(int newMode)
  {
    return 1101;
  }

  /**
   * Sets the device clock from a yyMMddHHmm or yyMMddHHmmss string, strictly parsed and sent with
   * a four-digit year; any other length or an invalid date returns 1101.
   */
  @Override
  public final int timeSet(String timestamp)
  {
    Date date = null;
    String str;

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    switch (timestamp.length()) {
    case 10:
      // Ten characters lack seconds, so 00 is appended before parsing.
      timestamp = new StringBuilder(String.valueOf(timestamp)).append("00").toString();
      break;
    case 12:
      break;
    default:
      return 1101;
    }
    try
    {
      SimpleDateFormat inputFormat = new SimpleDateFormat("yyMMddHHmmss");
      inputFormat.setLenient(false);

      date = inputFormat.parse(timestamp);

      // Two-digit years are expanded by SimpleDateFormat's century rule before the 14-digit form
      // goes to setDeviceClock.
      SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
      str = outputFormat.format(date);
    } catch (Exception e) {
      return 1101;
    }

    synchronized (channel.lock) {
      i = setDeviceClock(str);
    }
    return i;
  }

  /**
   * Sends a collect command whose byte 5 and ten denomination fields come from collectMode and
   * target; each field starts as zero digits and is filled with 63 or 62 for the selected
   * denominations.
   */
  @Override
  public final int collect(int collectMode, int target)
  {
    int i = 0;
    byte b1 = 48;
    byte[] field10000 = { 48, 48, 48 };
    byte[] field5000 = { 48, 48, 48 };
    byte[] field2000 = { 48, 48, 48 };
    byte[] field1000 = { 48, 48, 48 };

    byte[] field500 = { 48, 48, 48, 48 };
    byte[] field100 = { 48, 48, 48, 48 };
    byte[] field50 = { 48, 48, 48, 48 };
    byte[] field10 = { 48, 48, 48, 48 };
    byte[] field5 = { 48, 48, 48, 48 };
    byte[] field1 = { 48, 48, 48, 48 };

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    // Only the pairs (3, 7) and (4, 8) pass this check; every other combination returns 1101.
    if (((collectMode != 3) || (target != 7)) && ((collectMode != 4) || (target != 8))) {
      return 1101;
    }

    switch (collectMode) {
    case 0:
      break;
    case 1:
      for (int n = 0; n < 3; n++) {
        field1000[n] = 63;
      }
      break;
    case 2:
      for (int n = 0; n < 3; n++) {
        field5000[n] = 63;
      }
      break;
    case 3:
      // Mode 3 with target 7 puts 50 in byte 5 and fills every digit of every field with 63.
      b1 = 50;
      for (int n = 0; n < 3; n++) {
        field1000[n] = 63;
        field2000[n] = 63;
        field5000[n] = 63;
        field10000[n] = 63;
      }
      break;
    case 4:
      b1 = 49;
      // Mode 4 leaves the first digit of each note field at 48 and sets the other two to 62, while
      // target 8 sets all four digits of each coin field to 62, with byte 5 set to 49.
      for (int n = 1; n < 3; n++) {
        field1000[n] = 62;
        field2000[n] = 62;
        field5000[n] = 62;
        field10000[n] = 62;
      }
      break;
    case 7:
      for (int n = 0; n < 3; n++) {
        field10000[n] = 63;
      }
      break;
    case 8:
      for (int n = 0; n < 3; n++) {
        field2000[n] = 63;
      }
      break;
    default:
      return 1101;
    }

    switch (target) {
    case 0:
      break;
    case 1:
      for (int n = 0; n < 4; n++) {
        field500[n] = 63;
      }
      break;
    case 2:
      for (int n = 0; n < 4; n++) {
        field100[n] = 63;
      }
      break;
    case 3:
      for (int n = 0; n < 4; n++) {
        field50[n] = 63;
      }
      break;
    case 4:
      for (int n = 0; n < 4; n++) {
        field10[n] = 63;
      }
      break;
    case 5:
      for (int n = 0; n < 4; n++) {
        field5[n] = 63;
      }
      break;
    case 6:
      for (int n = 0; n < 4; n++) {
        field1[n] = 63;
      }
      break;
    case 7:
      b1 = 50;
      for (int n = 0; n < 4; n++) {
        field1[n] = 63;
        field5[n] = 63;
        field10[n] = 63;
        field50[n] = 63;
        field100[n] = 63;
        field500[n] = 63;
      }
      break;
    case 8:
      b1 = 49;
      for (int n = 0; n < 4; n++) {
        field1[n] = 62;
        field5[n] = 62;
        field10[n] = 62;
        field50[n] = 62;
        field100[n] = 62;
        field500[n] = 62;
      }
      break;
    default:
      return 1101;
    }

    // 6 header bytes, 12 note digits, 24 coin digits, the byte 3 and the checksum make 44 bytes.
    byte[] command = new byte[44];
    int j = 0;

    command[(j++)] = 2;
    command[(j++)] = 17;
    command[(j++)] = 112;
    command[(j++)] = 50;
    command[(j++)] = 53;
    command[(j++)] = b1;

    for (byte b2 : field10000) {
      command[(j++)] = b2;
    }

    for (byte b2 : field5000) {
      command[(j++)] = b2;
    }

    for (byte b2 : field2000) {
      command[(j++)] = b2;
    }

    for (byte b2 : field1000) {
      command[(j++)] = b2;
    }

    for (byte b2 : field500) {
      command[(j++)] = b2;
    }

    for (byte b2 : field100) {
      command[(j++)] = b2;
    }

    for (byte b2 : field50) {
      command[(j++)] = b2;
    }

    for (byte b2 : field10) {
      command[(j++)] = b2;
    }

    for (byte b2 : field5) {
      command[(j++)] = b2;
    }

    for (byte b2 : field1) {
      command[(j++)] = b2;
    }

    command[(j++)] = 3;

    command[j] = checksum(command);

    synchronized (channel.lock) {
      i = sendAndReceive(command, new byte[1][0]);
    }

    return i;
  }
  
  /**
   * Collects the counts given as a string, using the same 44-byte layout as collect with byte 5
   * fixed at 48.
   */
  @Override
  public final int collectCount(String counts)
  {
    DenominationCounter request = new DenominationCounter();

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    if (!request.loadCounts(counts)) {
      return 1101;
    }

    if (request.getTotalCount() == 0) {
      return 1101;
    }

    // Coin counts may use all four digits (up to 9999), while note counts are held to 999 by the
    // check below.
    if (request.getMaxCount() > 9999) {
      return 1101;
    }

    if ((request.getCount(1000) > 999) || (request.getCount(2000) > 999) || (request.getCount(5000) > 999) || (request.getCount(10000) > 999))
    {
      return 1101;
    }

    byte[] count1 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(1)) }).getBytes();
    byte[] count5 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(5)) }).getBytes();
    byte[] count10 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(10)) }).getBytes();
    byte[] count50 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(50)) }).getBytes();
    byte[] count100 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(100)) }).getBytes();
    byte[] count500 = String.format("%04d", new Object[] { Integer.valueOf(request.getCount(500)) }).getBytes();
    byte[] count1000 = String.format("%03d", new Object[] { Integer.valueOf(request.getCount(1000)) }).getBytes();
    byte[] count2000 = String.format("%03d", new Object[] { Integer.valueOf(request.getCount(2000)) }).getBytes();
    byte[] count5000 = String.format("%03d", new Object[] { Integer.valueOf(request.getCount(5000)) }).getBytes();
    byte[] count10000 = String.format("%03d", new Object[] { Integer.valueOf(request.getCount(10000)) }).getBytes();

    byte[] command = new byte[44];
    int k = 0;

    command[(k++)] = 2;
    command[(k++)] = 17;
    command[(k++)] = 112;
    command[(k++)] = 50;
    command[(k++)] = 53;
    command[(k++)] = 48;

    for (byte b1 : count10000) {
      command[(k++)] = b1;
    }

    for (byte b1 : count5000) {
      command[(k++)] = b1;
    }

    for (byte b1 : count2000) {
      command[(k++)] = b1;
    }

    for (byte b1 : count1000) {
      command[(k++)] = b1;
    }

    for (byte b1 : count500) {
      command[(k++)] = b1;
    }

    for (byte b1 : count100) {
      command[(k++)] = b1;
    }

    for (byte b1 : count50) {
      command[(k++)] = b1;
    }

    for (byte b1 : count10) {
      command[(k++)] = b1;
    }

    for (byte b1 : count5) {
      command[(k++)] = b1;
    }

    for (byte b1 : count1) {
      command[(k++)] = b1;
    }

    command[(k++)] = 3;

    command[k] = checksum(command);

    synchronized (channel.lock) {
      i = sendAndReceive(command, new byte[1][0]);
    }

    return i;
  }
  
  /**
   * Reads counts from the device and returns the cached counts string even when nothing changed
   * since the last read; on failure counts[0] stays empty.
   */
  @Override
  public final int depositDataRead(String[] counts)
  {
    counts[0] = "";

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    synchronized (channel.lock) {
      i = updateDepositCounts();
      if (i == 0) {
        counts[0] = depositCounts;
      }
    }

    return i;
  }
  
  @Override
  public final int setDepositMode(int depositMode)
  {
    return 1101;
  }
  
  @Override
  public final int readDepositMode(int[] depositMode)
  {
    depositMode[0] = 0;
    return 1101;
  }
  
  @Override
  public final int close(int closeMode, int value, byte[][] response)
  {
    return 1101;
  }
  
  @Override
  public final int closeDataRead(int record, byte[][] response)
  {
    return 1101;
  }
  
  @Override
  public final int childLock(int lockMode)
  {
    return 1101;
  }
  
  @Override
  public final int openDrawer(int drawer)
  {
    return 1101;
  }
  
  @Override
  public final int sswSet(int target, int first, int second)
  {
    return 1101;
  }
  
  @Override
  public final int supply()
  {
    return 1101;
  }
  
  @Override
  public final int supplyCounts(int kind, String[] counts)
  {
    counts[0] = "";
    return 1101;
  }
  
  @Override
  public final int salesRegister(int value)
  {
    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    int i = checkDeviceState();
    if (i != 0) {
      return i;
    }

    if ((value < 0) || (value > 999999)) {
      return 1101;
    }

    byte[] digits = String.format("%06d", new Object[] { Integer.valueOf(value) }).getBytes();

    byte[] command = new byte[13];
    int j = 0;

    command[(j++)] = 2;
    command[(j++)] = 17;
    command[(j++)] = 115;
    command[(j++)] = 48;
    command[(j++)] = 54;

    for (byte b1 : digits) {
      command[(j++)] = b1;
    }

    command[(j++)] = 3;
    command[j] = checksum(command);

    synchronized (channel.lock) {
      return sendAndReceive(command, new byte[1][0]);
    }
  }

  /**
   * Passes a caller-built command straight to the device; the caller supplies any framing bytes
   * and checksum itself, and response[0] receives the parsed payload.
   */
  @Override
  public final int sendCommand(byte[] command, byte[][] response)
  {
    int i = 0;

    response[0] = new byte[0];

    if (!opened.booleanValue()) {
      return 1003;
    }

    if (powerState == 2002) {
      return 1102;
    }

    synchronized (channel.lock) {
      // A lone ENQ is answered with a single status byte
      if ((command.length == 1) && (command[0] == 5))
      {
        byte[] status = new byte[1];
        try {
          i = requestStatus(status);
          if (i == 0) {
            response[0] = new byte[1];
            response[0][0] = status[0];
          }
        } catch (Exception e) {
          return 1302;
        }
        return i;
      }
      // Any other command goes through sendAndReceive, with the resend on byte 21.
      return sendAndReceive(command, response);
    }
  }

  /**
   * Stores the value only, without contacting the device, and returns 0; the setters below behave
   * the same way.
   */
  @Override
  public final int setDeviceFunction(int newDeviceFunction)
  {
    deviceFunction = newDeviceFunction;
    return 0;
  }

  @Override
  public final int getDeviceFunction()
  {
    return deviceFunction;
  }

  @Override
  public final int setChangeSetting(int newChangeSetting)
  {
    changeSetting = newChangeSetting;
    return 0;
  }

  @Override
  public final int getChangeSetting()
  {
    return changeSetting;
  }

  @Override
  public final int statusRead(int statusKind, byte[][] response)
  {
    return 1101;
  }

  @Override
  public final int unitOpen(int unit)
  {
    return 1101;
  }

  @Override
  public final int beginAutoSeisaMode(int flags)
  {
    return 1101;
  }

  @Override
  public final int autoSeisaStatusRead(int statusKind, byte[][] response)
  {
    return 1101;
  }

  @Override
  public final int settlement()
  {
    return 1101;
  }

  @Override
  public final int setEmptyCondition(int condition)
  {
    emptyCondition = condition;
    return 0;
  }

  @Override
  public final int getEmptyCondition()
  {
    return emptyCondition;
  }

  @Override
  public final int setNearEmptyCondition(int condition)
  {
    nearEmptyCondition = condition;
    return 0;
  }

  @Override
  public final int getNearEmptyCondition()
  {
    return nearEmptyCondition;
  }

  @Override
  public final int setStationAddress(int newStationAddress)
  {
    stationAddress = newStationAddress;
    return 0;
  }

  @Override
  public final int getStationAddress()
  {
    return stationAddress;
  }

  // This model reports no extended error code
  @Override
  public final int getErrorCodeExtended()
  {
    return 0;
  }

  /**
   * Package-level entry to readStatus; it does not take channel.lock itself.
   */
  static int pollDeviceStatus(DepositDevice device, byte[] status, boolean[] depositing)
  {
    return device.readStatus(status, depositing);
  }

  // Probes the device over the network for up to two seconds with growing waits
  static boolean probeDevice(DepositDevice device)
  {
    try
    {
      String str = device.channel.address;
      int i1 = device.deviceId;
      int i2 = -1;
      DeviceScanner probe = new DeviceScanner();
      int i3 = 0;
      long l1 = System.currentTimeMillis() + 2000L;
      long l2;
      // Each attempt's timeout is capped at 200, 500 and then 1000 ms for the first three
      // attempts, then uses whatever is left of the 2000 ms budget; -1 from queryState means no
      // answer and leads to another attempt.
      while (0L < (l2 = l1 - System.currentTimeMillis())) {
        switch (i3) {
        case 0:
          if (l2 > 200L) {
            l2 = 200L;
          }
          break;
        case 1:
          if (l2 > 500L) {
            l2 = 500L;
          }
          break;
        case 2:
          if (l2 > 1000L) {
            l2 = 1000L;
          }
          break;
        default:
          break;
        }
        if ((i2 = probe.queryState(i1, str, "public", (int)l2)) != -1) {
          break;
        }
        i3++;
      }
      // 0 returns false and 2 returns true; any other value, including -1 after the budget runs
      // out, throws DeviceException 108.
      switch (i2) {
      case 0:
        return false;
      case 2:
        return true;
      default:
        throw new DeviceException(108);
      }
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Power state 2002 makes the checked operations return 1102 until a status read sets 2001 or
   * 2003.
   */
  static void markOffline(DepositDevice device)
  {
    device.setState(2002);
  }

  /**
   * Sleeps 200 ms only while polling is true; an interrupt during the sleep is ignored.
   */
  static void waitPollInterval(DepositDevice device)
  {
    try {
      if (!device.polling) {
        return;
      }
      Thread.sleep(200L);
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Package-level entry to pollDepositCounts, which returns the amount and fills counts[0].
   */
  static int takeDepositCounts(DepositDevice device, String[] counts)
  {
    return device.pollDepositCounts(counts);
  }

  // Rethrows any exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The RuntimeException return type lets callers write throw rethrow(e), so the catch blocks
    // need no return statement, and any Throwable, checked ones included, leaves unwrapped.
    throw (T) thrown;
  }
}
