/*
 * Provides a minimal raw session over the port link taken from a ConnectionBuilder. open marks the
 * session usable, sendData writes a payload, receiveData collects a reply, and disconnect shuts
 * the port down and marks the session closed. Send and receive both return 1003 before open, and
 * both hold port.lock while using the port so they do not interleave with other holders of that
 * lock. In framed mode, sends wrap the payload in a header and length, and receives keep only the
 * frame payloads.
 */
package com.norvazo.csjposlib.cashchanger;

import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.barcode.Device;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.csjposlib.logging.LogWriter;

final class BasicSession
  extends Device
{
  /**
   * Boxed flag checked by sendData and receiveData; false until open is called.
   */
  private Boolean open = Boolean.valueOf(false);
  
  public BasicSession(ConnectionBuilder builder)
  {
    port = builder.link;
    int connectMode = builder.connectMode;
    LogWriter logger = new LogWriter("CSJPOSLibG");
  }
  
  public final int open()
  {
    open = Boolean.valueOf(false);
    open = Boolean.valueOf(true);
    return 0;
  }
  
  /**
   * The port reference is dropped only if the port is no longer alive after shutdown.
   */
  public final int disconnect()
  {
    if (port != null) {
      try
      {
        if (port.isAlive()) {
          port.shutdown((byte)32);
        }
      }
      catch (Exception ignored) {}
      if (!port.isAlive()) {
        port = null;
      }
    }
    open = Boolean.valueOf(false);
    return 0;
  }
  
  private byte[] receiveBytes(int timeout) throws DeviceException
  {
    byte[] data = new byte[0];
    byte[] buffer = new byte[1024];
    int read = 0;
    int total = 0;
    
    // A negative timeout is rejected, while 0 still allows one read pass because the loop is
    // do-while.
    if (timeout < 0)
    {
      throw new DeviceException(1101);
    }

    long deadline = System.currentTimeMillis() + (long) timeout;

    do
    {
      try
      {
        // Each successful read is appended to data. A short read (under 1024 bytes), or an empty
        // read after data has arrived, ends the loop early; otherwise it retries every 50 ms until
        // the deadline.
        read = port.read(buffer, 1024);

        if (read > 0)
        {
          total += read;
          byte[] merged = new byte[total];

          System.arraycopy(data, 0, merged, 0, data.length);
          System.arraycopy(buffer, 0, merged, data.length, read);
          data = merged;
        }

        if ((read > 0 && read < 1024) || (read == 0 && total > 0))
        {
          break;
        }
      }
      catch (PortIoException error)
      {
        // Code 1009 becomes 108, 1010 is ignored and the read retried, and any other code becomes
        // 111.
        if (error.getResultCode() == 1009)
        {
          throw new DeviceException(108);
        }

        if (error.getResultCode() != 1010)
        {
          throw new DeviceException(111);
        }
      }

      try
      {
        Thread.sleep(50L);
      }
      catch (InterruptedException interrupted)
      {
        Thread.currentThread().interrupt();
        break;
      }
    }
    while (System.currentTimeMillis() < deadline);

    // in framed mode, keep only the payloads of 0x7F 'D' 'T' frames
    if (port.framedMode)
    {
      byte[] filtered = new byte[0];
      int length = 0;

      for (int i = 0; i < data.length - 4; i++)
      {
        if (data[i] == 127 && data[i + 1] == 68 && data[i + 2] == 84)
        {
          // The two bytes after the marker are a big-endian 16-bit length; bytes 0x00 0x05 mean 5
          // payload bytes copied from i+5.
          int dataLength = ((data[i + 3] & 0xFF) << 8) + (data[i + 4] & 0xFF);
          if (i + 5 + dataLength > data.length)
          {
            break;
          }
          byte[] expanded = new byte[length += dataLength];

          System.arraycopy(filtered, 0, expanded, 0, filtered.length);
          System.arraycopy(data, i + 5, expanded, filtered.length, dataLength);
          filtered = expanded;
          // Jumps past the payload so its bytes are not scanned for markers; the loop's i++
          // supplies the last step.
          i = i + 5 + dataLength - 1;
        }
      }

      data = filtered;
    }

    return data;
  }
  
  public final int sendData(byte[] payload)
  {
    int result = 0;
    if (!open.booleanValue()) {
      return 1003;
    }
    synchronized (port.lock)
    {
      try
      {
        ByteBuilder builder = new ByteBuilder();
        result = 0;
        if (payload == null) {
          throw new DeviceException(1101);
        }
        try
        {
          if (port.framedMode)
          {
            builder.append(Device.FRAME_HEADER);
            // The header is followed by the payload length as two big-endian bytes, and two
            // fixed bytes.
            builder.append(new byte[] { (byte)(payload.length >> 8), (byte)payload.length, 68, 48 });
          }
          builder.append(payload);
          port.write(builder.getBytes());
        }
        catch (PortIoException error)
        {
          if (error.getResultCode() == 1009) {
            throw new DeviceException(108);
          }
          if (error.getResultCode() == 1010) {
            throw new DeviceException(112);
          }
          throw new DeviceException(111);
        }
      }
      catch (Exception e)
      {
        // Every failure, including a null payload and the mapped DeviceExceptions, is reported
        // only as 1102.
        result = 1102;
      }
    }
    return result;
  }
  
  public final int receiveData(int timeout, byte[][] replyHolder)
  {
    // Set before any check, so the caller always gets a non-null array, even with 1003 or 1102.
    replyHolder[0] = new byte[0];
    int result = 0;
    if (!open.booleanValue()) {
      return 1003;
    }
    synchronized (port.lock)
    {
      try
      {
        replyHolder[0] = receiveBytes(timeout);
      }
      catch (Exception e)
      {
        return 1102;
      }
    }
    // An empty reply yields 1105, including a framed reply in which no frame marker was found.
    if (replyHolder[0].length == 0) {
      result = 1105;
    }
    return result;
  }
}
