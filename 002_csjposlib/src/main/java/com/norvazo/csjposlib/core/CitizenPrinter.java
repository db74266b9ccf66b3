/*
 * Drives a Citizen receipt printer on top of BaseDevice. The constructor builds the Shift_JIS and
 * UTF-8 alias lists, applies the host encoding, copies the connection settings from the builder
 * and picks paper geometry by model code; prepare() then derives the line metrics. Text methods
 * wrap the caller's text in "ESC |" control sequences and pass it to printNormal. Raw bytes go to
 * page commands, to the transaction buffer with an estimated print time, or straight to the port.
 * printerCheck polls the printer and caches one status byte, which the status methods mask;
 * invalid arguments usually yield code 1101.
 */
package com.norvazo.csjposlib.core;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.barcode.EscPosCommands;
import com.norvazo.csjposlib.barcode.PrinterModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

import lombok.SneakyThrows;

final class CitizenPrinter extends BaseDevice {
	
	/**
	 * Shared by every instance and read once, when the class loads, for the alias lookup.
	 */
	private static SortedMap availableCharsets = Charset.availableCharsets();
	private String encoding = "";
	/**
	 * Lower-cased name and aliases of Shift_JIS; setEncoding checks membership in this list to
	 * choose codePage 932.
	 */
	private ArrayList shiftJisAliases = new ArrayList();
	private ArrayList utf8Aliases = new ArrayList();
	/**
	 * Last status byte cached by printerCheck; it keeps its previous value when a check fails.
	 */
	private int printerStatus = 0;
	/**
	 * When true, printData also charges print time for each ESC 0x1E pair in transaction data; the
	 * constructor sets it to false.
	 */
	private boolean esc30Enabled = true;
	
	/**
	 * Creates a new instance of CitizenPrinter 
	 * @param encoding is the name of the text encoding used in the application on the host
	 * @param builder is a builder object holding the configuration of the Citizen Printer library
	 */
	public CitizenPrinter( String encoding, ConnectionBuilder builder ) {
		
		// Must run before setEncoding, otherwise both alias lists are empty and codePage always
		// ends up 0.
		initCharsetAliases();
		
		setEncoding( encoding );
		
		connection = builder.link;
		model = builder.modelCode;
		connectionType = builder.protocolId;
		
		resetSettings();
		
		commandSet = new EscPosCommands();
		printerModel = new PrinterModel(commandSet);
		
		baseDelay = 8000L;
		rowLimit = 12;
		charWidth = 24;
		charHeight = 34;
		spacingConfig = "12,9,8";
		widthConfig = "24,24,16";
		sizeConfig = "34,34,18";
		
		printWidth = 938;
		supportsStatus = false;
		supportsSound = false;
		bitmapMode = 1;
		maxBitmapBytes = 262144;
		bitmapPacketMode = 0;
		
		esc30Enabled = false;
		
		// Unknown model codes fall through to the default: 576 paper width with no cutter.
		switch ( model ) {
		
		case 11001:
			paperWidth = 384;
			rowConfig = "32,42,48";
			supportsCutter = false;
			printerModel.setSpeed( 100 );
			break;
			
		case 11003:
			paperWidth = 832;
			rowConfig = "69,92,104";
			supportsCutter = true;
			printerModel.setSpeed( 100 );
			break;
			
		case 12001:
			paperWidth = 384;
			rowConfig = "32,42,48";
			supportsCutter = true;
			printerModel.setSpeed( 100 );
			break;
			
		case 12002:
			paperWidth = 576;
			rowConfig = "48,64,72";
			supportsCutter = true;
			printerModel.setSpeed( 100 );
			break;
			
		default:
			paperWidth = 576;
			rowConfig = "48,64,72";
			supportsCutter = false;
			printerModel.setSpeed( 100 );
		}
		
		// Runs after the switch because prepare reads paperWidth, charHeight and rowLimit set
		// above.
		prepare();
		
		ready = true;
	}
	
	// Basic functions...
	
	@Override
	protected final void prepare() {
		
		barcodeSupported = true;
		rotate258Supported = false;
		paperFlags = 2;
		cutSupported = true;
		rotate257Supported = false;
		linePitch = 3;
		printCount = 1;
		
		printerModel.reset();
		
		// Replaces the linePitch of 3 assigned a few lines earlier with a value derived from the
		// character height.
		linePitch = calcLineRate( charHeight );
		lineHeight = calcColumns( rowLimit );
		
		setMetrics( paperWidth, charWidth, charWidth, charHeight );
	}

	public final int disconnect() {
		
		closePort();
		
		return 0;
		
	}

	/**
	 * Fits text into rasterWidth columns, then prints it left-aligned. A character counts as 1
	 * column, or 2 if it encodes to several bytes; under codePage 65001 TextWidthUtil gives the
	 * width. With rasterWidth 5, "abcdefg" gives "abcde" for alignment 0 and "cdefg" for alignment
	 * 1, while "ab" with alignment 1 gives "   ab".
	 */
	public final int printPaddingText( String text, int impact, int size, int rasterWidth, int alignment ) {
		
		if (text == null) {
			return 1101;
		}
		if (rasterWidth <= 0) {
			return 1101;
		}
		if ( alignment != 0 && alignment != 1) {
			return 1101;
		}
		
		int textWidth = 0;
		String printText = "";
		
		if ( alignment == 0 ) {
			for (int i = 0; i < text.length(); i++) {
				String s = String.valueOf(text.charAt(i));
				int byteLenOne = 1;
				try {
					byte[] arr = s.getBytes(encoding);
					if (codePage == 65001)
						byteLenOne = com.norvazo.csjposlib.util.TextWidthUtil.getUtf8Width(arr);
					else if (arr.length > 1)
						byteLenOne = 2;
				} catch (UnsupportedEncodingException e) {}
				// Stops at the first character that does not fit. A 2-column character with only
				// one column left is dropped, and the padding fills that gap.
				if (rasterWidth < textWidth + byteLenOne)
					break;
				textWidth += byteLenOne;
				printText = printText + s;
			}
			for (int i = 0; i < rasterWidth - textWidth; i++)
				printText = printText + " ";
		} else {
			for (int i = text.length() - 1; i >= 0; i--) {
				String s = String.valueOf(text.charAt(i));
				int byteLenOne = 1;
				try {
					byte[] arr = s.getBytes(encoding);
					if (codePage == 65001)
						byteLenOne = com.norvazo.csjposlib.util.TextWidthUtil.getUtf8Width(arr);
					else if (arr.length > 1)
						byteLenOne = 2;
				} catch (UnsupportedEncodingException e) {}
				if (rasterWidth < textWidth + byteLenOne)
					break;
				textWidth += byteLenOne;
				printText = s + printText;
			}
			for (int i = 0; i < rasterWidth - textWidth; i++)
				printText = " " + printText;
		}
		return printText( printText, 0, impact, size );
	}

	@SneakyThrows
	public final int printText( String text, int alignment, int impact, int size ) {
		
		if(text == null) return 1101;
		if(alignment!=0 && 1!=alignment && 2!=alignment) return 1101;
		// Rejects a non-zero impact only when none of bits 0x01, 0x02, 0x08, 0x10 or 0x80 is set;
		// other bits are ignored once one of these is present.
		if(impact != 0 && 1 != (impact & 1) && 2 != (impact & 2) && 8 != (impact & 8) && 16 != (impact & 0x10) && 128 != (impact & 0x80)) return 1101;
		if(255 < size) return 1101;
		// The high nibble of size selects the width multiplier and the low nibble the height, each
		// limited to 0..7, so size 0x77 is the largest accepted.
		if(112 < (240 & size) || 7 < (size & 15)) return 1101;
		
		String printString = new String("");
		
		// Alignment 0 adds no sequence, leaving the text left-aligned.
		if(1 == alignment) printString = printString + '\033' + "|cA";
		else if(2==alignment) printString = printString + '\033' + "|rA";
		
		// Bit 0x01 wins over 0x02 when both are set; with neither set, font 1 is chosen.
		if(1 == (impact & 1)) printString += '\033' + "|2fT";
		else if(2 == (impact & 2)) printString += '\033' + "|3fT";
		else printString += '\033' + "|1fT";
		
		if(8 == (impact & 8)) printString += '\033' + "|bC";
		if(16 == (impact & 0x10)) printString += '\033' + "|rvC";
		if(128 == (impact & 0x80)) printString += '\033' + "|uC";
		
		// For example, size 0x23 gives width 3 and height 4, adding "|3hC" and "|4vC"; a factor of
		// 1 adds nothing.
		int wByteValue = (240 & size)/16 + 1;
		int hByteValue = (size & 15) + 1;
		
		if(wByteValue > 1){
			printString += '\033' + String.format("|%dhC", new Object[] {Integer.valueOf(wByteValue)});
		}
		if(hByteValue > 1) {
			printString += '\033' + String.format("|%dvC", new Object[]{Integer.valueOf(hByteValue)});
		}
		
		printString += text;
		
		printNormal(printString);
		
		return 0;
	}

	@SneakyThrows
	public final int unitFeed(int unit) {
		
		if(unit < 0) return 1101;
		
		// A unit of 0 passes the check and is still sent.
		String printString = "\033" + String.format("|%duF", new Object[]{Integer.valueOf(unit)});
		
		printNormal(printString);
		return 0;
	}
	
	// Extended functions...
	
	public final int printNVBitmap( int keycode ) {
		
		// Only key codes 1 to 20 are accepted.
		if ( keycode <= 0 || keycode > 20)
			return 1101;
		ByteBuilder printBuffer = new ByteBuilder();
		// Puts an ESC J 0 prefix ahead of the bytes that commandSet returns for this keycode and
		// bitmapMode.
		printBuffer.append( new byte[] { '\033', 'J', 0 } );
		printBuffer.append( commandSet.getQrCodeData( keycode, bitmapMode ) );
		// In transaction mode the bytes are only queued, and a fixed print-time estimate is
		// recorded.
		if(transactionMode) {
			transactionBuffer.add( printBuffer.getBytes() );
			addPrintTime( 7, 1 );
		} else {
			sendAndWait( printBuffer.getBytes() );
		}
		return 0;
	}

	public final int openDrawer(int id, int time) {
		return 1101;
	}
	
	public final int printerCheck() {
		
		int result = 0;
		
		// Any exception from the query, including the timeout from receiveStatusByte, becomes
		// result 1104.
		try {
			printerStatus = queryPrinterStatus();
		} catch (Exception ex) {
			result = 1104;
		}

		return result;

	}

	public final int status(int rspType) {
		return printerStatus & rspType;
	}

	public final int status() {
		// Keeps only bits 0x80, 0x20 and 0x10 of the cached byte (176).
		return printerStatus & 176;
	}
	
	/**
	 * sends data that can contain binary data
	 * @param data is the bulk of data to be printed
	 */
	public final int printData(byte[] data) {
		
		if (data == null) {
			return 1101;
		}
		
		// Page mode takes precedence over transaction mode; with neither active the bytes are sent
		// at once.
		if (printMode == 1)
        	pageCommands.add(data);
        else if (transactionMode) {
            transactionBuffer.add(data);
            
            // Scans queued bytes for ESC p (0x1B 0x70) with mode byte 0, 1, 0x30 or 0x31 and
            // charges print time from the sum of the next two bytes. For 1B 70 00 32 64 this is
            // addPrintTime(9, 50 + 100 = 150); the index then skips past the sequence.
            for (int i = 1; i < data.length; i++) {
				
				if ((data[i - 1] == 0x1b) && (data[i] == 0x70)) {
					if ((i + 3 < data.length)
							&& ((data[i + 1] == 0) || (data[i + 1] == 0x01)
									|| (data[i + 1] == 0x30) || (data[i + 1] == 0x31))) {
						
						addPrintTime( 9, (data[i + 2] & 0xFF) + (data[i + 3] & 0xFF));
					}
					i = i + 3 + 1;
				}
				
				if (esc30Enabled) {
					
					if ((data[i - 1] == 0x1b) && (data[i] == 0x1e)) {
						addPrintTime(11, 1);
						i++;
					}
				}
			}
			
		} else
            sendAndWait(data);
		
		return 0;
	}
	
	@Override
	public final void watermarkPrint(int op , int h , int i , int j , int ortFlg) throws DeviceException {
		throw new DeviceException(106);
	}

	@Override
	public final void setPaperWidth(int paperWidth) throws DeviceException {
		if(paperWidth <= 0)
			throw new DeviceException(106);
		this.paperWidth = paperWidth;
		// Keeps pageSize[0] in step with the new width.
		pageSize[0] = this.paperWidth;
	}
	
	/**
	 * sets the encoding to be used during communication with the printer
	 * this encoding is not used to encode the data as passed to the printer
	 * the encoding is used to determine the length of a character passed to printText
	 * @param encoding is the name of the encoding used on the host to encode character data
	 */
	public final int setEncoding( String encoding ) {
		
		// An empty name selects the JVM's file.encoding property and leaves codePage 0.
		if ( "".equals( encoding ) ) {
			this.encoding = System.getProperty("file.encoding");
			codePage = 0;
			super.encoding = this.encoding;
			return 0; // Return OK if no encoding given. Default taken
		} else {
			this.encoding = encoding;
		}
		
		super.encoding = this.encoding;
		// The match ignores case against the lists built by initCharsetAliases; any other name
		// gives codePage 0, so printPaddingText treats each multi-byte character as 2 columns.
		if (shiftJisAliases.contains(encoding.toLowerCase())) {
			codePage = 932;
		} else if (utf8Aliases.contains(encoding.toLowerCase())) {
			codePage = 65001;
		} else {
			codePage = 0;
		}
		return 0;
	}
	
	/**
	 * sends data that can contain binary data
	 * @param data is the bulk of data to be printed
	 * @throws DeviceException
	 */
	public final int writeData(byte[] data) throws DeviceException {
		
		if (data == null)
			throw new DeviceException(1101);
        // Port result 1009 maps to 108, 1010 to 112 and anything else to 111.
        try {
            sendData(data);
        } catch (PortIoException e) {
            if (e.getResultCode() == 1009)
                throw new DeviceException(108);
            if (e.getResultCode() == 1010)
                throw new DeviceException(112);
            throw new DeviceException(111);
        }
		
		return 0;
	}
	
	/**
	 * reads data from the device 
	 * @param timeOut limits the number of milliseconds the printer is waited for to return data
	 * @return the received bytes
	 * @throws DeviceException
	 */
	@Override
	public final byte[] readData( int timeOut ) throws DeviceException {
		
		int size = 1024;
		int numOfReceiveData = 0;
		byte[] temp = new byte[size];
		byte[] rBuf = new byte[0];
		
		if (timeOut < 0) {
			throw new DeviceException(1101);
		}
		
		// A timeOut of 0 still allows one read attempt before the deadline check ends the loop.
		long waitTime = System.currentTimeMillis() + timeOut;
		while (true) {
			try {
                int bytesRead = connection.read(temp, size); 
				if (bytesRead > 0) {
					// Grows the result by copying on each read; reads of 1024 bytes and then 300
					// return 1324 bytes.
					byte[] n = new byte[(numOfReceiveData += bytesRead)];
					System.arraycopy(rBuf, 0, n, 0, rBuf.length);
					System.arraycopy(temp, 0, n, rBuf.length, bytesRead);
					rBuf = n;
				}
                // Stops after a short read, or after an empty read that follows received data; a
                // full 1024-byte read keeps polling.
                if (bytesRead > 0 && bytesRead < size || bytesRead == 0 && numOfReceiveData > 0) {
                    break;
                }

			} catch (PortIoException e) {
                if (e.getResultCode() == 1009)
                    throw new DeviceException(108);
                // Result 1010 is swallowed so polling continues until the deadline, while 1009 and
                // other codes abort.
                if (e.getResultCode() != 1010) {
                    throw new DeviceException(111);
                }
			}

			try {
				Thread.sleep(5);
			} catch (Exception ex) {
			}

			if (System.currentTimeMillis() >= waitTime)
				break;
		}
		
		return rBuf;
	}
	
	/**
	 * Initializes the printer state to factory default values
	 */
	public final void initPrinter() {
		ByteBuilder printBuffer = new ByteBuilder();
		printBuffer.append(commandSet.initializeCommand());
		sendWithoutWait(printBuffer.getBytes());
		// Resets the byte counter so it starts again from the freshly initialized printer.
		dataCounter = 0;
	}
	
	@Override
	public final void setPrintDensity(int pn) {
		
		// Only records the value; nothing is sent to the printer here.
		density = pn;
	}
	
	private void initCharsetAliases() {
	
		boolean shiftJisMapped = false;
		boolean utf8Mapped = false;
		
		Charset s;
		
		// The flags make each list fill only once, even if several charsets matched.
		Iterator iter = availableCharsets.values().iterator();
		while ( iter.hasNext() ) {
			s = (Charset) iter.next();
			if (!shiftJisMapped && s.name().toLowerCase().equals("shift_jis")) {
				Iterator aliasIter = s.aliases().iterator();
				while (aliasIter.hasNext()) {
					shiftJisAliases.add(((String) aliasIter.next()).toLowerCase());
				}
				shiftJisAliases.add(s.name().toLowerCase());
				shiftJisMapped = true;
			} else if (!utf8Mapped && s.name().toLowerCase().equals("utf-8")) {
				Iterator aliasIter = s.aliases().iterator();
				while (aliasIter.hasNext()) {
					utf8Aliases.add(((String) aliasIter.next()).toLowerCase());
				}
				utf8Aliases.add(s.name().toLowerCase());
				utf8Mapped = true;
			}
		}
	}
	
	/**
	 * send status request command to printer and get the status byte in return
	 */
	@SneakyThrows
	private int queryPrinterStatus() {
		
		// Sends an 11-byte request first, then collects the reply through receiveStatusByte.
		byte[] sendbuff = new byte[]{16,4,5,0,0,0,0,0,0,0,0};
		
		try{
			sendWithoutWait( sendbuff );
		} catch( DeviceException E ) {
			throw new Exception("Send Error");
		}
		
		byte[] status = receiveStatusByte();
		
		// Converts the signed byte to 0..255, so -112 becomes 144.
		int s = (int) status[0];
        if (s < 0)
            s = 256 + s;

        // Clears bit 0x80 whenever bit 0x10 or 0x20 is set, so 0xB0 becomes 0x30.
        if ((s & 0x30) != 0) {
        	s &= 0x7F;
        }
        return s;
	}
	
	@SneakyThrows
	private byte[] receiveStatusByte() { 
		byte[] sendbuff = new byte[]{16,04,05};
		
		byte[] readbuf = new byte[64];
		int length = readbuf.length;
		int len = 0;
		byte bb = 0x00;
		
		int k = 0;
		int n = 0;
		
		// Makes up to eight rounds. Each sends a 3-byte request and busy-polls transmit for up to
		// 2 seconds.
		for(int count=0; count<8; ++count){
			
			try{
				sendWithoutWait(sendbuff);
			} catch( DeviceException E ) {
				throw new Exception("Send Error");
			}
			
			long waitTime = System.currentTimeMillis() + 2000;
			
			while(true){
				
				try {
					len = connection.transmit( readbuf, length );
				} catch( PortIoException E ) {
					throw new Exception("Receive Error");
				}
				
				// status 1 byte receive
				if( len > 0 ){
					connection.dispatchStatus(readbuf, len);
					break;
				}
				
				if (System.currentTimeMillis() >= waitTime)
					break;
				
			}
			
			// a run of identical bytes counts as a single status byte
			if (len > 1) {
				// For example, 12 12 12 collapses to one byte, while mixed bytes keep len above 1
				// and reset the match tracking.
				for (k = 1; k < len; k++) {
					if (readbuf[0] != readbuf[k])
						break;
				}
				if (k == len)
					len = 1;
			}
			
			// stop once the same status byte has been read repeatedly
			if( len == 1 ){
				
				// Because bb starts at 0x00, a zero status ends the loop after two equal rounds
				// and any other value after three. A change of value resets len to 0.
				if(readbuf[0] == bb){
					++n;
					
					if(n>1) break;
				} else {
					n = 0;
					len = 0;
				}
				
				bb = readbuf[0];
			} else {
				bb = 0x00;
				n = 0;
			}
		}
		
		// Fails when the last round left no single accepted byte. @SneakyThrows lets this checked
		// Exception escape without being declared.
		if( len != 1 ){
			throw new Exception("Timeout");
			
		}
		
		byte[] st = new byte[1];
		st[0] = readbuf[0];
		
		return st;
	}
}
