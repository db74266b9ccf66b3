/*
 * Drives a cash changer over a byte channel. Each command is a byte array ending in an XOR
 * checksum; sendFrame writes it, prefixing a length header when the channel is framed, and
 * exchange reads the reply through receiveFrame and parseResponse, retrying once when the device
 * answers with byte 21. open calls initialize, which checks status, reads deposit and full status,
 * sets the device clock and deposit mode, and only then starts the polling threads and marks the
 * device connected. readStatus, readDepositStatus and readAllStatus refresh the cached fields;
 * state changes are queued as StatusEvent objects on eventQueue and deposit snapshots on
 * responseQueue, which the static helpers at the end drain. Most public operations apply the same
 * guards in the same order: connected, power state 2002, checkCanDeposit, argument range, then one
 * exchange while holding channel.lock.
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
 * Many fields used here (mode, depositCounts, depositAmount, deviceStatus, fullStatus, powerState,
 * cassetteWait, deviceFunction, channel) are inherited from CashDeviceBase and shared with the
 * polling threads through the static entry points.
 */
final class CashChangerDevice extends CashDeviceBase {
   private Thread eventThread;
   /**
    * Volatile so that a write made in disconnect is visible to a thread that reads this flag in
    * its loop; the same holds for pollerRunning and responseRunning.
    */
   volatile boolean eventRunning;
   /**
    * Copied from context.connectMode; queryNetworkStatus passes it to the scanner as the port.
    */
   int deviceNumber = 0;
   DataEventForwarder dataListener;
   StatusEventForwarder statusListener;
   /**
    * FIFO of DepositDataEntry snapshots, guarded by synchronizing on the Vector itself;
    * readDepositStatus adds to it and pollDepositData removes from it.
    */
   private Vector responseQueue = null;
   /**
    * FIFO of StatusEvent objects, guarded by synchronizing on the Vector itself; queueEvent adds
    * and pollEventStatus removes oldest first.
    */
   private Vector eventQueue = null;
   /**
    * Set true only as the last step of a successful open, and false at the start of initialize and
    * in disconnect; nearly every public operation returns 1003 while it is false.
    */
   private Boolean connected = false;
   private Thread pollerThread;
   volatile boolean pollerRunning = false;
   private Thread responseThread;
   volatile boolean responseRunning;
   /**
    * Last status byte returned by readStatusCode; reset to 0 by initialize.
    */
   private byte lastStatusByte;
   /**
    * Last sensor status from readDetailStatus (0, 11 or 12); updateDeviceState restores
    * deviceStatus from it when deviceState leaves 31.
    */
   private int pendingDeviceStatus;
   /**
    * Detailed state, 0 or 31 in the code shown; 31 makes checkCanDeposit return 1305, which blocks
    * most operations until a later status read clears it.
    */
   private int deviceState;
   /**
    * Local picture of the cash held, reloaded from queryCashCounts output; the dispense paths
    * check hasAtLeast or canMakeChange against it before sending anything.
    */
   private DenominationCounter depositLedger;
   /**
    * Extended error from the last initialize failure (62101, 62102 or 62103), exposed through
    * getErrorCodeExtended.
    */
   private int errorCode = 0;

   /**
    * No I/O happens here; listeners stay null until the setters run, and the protocol settings
    * start at 0.
    */
   public CashChangerDevice(ConnectionBuilder context, int deviceFunction) {
      this.statusListener = null;
      this.dataListener = null;
      this.responseQueue = new Vector(0);
      this.eventQueue = new Vector(0);
      this.deviceFunction = deviceFunction;
      this.changeSetting = 0;
      this.emptyCondition = 0;
      this.nearEmptyCondition = 0;
      this.stationAddress = 0;
      this.channel = context.link;
      this.deviceNumber = context.connectMode;
      new LogWriter("CSJPOSLibC");
   }

   /**
    * Called only from the state-update paths of this class; the lock keeps adds and removes from
    * different threads from interleaving on the Vector.
    */
   private void queueEvent(int status) {
      synchronized(this.eventQueue) {
         StatusEvent event = new StatusEvent(status);
         this.eventQueue.add(event);
      }
   }

   /**
    * Returns 0 when the queue is empty. The callers shown map a zero state to 32, 23 or 13 before
    * queueing it, so a queued event carries a nonzero code.
    */
   final int pollEventStatus() {
      synchronized(this.eventQueue) {
         if (this.eventQueue.size() <= 0) {
            return 0;
         } else {
            StatusEvent event = (StatusEvent)this.eventQueue.remove(0);
            return event.getStatus();
         }
      }
   }

   /**
    * Fills counts[0] and returns the amount of the oldest queued snapshot; on an empty queue
    * counts[0] becomes "" and 0 is returned.
    */
   private int pollDepositData(String[] counts) {
      synchronized(this.responseQueue) {
         if (this.responseQueue.size() > 0) {
            DepositDataEntry entry = (DepositDataEntry)this.responseQueue.remove(0);
            counts[0] = entry.counts;
            return entry.amount;
         } else {
            counts[0] = "";
            return 0;
         }
      }
   }

   /**
    * Returns 1003 if initialize fails, with errorCode holding the detail. Each running flag is set
    * before its thread starts, so the thread's first check sees true. The monitor thread starts
    * only for unframed channels, while the data and status threads always start. connected is set
    * last, so public calls are refused until all threads are running.
    */
   @Override
   public final int open() {
      if (!this.initialize()) {
         return 1003;
      } else {
         this.pollerRunning = true;
         if (!this.channel.framed) {
            this.pollerThread = new UsbMonitorThread(this);
            this.pollerThread.start();
         }

         this.responseRunning = true;
         this.responseThread = new UsbDataPollThread(this);
         this.responseThread.start();
         this.eventRunning = true;
         this.eventThread = new UsbStatusPollThread(this);
         this.eventThread.start();
         this.connected = true;
         return 0;
      }
   }

   /**
    * Clears each running flag and then waits up to 1000 ms for that thread, so shutdown can take
    * about 3 s in all; any exception ends the waiting silently. The channel is released while
    * alive and dropped only once isAlive reports false. Always returns 0.
    */
   @Override
   public final int disconnect() {
      try {
         this.pollerRunning = false;
         if (this.pollerThread != null) {
            this.pollerThread.join(1000L);
         }
         this.responseRunning = false;
         this.responseThread.join(1000L);
         this.eventRunning = false;
         this.eventThread.join(1000L);
      } catch (Exception e) {
      }

      if (this.channel != null) {
         try {
            if (this.channel.isAlive()) {
               this.channel.release((byte)32);
            }
         } catch (Exception e) {
         }

         if (!this.channel.isAlive()) {
            this.channel = null;
         }
      }

      this.connected = false;
      return 0;
   }

   /**
    * Plain assignment; a null listener is stored as given.
    */
   @Override
   public final void setDataListener(DataEventForwarder listener) {
      this.dataListener = listener;
   }

   @Override
   public final void setStatusListener(StatusEventForwarder listener) {
      this.statusListener = listener;
   }

   /**
    * Runs the startup handshake in a fixed order: reset cached state, send {4,4}, read a status
    * code, read deposit data, read all status, set the clock and set deposit mode. Each failure is
    * mapped to an extended errorCode (1102 gives 62101, 1105 gives 62102, anything else 62103) and
    * false is returned.
    */
   private boolean initialize() {
      this.connected = false;
      this.lastStatusByte = 0;
      // Zero deposit in the counts format used throughout: coin denominations separated by commas,
      // then ';', then note denominations; readDepositStatus compares later readings against this
      // exact string.
      this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
      this.depositAmount = 0;
      this.mode = 2;
      this.fullStatus = 0;
      this.deviceStatus = 0;
      this.pendingDeviceStatus = 0;
      this.deviceState = 0;
      this.cassetteWait = false;
      // -1 differs from every power code the class produces (2001, 2002, 2003), so the first real
      // reading always queues a power event.
      this.powerState = -1;
      this.depositLedger = new DenominationCounter();
      this.errorCode = 0;

      try {
         // A failure to even write the frame is reported as 62101, the same code as a 1102 status
         // failure.
         this.sendFrame(new byte[]{4, 4});
      } catch (Exception e) {
         this.errorCode = 62101;
         return false;
      }

      int result;
      // A nonzero status is retried once after 100 ms before initialize gives up, which absorbs a
      // device that answers late.
      if ((result = this.pollStatusCode()) != 0) {
         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         result = this.pollStatusCode();
      }

      if (result != 0) {
         switch(result) {
         case 1102:
            this.errorCode = 62101;
            break;
         case 1105:
            this.errorCode = 62102;
            break;
         default:
            this.errorCode = 62103;
         }

         return false;
      } else {
         // The chain stops at the first nonzero result; setTime gets the current local time as
         // exactly 12 characters in yyMMddHHmmss form, which is the length setTime copies.
         if ((result = this.refreshDeposit()) == 0 && (result = this.readAllStatus()) == 0) {
            Date now = new Date();
            String timestamp = (new SimpleDateFormat("yyMMddHHmmss")).format(now);
            if ((result = this.setTime(timestamp)) == 0) {
               result = this.sendDepositMode(1, 1, new byte[1][0]);
            }

            // A 1302 from any step of the chain counts as success here, so a device that answers
            // these commands with a single status byte still opens.
            if (result == 1302) {
               result = 0;
            }
         }

         if (result != 0) {
            switch(result) {
            case 1102:
               this.errorCode = 62101;
               break;
            case 1105:
               this.errorCode = 62102;
               break;
            default:
               this.errorCode = 62103;
            }

            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Throws DeviceException instead of returning a code; callers such as exchange catch it and
    * return 1102. PortIoException codes map 1009 to 108, 1010 to 112 and anything else to 111.
    */
   final void sendFrame(byte[] data) {
      ByteBuilder packet = new ByteBuilder();
      if (data == null) {
         throw new DeviceException(1101);
      } else {
         try {
            if (this.channel.framed) {
               packet.appendAll(Device.FRAME_HEADER);
               byte[] header;
               (header = new byte[4])[1] = (byte)data.length;
               // The four-byte header holds the payload length big-endian in bytes 0 and 1,
               // followed by 68 and 48. For a 7-byte command it is {0, 7, 68, 48}; only the low 16
               // bits of the length are kept.
               header[0] = (byte)(data.length >> 8);
               header[2] = 68;
               header[3] = 48;
               packet.appendAll(header);
            }

            packet.appendAll(data);
            this.channel.enqueue(packet.getBytes());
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
    * Gathers one reply within 1500 ms, reading in 1024-byte chunks every 50 ms. A read shorter
    * than a full chunk ends the loop at once. A zero read ends it only after some data has
    * arrived. A full chunk keeps reading. Returns an empty array when nothing arrives in time.
    */
   private byte[] receiveFrame() {
      int total = 0;
      int count = 0;
      byte[] chunk = new byte[1024];
      byte[] received = new byte[0];
      long deadline = System.currentTimeMillis() + 1500L;

      do {
         try {
            if ((count = this.channel.read(chunk, chunk.length)) > 0) {
               // The buffer is regrown on each read; after reads of 3 and 5 bytes total is 8 and
               // received holds both pieces in order.
               byte[] merged = new byte[total += count];
               System.arraycopy(received, 0, merged, 0, received.length);
               System.arraycopy(chunk, 0, merged, received.length, count);
               received = merged;
            }

            if (count <= 0 || count >= chunk.length) {
               if (count == 0 && total > 0) {
                  break;
               }
            } else {
               break;
            }
         } catch (PortIoException e) {
            // Error 1010 is not rethrown, so that failure counts as an empty read and the loop
            // tries again until the deadline.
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
      } while(System.currentTimeMillis() < deadline);

      if (this.channel.framed) {
         // Collect the payloads of all 0x7F 'D' 'T' blocks.
         byte[] payload = new byte[0];
         int payloadLength = 0;

         // Each block needs a 5-byte header: the three marker bytes and a big-endian length. A
         // block whose length runs past the end of the data stops the scan, so a partly received
         // block is dropped.
         for(int index = 0; index < received.length - 4; ++index) {
            if (received[index] == 127 && received[index + 1] == 68 && received[index + 2] == 84) {
               int blockLength = ((received[index + 3] & 255) << 8) + (received[index + 4] & 255);
               if (blockLength > received.length - index - 5) {
                  break;
               }
               // Skips the header. Adding blockLength - 1 below plus the loop increment then puts
               // the index just past the block. Example: {127,68,84,0,2,6,7} yields length 2 and
               // payload {6,7}.
               index += 5;
               byte[] merged = new byte[payloadLength += blockLength];
               System.arraycopy(payload, 0, merged, 0, payload.length);
               System.arraycopy(received, index, merged, payload.length, blockLength);
               payload = merged;
               index += blockLength - 1;
            }
         }

         return payload;
      } else {
         return received;
      }
   }

   /**
    * Sends {5} and expects a one-byte status reply. If the reply is not a recognised status byte,
    * or is 21, it waits, sends {4}, sends {5} again and rereads once. Returns 0 with status[0] set
    * on success. Otherwise it returns 1105 when the final read was empty and 1302 when bytes came
    * but none was a valid status.
    */
   private int readStatusCode(byte[] status) {
      byte[] command = new byte[]{5};
      this.sendFrame(command);

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

      byte[] response;
      int result;
      if ((result = parseStatusByte((response = this.receiveFrame()), status)) < 0 || result == 0 && status[0] == 21) {
         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         command = new byte[]{4};
         this.sendFrame(command);

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         command = new byte[]{5};
         this.sendFrame(command);

         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }

         // On the retry a two-byte reply is reduced to its second byte before parsing; a reply of
         // any other length is parsed whole.
         if ((response = this.receiveFrame()).length == 2) {
            response = new byte[]{response[1]};
         }

         result = parseStatusByte(response, status);
      }

      if (result < 0 || status.length == 0) {
         result = response.length == 0 ? 1105 : 1302;
      }

      return result;
   }

   /**
    * Accepts only a reply of exactly one byte whose value is in the first case group. For those it
    * returns 0 and copies the byte into status[0]; every other value, and every other length,
    * returns -1 with status[0] = 0. Example: {6} gives 0 and status 6, while {2} and {6,6} both
    * give -1.
    */
   private static int parseStatusByte(byte[] response, byte[] status) {
      byte result = -1;
      status[0] = 0;
      if (response.length == 1) {
         switch(response[0]) {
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
            status[0] = response[0];
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 22:
         default:
            break;
         }
      }

      return result;
   }

   /**
    * Returns a result code and puts the reply data in payload[0]. A reply starting with a known
    * single byte returns at once: 6 or 23 give 0, 21 gives -1 (which exchange retries), 24 gives
    * 1301, and 1, 7, 18, 20, 25 and 26 give 1302; payload[0] is then that one byte. Anything else
    * is searched for a framed message.
    */
   private static int parseResponse(byte[] data, byte[][] payload) {
      int result = 0;
      ByteBuilder packet = new ByteBuilder();
      int handled = 0;
      payload[0] = new byte[0];
      if (data.length <= 0) {
         return 1105;
      } else {
         switch(data[0]) {
         case 1:
         case 7:
         case 18:
         case 20:
         case 25:
         case 26:
            handled = 1;
            result = 1302;
            break;
         case 6:
         case 23:
            handled = 1;
            result = 0;
            break;
         case 21:
            handled = 1;
            result = -1;
            break;
         case 24:
            handled = 1;
            result = 1301;
            break;
         default:
            break;
         }

         if (handled != 0) {
            payload[0] = new byte[]{data[0]};
            return result;
         } else {
            // Look for DLE STX, then a two-nibble length, the data and an XOR checksum.
            int offset = 0;
            while (offset < data.length) {
               int remaining;
               // Bytes are skipped, with the result set to 1105, until the offset reaches a 16
               // followed by 2, or a lone trailing 16 that may be the first half of a start pair
               // still arriving.
               if (((remaining = data.length - offset) != 1 || data[offset] != 16) && (remaining < 2 || data[offset] != 16 || data[offset + 1] != 2)) {
                  result = 1105;
                  ++offset;
                  continue;
               }

               // A found start sets the result to 0. If the rest is too short, the break below
               // returns 0 with an empty payload, which tells readMessage to keep reading.
               result = 0;
               int length;
               // The data length is built from the low nibbles of two bytes: bytes 49 and 52 give
               // (1<<4)+4 = 20. The whole message needs length + 6 bytes: four header bytes, the
               // data, one more byte and a checksum.
               if (remaining >= 4 && (length = ((data[offset + 2] & 15) << 4) + (data[offset + 3] & 15)) <= data.length - offset - 4 - 2) {
                  byte sum = 0;
                  int index;
                  // XORs from the first length byte through the byte just after the data, then
                  // compares that with the following byte. A match returns the data alone, and a
                  // mismatch returns 1105.
                  for(index = offset + 2; index < offset + length + 4 + 2 - 1; ++index) {
                     sum ^= data[index];
                  }

                  if (sum == data[index]) {
                     packet.append(data, offset + 4, length);
                     payload[0] = packet.getBytes();
                     return result;
                  }

                  return 1105;
               }

               break;
            }

            return result;
         }
      }
   }

   /**
    * Keeps appending reads to one buffer and reparses the whole buffer each pass, so a message
    * split across reads is rebuilt. After an empty read it sends {5} and reads once more. If that
    * reply starts with 26 or 18, the first byte is dropped, and a one-byte reply of that kind is
    * ignored. Any I/O exception returns 1102, and ending with no payload returns 1105.
    */
   private int readMessage(byte[][] payload) {
      int result = 0;
      ByteBuilder packet = new ByteBuilder();
      int length;
      payload[0] = new byte[0];

      do {
         byte[] response;
         try {
            length = (response = this.receiveFrame()).length;
         } catch (Exception e) {
            return 1102;
         }

         if (response.length > 0) {
            packet.appendAll(response);
            result = parseResponse(packet.getBytes(), payload);
         } else {
            try {
               this.sendFrame(new byte[]{5});
            } catch (Exception e) {
               return 1102;
            }

            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            try {
               length = (response = this.receiveFrame()).length;
            } catch (Exception e) {
               return 1102;
            }

            if (response.length > 0) {
               if (response[0] != 26 && response[0] != 18) {
                  packet.appendAll(response);
                  result = parseResponse(packet.getBytes(), payload);
               } else if (response.length > 1) {
                  packet.append(response, 1, response.length - 1);
                  result = parseResponse(packet.getBytes(), payload);
               }
            }
         }
      } while(result == 0 && length > 0 && payload[0].length == 0);

      if (payload[0].length == 0) {
         return 1105;
      } else {
         return result;
      }
   }

   /**
    * Same reading loop as readMessage with two differences. The whole loop is bounded by 30 s.
    * After the {5} request, any leading byte that parseStatusByte accepts is dropped, not only 26
    * and 18. Used by reset through exchangeWithTimeout.
    */
   private int readMessageWithTimeout(byte[][] payload) {
      int result = 0;
      ByteBuilder packet = new ByteBuilder();
      int length;
      byte[] status = new byte[1];
      payload[0] = new byte[0];
      final long deadline = System.currentTimeMillis() + 30000L;

      do {
         byte[] response;
         try {
            length = (response = this.receiveFrame()).length;
         } catch (Exception e) {
            return 1102;
         }

         if (response.length > 0) {
            packet.appendAll(response);
            result = parseResponse(packet.getBytes(), payload);
         } else {
            try {
               this.sendFrame(new byte[]{5});
            } catch (Exception e) {
               return 1102;
            }

            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            try {
               length = (response = this.receiveFrame()).length;
            } catch (Exception e) {
               return 1102;
            }

            if (response.length > 0) {
               if (parseStatusByte(new byte[]{response[0]}, status) == 0) {
                  if (response.length > 1) {
                     packet.append(response, 1, response.length - 1);
                     result = parseResponse(packet.getBytes(), payload);
                  }
               } else {
                  packet.appendAll(response);
                  result = parseResponse(packet.getBytes(), payload);
               }
            }
         }
      } while(result == 0 && length > 0 && payload[0].length == 0 && System.currentTimeMillis() < deadline);

      if (payload[0].length == 0) {
         return 1105;
      } else {
         return result;
      }
   }

   /**
    * Sends the command, waits 100 ms and reads the reply into payload[0]. A negative result (reply
    * 21) is retried once: send {4}, wait, resend the command, wait, read. If that also fails the
    * result is 1302. Positive codes are returned without a retry, and a failed send returns 1102.
    */
   private int exchange(byte[] command, byte[][] payload) {
      payload[0] = new byte[0];

      int result;
      try {
         this.sendFrame(command);
      } catch (Exception e) {
         result = 1102;
         return result;
      }

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
      }

      if ((result = this.readMessage(payload)) < 0) {
         try {
            this.sendFrame(new byte[]{4});
         } catch (Exception e) {
            result = 1102;
            return result;
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         try {
            this.sendFrame(command);
         } catch (Exception e) {
            result = 1102;
            return result;
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         if ((result = this.readMessage(payload)) < 0) {
            result = 1302;
         }
      }

      return result;
   }

   /**
    * Same retry sequence as exchange, but reading with readMessageWithTimeout so a slow reply has
    * up to 30 s per read.
    */
   private int exchangeWithTimeout(byte[] command, byte[][] payload) {
      payload[0] = new byte[0];

      int result;
      try {
         this.sendFrame(command);
      } catch (Exception e) {
         result = 1102;
         return result;
      }

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
      }

      if ((result = this.readMessageWithTimeout(payload)) < 0) {
         try {
            this.sendFrame(new byte[]{4});
         } catch (Exception e) {
            result = 1102;
            return result;
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         try {
            this.sendFrame(command);
         } catch (Exception e) {
            result = 1102;
            return result;
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         if ((result = this.readMessageWithTimeout(payload)) < 0) {
            result = 1302;
         }
      }

      return result;
   }

   /**
    * Queues the new power code as an event only when it differs from the cached one. markPowerOff
    * uses this to set 2002, which makes public operations return 1102.
    */
   final void setPowerStatus(int powerStatus) {
      if (this.powerState != powerStatus) {
         this.powerState = powerStatus;
         this.queueEvent(powerStatus);
      }

   }

   /**
    * Updates the cached mode only; unlike the other update methods it queues no event.
    */
   private void setDepositStatus(int depositStatus) {
      String message;
      if (this.mode != depositStatus) {
         this.mode = depositStatus;
         message = "計数状態(DepositStatus)プロパティ更新：" + this.mode;
      }

   }

   /**
    * Entering 31 sets deviceStatus to 31. Leaving 31 restores pendingDeviceStatus if it is
    * nonzero, and otherwise uses the new state. Other changes leave deviceStatus alone. Example:
    * deviceState 31, pending 11, new state 0 gives deviceStatus 11 and queues event 32.
    */
   private void updateDeviceState(int state) {
      String message;
      if (this.deviceState != state) {
         if (state != 31) {
            if (this.deviceState == 31) {
               if (this.pendingDeviceStatus != 0) {
                  this.deviceStatus = this.pendingDeviceStatus;
               } else {
                  this.deviceStatus = state;
               }
            }
         } else {
            this.deviceStatus = state;
         }

         this.deviceState = state;
         if (this.deviceState == 0) {
            this.queueEvent(32);
         } else {
            this.queueEvent(state);
         }

         message = "デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：" + this.deviceStatus;
      }

   }

   /**
    * Queues 101 when waiting starts and 102 when it ends, and only on a change.
    */
   private void updateWaitingForRemoval(boolean waiting) {
      String message;
      if (this.cassetteWait != waiting) {
         this.cassetteWait = waiting;
         if (this.cassetteWait) {
            this.queueEvent(101);
         } else {
            this.queueEvent(102);
         }

         message = "抜き取り待ち状態更新：" + this.cassetteWait;
      }

   }

   /**
    * Performs a status read only for its result code; the parsed byte, change flag and power value
    * are discarded.
    */
   private int pollStatusCode() {
      byte[] status = new byte[1];
      boolean[] changed = new boolean[1];
      int[] powerStatus = new int[1];
      return this.readStatus(status, changed, powerStatus);
   }

   private int pollPowerStatus(int[] powerStatus) {
      byte[] status = new byte[1];
      boolean[] changed = new boolean[1];
      int result = this.readStatus(status, changed, powerStatus);
      return result;
   }

   /**
    * Starts from the cached values and changes them according to one status byte. Mode and the
    * waiting flag are stored at once. State, sensor and full status are only compared with the
    * cache to set changed[0]; they are never stored here. Power is returned through powerStatus[0]
    * for the caller to apply. Exceptions from the status read become 1302.
    */
   private int readStatus(byte[] status, boolean[] changed, int[] powerStatus) {
      byte[] received = new byte[1];
      int depositStatus = this.mode;
      boolean waitingForRemoval = this.cassetteWait;
      int sensorStatus = this.pendingDeviceStatus;
      int state = this.deviceState;
      int fullStatus = this.fullStatus;
      status[0] = 0;
      changed[0] = false;
      powerStatus[0] = this.powerState;

      int result;
      try {
         if ((result = this.readStatusCode(received)) != 0) {
            return result;
         }
      } catch (Exception e) {
         return 1302;
      }

      status[0] = received[0];
      if (received[0] != this.lastStatusByte) {
         this.lastStatusByte = received[0];
      }

      // Status bytes 1, 6, 18, 20, 23 and 25 report power code 2001, and 7, 19, 21, 24 and 26
      // report 2003; any other byte keeps the cached power state.
      switch(status[0]) {
      case 1:
      case 6:
      case 18:
      case 20:
      case 23:
      case 25:
         powerStatus[0] = 2001;
         break;
      case 7:
      case 19:
      case 21:
      case 24:
      case 26:
         powerStatus[0] = 2003;
         break;
      default:
         break;
      }

      switch(status[0]) {
      case 6:
      case 23:
         depositStatus = 2;
         break;
      default:
         break;
      }

      // Bytes 6 and 23 clear waiting-for-removal, 18 sets it, and every other byte leaves it
      // unchanged.
      if (status[0] != 6 && status[0] != 23) {
         if (status[0] == 18) {
            waitingForRemoval = true;
         }
      } else {
         waitingForRemoval = false;
      }

      this.setDepositStatus(depositStatus);
      this.updateWaitingForRemoval(waitingForRemoval);
      // Byte 6 clears state, sensor and full. Byte 23 clears state and full and marks sensor 12
      // unless it is already 11. Bytes 19 and 24 set state 31. Example: byte 19 while deviceState
      // is 0 reports a change, but deviceState stays 0 until a detail read.
      if (status[0] == 6) {
         state = 0;
         sensorStatus = 0;
         fullStatus = 0;
      } else if (status[0] == 19) {
         state = 31;
      } else if (status[0] == 23) {
         state = 0;
         fullStatus = 0;
         if (sensorStatus != 11) {
            sensorStatus = 12;
         }
      } else if (status[0] == 24) {
         state = 31;
      }

      if (sensorStatus != this.pendingDeviceStatus || state != this.deviceState || fullStatus != this.fullStatus || powerStatus[0] != this.powerState) {
         changed[0] = true;
      }

      return result;
   }

   /**
    * Wrapper used after deposit commands and by initialize; the change flag is dropped.
    */
   final int refreshDeposit() {
      boolean[] changed = new boolean[1];
      int result = this.readDepositStatus(changed);
      return result;
   }

   /**
    * Reads power first and then deposit counts; either failure returns before any cached field
    * changes. On success it applies mode, waiting and state. A deviceStatus of 31 forces power
    * code 2003. A changed counts string is stored and, when mode is not 2, queued as a snapshot
    * for the data thread.
    */
   private int readDepositStatus(boolean[] changed) {
      int[] amount = new int[1];
      String[] counts = new String[]{""};
      int[] depositStatus = new int[]{this.mode};
      int[] deviceStatus = new int[]{32};
      boolean[] waitingForRemoval = new boolean[]{this.cassetteWait};
      int[] powerStatus = new int[1];
      changed[0] = false;
      int result;
      if ((result = this.pollPowerStatus(powerStatus)) != 0) {
         return result;
      } else if ((result = this.readDepositCounts(amount, counts, depositStatus, deviceStatus, waitingForRemoval)) != 0) {
         return result;
      } else {
         if (this.mode != depositStatus[0]) {
            changed[0] = true;
         }

         this.setDepositStatus(depositStatus[0]);
         this.updateWaitingForRemoval(waitingForRemoval[0]);
         this.updateDeviceState(deviceStatus[0]);
         this.setPowerStatus(deviceStatus[0] == 31 ? 2003 : powerStatus[0]);
         // An unchanged counts string returns 0 without touching depositAmount; changed[0] is then
         // true only if the mode moved.
         if (this.depositCounts.equals(counts[0])) {
            return 0;
         } else {
            this.depositAmount = amount[0];
            this.depositCounts = counts[0];
            if (this.mode != 2) {
               synchronized(this.responseQueue) {
                  this.responseQueue.add(new DepositDataEntry(amount[0], counts[0]));
               }
            }

            changed[0] = true;
            return result;
         }
      }
   }

   /**
    * Full refresh in a fixed order: status code, cash inventory, power, detail status. The
    * inventory is loaded into depositLedger before the detail read, so the ledger is updated even
    * when that later read fails. Full, sensor and state changes are then applied in turn, and each
    * change queues one event.
    */
   final int readAllStatus() {
      int[] fullStatus = new int[]{this.fullStatus};
      int[] sensorStatus = new int[]{this.pendingDeviceStatus};
      int[] detailState = new int[]{this.deviceState};
      int[] powerStatus = new int[1];
      String[] cashCounts = new String[]{""};
      String[] otherCounts = new String[]{""};
      boolean[] extraFlag = new boolean[1];
      int result;
      if ((result = this.pollStatusCode()) != 0) {
         return result;
      } else if ((result = this.queryCashCounts(cashCounts, otherCounts, extraFlag)) != 0) {
         return result;
      } else {
         this.depositLedger.loadCounts(cashCounts[0]);
         if ((result = this.pollPowerStatus(powerStatus)) != 0) {
            return result;
         } else if ((result = this.readDetailStatus(fullStatus, sensorStatus, detailState)) != 0) {
            return result;
         } else {
            String message;
            // A full-status change queues the new code, or 23 when it cleared to 0.
            if (fullStatus[0] != this.fullStatus) {
               this.fullStatus = fullStatus[0];
               if (this.fullStatus == 0) {
                  this.queueEvent(23);
               } else {
                  this.queueEvent(fullStatus[0]);
               }

               message = "フル状態(FullStatus)プロパティ更新＋イベント通知：" + this.fullStatus;
            }

            if (sensorStatus[0] != this.pendingDeviceStatus) {
               if (sensorStatus[0] == 0) {
                  // When the sensor status clears to 0, deviceStatus changes only if it showed 11
                  // or the previous sensor value was 12. It then becomes deviceState when that is
                  // nonzero, for example 31, and otherwise 0. Example: deviceStatus 11,
                  // deviceState 0 gives deviceStatus 0 and event 13.
                  if (this.deviceStatus == 11 || this.pendingDeviceStatus == 12) {
                     if (this.deviceState != 0) {
                        this.deviceStatus = this.deviceState;
                     } else {
                        this.deviceStatus = sensorStatus[0];
                     }
                  }
               } else {
                  this.deviceStatus = sensorStatus[0];
               }

               this.pendingDeviceStatus = sensorStatus[0];
               if (this.pendingDeviceStatus == 0) {
                  this.queueEvent(13);
               } else {
                  this.queueEvent(sensorStatus[0]);
               }

               message = "デバイス状態(DeviceStatus)プロパティ更新＋イベント通知：" + this.deviceStatus;
            }

            this.updateDeviceState(detailState[0]);
            this.setPowerStatus(detailState[0] == 31 ? 2003 : powerStatus[0]);
            return result;
         }
      }
   }

   /**
    * Sends the deposit-status query and decodes a fixed-position reply. Byte 2 gives the overall
    * state and bytes 4 and 6 are flag bytes. Ten 3-digit ASCII counts follow from offset 7 (the
    * 10000 notes) to offset 34 (the 1 coins). On a short reply or a non-digit field the exception
    * becomes 1104, and the outputs keep their reset values.
    */
   private int readDepositCounts(int[] amount, String[] counts, int[] depositStatus, int[] deviceStatus, boolean[] waitingForRemoval) {
      byte[] command = new byte[]{2, 17, 65, 48, 48, 3, 83};
      byte[][] response = new byte[][]{new byte[0]};
      byte[] field = new byte[3];
      String text = "";
      int status = this.mode;
      amount[0] = 0;
      counts[0] = "";
      depositStatus[0] = this.mode;
      deviceStatus[0] = 0;
      waitingForRemoval[0] = false;
      int result;
      if ((result = this.exchange(command, response)) == 0) {
         try {
            byte stateByte = response[0][2];
            byte firstFlag = response[0][4];
            byte secondFlag = response[0][6];
            // The checks run in order of precedence: state 48 gives mode 2; flag 50 in either byte
            // gives 4; flag 51 or 54 gives 5; state 50 gives 3; state 49 gives 1. Otherwise the
            // current mode is kept.
            if (stateByte == 48) {
               status = 2;
            } else if (firstFlag == 50 || secondFlag == 50) {
               status = 4;
            } else if (firstFlag == 51 || secondFlag == 51 || firstFlag == 54 || secondFlag == 54) {
               status = 5;
            } else if (stateByte == 50) {
               status = 3;
            } else if (stateByte == 49) {
               status = 1;
            }

            if (firstFlag == 51 || secondFlag == 51 || firstFlag == 54 || secondFlag == 54) {
               deviceStatus[0] = 31;
            }

            if (firstFlag == 52 || secondFlag == 52) {
               waitingForRemoval[0] = true;
            }

            System.arraycopy(response[0], 34, field, 0, 3);
            int coin1 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 31, field, 0, 3);
            int coin5 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 28, field, 0, 3);
            int coin10 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 25, field, 0, 3);
            int coin50 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 22, field, 0, 3);
            int coin100 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 19, field, 0, 3);
            int coin500 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 16, field, 0, 3);
            int bill1000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 13, field, 0, 3);
            int bill2000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 10, field, 0, 3);
            int bill5000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 7, field, 0, 3);
            int bill10000 = Integer.parseInt(new String(field, "UTF-8"));
            // Amount is the sum of count times face value; two 100 coins and one 1000 note give
            // 2*100 + 1*1000 = 1200.
            int total = (1 * coin1 + 5 * coin5 + 10 * coin10 + 50 * coin50 + 100 * coin100 + 500 * coin500 + 1000 * bill1000 + 2000 * bill2000 + 5000 * bill5000 + 10000 * bill10000) + 0;
            text = text + "1:" + coin1;
            text = text + ",5:" + coin5;
            text = text + ",10:" + coin10;
            text = text + ",50:" + coin50;
            text = text + ",100:" + coin100;
            text = text + ",500:" + coin500;
            text = text + ";1000:" + bill1000;
            text = text + ",2000:" + bill2000;
            text = text + ",5000:" + bill5000;
            text = text + ",10000:" + bill10000;
            amount[0] = total;
            counts[0] = text;
            depositStatus[0] = status;
         } catch (Exception e) {
            result = 1104;
         }
      }

      return result;
   }

   /**
    * Decodes the inventory reply: four note counts at offsets 0-11 in the order 2000, 10000, 5000,
    * 1000, then a second set of four at 12-23, then coins from 500 down to 1 at 24-41. The second
    * note set goes into otherCounts with every coin count written as 0. Failure to parse gives
    * 1104.
    */
   private int queryCashCounts(String[] cashCounts, String[] otherCounts, boolean[] extraFlag) {
      byte[] command = new byte[]{2, 17, 50, 48, 48, 3, 32};
      byte[][] response = new byte[][]{new byte[0]};
      byte[] field = new byte[3];
      String cashText = "";
      String otherText = "";
      cashCounts[0] = "";
      otherCounts[0] = "";
      extraFlag[0] = false;
      int result;
      if ((result = this.exchange(command, response)) == 0) {
         try {
            System.arraycopy(response[0], 0, field, 0, 3);
            int bill2000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 3, field, 0, 3);
            int bill10000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 6, field, 0, 3);
            int bill5000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 9, field, 0, 3);
            int bill1000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 12, field, 0, 3);
            int secondBill2000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 15, field, 0, 3);
            int secondBill10000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 18, field, 0, 3);
            int secondBill5000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 21, field, 0, 3);
            int secondBill1000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 24, field, 0, 3);
            int coin500 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 27, field, 0, 3);
            int coin100 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 30, field, 0, 3);
            int coin50 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 33, field, 0, 3);
            int coin10 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 36, field, 0, 3);
            int coin5 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 39, field, 0, 3);
            int coin1 = Integer.parseInt(new String(field, "UTF-8"));
            int firstExtra = 0;
            int secondExtra = 0;
            // The two extra fields are read only when the reply is long enough to hold them.
            // extraFlag is true when their sum is positive.
            if (response[0].length > 77) {
               System.arraycopy(response[0], 74, field, 0, 3);
               firstExtra = Integer.parseInt(new String(field, "UTF-8"));
            }

            if (response[0].length > 80) {
               System.arraycopy(response[0], 77, field, 0, 3);
               secondExtra = Integer.parseInt(new String(field, "UTF-8"));
            }

            cashText = cashText + "1:" + coin1;
            cashText = cashText + ",5:" + coin5;
            cashText = cashText + ",10:" + coin10;
            cashText = cashText + ",50:" + coin50;
            cashText = cashText + ",100:" + coin100;
            cashText = cashText + ",500:" + coin500;
            cashText = cashText + ";1000:" + bill1000;
            cashText = cashText + ",2000:" + bill2000;
            cashText = cashText + ",5000:" + bill5000;
            cashText = cashText + ",10000:" + bill10000;
            otherText = otherText + "1:" + 0;
            otherText = otherText + ",5:" + 0;
            otherText = otherText + ",10:" + 0;
            otherText = otherText + ",50:" + 0;
            otherText = otherText + ",100:" + 0;
            otherText = otherText + ",500:" + 0;
            otherText = otherText + ";1000:" + secondBill1000;
            otherText = otherText + ",2000:" + secondBill2000;
            otherText = otherText + ",5000:" + secondBill5000;
            otherText = otherText + ",10000:" + secondBill10000;
            cashCounts[0] = cashText;
            otherCounts[0] = otherText;
            extraFlag[0] = firstExtra + secondExtra > 0;
         } catch (Exception e) {
            result = 1104;
         }
      }

      return result;
   }

   /**
    * The command equals statusRead with kind 128. Until parsing succeeds the outputs hold the
    * defaults 23, 13 and 0. Error flags are taken from offsets 0-3 and 40-43, and unit flags from
    * offsets 8-13 and 52-57. Any error flag other than 48 sets state 31.
    */
   private int readDetailStatus(int[] fullStatus, int[] sensorStatus, int[] deviceStatus) {
      byte[] command = new byte[]{2, 17, 59, 48, 50, 56, 48, 3, 35};
      byte[][] response = new byte[][]{new byte[0]};
      byte[] errorFlags = new byte[8];
      byte[] unitFlags = new byte[12];
      int full = 0;
      int sensor = 0;
      int state = 0;
      fullStatus[0] = 23;
      sensorStatus[0] = 13;
      deviceStatus[0] = 0;
      int result;
      if ((result = this.exchange(command, response)) == 0) {
         try {
            System.arraycopy(response[0], 0, errorFlags, 0, 4);
            System.arraycopy(response[0], 40, errorFlags, 4, 4);
            System.arraycopy(response[0], 8, unitFlags, 0, 6);
            System.arraycopy(response[0], 52, unitFlags, 6, 6);
            byte statusByte = response[0][5];
            byte errorByte = response[0][39];

            int index;
            for(index = 0; index < errorFlags.length && state == 0; ++index) {
               if (errorFlags[index] != 48) {
                  state = 31;
               }
            }

            // Full status takes the first match in priority order: any unit flag 52 gives 21,
            // otherwise any 51 gives 22, otherwise 0. The sensor status follows the same pattern
            // with 48 giving 11 and 49 giving 12.
            for(index = 0; index < unitFlags.length && full == 0; ++index) {
               if (unitFlags[index] == 52) {
                  full = 21;
               }
            }

            for(index = 0; index < unitFlags.length && full == 0; ++index) {
               if (unitFlags[index] == 51) {
                  full = 22;
               }
            }

            for(index = 0; index < unitFlags.length && sensor == 0; ++index) {
               if (unitFlags[index] == 48) {
                  sensor = 11;
               }
            }

            for(index = 0; index < unitFlags.length && sensor == 0; ++index) {
               if (unitFlags[index] == 49) {
                  sensor = 12;
               }
            }

            // Mask 253 clears the bit worth 2 in the error byte, so 48 and 50 both pass and 49
            // sets state 31; any status byte other than 48 also sets 31.
            if ((statusByte & 255) != 48 || (errorByte & 253) != 48) {
               state = 31;
            }

            fullStatus[0] = full;
            sensorStatus[0] = sensor;
            deviceStatus[0] = state;
         } catch (Exception e) {
            result = 1104;
         }
      }

      return result;
   }

   /**
    * Kind 0 selects the first command and any other value the second; supplyCounts allows only 0
    * and 1. The reply has note counts at 0-11 in the order 2000, 10000, 5000, 1000, coin counts
    * from 500 down to 1 at 12-29, and two extra fields at 30 and 33. The extra fields are appended
    * after ';', as in "...,10000:1;0;0".
    */
   private int readSupplyCounts(int kind, String[] counts) {
      byte[] firstCommand = new byte[]{2, 17, 60, 48, 50, 48, 48, 3, 44};
      byte[] secondCommand = new byte[]{2, 17, 60, 48, 50, 48, 49, 3, 45};
      byte[][] response = new byte[][]{new byte[0]};
      byte[] field = new byte[3];
      String text = "";
      counts[0] = "";
      byte[] command = kind == 0 ? firstCommand : secondCommand;
      int result;
      if ((result = this.exchange(command, response)) == 0) {
         try {
            System.arraycopy(response[0], 0, field, 0, 3);
            int bill2000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 3, field, 0, 3);
            int bill10000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 6, field, 0, 3);
            int bill5000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 9, field, 0, 3);
            int bill1000 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 12, field, 0, 3);
            int coin500 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 15, field, 0, 3);
            int coin100 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 18, field, 0, 3);
            int coin50 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 21, field, 0, 3);
            int coin10 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 24, field, 0, 3);
            int coin5 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 27, field, 0, 3);
            int coin1 = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 30, field, 0, 3);
            int firstExtra = Integer.parseInt(new String(field, "UTF-8"));
            System.arraycopy(response[0], 33, field, 0, 3);
            int secondExtra = Integer.parseInt(new String(field, "UTF-8"));
            text = text + "1:" + coin1;
            text = text + ",5:" + coin5;
            text = text + ",10:" + coin10;
            text = text + ",50:" + coin50;
            text = text + ",100:" + coin100;
            text = text + ",500:" + coin500;
            text = text + ";1000:" + bill1000;
            text = text + ",2000:" + bill2000;
            text = text + ",5000:" + bill5000;
            text = text + ",10000:" + bill10000;
            text = text + ";" + firstExtra;
            text = text + ";" + secondExtra;
            counts[0] = text;
         } catch (Exception e) {
            result = 1104;
         }
      }

      return result;
   }

   private int setTime(String timestamp) {
      byte[][] response = new byte[1][0];
      byte[] digits = timestamp.getBytes();
      byte[] command;
      (command = new byte[19])[0] = 2;
      // Bytes 3 and 4 give the data length as two nibbles added to 48; 48 and 60 mean 0*16 + 12,
      // matching the twelve timestamp digits copied next. Every command built here uses this
      // encoding.
      command[1] = 17;
      command[2] = 55;
      command[3] = 48;
      command[4] = 60;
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
      command[17] = 3;
      // checksum XORs every byte between the first and the last. For {2,17,65,48,48,3,x}:
      // 17^65=80, ^48=96, ^48=80, ^3=83, which is the 83 hard-coded in readDepositCounts.
      command[18] = checksum(command);
      return this.exchange(command, response);
   }

   /**
    * Sends four data bytes: 48, the operation's first digit, 48 and the mode's first digit, so
    * only single-digit values are represented. readDepositMode sends operation 0 and reads the
    * mode back from reply byte 3.
    */
   private int sendDepositMode(int operation, int depositMode, byte[][] response) {
      byte[] operationDigits = Integer.toString(operation).getBytes();
      byte[] modeDigits = Integer.toString(depositMode).getBytes();
      byte[] command;
      (command = new byte[11])[0] = 2;
      command[1] = 17;
      command[2] = 73;
      command[3] = 48;
      command[4] = 52;
      command[5] = 48;
      command[6] = operationDigits[0];
      command[7] = 48;
      command[8] = modeDigits[0];
      command[9] = 3;
      command[10] = checksum(command);
      int result = this.exchange(command, response);
      return result;
   }

   /**
    * State 31 takes precedence, returning 1305 even when the machine is also waiting for removal,
    * which returns 1304 on its own.
    */
   private int checkCanDeposit() {
      int result = 0;
      if (this.deviceState == 31) {
         result = 1305;
      } else if (this.cassetteWait) {
         result = 1304;
      }

      return result;
   }

   /**
    * Byte 0 and the final checksum slot are left out of the XOR, so it must be called after every
    * other byte is in place.
    */
   private static byte checksum(byte[] command) {
      byte sum = 0;

      for(int index = 1; index < command.length - 1; ++index) {
         sum ^= command[index];
      }

      return sum;
   }

   /**
    * The deposit counters are reset only after the device accepts the command. refreshDeposit then
    * compares fresh counts against the zero string, so any nonzero reading is stored and queued.
    */
   @Override
   public final int beginDeposit() {
      byte[] command = new byte[]{2, 17, 69, 48, 48, 3, 87};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            // Holding channel.lock keeps this exchange from interleaving with any other block that
            // locks it. Java monitors are reentrant, so nested calls such as endDeposit calling
            // dispenseCash can lock it again.
            synchronized(this.channel.lock) {
               if ((result = this.exchange(command, response)) == 0) {
                  this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
                  this.depositAmount = 0;
                  result = this.refreshDeposit();
               }

               return result;
            }
         }
      }
   }

   /**
    * Delegates entirely to pauseDeposit, so both send the same command and wait in the same way.
    */
   @Override
   public final int fixDeposit() {
      int result = this.pauseDeposit();
      return result;
   }

   /**
    * After the command is accepted, polls every 200 ms for up to 30 s until mode becomes 3, 5 or 1
    * or a read fails. readAllStatus runs only when readDepositStatus reports a change. If the time
    * runs out the last result, usually 0, is returned.
    */
   @Override
   public final int pauseDeposit() {
      byte[] command = new byte[]{2, 17, 71, 48, 48, 3, 85};
      byte[][] response = new byte[][]{new byte[0]};
      boolean[] changed = new boolean[1];
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            synchronized(this.channel.lock) {
               if ((result = this.exchange(command, response)) == 0) {
                  final long deadline = System.currentTimeMillis() + 30000L;
                  do {
                     if ((result = this.readDepositStatus(changed)) == 0 && changed[0]) {
                        result = this.readAllStatus();
                     }

                     if (this.mode == 3 || this.mode == 5 || this.mode == 1) {
                        break;
                     }

                     try {
                        Thread.sleep(200L);
                     } catch (Exception e) {
                     }
                  } while(result == 0 && System.currentTimeMillis() < deadline);
               }

               return result;
            }
         }
      }
   }

   /**
    * endMode must be 1, 2 or 3, otherwise 1101. For mode 3, after the end command and a status
    * refresh, a positive deposit is paid back by dispensing the deposited counts, falling back to
    * dispenseChange for the amount when that returns 1303.
    */
   @Override
   public final int endDeposit(int endMode) {
      byte[] command = new byte[]{2, 17, 70, 48, 48, 3, 84};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            switch(endMode) {
            case 1:
            case 2:
            case 3:
               // The pre-check applies only to end mode 3 with a positive amount while mode is 3.
               // It refuses with 1303 when the ledger can pay neither the exact counts nor change
               // for the amount.
               if (endMode == 3 && this.depositAmount > 0 && this.mode == 3 && !this.depositLedger.hasAtLeast(this.depositCounts) && !this.depositLedger.canMakeChange(this.depositAmount)) {
                  return 1303;
               } else {
                  synchronized(this.channel.lock) {
                     // The chain short-circuits: a failed end command or status read is returned
                     // as is, and the change fallback runs only on a 1303 from dispenseCash.
                     if ((result = this.exchange(command, response)) == 0 && (result = this.readAllStatus()) == 0 && endMode == 3 && this.depositAmount > 0 && (result = this.dispenseCash(this.depositCounts)) == 1303) {
                        result = this.dispenseChange(this.depositAmount);
                     }

                     return result;
                  }
               }
            default:
               return 1101;
            }
         }
      }
   }

   /**
    * Unlike beginDeposit, the counters are not reset first, so refreshDeposit queues a snapshot
    * only if the reading differs from the cached counts.
    */
   @Override
   public final int restartDeposit() {
      byte[] command = new byte[]{2, 17, 72, 48, 48, 3, 90};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            synchronized(this.channel.lock) {
               if ((result = this.exchange(command, response)) == 0) {
                  result = this.refreshDeposit();
               }

               return result;
            }
         }
      }
   }

   /**
    * A successful read also reloads depositLedger, which the dispense pre-checks rely on.
    */
   @Override
   public final int readCashCounts(String[] cashCounts, String[] otherCounts, boolean[] extraFlag) {
      cashCounts[0] = "";
      otherCounts[0] = "";
      extraFlag[0] = false;
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            synchronized(this.channel.lock) {
               if ((result = this.queryCashCounts(cashCounts, otherCounts, extraFlag)) == 0) {
                  this.depositLedger.loadCounts(cashCounts[0]);
               }

               return result;
            }
         }
      }
   }

   /**
    * Bit 2 of deviceFunction selects 3-digit counts (30 data bytes, at most 999 each); otherwise
    * counts are 2-digit (20 bytes, at most 99). The counts string must parse, be nonzero in total
    * and stay within the limit, or 1101 is returned. The ledger must hold the counts, or 1303 is
    * returned. After a successful dispense readAllStatus refreshes the ledger.
    */
   @Override
   public final int dispenseCash(String counts) {
      DenominationCounter request = new DenominationCounter();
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
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else if (!request.loadCounts(counts)) {
            return 1101;
         } else if (request.getTotalCount() != 0 && request.getMaxCount() <= maxCount) {
            if (!this.depositLedger.hasAtLeast(counts)) {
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
               byte[] command = new byte[fieldLength + 7];
               int position = 0;
               command[position++] = 2;
               command[position++] = 17;
               command[position++] = 53;
               command[position++] = 49;
               // Length nibbles: 49 with 48 + 20 % 16 = 52 encodes 20, and 49 with 62 encodes 30,
               // matching the two field widths.
               command[position++] = (byte)(48 + fieldLength % 16);
               byte[] source;
               // Fields go out in the order 2000, 10000, 5000, 1000, then 500 down to 1; with
               // 2-digit fields a count of 2 thousand-unit notes becomes "02" in the fourth slot.
               int sourceLength = (source = count2000).length;

               int index;
               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count10000;
               sourceLength = count10000.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count5000;
               sourceLength = count5000.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count1000;
               sourceLength = count1000.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count500;
               sourceLength = count500.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count100;
               sourceLength = count100.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count50;
               sourceLength = count50.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count10;
               sourceLength = count10.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count5;
               sourceLength = count5.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count1;
               sourceLength = count1.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               command[position++] = 3;
               command[position] = checksum(command);
               synchronized(this.channel.lock) {
                  if ((result = this.exchange(command, new byte[][]{new byte[0]})) == 0) {
                     result = this.readAllStatus();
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
    * Bit 1 of deviceFunction selects a 6-digit amount (at most 999999); otherwise it is 5 digits
    * (at most 99999). Negative or too-large amounts return 1101, and an amount the ledger cannot
    * change returns 1303. Example: 1250 becomes "01250", the length byte is 48 + 5 = 53 and the
    * command is 12 bytes.
    */
   @Override
   public final int dispenseChange(int amount) {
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
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else if (amount >= 0 && amount <= maxAmount) {
            if (!this.depositLedger.canMakeChange(amount)) {
               return 1303;
            } else {
               byte[] digits = String.format(format, amount).getBytes();
               byte[] command = new byte[fieldLength + 7];
               int position = 0;
               command[position++] = 2;
               command[position++] = 17;
               command[position++] = 49;
               command[position++] = 48;
               command[position++] = (byte)(fieldLength + 48);
               byte[] source;
               int sourceLength = (source = digits).length;

               int index;
               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               command[position++] = 3;
               command[position] = checksum(command);
               synchronized(this.channel.lock) {
                  if ((result = this.exchange(command, new byte[][]{new byte[0]})) == 0) {
                     result = this.readAllStatus();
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
    * Skips checkCanDeposit, so it can be sent while the state is 31 or a removal is pending. It
    * uses the 30-second reader for a slow reply.
    */
   @Override
   public final int reset() {
      byte[] command = new byte[]{2, 17, 48, 48, 48, 3, 34};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         synchronized(this.channel.lock) {
            int result = this.exchangeWithTimeout(command, response);
            return result;
         }
      }
   }

   /**
    * Only targets 1 and 2 are accepted; each maps to a fixed command that differs in its last data
    * digit.
    */
   @Override
   public final int memoryClear(int target) {
      byte[] firstCommand = new byte[]{2, 17, 51, 48, 50, 48, 49, 3, 34};
      byte[] secondCommand = new byte[]{2, 17, 51, 48, 50, 48, 50, 3, 33};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         byte[] command;
         switch(target) {
         case 1:
            command = firstCommand;
            break;
         case 2:
            command = secondCommand;
            break;
         default:
            return 1101;
         }

         synchronized(this.channel.lock) {
            int result = this.exchange(command, response);
            return result;
         }
      }
   }

   /**
    * Modes 1 to 3 map to fixed commands whose fifth data byte is '0', '1' or '2'; other values
    * return 1101.
    */
   @Override
   public final int changeMode(int newMode) {
      byte[] firstCommand = new byte[]{2, 17, 54, 48, 50, 48, 48, 3, 38};
      byte[] secondCommand = new byte[]{2, 17, 54, 48, 50, 49, 48, 3, 39};
      byte[] thirdCommand = new byte[]{2, 17, 54, 48, 50, 50, 48, 3, 36};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else {
            byte[] command;
            switch(newMode) {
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

            synchronized(this.channel.lock) {
               int result = this.exchange(command, response);
               return result;
            }
         }
      }
   }

   /**
    * A 10-character value gets "00" appended as seconds, and any length other than 10 or 12
    * returns 1101. Parsing is non-lenient, so an out-of-range field such as month 13 fails and
    * returns 1101 before anything is sent.
    */
   @Override
   public final int timeSet(String timestamp) {
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else {
            switch(timestamp.length()) {
            case 10:
               timestamp = timestamp + "00";
               break;
            case 12:
               break;
            default:
               return 1101;
            }

            try {
               SimpleDateFormat format;
               (format = new SimpleDateFormat("yyMMddHHmmss")).setLenient(false);
               format.parse(timestamp);
            } catch (Exception e) {
               return 1101;
            }

            synchronized(this.channel.lock) {
               int result = this.setTime(timestamp);
               return result;
            }
         }
      }
   }

   /**
    * collectMode must be 0-5, 7 or 8, and target 0-8 or 10; each is sent as 48 + value, so target
    * 10 becomes byte 58. The 32 data bytes (nibbles 50, 48) carry mode, target and thirty '0'
    * count characters.
    */
   @Override
   public final int collect(int collectMode, int target) {
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            switch(collectMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
               switch(target) {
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
                  byte[] command;
                  (command = new byte[39])[0] = 2;
                  command[1] = 17;
                  command[2] = 56;
                  command[3] = 50;
                  command[4] = 48;
                  command[5] = (byte)(collectMode + 48);
                  command[6] = (byte)(target + 48);

                  for(int index = 7; index < 37; ++index) {
                     command[index] = 48;
                  }

                  command[37] = 3;
                  command[38] = checksum(command);
                  synchronized(this.channel.lock) {
                     if ((result = this.exchange(command, response)) == 0) {
                        result = this.readAllStatus();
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
   }

   /**
    * Always uses 3-digit counts, at most 999 each, in the dispense field order. The mode and
    * target bytes start as 54 and 57. Byte 6 becomes 48 when getSmallCount() is 0, and byte 5 when
    * getLargeCount() is 0. These changes happen before the checksum, which must cover them.
    */
   @Override
   public final int collectCount(String counts) {
      DenominationCounter request = new DenominationCounter();
      String format = "%03d";
      int maxCount = 999;
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else if (!request.loadCounts(counts)) {
            return 1101;
         } else if (request.getTotalCount() != 0 && request.getMaxCount() <= maxCount) {
            if (!this.depositLedger.hasAtLeast(counts)) {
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
               byte[] command;
               (command = new byte[39])[0] = 2;
               command[1] = 17;
               command[2] = 56;
               command[3] = 50;
               command[4] = 48;
               command[5] = 54;
               command[6] = 57;
               command[7] = count2000[0];
               command[8] = count2000[1];
               command[9] = count2000[2];
               command[10] = count10000[0];
               command[11] = count10000[1];
               command[12] = count10000[2];
               command[13] = count5000[0];
               command[14] = count5000[1];
               command[15] = count5000[2];
               command[16] = count1000[0];
               command[17] = count1000[1];
               command[18] = count1000[2];
               command[19] = count500[0];
               command[20] = count500[1];
               command[21] = count500[2];
               command[22] = count100[0];
               command[23] = count100[1];
               command[24] = count100[2];
               command[25] = count50[0];
               command[26] = count50[1];
               command[27] = count50[2];
               command[28] = count10[0];
               command[29] = count10[1];
               command[30] = count10[2];
               command[31] = count5[0];
               command[32] = count5[1];
               command[33] = count5[2];
               command[34] = count1[0];
               command[35] = count1[1];
               command[36] = count1[2];
               command[37] = 3;
               if (request.getSmallCount() == 0) {
                  command[6] = 48;
               }

               if (request.getLargeCount() == 0) {
                  command[5] = 48;
               }

               command[38] = checksum(command);
               synchronized(this.channel.lock) {
                  if ((result = this.exchange(command, new byte[][]{new byte[0]})) == 0) {
                     result = this.readAllStatus();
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
    * Re-reads deposit data first, so the returned string is the fresh cached counts rather than a
    * queued snapshot.
    */
   @Override
   public final int depositDataRead(String[] counts) {
      counts[0] = "";
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            synchronized(this.channel.lock) {
               if ((result = this.refreshDeposit()) == 0) {
                  counts[0] = this.depositCounts;
               }

               return result;
            }
         }
      }
   }

   /**
    * Only modes 0 to 2 are accepted and are sent with operation 1; initialize uses the same call
    * with mode 1.
    */
   @Override
   public final int setDepositMode(int depositMode) {
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else {
            switch(depositMode) {
            case 0:
            case 1:
            case 2:
               synchronized(this.channel.lock) {
                  byte[][] response = new byte[][]{new byte[0]};
                  int result = this.sendDepositMode(1, depositMode, response);
                  return result;
               }
            default:
               return 1101;
            }
         }
      }
   }

   /**
    * Sends operation 0 and parses reply byte 3 as one decimal digit; a short reply or a non-digit
    * gives 1104 with depositMode[0] left at 0.
    */
   @Override
   public final int readDepositMode(int[] depositMode) {
      depositMode[0] = 0;
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            synchronized(this.channel.lock) {
               byte[][] response = new byte[][]{new byte[0]};
               if ((result = this.sendDepositMode(0, 0, response)) == 0) {
                  try {
                     depositMode[0] = Integer.parseInt(new String(new byte[]{response[0][3]}));
                  } catch (Exception e) {
                     result = 1104;
                  }
                  return result;
               } else {
                  return result;
               }
            }
         }
      }
   }

   /**
    * 0 unlocks and 1 locks; the two fixed commands differ only in their fifth data byte.
    */
   @Override
   public final int childLock(int lockMode) {
      byte[] unlockCommand = new byte[]{2, 17, 76, 48, 50, 48, 48, 3, 92};
      byte[] lockCommand = new byte[]{2, 17, 76, 48, 50, 49, 48, 3, 93};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else {
            byte[] command;
            switch(lockMode) {
            case 0:
               command = unlockCommand;
               break;
            case 1:
               command = lockCommand;
               break;
            default:
               return 1101;
            }

            synchronized(this.channel.lock) {
               int result = this.exchange(command, response);
               return result;
            }
         }
      }
   }

   /**
    * Drawers 0 to 2 use the same command code as unitOpen, which takes digits 3 and 4 of the same
    * field.
    */
   @Override
   public final int openDrawer(int drawer) {
      byte[] firstCommand = new byte[]{2, 17, 80, 48, 50, 48, 48, 3, 64};
      byte[] secondCommand = new byte[]{2, 17, 80, 48, 50, 48, 49, 3, 65};
      byte[] thirdCommand = new byte[]{2, 17, 80, 48, 50, 48, 50, 3, 66};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else {
            byte[] command;
            switch(drawer) {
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

            synchronized(this.channel.lock) {
               int result = this.exchange(command, response);
               return result;
            }
         }
      }
   }

   /**
    * One fixed command; the reply payload is not examined.
    */
   @Override
   public final int supply() {
      byte[] command = new byte[]{2, 17, 83, 48, 48, 3, 65};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else {
            synchronized(this.channel.lock) {
               int result = this.exchange(command, response);
               return result;
            }
         }
      }
   }

   /**
    * Only kinds 0 and 1 pass; counts[0] is cleared first so a refused call returns an empty
    * string.
    */
   @Override
   public final int supplyCounts(int kind, String[] counts) {
      counts[0] = "";
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else {
            switch(kind) {
            case 0:
            case 1:
               synchronized(this.channel.lock) {
                  int result = this.readSupplyCounts(kind, counts);
                  return result;
               }
            default:
               return 1101;
            }
         }
      }
   }

   /**
    * Same flow as beginDeposit with its own command code: counters are reset only after
    * acceptance, then re-read.
    */
   @Override
   public final int beginDepositOutside() {
      byte[] command = new byte[]{2, 17, 84, 48, 48, 3, 70};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            synchronized(this.channel.lock) {
               if ((result = this.exchange(command, response)) == 0) {
                  this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
                  this.depositAmount = 0;
                  result = this.refreshDeposit();
               }

               return result;
            }
         }
      }
   }

   /**
    * Same limits and encoding as dispenseChange with its own command code; a 6-digit amount such
    * as 150000 gives length byte 54.
    */
   @Override
   public final int dispenseChangeOutside(int amount) {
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
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else if (amount >= 0 && amount <= maxAmount) {
            if (!this.depositLedger.canMakeChange(amount)) {
               return 1303;
            } else {
               byte[] digits = String.format(format, amount).getBytes();
               byte[] command = new byte[fieldLength + 7];
               int position = 0;
               command[position++] = 2;
               command[position++] = 17;
               command[position++] = 85;
               command[position++] = 48;
               command[position++] = (byte)(fieldLength + 48);
               byte[] source;
               int sourceLength = (source = digits).length;

               int index;
               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               command[position++] = 3;
               command[position] = checksum(command);
               synchronized(this.channel.lock) {
                  if ((result = this.exchange(command, new byte[][]{new byte[0]})) == 0) {
                     result = this.readAllStatus();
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
    * Same validation, field order and widths as dispenseCash, sent with its own command code.
    */
   @Override
   public final int dispenseCashOutside(String counts) {
      DenominationCounter request = new DenominationCounter();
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
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else if (!request.loadCounts(counts)) {
            return 1101;
         } else if (request.getTotalCount() != 0 && request.getMaxCount() <= maxCount) {
            if (!this.depositLedger.hasAtLeast(counts)) {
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
               byte[] command = new byte[fieldLength + 7];
               int position = 0;
               command[position++] = 2;
               command[position++] = 17;
               command[position++] = 86;
               command[position++] = 49;
               command[position++] = (byte)(48 + fieldLength % 16);
               byte[] source;
               int sourceLength = (source = count2000).length;

               int index;
               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count10000;
               sourceLength = count10000.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count5000;
               sourceLength = count5000.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count1000;
               sourceLength = count1000.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count500;
               sourceLength = count500.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count100;
               sourceLength = count100.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count50;
               sourceLength = count50.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count10;
               sourceLength = count10.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count5;
               sourceLength = count5.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               source = count1;
               sourceLength = count1.length;

               for(index = 0; index < sourceLength; ++index) {
                  byte value = source[index];
                  command[position++] = value;
               }

               command[position++] = 3;
               command[position] = checksum(command);
               synchronized(this.channel.lock) {
                  if ((result = this.exchange(command, new byte[][]{new byte[0]})) == 0) {
                     result = this.readAllStatus();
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
    * Same flow as beginDeposit: counters are reset on acceptance and then re-read.
    */
   @Override
   public final int beginCashReturn() {
      byte[] command = new byte[]{2, 17, 87, 48, 48, 3, 69};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            synchronized(this.channel.lock) {
               if ((result = this.exchange(command, response)) == 0) {
                  this.depositCounts = "1:0,5:0,10:0,50:0,100:0,500:0;1000:0,2000:0,5000:0,10000:0";
                  this.depositAmount = 0;
                  result = this.refreshDeposit();
               }

               return result;
            }
         }
      }
   }

   /**
    * closeMode must be 0 or 1. The value is sent as the first eight characters of its zero-padded
    * decimal form (1500 gives "00001500"), followed by two '0' bytes, for 12 data bytes. The reply
    * data is returned through response.
    */
   @Override
   public final int close(int closeMode, int value, byte[][] response) {
      response[0] = new byte[0];
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int result;
         if ((result = this.checkCanDeposit()) != 0) {
            return result;
         } else {
            switch(closeMode) {
            case 0:
            case 1:
               byte[] digits = String.format("%08d", value).getBytes();
               byte[] command;
               (command = new byte[19])[0] = 2;
               command[1] = 17;
               command[2] = 82;
               command[3] = 48;
               command[4] = 60;
               command[5] = 48;
               command[6] = (byte)(closeMode + 48);
               command[7] = digits[0];
               command[8] = digits[1];
               command[9] = digits[2];
               command[10] = digits[3];
               command[11] = digits[4];
               command[12] = digits[5];
               command[13] = digits[6];
               command[14] = digits[7];
               command[15] = 48;
               command[16] = 48;
               command[17] = 3;
               command[18] = checksum(command);
               synchronized(this.channel.lock) {
                  result = this.exchange(command, response);
                  return result;
               }
            default:
               return 1101;
            }
         }
      }
   }

   /**
    * Records up to 23 are accepted and sent as two nibble characters: record 20 gives 48 + 1 = 49
    * and 48 + 4 = 52.
    */
   @Override
   public final int closeDataRead(int record, byte[][] response) {
      response[0] = new byte[0];
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else if (record >= 24) {
            return 1101;
         } else {
            byte[] command;
            (command = new byte[9])[0] = 2;
            command[1] = 17;
            command[2] = 89;
            command[3] = 48;
            command[4] = 50;
            command[5] = (byte)(48 + record / 16);
            command[6] = (byte)(48 + record % 16);
            command[7] = 3;
            command[8] = checksum(command);
            synchronized(this.channel.lock) {
               int result = this.exchange(command, response);
               return result;
            }
         }
      }
   }

   /**
    * When not connected this returns 1002 rather than 1003, and it skips checkCanDeposit. The kind
    * is sent as two nibbles, so 144 gives bytes 57 and 48. Kind 128 is the query readDetailStatus
    * also uses.
    */
   @Override
   public final int statusRead(int statusKind, byte[][] response) {
      response[0] = new byte[0];
      if (!this.connected) {
         return 1002;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         switch(statusKind) {
         case 1:
         case 4:
         case 5:
         case 128:
         case 130:
         case 131:
         case 144:
            byte[] command;
            (command = new byte[9])[0] = 2;
            command[1] = 17;
            command[2] = 59;
            command[3] = 48;
            command[4] = 50;
            command[5] = (byte)(48 + statusKind / 16);
            command[6] = (byte)(48 + statusKind % 16);
            command[7] = 3;
            command[8] = checksum(command);
            synchronized(this.channel.lock) {
               int result = this.exchange(command, response);
               return result;
            }
         default:
            return 1101;
         }
      }
   }

   /**
    * target must be 0 or 1. first and second are each sent as two nibble characters; 26 gives 48 +
    * 1 = 49 and 48 + 10 = 58.
    */
   @Override
   public final int sswSet(int target, int first, int second) {
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         int check;
         if ((check = this.checkCanDeposit()) != 0) {
            return check;
         } else {
            switch(target) {
            case 0:
            case 1:
               byte[] command;
               (command = new byte[13])[0] = 2;
               command[1] = 17;
               command[2] = 63;
               command[3] = 48;
               command[4] = 54;
               command[5] = 48;
               command[6] = (byte)(target + 48);
               command[7] = (byte)(48 + first / 16);
               command[8] = (byte)(48 + first % 16);
               command[9] = (byte)(48 + second / 16);
               command[10] = (byte)(48 + second % 16);
               command[11] = 3;
               command[12] = checksum(command);
               synchronized(this.channel.lock) {
                  int result = this.exchange(command, new byte[][]{new byte[0]});
                  return result;
               }
            default:
               return 1101;
            }
         }
      }
   }

   /**
    * No checkCanDeposit here, so units 3 and 4 can be opened while the state is 31 or a removal is
    * pending.
    */
   @Override
   public final int unitOpen(int unit) {
      byte[] firstCommand = new byte[]{2, 17, 80, 48, 50, 48, 51, 3, 67};
      byte[] secondCommand = new byte[]{2, 17, 80, 48, 50, 48, 52, 3, 68};
      byte[][] response = new byte[][]{new byte[0]};
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         byte[] command;
         switch(unit) {
         case 3:
            command = firstCommand;
            break;
         case 4:
            command = secondCommand;
            break;
         default:
            return 1101;
         }

         synchronized(this.channel.lock) {
            int result = this.exchange(command, response);
            return result;
         }
      }
   }

   /**
    * Accepts flags from 1 to 4095 and sends bits 11, 10, 8, 7 and 6 to 1 as '1' or '0' bytes, with
    * fixed '0' in the other slots. Example: flags 258 has high byte 1 and low bit 2, setting bytes
    * 8 and 16 to '1'.
    */
   @Override
   public final int beginAutoSeisaMode(int flags) {
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else if (flags > 0 && flags <= 4095) {
         byte high = (byte)(flags >> 8);
         byte low = (byte)flags;
         byte[] command;
         (command = new byte[21])[0] = 2;
         command[1] = 17;
         command[2] = 93;
         command[3] = 48;
         command[4] = 62;
         command[5] = (high & 8) != 0 ? (byte)49 : (byte)48;
         command[6] = (high & 4) != 0 ? (byte)49 : (byte)48;
         command[7] = 48;
         command[8] = (high & 1) != 0 ? (byte)49 : (byte)48;
         command[9] = (low & 128) != 0 ? (byte)49 : (byte)48;
         command[10] = 48;
         command[11] = (low & 64) != 0 ? (byte)49 : (byte)48;
         command[12] = (low & 32) != 0 ? (byte)49 : (byte)48;
         command[13] = (low & 16) != 0 ? (byte)49 : (byte)48;
         command[14] = (low & 8) != 0 ? (byte)49 : (byte)48;
         command[15] = (low & 4) != 0 ? (byte)49 : (byte)48;
         command[16] = (low & 2) != 0 ? (byte)49 : (byte)48;
         command[17] = 48;
         command[18] = 48;
         command[19] = 3;
         command[20] = checksum(command);
         synchronized(this.channel.lock) {
            int result = this.exchange(command, new byte[][]{new byte[0]});
            return result;
         }
      } else {
         return 1101;
      }
   }

   /**
    * Kinds 1 to 3 only; the reply data is returned through response, and checkCanDeposit is not
    * applied.
    */
   @Override
   public final int autoSeisaStatusRead(int statusKind, byte[][] response) {
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         switch(statusKind) {
         case 1:
         case 2:
         case 3:
            byte[] command;
            (command = new byte[9])[0] = 2;
            command[1] = 17;
            command[2] = 91;
            command[3] = 48;
            command[4] = 50;
            command[5] = (byte)(48 + statusKind / 16);
            command[6] = (byte)(48 + statusKind % 16);
            command[7] = 3;
            command[8] = checksum(command);
            synchronized(this.channel.lock) {
               int result = this.exchange(command, response);
               return result;
            }
         default:
            return 1101;
         }
      }
   }

   /**
    * Not supported by this device class; always returns 1101 without touching the channel.
    */
   @Override
   public final int salesRegister(int value) {
      return 1101;
   }

   @Override
   public final int settlement() {
      return 1101;
   }

   /**
    * Passes a caller-built command through unchanged, so it must already carry its length bytes
    * and checksum. A single {5} is handled as a status poll, returning the one status byte in
    * response[0]. No checkCanDeposit is applied.
    */
   @Override
   public final int sendCommand(byte[] command, byte[][] response) {
      response[0] = new byte[0];
      if (!this.connected) {
         return 1003;
      } else if (this.powerState == 2002) {
         return 1102;
      } else {
         synchronized(this.channel.lock) {
            int result;
            if (command.length == 1 && command[0] == 5) {
               try {
                  byte[] status = new byte[1];
                  int statusResult;
                  if ((statusResult = this.readStatusCode(status)) == 0) {
                     response[0] = new byte[]{status[0]};
                     return statusResult;
                  } else {
                     return statusResult;
                  }
               } catch (Exception e) {
                  result = 1302;
               }

               return result;
            } else {
               result = this.exchange(command, response);
               return result;
            }
         }
      }
   }

   /**
    * Stored as given; bit 1 widens the change amount and bit 2 widens dispense counts for later
    * calls.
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

   @Override
   public final int setEmptyCondition(int condition) {
      this.emptyCondition = condition;
      return 0;
   }

   @Override
   public final int getEmptyCondition() {
      return this.emptyCondition;
   }

   @Override
   public final int setNearEmptyCondition(int condition) {
      this.nearEmptyCondition = condition;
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

   /**
    * Meaningful after a failed open; initialize resets it to 0 on each attempt.
    */
   @Override
   public final int getErrorCodeExtended() {
      return this.errorCode;
   }

   // Entry points for the polling threads.
   static boolean queryNetworkStatus(CashChangerDevice device) {
      // Tries within a 2 s budget, capping the wait at 200, 500 and 1000 ms for the first three
      // attempts and using whatever is left after that. A -1 reply means no answer and triggers
      // the next attempt. State 0 returns false, 2 returns true, and anything else, including a
      // final -1, throws DeviceException(108).
      String host = device.channel.address;
      int port = device.deviceNumber;
      int status = -1;
      DeviceScanner client = new DeviceScanner();
      int attempt = 0;
      long deadline = System.currentTimeMillis() + 2000L;
      long remaining;
      while (0L < (remaining = deadline - System.currentTimeMillis())) {
         switch(attempt) {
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

         if ((status = client.queryState(port, host, "public", (int)remaining)) != -1) {
            break;
         }

         ++attempt;
      }

      switch(status) {
      case 0:
         return false;
      case 2:
         return true;
      default:
         throw new DeviceException(108);
      }
   }

   static void markPowerOff(CashChangerDevice device) {
      // Sets power code 2002, so public calls return 1102 until a status read reports 2001 or 2003
      // and a refresh applies it.
      device.setPowerStatus(2002);
   }

   static int pollStatus(CashChangerDevice device, byte[] status, boolean[] changed) {
      // The power value read is discarded here; only mode and waiting-for-removal are stored by
      // this path.
      return device.readStatus(status, changed, new int[1]);
   }

   /**
    * The change flag lets the caller decide whether a fuller refresh is needed.
    */
   static int pollDeposit(CashChangerDevice device, boolean[] changed) {
      return device.readDepositStatus(changed);
   }

   static void waitWhilePolling(CashChangerDevice device) {
      // Sleeps 200 ms only while the poller flag is set and returns at once otherwise; an
      // interruption is swallowed.
      try {
         if (!device.pollerRunning) {
            return;
         }

         Thread.sleep(200L);
      } catch (Exception e) {
      }
   }

   static int takeDepositData(CashChangerDevice device, String[] counts) {
      // Takes the oldest deposit snapshot queued by readDepositStatus, or "" and 0 when none is
      // waiting.
      return device.pollDepositData(counts);
   }
}
