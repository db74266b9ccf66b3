/*
 * Drives one family of receipt printers, selected by a numeric model code. The constructor takes
 * the connection from the builder and fills inherited layout, capability, bitmap and speed fields
 * from per-model tables, then prepare() derives the print metrics from them. The public print
 * methods check their arguments and return 1101 on bad input. They then either add the command to
 * transactionBuffer when transactionMode is on, or send it at once. printerCheck() polls the
 * printer's status bytes through readStatusByte() and stores the result in statusBits, which the
 * status() methods mask. setEncoding() relies on the alias lists that loadCharsetAliases() fills
 * first.
 */
package com.norvazo.csjposlib.core;

import com.norvazo.csjposlib.device.command.BarcodeCommands;
import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.barcode.EscPosCommands;
import com.norvazo.csjposlib.barcode.PrinterModel;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.util.TextWidthUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;

final class CitizenPrinter2 extends BaseDevice {

	/**
	 * Read once when the class loads and shared by all instances; loadCharsetAliases() scans its
	 * values for the Shift_JIS and UTF-8 entries.
	 */
	private static SortedMap charsets = Charset.availableCharsets();
	private String encoding;
	/**
	 * Lower-cased charset names and aliases, compared against the lower-cased encoding name in
	 * setEncoding() to pick codePage 932 or 65001.
	 */
	private ArrayList shiftJisAliases;
	private ArrayList utf8Aliases;
	/**
	 * Last value built by printerCheck(), made of the bit values 1, 2, 4, 16, 32 and 128; it stays
	 * 0 until a check succeeds and is unchanged when a check fails.
	 */
	private int statusBits;
	/**
	 * Appended after the initialize command by initPrinter() only when initLevel is above zero.
	 */
	private byte[] initBytes;
	/**
	 * openDrawer() returns 1101 when this is false; the model switch clears it for 3011, 3021,
	 * 3501 and 3601.
	 */
	private boolean drawerEnabled;
	/**
	 * When true, printData() counts each ESC 30 pair in buffered data as print time; models 3001,
	 * 3011 and 3021 turn it off.
	 */
	private boolean escapeSequenceFlag;
	/**
	 * Copied into printerState by initPrinter(); the model switch sets it from 0 to 3.
	 */
	private int initLevel;

	public CitizenPrinter2(String encode, ConnectionBuilder builder) {
		encoding = "";
		shiftJisAliases = new ArrayList();
		utf8Aliases = new ArrayList();
		statusBits = 0;
		initBytes = (new byte[0]);
		drawerEnabled = true;
		escapeSequenceFlag = true;
		initLevel = 0;
		// The alias lists must be filled before setEncoding() runs, or every named encoding would
		// map to codePage 0.
		loadCharsetAliases();
		setEncoding(encode);
		
		connection = builder.link;
		model = builder.modelCode;
		connectionType = builder.protocolId;
		// This runs before the model switch, so the field values the switch assigns are the ones
		// that remain.
		resetSettings();
        // commandSet must exist before printerModel, which is built around it.
        commandSet = new EscPosCommands();
        printerModel = new PrinterModel(commandSet);
        baseDelay = 8000L;
        rowLimit = 12;
        // Codes that match no case, for example 9999, take the default branch: 576-dot paper, no
        // cutter or status, bitmap mode 1. Each config string holds three comma-separated values.
        switch(model) {
        default:
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            paperWidth = 576;
            rowConfig = "48,64,72";
            printWidth = 938;
            supportsCutter = false;
            supportsStatus = false;
            supportsSound = false;
            bitmapMode = 1;
            maxBitmapBytes = 0x40000;
            bitmapPacketMode = 0;
            drawerEnabled = true;
            initLevel = 0;
            break;

        case 3011: 
        case 3021: 
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            paperWidth = 384;
            rowConfig = "32,42,48";
            printWidth = 938;
            supportsCutter = true;
            supportsStatus = false;
            supportsSound = false;
            bitmapMode = 2;
            maxBitmapBytes = 0x60000;
            bitmapPacketMode = 0;
            drawerEnabled = false;
            escapeSequenceFlag = false;
            initLevel = 1;
            break;

        case 3001: 
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            paperWidth = 384;
            rowConfig = "32,42,48";
            printWidth = 938;
            supportsCutter = false;
            supportsStatus = false;
            supportsSound = false;
            bitmapMode = 1;
            maxBitmapBytes = 0x40000;
            bitmapPacketMode = 0;
            drawerEnabled = true;
            escapeSequenceFlag = false;
            initLevel = 0;
            break;

        case 1001: 
        case 1002: 
        case 1003: 
        case 1004: 
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            printWidth = 1662;
            paperWidth = 576;
            rowConfig = "48,64,72";
            supportsCutter = true;
            supportsStatus = true;
            supportsSound = false;
            bitmapMode = 2;
            maxBitmapBytes = 0x60000;
            bitmapPacketMode = 1;
            drawerEnabled = true;
            initLevel = 1;
            break;

        case 2001: 
        case 2002: 
        case 2003: 
        case 2004: 
        case 2005: 
        case 2006: 
        case 2007: 
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            printWidth = 1662;
            paperWidth = 576;
            rowConfig = "48,64,72";
            supportsCutter = true;
            supportsStatus = true;
            supportsSound = false;
            bitmapMode = 2;
            maxBitmapBytes = 0x60000;
            bitmapPacketMode = 1;
            drawerEnabled = true;
            initLevel = 2;
            break;

        case 4001: 
        case 4002: 
            // Model 4001 gets 576 dots and rows "48,64,72"; model 4002 gets the wider 832 dots and
            // "69,92,104".
            paperWidth = model == 4001 ? 576 : 832;
            rowConfig = model == 4001 ? "48,64,72" : "69,92,104";
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            printWidth = 1662;
            supportsCutter = false;
            supportsStatus = false;
            supportsSound = false;
            bitmapMode = 2;
            maxBitmapBytes = 0x60000;
            bitmapPacketMode = 0;
            drawerEnabled = true;
            initLevel = 0;
            break;

        case 4003: 
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            printWidth = 1662;
            paperWidth = 832;
            rowConfig = "69,92,104";
            supportsCutter = true;
            supportsStatus = true;
            supportsSound = false;
            bitmapMode = 2;
            maxBitmapBytes = 0x60000;
            bitmapPacketMode = 1;
            drawerEnabled = true;
            initLevel = 2;
            break;

        case 5001: 
        case 5002: 
        case 5003: 
        case 5004: 
        case 6001: 
        case 6101: 
        case 6102: 
        case 6103: 
        case 6104: 
        case 6105: 
        case 6106: 
            // Only 6001 in this group is narrower, with 432 dots and rows "36,48,54"; every other
            // code here gets 576 and "48,64,72".
            paperWidth = model != 6001 ? 576 : 432;
            rowConfig = model != 6001 ? "48,64,72" : "36,48,54";
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            printWidth = 1662;
            supportsCutter = true;
            supportsStatus = true;
            supportsSound = true;
            bitmapMode = 2;
            maxBitmapBytes = 0x60000;
            bitmapPacketMode = 1;
            drawerEnabled = true;
            initLevel = 3;
            break;

        case 3501: 
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            paperWidth = 576;
            rowConfig = "48,64,72";
            printWidth = 938;
            supportsCutter = false;
            supportsStatus = false;
            supportsSound = false;
            bitmapMode = 1;
            maxBitmapBytes = 0x40000;
            bitmapPacketMode = 0;
            drawerEnabled = false;
            initLevel = 0;
            // cutEnabled is set only here and for 3601. It makes printerCheck() test the 0x40 bit,
            // and for this cutter-less model it makes disconnect() run a status check.
            cutEnabled = true;
            break;

        case 3601: 
            charWidth = 24;
            charHeight = 34;
            spacingConfig = "12,9,8";
            widthConfig = "24,24,16";
            sizeConfig = "34,34,18";
            paperWidth = 576;
            rowConfig = "48,64,72";
            printWidth = 1662;
            supportsCutter = true;
            supportsStatus = false;
            supportsSound = false;
            bitmapMode = 1;
            maxBitmapBytes = 0x40000;
            bitmapPacketMode = 0;
            drawerEnabled = false;
            initLevel = 1;
            cutEnabled = true;
            break;
        }
        // Speed is chosen separately from the layout. Codes not listed, such as 3001 or 3501, fall
        // to 100.
        switch(model) {
        case 1001: 
        case 1002: 
        case 1003: 
        case 1004: 
        case 2001: 
        case 2002: 
        case 6001: 
            printerModel.setSpeed(250);
            break;

        case 2003: 
        case 2004: 
        case 2005: 
        case 5001: 
        case 5002: 
        case 5003: 
        case 5004: 
        case 6101: 
        case 6102: 
        case 6103: 
            printerModel.setSpeed(300);
            break;

        case 2006: 
        case 2007: 
        case 6104: 
        case 6105: 
        case 6106: 
            printerModel.setSpeed(400);
            break;

        case 4001: 
        case 4002: 
        case 4003: 
            printerModel.setSpeed(200);
            break;

        default:
            printerModel.setSpeed(100);
            break;
        }
        // prepare() reads the per-model fields just assigned, so it has to come after both
        // switches.
        prepare();
        ready = false;
	}

	/**
	 * Sets fixed capability flags, resets printerModel, then derives line pitch, line height and
	 * metrics from charHeight, rowLimit, paperWidth and charWidth; linePitch ends up with the
	 * calcLineRate() value.
	 */
	protected void prepare() {
		barcodeSupported = true;
		rotate258Supported = false;
		paperFlags = 2;
		cutSupported = true;
		rotate257Supported = false;
		linePitch = 3;
		printCount = 1;
		printerModel.reset();
		linePitch = calcLineRate(charHeight);
		lineHeight = calcColumns(rowLimit);
		setMetrics(paperWidth, charWidth, charWidth, charHeight);
	}

	//disconnect
	public int disconnect() {
		// With the tables above, only model 3501 has cutEnabled set without a cutter. The check's
		// result is ignored and closePort() runs either way.
		if(cutEnabled && !supportsCutter)
		{
			printerCheck();
		}
		closePort();
		return 0;
	}

	//printText
	public  int printText(String data, int align, int atr, int textSize) {
		
        // Builds a string of ESC "|" sequences followed by the text and hands it to printNormal();
        // validation failures return 1101 without sending anything.
        if(data == null)
            return 1101;
        if(align != 0 && 1 != align && 2 != align)
            return 1101;
        // A nonzero atr is accepted if at least one of the bits 1, 2, 8, 16 or 128 is set. For
        // example, 4 is rejected, while 5 passes because bit 1 is set.
        if(atr != 0 && 1 != (atr & 1) && 2 != (atr & 2) && 8 != (atr & 8) && 16 != (atr & 16) && 128 != (atr & 128))
            return 1101;
        if(255 < textSize)
            return 1101;
        // The high nibble may be at most 0x70 and the low nibble at most 7; for example, 0x80 or
        // 0x08 is rejected.
        if(112 < (textSize & 240) || 7 < (textSize & 15))
            return 1101;
        String cmd = new String("");
        if(1 == align)
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append("|cA").toString()).toString();
        else
        if(2 == align)
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append("|rA").toString()).toString();
        // Exactly one font sequence is always added: bit 1 gives "2fT", otherwise bit 2 gives
        // "3fT", otherwise "1fT".
        if(1 == (atr & 1))
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append("|2fT").toString()).toString();
        else
        if(2 == (atr & 2))
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder("\033")).append("|3fT").toString()).toString();
        else
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append("|1fT").toString()).toString();
        if(8 == (atr & 8))
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append("|bC").toString()).toString();
        if(16 == (atr & 16))
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append("|rvC").toString()).toString();
        if(128 == (atr & 128))
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append("|uC").toString()).toString();
        // Each nibble plus one is the scale. For example, textSize 0x21 gives width 3 and height
        // 2, which adds "|3hC" and "|2vC"; a scale of 1 adds nothing.
        int width = (textSize & 240) / 16 + 1;
        int height = (textSize & 15) + 1;
        if(width > 1)
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append(String.format("|%dhC", new Object[] {
                Integer.valueOf(width)
            })).toString()).toString();
        if(height > 1)
            cmd = (new StringBuilder(String.valueOf(cmd))).append((new StringBuilder(String.valueOf("\033"))).append(String.format("|%dvC", new Object[] {
                Integer.valueOf(height)
            })).toString()).toString();
        cmd = (new StringBuilder(String.valueOf(cmd))).append(data).toString();
        try
        {
        	printNormal(cmd);
        	return 0;
        } catch(Exception e) {
            // Rethrows the original exception unchecked, without wrapping it.
            throw sneakyThrow(e);
        }
	}

	//printPaddingText
	public int printPaddingText(String data, int align, int atr, int limit, int padType) {
		if(data == null)
			return 1101;
		if(limit <= 0)
			return 1101;
		if(padType != 0 && padType != 1)
			return 1101;
		
		// len counts display columns, not characters. A character counts 1, or the width
		// TextWidthUtil reports under codePage 65001, or 2 when the encoding gives it more than
		// one byte.
		int len = 0;
		
		String s1 = "";
        String s3;
        // padType 0 keeps text from the start and pads on the right; padType 1 keeps text from the
        // end and pads on the left.
        if(padType == 0)
        {
        	for(int i=0; i< data.length(); i++)
        	{
        		int sl = 1;
	        	s3 = String.valueOf(data.charAt(i));
	        	try {
					byte[] bs = s3.getBytes(encoding);
					if(codePage == 65001) {
						sl = TextWidthUtil.getUtf8Width(bs);
					} else if(bs.length > 1) {
						sl = 2;
					}
				} catch (UnsupportedEncodingException ex) {
				}
	        	// Stops at the first character that would overflow. For example, with limit 5 and
	        	// columns used 4, a 2-column character ends the loop and one space is padded.
	        	if(limit < len + sl)
	        		break;
	        	else
	        		len += sl;
	        	s1 = s1 + (new StringBuilder(String.valueOf(s3))).toString();
        	}
        	
        	// Pads up to exactly limit columns. For example, "abc" with limit 5 becomes "abc  ".
        	for(int i=0; i< limit - len; i++) {
        		s1 = s1 + (new StringBuilder(String.valueOf(" "))).toString();
        	}
        }
        else
        {
        	// Walks backwards and prepends, so the last characters that fit are kept in their
        	// original order.
        	for(int i = data.length() - 1; i >= 0; i--)
        	{
        		int sl = 1;
        		s3 = String.valueOf(data.charAt(i));
                try
                {
                    byte charBytes[] = s3.getBytes(encoding);
                    if(codePage == 65001)
                        sl = TextWidthUtil.getUtf8Width(charBytes);
                    else
                    if(charBytes.length > 1)
                        sl = 2;
                }
                catch (UnsupportedEncodingException ex) {}
                if(limit < len + sl)
                    break;
                len += sl;
                s1 = (new StringBuilder(String.valueOf(s3))).append(s1).toString();
        	}
        	
        	for(int i=0; i< limit - len; i++) {
        		s1 = (new StringBuilder(" ")).append(s1).toString();
        	}
        }
        return printText(s1, 0, align, atr);
	}

	//unitFeed
	public int unitFeed(int amount) {
		// Zero is accepted. For example, amount 30 sends the sequence "|30uF" after ESC.
		if(amount < 0)
            return 1101;
        String s = (new StringBuilder("\033")).append(String.format("|%duF", new Object[] {
            Integer.valueOf(amount)
        })).toString();
        try
        {
            printNormal(s);
            return 0;
        }
        catch(Exception e)
        {
            throw sneakyThrow(e);
        }
	}

	//printNVBitmap
	public int printNVBitmap(int idx) {
		// Only stored image numbers 1 to 20 are accepted.
		if(idx <= 0 || idx > 20)
            return 1101;
        ByteBuilder b = new ByteBuilder();
        // These three bytes go ahead of the image data that commandSet returns for idx and the
        // model's bitmapMode.
        b.append(new byte[] {
            27, 74, 0
        });
        b.append(commandSet.getQrCodeData(idx, bitmapMode));
        // In transaction mode the bytes are only queued, and print-time category 7 is counted
        // once.
        if(transactionMode)
        {
            transactionBuffer.add(b.getBytes());
            addPrintTime(7, 1);
        } else
        {
            sendAndWait(b.getBytes());
        }
        return 0;
	}

	//openDrawer
	public int openDrawer(int pin, int timeout) {
		if(!drawerEnabled)
            return 1101;
        // Pin 1 or 2 is sent as 0 or 1, and timeout must be 1 to 8. For example, pin 2 with
        // timeout 3 sends {16, 20, 1, 1, 3}.
        if(pin != 1 && pin != 2)
            return 1101;
        if(timeout <= 0 || 8 < timeout)
            return 1101;
        byte command[] = {
            16, 20, 1, (byte)(pin - 1), (byte)timeout
        };
        if(transactionMode)
        {
            transactionBuffer.add(command);
            // Queued drawer pulses add print time in category 8, scaled by timeout.
            addPrintTime(8, timeout);
        } else
        {
            sendAndWait(command);
        }
        return 0;
	}

	/**
	 * Returns 0 on success, or 1104 if any status query fails, in which case statusBits keeps its
	 * previous value.
	 */
	public int printerCheck() {
		int res = 0;
        try{
        	int base = 0;
            byte byteTemp[] = readStatusByte(new byte[] {16, 4, 1});
            // Bit 4 of the first status byte contributes 2 to the result, whatever branch follows.
            if((byteTemp[0] & 4) != 0)
                base = 2;
            int bits;
            // When bit 8 is set, a second query decides between 16 and/or 32. If neither detail
            // bit is set, 128 is used, so this branch always reports at least one of them.
            if((byteTemp[0] & 8) != 0)
            {
                byte detail[] = readStatusByte(new byte[] {16, 4, 2});
                int flags = 0;
                if((detail[0] & 4) != 0)
                    flags = 16;
                if((detail[0] & 0x20) != 0)
                    flags |= 32;
                if(flags == 0)
                    flags = 128;
                // For example, a first byte 0x0C with a detail byte 0x24 gives flags 48 plus base
                // 2, so 50.
                bits = flags + base;
            } else
            {
                byte detail[] = readStatusByte(new byte[] {16, 4, 4});
                int flags = 0;
                if((detail[0] & 12) != 0)
                    flags = 4;
                // The 0x40 bit counts only on models where cutEnabled is set.
                if(cutEnabled && (detail[0] & 0x40) != 0)
                    flags |= 1;
                bits = flags + base;
            }
            statusBits = bits;
        }catch (Exception e) {
        	res = 1104;
		}

		return res;
	}

	//status()
	public int status() {
		 // The mask 0xB0 keeps only 16, 32 and 128, the values set when the first status byte has
		 // bit 8. For example, 50 becomes 48.
		 return statusBits & 0x000000B0;
	}
	
	//status(int status)
	public int status(int status) {
		return statusBits & status;
	}

	//printData
	public int printData(byte data[]) {
		if(data == null)
            return 1101;
        // In page mode the bytes are only collected into pageCommands, and no print time is
        // counted.
        if(printMode == 1)
        {
            pageCommands.add(data);
        } else
        {
            if(transactionMode)
            {
                transactionBuffer.add(data);
                // Scans the queued bytes for ESC 'p' (27, 112) to add print time in category 9
                // and, if escapeSequenceFlag is set, for ESC 30 to add category 11.
                for(int i = 1; i < data.length; i++)
                {
                    if(data[i - 1] == 27 && data[i] == 112)
                    {
                        if(i + 3 < data.length && (data[i + 1] == 0 || data[i + 1] == 1 || data[i + 1] == 48 || data[i + 1] == 49))
                        {
                            // The time is the unsigned sum of the two bytes after the mode byte.
                            // For example, 27, 112, 0, 25, 250 gives 275.
                            int param = (data[i + 2] & 255) + (data[i + 3] & 255);
                            addPrintTime(9, param);
                        }
                        i += 4;
                    }
                    // The i < data.length test is needed because the skip of four above can move i
                    // past the end.
                    if(escapeSequenceFlag && i < data.length && data[i - 1] == 27 && data[i] == 30)
                    {
                        addPrintTime(11, 1);
                        i++;
                    }
                }

            } else
            {
                sendAndWait(data);
            }
        }
        return 0;
	}

	//watermarkPrint
	public void watermarkPrint(int type, int width, int height, int align, int hri) throws DeviceException {
		// Every argument is checked before any bytes are built; any failure throws code 106.
		if(!supportsSound)
            throw new DeviceException(106);
        if(type < 0 || type > 1)
            throw new DeviceException(106);
        if(width <= 0 || width > 20)
            throw new DeviceException(106);
        if(height < 0)
            throw new DeviceException(106);
        if(align < 0)
            throw new DeviceException(106);
        if(hri < 0)
            throw new DeviceException(106);
        
        byte command[] = BarcodeCommands.build(type, width, toDotsY(height), toDotsY(align), hri);
        // Unlike the other queued commands, this adds no print time.
        if(transactionMode)
            transactionBuffer.add(command);
        else
            sendAndWait(command);
	}

	//setPaperWidth
	@Override
	public void setPaperWidth(int length) throws DeviceException {
		if(length <= 0)
			throw new DeviceException(106);
	    this.paperWidth = length;
	    // Only the width field and pageSize[0] change; the metrics that prepare() set are not
	    // recomputed.
	    pageSize[0] = paperWidth;
	}

	//setEncoding
	public int setEncoding(String enc) {
		if(enc == "")
        {
            // Falls back to the JVM's file.encoding property with codePage 0. The inherited
            // encoding field is kept equal to this class's own field in both branches.
            encoding = System.getProperty("file.encoding");
            super.encoding = encoding;
            codePage = 0;
        } else
        {
            encoding = enc;
            super.encoding = encoding;
            // codePage 65001 changes how printPaddingText() measures character widths.
            if(shiftJisAliases.contains(encoding.toLowerCase()))
                codePage = 932;
            else
            if(utf8Aliases.contains(encoding.toLowerCase()))
                codePage = 65001;
            else
                codePage = 0;
        }
        return 0;
	}

	//writeData
	public int writeData(byte[] b) throws DeviceException {
		if(b == null)
			throw new DeviceException(1101);
		
	    try
	    {
	    	sendData(b);
	    	return 0;
	    } catch(PortIoException e) {
	    	// Port error codes map to device codes: 1009 becomes 108, 1010 becomes 112, and any
	    	// other becomes 111.
	    	if(e.getResultCode() == 1009)
			{
				throw new DeviceException(108);
			} else 
			if(e.getResultCode() == 1010)
			{
				throw new DeviceException(112);
			} else 
			{
				throw new DeviceException(111);
			}
	    }
	}

	//readData
	public byte[] readData(int timeout) throws DeviceException
	{
		if(timeout < 0)
            throw new DeviceException(1101);
        // The do-while always reads at least once, even when timeout is 0; the result is an empty
        // array if nothing arrives.
        long timeoutTime = System.currentTimeMillis() + (long)timeout;
        byte ret[] = new byte[0];
        byte tmp[] = new byte[1024];
        int recLen;
        do{
	        try {
	        	recLen = connection.read(tmp, 1024);
	        	if(recLen > 0) {
	        		byte tmp2[] = new byte[recLen + ret.length];
	        		System.arraycopy(ret, 0, tmp2, 0, ret.length);
	        		System.arraycopy(tmp, 0, tmp2, ret.length, recLen);
	        		ret = tmp2;
	        	}
				
	        	// A full 1024-byte read means more may be waiting, so the loop goes on. A shorter
	        	// read, or an empty read after data has arrived, ends it.
	        	if(recLen > 0 && recLen < 1024) {
					break;
	        	}else 
				if(recLen == 0 && ret.length > 0){
					break;
				}
			} catch(PortIoException e) {
				if(e.getResultCode() == 1009){
					throw new DeviceException(108);
				} else 
				if(e.getResultCode() == 1010){
				} else {
					throw new DeviceException(111);
				}
			}
	        try {
				// Waits 10 ms between polls.
				Thread.sleep(10);
			} catch (Exception ex) {
				
			}
			
        } while(System.currentTimeMillis() < timeoutTime);
        
        return ret;
	}
	
	public void initPrinter() {
		ByteBuilder data = new ByteBuilder();
		data.append(commandSet.initializeCommand());
		// initBytes is added only for models whose initLevel is above zero.
		if(initLevel > 0) {
			data.append(initBytes);
		}
		
		sendWithoutWait(data.getBytes());
		// printerState records the init level once the bytes have been sent.
		printerState = initLevel;
	}
	
	public void setPrintDensity(int level) {
        // Only stores the level; nothing is sent and no range is checked.
        density = level;
    }
	
	//-----------------------------------------------------------------------
	private void loadCharsetAliases(){
		boolean foundSjis = false;
    	boolean foundUtf8 = false;
    	// Takes only the first Shift_JIS and the first UTF-8 entry, matched case-insensitively. If
    	// the JVM lacks one of them, that alias list stays empty.
    	for(Charset cs : (Collection<Charset>) charsets.values()){
    		if(!foundSjis && cs.name().toLowerCase().equals("shift_jis")){
	    		for(String alias : cs.aliases()) {
	                shiftJisAliases.add(alias.toLowerCase());
	            }
	            shiftJisAliases.add(cs.name().toLowerCase());
	            foundSjis = true;
    		}else if(!foundUtf8 && cs.name().toLowerCase().equals("utf-8")){
    			for(String alias : cs.aliases()) {
	                utf8Aliases.add(alias.toLowerCase());
	            }
	            utf8Aliases.add(cs.name().toLowerCase());
	            foundUtf8 = true;
    		}
    	}
	}
	
	// Sends the status request up to five times and accepts a single status byte
	// once the same normal status has been received twice in a row.
	private byte[] readStatusByte(byte cmd[]){
        try
        {
        	byte buf[] = new byte[64];
            byte result[] = new byte[1];
            byte beforeByte = 0;
            int resCnt = 0;
            for(int attemptCnt = 0; attemptCnt < 5; attemptCnt++){
            	try {
					// Send or receive failures become plain Exceptions, which the outer catch
					// rethrows unchecked through sneakyThrow.
					sendWithoutWait(cmd);
				} catch (Exception ex) {
					throw new Exception("Send Error");
				}
            	// Each attempt polls for up to 2 seconds and stops at the first nonempty reply,
            	// which is also passed to dispatchStatus().
            	long timeouttime = System.currentTimeMillis() + 2000L;
            	do {
            		try {
						resCnt = connection.transmit(buf, buf.length);
					} catch (Exception ex) {
						throw new Exception("Receive Error");
					}
            		if(resCnt > 0) {
            			connection.dispatchStatus(buf, resCnt);
            			break;
            		}
            	} while (System.currentTimeMillis() < timeouttime);
            	
            	// A reply made of identical bytes, such as 0x12 0x12 0x12, is treated as a single
            	// byte.
            	if(resCnt > 1) {
            		int i;
					for(i=1; i < resCnt; i++) {
						if(buf[0] != buf[i]) {
							break;
						}
					}
					if(i == resCnt) resCnt = 1;
            	}
            	
            	if(resCnt == 1) {
            		// beforeByte starts at 0, which can never pass the 0x93 test, so at least two
            		// attempts are needed. For example, 0x12 then 0x12 is accepted on the second
            		// attempt.
            		if((buf[0] & 0x93) == 18 && buf[0] == beforeByte) break;
					resCnt = 0;
					beforeByte = buf[0];
					continue;
				}
				// A reply with no bytes or with mixed bytes breaks the run of matching bytes.
				beforeByte = 0;
			}
			// resCnt can equal 1 here only through the break above; after five attempts without
			// it, the method throws "Timeout".
			if(resCnt != 1) {
				throw new Exception("Timeout");
			} else {
				result[0] = buf[0];
				return result;
			}
        } catch(Throwable ex) {
        	throw sneakyThrow(ex);
        }

    }

	/**
	 * The cast to T is erased at runtime, so a checked exception leaves without being declared.
	 * The method never returns normally; its RuntimeException return type lets callers write
	 * "throw sneakyThrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
