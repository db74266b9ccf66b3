/*
 * Builds byte commands for a display device and sends them over a connection borrowed from a
 * ConnectionBuilder, using the send, read and close operations inherited from BaseDevice. Most
 * command methods check their arguments, write one byte array through sendData, and return 0 on
 * success, 1101 for a rejected argument and 1104 when anything other than a DeviceException fails;
 * a DeviceException is rethrown to the caller. The text encoding lives in the inherited deviceName
 * field, which setEncoding fills and displayText reads. displayCheck and disconnect both use
 * awaitResponse, which sends a query and then polls the connection for a reply until a deadline.
 */
package com.norvazo.csjposlib.core;

import com.norvazo.csjposlib.barcode.BaseDevice;
import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.error.DeviceException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;

public final class DisplayCommands extends BaseDevice
{
   // ====== STATIC VARIABLES ===================================================================

   private static SortedMap charsets = Charset.availableCharsets();


   // ====== INSTANCE VARIABLES =================================================================

   private String encoding = "";
   /**
    * Lower-case aliases of Shift_JIS and UTF-8, filled by loadCharsetAliases in the constructor
    * and looked up by setEncoding.
    */
   private ArrayList shiftJisAliases = new ArrayList();
   private ArrayList utf8Aliases = new ArrayList();


   // ====== CONSTRUCTOR ========================================================================

   public DisplayCommands(String encoding, ConnectionBuilder cb) {
      // The alias lists must be filled before setEncoding runs, because setEncoding looks the
      // encoding name up in them.
      this.loadCharsetAliases();
      this.setEncoding(encoding);     // Use given default encoding

      // Share the connection of the given builder
      connection = cb.link;
   }


   // ====== CODE ===============================================================================

   public final int disconnect()
   {
      // Exceptions from the check are ignored so that closeDevice still runs and 0 is returned.
      try
      {
         awaitResponse(500);     // Give the device a chance to answer before closing
      }
      catch(Exception e)
      {
         // ignore
      }

      super.closeDevice();
      return 0;
   }


    // ----- DisplayCommands -----------------------------------------------------------------

    public final int displayText(String text, boolean blink)
    {
        ByteBuilder buffer;

        // A null text is rejected with 1101 before any bytes are built.
        if(text == null)
            return 1101;

        // A charset name in deviceName that getBytes cannot use makes it throw, and the generic
        // catch turns that into 1104; a DeviceException from sendData is rethrown instead.
        try
        {
            // Command prefix, then the blink flag, then the text
            if(blink == true)
            {
                // Both branches send the same layout and differ only in the flag byte: for "AB" in
                // an ASCII-compatible encoding the frame is 1F 72 01 41 42 with blink on and 1F 72
                // 00 41 42 with blink off.
                buffer = new ByteBuilder();
                buffer.append(new byte[] { 0x1F, 0x72});
                buffer.append(new byte[] { 0x01 });
                buffer.append(text.getBytes(deviceName));
                super.sendData(buffer.getBytes());
            }
            else
            {
                buffer = new ByteBuilder();
                buffer.append(new byte[] { 0x1F, 0x72});
                buffer.append(new byte[] { 0x00 });
                buffer.append(text.getBytes(deviceName));
                super.sendData(buffer.getBytes());
            }

            return 0;
        }
        catch(DeviceException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            return 1104;
        }
    }

   public final int clearDisplay(int clear_type){
      try {
         // Only types 0 and 1 are accepted: 0 sends the single byte 0x0C and 1 sends 0x18; any
         // other value returns 1101 without sending anything.
         switch (clear_type) {
            case 0:
                  super.sendData(new byte[] {(byte) 0x0C});
               break;
            case 1:
                  super.sendData(new byte[] {(byte) 0x18});
               break;
            default:
               return 1101;
         }
         return 0;
      } catch (DeviceException e) {
         throw e;
      } catch (Exception e) {
         return 1104;
      }
   }

   public final int blinkDisplay(int proportion)
   {
      // Negative values are rejected; zero is allowed and yields a unit byte of 0.
      if(proportion < 0)
      {
         return 1101;
      }
      else
      {
         // Determine delay period in 50ms units
         int units = (proportion + 49) / 50;
         // The division rounds up to whole units, so 120 gives (120 + 49) / 50 = 3 and 100 gives
         // 2; counts above 255, such as the 400 from 20000, are replaced by 254 before the cast to
         // one byte.
         if(units > 255) units = 254;

         try
         {
            super.sendData(new byte[] {(byte) 0x1F, 0x45, (byte) units});
            return 0;
         }
         catch(DeviceException e)
         {
            throw e;
         }
         catch(Exception e)
         {
            return 1104;
         }
      }
   }

   public final int setDisplayMode(int display_mode)
   {
      try
      {
         // Modes 1 to 3 go out unchanged as the byte after 0x1F, so mode 2 gives 1F 02; any other
         // mode returns 1101.
         switch(display_mode)
         {
         case 1:
            super.sendData(new byte[] {(byte) 0x1F, (byte) display_mode});
            break;
         case 2:
            super.sendData(new byte[] {(byte) 0x1F, (byte) display_mode});
            break;
         case 3:
            super.sendData(new byte[] {(byte) 0x1F, (byte) display_mode});
            break;
         default:
            return 1101;
         }

         return 0;
      }
      catch(DeviceException e)
      {
         throw e;
      }
      catch(Exception e)
      {
         return 1104;
      }
   }

   public final int setDisplayConfig(int intensity)
   {
      // Accepts 0 to 100 inclusive; anything else returns 1101.
      if(intensity >= 0 && intensity <= 100)
      {
         try
         {
            // Zero sends the same 1F 45 command as blinkDisplay with a unit byte of 0xFF; a
            // nonzero intensity sends that command with 0 units followed by 1F 58 and the
            // intensity, so 60 produces 1F 45 00 1F 58 3C in one write.
            if(intensity == 0)
            {
               super.sendData(new byte[] {(byte) 0x1F, 0x45, (byte) 0xFF});
            }
            else
            {
               super.sendData(new byte[] {(byte) 0x1F, 0x45, (byte) 0x00, (byte) 0x1F, 0x58, (byte) intensity});
            }
            return 0;
         }
         catch(DeviceException e)
         {
            throw e;
         }
         catch(Exception e)
         {
            return 1104;
         }
      }
      else
      {
         return 1101;
      }
   }

   public final int setCursorPosition(int horizontal, int vertical)
   {
      // Positions are 1-based, with columns 1 to 20 and rows 1 to 2, so the cell (20, 2) becomes
      // 1F 24 14 02; zero or out-of-range values return 1101.
      if(horizontal > 0 && horizontal <= 20 && vertical > 0 && vertical <= 2)
      {
         try
         {
            super.sendData(new byte[] {(byte) 0x1F, (byte) 0x24, (byte) horizontal, (byte) vertical});

            return 0;
         }
         catch(DeviceException e)
         {
            throw e;
         }
         catch(Exception e)
         {
            return 1104;
         }
      }
      else
      {
         return 1101;
      }
   }

   public final int moveCursor(int horizontal, int vertical)
   {
      // Each offset must fit a signed byte, -128 to 127; either one out of range returns 1101.
      if(horizontal < -128 || horizontal > 127)
      {
         return 1101;
      }
      else if(vertical >= -128 && vertical <= 127)
      {
         // A zero move returns 0 without touching the connection.
         if(horizontal == 0 && vertical == 0)
         {
            return 0;
         }
         else
         {
            try
            {
               // Every step goes into one buffer that is sent with a single sendData call, and
               // each step of an offset adds its own byte or byte pair.
               ByteBuilder buffer = new ByteBuilder();
               int x;

               // Horizontal offsets add one 0x08 per step when negative and one 0x09 per step when
               // positive, so (-2, 1) builds 08 08 0A.
               if(horizontal < 0)
               {
                  for(x = horizontal; x < 0; ++x)
                  {
                     buffer.append(new byte[] {(byte) 0x08});
                  }
               }
               else
               {
                  for(x = 0; x < horizontal; ++x)
                  {
                     buffer.append(new byte[] {(byte) 0x09});
                  }
               }

               // Vertical offsets add the pair 1F 0A per step when negative and a single 0x0A per
               // step when positive, so (0, -2) builds 1F 0A 1F 0A.
               if(vertical < 0)
               {
                  for(x = vertical; x < 0; ++x)
                  {
                     buffer.append(new byte[] {(byte) 0x1F, (byte) 0x0A});
                  }
               }
               else
               {
                  for(x = 0; x < vertical; ++x)
                  {
                     buffer.append(new byte[] {(byte) 0x0A});
                  }
               }

               super.sendData(buffer.getBytes());
            }
            catch(DeviceException e)
            {
               throw e;
            }
            catch(Exception e)
            {
               return 1104;
            }

            return 0;
         }
      }
      else
      {
         return 1101;
      }
   }

   public final int setCursorType(int type)
   {
      try
      {
         // Only types 0 and 1 are valid, sent as the third byte after 1F 43; other values return
         // 1101.
         switch(type)
         {
         case 0:
            super.sendData(new byte[] {(byte) 0x1F, (byte) 0x43, (byte) type});
            break;
         case 1:
            super.sendData(new byte[] {(byte) 0x1F, (byte) 0x43, (byte) type});
            break;
         default:
            return 1101;
         }

         return 0;
      }
      catch(DeviceException e)
      {
         throw e;
      }
      catch(Exception e)
      {
         return 1104;
      }
   }

   public final int initializeDisplay()
   {
      try
      {
         // Sends the fixed two-byte sequence 1B 40 and takes no arguments.
         super.sendData(new byte[] {(byte) 0x1B, (byte) 0x40});
         return 0;
      }
      catch(DeviceException e)
      {
         throw e;
      }
      catch(Exception e)
      {
         return 1104;
      }
   }

   public final int displayCheck()
   {
      try
      {
         // Waits up to two seconds for a reply through awaitResponse; exceptions caught here
         // become 1104.
         awaitResponse(2000);
         return 0;
      }
      catch(Exception e)
      {
         return 1104;
      }
   }

   /**
    * Drains pending input, sends the fixed three-byte query, then polls the connection every 60 ms
    * until a reply is recognised or maxwait ms have passed, throwing DeviceException(106, ...) if
    * draining or sending fails or no reply is recognised.
    */
   private void awaitResponse(long maxwait) throws DeviceException
   {
      byte[] dl = new byte[] {(byte) 0x1D, (byte) 0x49, (byte) 0x12};
      boolean echoFound = false;

      try {
         // Clear Rx buffer if possible
         byte[] rxbuf = new byte[256];
         // Draining repeats reads, each asking for at most as many bytes as the previous read
         // returned, until a read yields zero or less.
         int rxpending = rxbuf.length;
         while (rxpending > 0) rxpending = connection.read(rxbuf, rxpending);

         // Send the check request
         super.sendData(dl);
      } catch (Exception e)
      {
         throw new DeviceException(106, '\uea62');
      }

      // Give device time to respond
      sleep(60);

      // Each poll reads up to 256 bytes into this buffer; the deadline is set after the first 60
      // ms pause, so the total wait is about 60 ms plus maxwait.
      byte[] reply = new byte[256];

      // Initialize and start timer
      long timeout = System.currentTimeMillis() + maxwait;

      // Allow reply to arrive
      while(System.currentTimeMillis() < timeout)
      {
         // A read that throws is treated like a read with no data, so a read error only costs one
         // polling round.
         int ifinputstream = 0;

         try
         {
            // Look for incoming data
            ifinputstream = connection.read(reply, reply.length);
         }
         catch(Exception e)
         {
         }

         if(ifinputstream > 0)
         {
            // On a framed connection a reply counts only if the bytes 127, 68, 84 appear in order;
            // the scan stops at index count - 4, so at least one byte must follow them, and with 5
            // bytes read only offsets 0 and 1 are tried.
            if(connection.framed)
            {
               // Accept only a reply that carries the expected header
               for(int i = 0; i < ifinputstream - 3; ++i)
               {
                  if(reply[i] == 127 && reply[i + 1] == 68 && reply[i + 2] == 84)
                  {
                     echoFound = true;
                     break;
                  }
               }
            }
            else
            {
               // Data received - accept without further checks
               echoFound = true;
            }
         }

         // Stop polling as soon as echo is detected
         if(echoFound) break;

         // The deadline is checked only at the top of the loop, so a miss can run past it by up to
         // one 60 ms pause.
         sleep(60);
      }

      // Time expired - no response detected
      if(echoFound == false) throw new DeviceException(106, '\uea62');
   }

   public final int setEncoding(String encoding) {
      // An empty name falls back to the JVM's file.encoding property, and either way the chosen
      // name goes to deviceName for displayText's getBytes; a non-empty name is lower-cased for
      // the alias lookups, so it must not be null, and the method returns 0 on every path that
      // completes.
      if("".equals(encoding)) {
         this.encoding = System.getProperty("file.encoding");
         deviceName = this.encoding;
         return 0;
      } else {
         this.encoding = encoding;
         deviceName = this.encoding;
         if(this.shiftJisAliases.contains(deviceName.toLowerCase())) {
         } else if(this.utf8Aliases.contains(deviceName.toLowerCase())) {
         }

         return 0;
      }
   }

   public final int setCodePage(int page_number_ESCt) {
      try {
         // Accepts 0 to 255, sent as the third byte after 1B 74; other values return 1101.
         if(page_number_ESCt >=0 && page_number_ESCt <= 255) {
            super.sendData(new byte[] {(byte) 0x1B, (byte) 0x74, (byte) page_number_ESCt});
            return 0;
         } else {
            return 1101;
         }
      } catch (DeviceException e) {
         throw e;
      } catch (Exception e) {
         return 1104;
      }
   }

   public final int setInternationalCharacterset(int character_number_ESCR) {
      try {
         // Accepts 0 to 16, sent as the third byte after 1B 52; other values return 1101.
         if(character_number_ESCR >= 0 && character_number_ESCR <= 16) {
            super.sendData(new byte[] {(byte) 0x1B, (byte) 0x52, (byte) character_number_ESCR});
            return 0;
         } else {
            return 1101;
         }
      } catch (DeviceException e) {
         throw e;
      } catch (Exception e) {
         return 1104;
      }
   }


   // ----- DisplayCommands -----------------------------------------------------------------

   public final int displayData(byte[] data)
   {
      // Only null is rejected; the bytes are sent unchanged, and exceptions from sendData are not
      // caught here, so they reach the caller.
      if(data == null)
      {
         return 1101;
      }
      else
      {
         super.sendData(data);
         return 0;
      }
   }

   public final int writeData(byte[] data)
   {
      // Unlike displayData this method has no null check; the array goes straight to sendData, and
      // 0 is returned whenever sendData returns normally.
      super.sendData(data);
      return 0;
   }

   public final byte[] readBytes(int timeout) throws DeviceException
   {
      // Delegates to BaseDevice.readData with the given timeout and returns its bytes as they
      // come.
      return super.readData(timeout);
   }

   // Collect the aliases of the Shift_JIS and UTF-8 character sets
   private void loadCharsetAliases() {
      // The two flags make only the first charset whose canonical name matches contribute its
      // aliases, compared and stored in lower case; Charset.aliases() excludes the canonical name,
      // so the lists hold only the alternative names.
      boolean foundShiftJis = false;
      boolean foundUTF8 = false;

      for(Charset charset : (Collection<Charset>) charsets.values()) {
         if(!foundShiftJis && charset.name().toLowerCase().equals("shift_jis")) {
            for(String alias : charset.aliases()) {
               this.shiftJisAliases.add(alias.toLowerCase());
            }

            foundShiftJis = true;
            // Skips the UTF-8 test for a charset that has just matched as Shift_JIS.
            continue;
         }

         if(!foundUTF8 && charset.name().toLowerCase().equals("utf-8")) {
            for(String alias : charset.aliases()) {
               this.utf8Aliases.add(alias.toLowerCase());
            }

            foundUTF8 = true;
         }
      }
   }
}
