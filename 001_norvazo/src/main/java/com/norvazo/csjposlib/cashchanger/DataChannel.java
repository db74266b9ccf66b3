/*
 * Wraps a device connection as a byte channel that must be enabled before use. sendData queues
 * bytes, adding a header with a two-byte length when the connection is framed. receiveData polls
 * reads until a quiet point or a timeout, then strips frame headers from framed data. Both
 * transfer methods hold connection.lock, return 1003 before enable() and 1102 on any failure.
 * disconnect releases the link and disables the channel again.
 */
package com.norvazo.csjposlib.cashchanger;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.barcode.Device;
import com.norvazo.csjposlib.core.ConnectionBuilder;
import com.norvazo.csjposlib.logging.LogWriter;

final class DataChannel extends Device
{
   /**
    * Gates sendData and receiveData: false from construction until enable(), and false again after
    * disconnect().
    */
   private Boolean enabled;

   public DataChannel(ConnectionBuilder parent)
   {
      enabled = Boolean.valueOf(false);
      connection = parent.link;
      int port = parent.connectMode;
      new LogWriter("CSJPOSLibG");
   }

   /**
    * Leaves the channel enabled and always returns 0.
    */
   public final int enable()
   {
      enabled = Boolean.valueOf(false);
      enabled = Boolean.valueOf(true);
      return 0;
   }

   public final int disconnect()
   {
      if (connection != null)
      {
         try
         {
            if (connection.isAlive())
               connection.release((byte) 32);
         } catch (Exception e)
         {
         }
         // Release errors are ignored, and the reference is dropped only once the link reports it
         // is no longer alive.
         if (!connection.isAlive())
            connection = null;
      }
      enabled = Boolean.valueOf(false);
      return 0;
   }

   /**
    * Reads chunks of up to 1024 bytes, pausing 50 ms between them. It stops on a short chunk, on
    * an empty read after data has arrived, or when timeout milliseconds pass. A chunk of exactly
    * 1024 bytes keeps the loop going because more may follow. Port code 1010 is retried, 1009
    * becomes 108 and any other code becomes 111.
    */
   private byte[] readResponse(int timeout) throws DeviceException
   {
      byte[] buffer = new byte[0];
      byte[] tmp = new byte[1024];
      byte[] temp = new byte[0];
      int totalRead = 0;
      if (timeout < 0)
         throw new DeviceException(1101);
      long endTime = System.currentTimeMillis() + timeout;
      do
      {
         try
         {
            int bytesRead;
            if ((bytesRead = connection.read(tmp, 1024)) > 0)
            {
               totalRead += bytesRead;
               temp = new byte[totalRead];
               System.arraycopy(buffer, 0, temp, 0, buffer.length);
               System.arraycopy(tmp, 0, temp, buffer.length, bytesRead);
               buffer = temp;
            }
            if ((bytesRead > 0 && bytesRead < 1024) || (bytesRead == 0 && totalRead > 0))
               break;
         } catch (PortIoException ioe)
         {
            if (ioe.getResultCode() == 1009)
               throw new DeviceException(108);
            if (ioe.getResultCode() != 1010)
               throw new DeviceException(111);
         }
         try
         {
            Thread.sleep(50);
         } catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag and keeps whatever was read so far.
            break;
         }
      }
      while (System.currentTimeMillis() < endTime);
      if (connection.framed)
      {
         // collect the payloads of all frames: 0x7F 'D' 'T', two length bytes, payload
         temp = new byte[0];
         totalRead = 0;
         // The bound keeps i+4 inside the buffer. For example, 7F 44 54 00 03 41 42 43 gives
         // frameLen 3 and payload ABC, and i then jumps past that frame. A frame whose declared
         // length runs past the data ends the scan, and earlier payloads are kept.
         for (int i = 0; i < buffer.length - 4; ++i)
            if (buffer[i] == (byte) 127 && buffer[i + 1] == (byte) 68 && buffer[i + 2] == (byte) 84)
            {
               int frameLen = ((buffer[i + 3] & 0xFF) << 8) + (buffer[i + 4] & 0xFF);
               if (frameLen > buffer.length - i - 5)
                  break;
               totalRead += frameLen;
               tmp = new byte[totalRead];
               System.arraycopy(temp, 0, tmp, 0, temp.length);
               System.arraycopy(buffer, i + 5, tmp, temp.length, frameLen);
               temp = tmp;
               i += 5 + frameLen - 1;
            }
         return temp;
      }
      return buffer;
   }

   public final int sendData(byte[] data)
   {
      if (!enabled.booleanValue())
         return 1003;
      synchronized (connection.lock)
      {
         try
         {
            ByteBuilder message = new ByteBuilder();
            if (data == null)
               throw new DeviceException(1101);
            try
            {
               if (connection.framed)
               {
                  // The length is big-endian and only its low 16 bits are sent, so 300 bytes gives
                  // 0x01 0x2C, followed by 'D' and '0'.
                  byte[] frameHeader = new byte[] {(byte) (data.length >> 8), (byte) data.length, (byte) 68, (byte) 48};
                  message.append(Device.FRAME_HEADER);
                  message.append(frameHeader);
               }
               message.append(data);
               connection.enqueue(message.getBytes());
            } catch (PortIoException ioe)
            {
               if (ioe.getResultCode() == 1009)
                  throw new DeviceException(108);
               if (ioe.getResultCode() == 1010)
                  throw new DeviceException(112);
               throw new DeviceException(111);
            }
         } catch (Exception e)
         {
            // The DeviceException codes are not passed on; null data and every port failure both
            // return 1102.
            return 1102;
         }
         return 0;
      }
   }

   public final int receiveData(int timeout, byte[][] data)
   {
      // Set first so the caller gets a non-null array even on the 1003 and 1102 returns.
      data[0] = new byte[0];
      if (!enabled.booleanValue())
         return 1003;
      synchronized (connection.lock)
      {
         try
         {
            data[0] = readResponse(timeout);
         } catch (Exception e)
         {
            return 1102;
         }
      }
      // 1105 covers a read that gets nothing before the timeout, and also framed data that has no
      // complete frame.
      if (data[0].length == 0)
         return 1105;
      return 0;
   }
}
