/*
 * Builds ESC/POS printer commands as byte arrays for the CommandSet interface and leaves sending
 * them to the caller; the class holds no fields. Several methods append a decimal number to a
 * String made from command bytes, so the parameter goes out as ASCII digit characters instead of a
 * raw byte. Range checks go through checkRange, which throws DeviceException 7001 naming the
 * parameter and its upper bound. Bitmaps are emitted either as one raster command or as 24-dot
 * column strips built by splitBitmapStrips.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the ESC/POS command set as per standards. 
 */

public final class EscPosCommands implements CommandSet {
    /**
     * A zero percentage is treated as a full cut. Values 1..99 append '1' and 100 appends '0'
     * after GS V, so cutPercent 50 gives 29, 86, 49. Negative values or values above 100 throw
     * 7001.
     */
    @Override
	public final byte[] getCutSequence( int cutPercent )
	    throws DeviceException {
		String cmd = new String( new byte[] { 29, 86 } );
		
		if ( cutPercent == 0 )
		    cutPercent = 100;
		
		if ( cutPercent > 0 && cutPercent < 100 )
		    cmd = cmd + "1";
		else if ( cutPercent == 100 )
	        cmd = cmd + "0";
		else
	        throw new DeviceException( 7001, 
	               "Cut value specified is incorrect\nValid values 1% to 100%" );
		return cmd.getBytes();
	}	
	
    /**
     * Unlike getCutSequence, this emits the raw function byte, 65 for 0 or 100 and 66 for 1..99,
     * followed by a 0 parameter. For example, cutPercent 0 gives 29, 86, 65, 0.
     */
    @Override
	public final byte[] getCutCommand( int cutPercent )
	    throws DeviceException {
		int type;
		
		if ( cutPercent == 0 || cutPercent == 100 )
		    type = 65;	// Full Cut
		else if ( cutPercent > 0 && cutPercent < 100 )
            type = 66;	// Partial Cut
        else
            throw new DeviceException( 7001, 
                "Cut value specified is incorrect\nValid values 1% to 100%" );

		return new byte[] { 29, 86, (byte)type, 0 };
	}

    /**
     * Rejects images wider than 8184 or taller than 2303 dots, then prefixes a GS v 0 header with
     * the byte width and the height as low/high pairs. The image bytes are copied unchanged, so
     * they must already be rows of width2 bytes.
     */
    @Override
	public final byte[] getRasterBitmap( byte[] image, int width, int height )
	    throws DeviceException {
		if ( width > 8184 || height > 2303 )
		    throw new DeviceException( 206, "Bitmap size is too big.", (byte) 0 );

		// Row width in bytes, rounded up to a 32-dot boundary. For width 100, (131 / 32) = 4, and
		// 4 << 2 gives 16 bytes, which is 128 dots.
		int width2 = ((width + 31) / 32) << 2;
		int widthL = width2 % 256;
		int widthH = width2 / 256;
		// For example, height 300 splits into a low byte of 44 and a high byte of 1.
		int heightL = height % 256;
		int heightH = height / 256;
		
		byte[] prefix = new byte[] { 29, 118, 48, 0, (byte)widthL,
		    (byte)widthH, (byte)heightL, (byte)heightH };

		byte[] command = new byte[prefix.length + image.length];
			
		int i = 0;
		for ( int j = 0; j < prefix.length; j++ )
		    command[i++] = prefix[j];
		
		for ( int j = 0; j < image.length; j++ )
		    command[i++] = image[j];
			
		return command;
	}

    /**
     * Emits one bit-image command per 24-dot strip: a 5-byte header whose nL/nH hold the column
     * count, then the strip bytes, then the 3-byte ESC J 0 command. The header and trailer account
     * for the 8 extra bytes per strip counted in streamSize.
     */
    @Override
	public final byte[] getBandedBitmap( byte[] image, int width, int height )
        throws DeviceException {
        List list = splitBitmapStrips( image, width, height );
        int streamSize = 0;
        
        for (int i = 0; i < list.size(); i ++) {
            byte[] source = (byte[]) list.get( i );
            streamSize += source.length + 8;
        }

        int j = 0;
        byte[] data = new byte[streamSize];
        
        for (int i = 0; i < list.size(); i ++) {
            byte[] source = (byte[]) list.get( i );
            // Each column takes 3 bytes. A 1800-byte strip therefore has 600 columns, giving nL 88
            // and nH 2.
            int value = source.length / 3;
            int nL = value % 256;
            int nH = value / 256;
            byte[] command = new byte[] { 27, 42, 33, (byte) nL, (byte) nH };
            byte[] power = new byte[] { 27, 74, 0 };

            for (int k = 0; k < command.length; k++)
                data[j++] = command[k];

            for (int k = 0; k < source.length; k++)
                data[j++] = source[k];

            for (int k = 0; k < power.length; k++)
                data[j++] = power[k];
        }

        return data;
    }

    /**
     * Turns row-major packed bits (width2 bytes per row, leftmost dot in the high bit) into strips
     * of 24 rows, with 3 bytes per column and the top row in the high bit of the first byte. Width
     * is capped at 1023 only after width2 is computed, so the source stride still follows the full
     * width. Any runtime failure becomes DeviceException 106.
     */
    private static List splitBitmapStrips( byte[] image,
        int width, int height ) 
	    throws DeviceException {
        int width2 = ((width + 31) / 32) << 2;
        int mask = 128;
        int strip = 24;
        List list = new ArrayList();
        
        try {
            if ( width > 1023 )
                width = 1023;
                
            int bSize = width * 3;
            
            // A final partial strip is still emitted at full size, and rows beyond height read as
            // zero bits.
            for ( int yBlk = 0; yBlk < height; yBlk += strip ) {
                byte[] buffer = new byte[bSize];
                
                for ( int x = 0; x < width; x++ ) {
                    // The mask restarts at the high bit each time x enters a new source byte.
                    if ( x % 8 == 0 )
                        mask = 128;
                    
                    int y = yBlk;
                    for ( int k = 0; k < 3; k++ ) {
                        int data = 0;
                        for ( int j = 7; j >= 0; j-- ) {
                            // For example, x 10, y 2 and width2 16 give index 1 + 32 = 33, read
                            // with mask 32.
                            int index = (int) (x / 8) + (width2 * y);
                            int n = 0;
                            
                            // Rows past height and bytes past the end of the image count as white.
                            if ( y < height && index < image.length )
                                n = (int) (0xff & image[index]) & mask;
                            
                            if ( n != 0 )
                                n = 1;
                
                            // Bit j counts down from 7, so the first of each group of 8 rows lands
                            // in the highest bit.
                            data += n << j;
                            
                            y++;
                        }
                
                        if ( x * 3 + k < bSize )
                            buffer[x * 3 + k] = (byte) data;
                    }
                    
                    mask >>= 1;	
                }
                
                list.add( buffer );
            }

            return list;
        } catch ( Exception e ) {
            throw new DeviceException( 106 );
        }
    }

    @Override
	public final byte[] getLineFeed( int lineCount ) 
	    throws DeviceException {
		// Accepts 0 to 255 lines for ESC d.
		checkRange( lineCount, 255, "Line feed value" );

		byte[] command = new byte[] { 27, 100, (byte) lineCount };

		return command;
	}
	
    @Override
	public final byte[] spacerBytes( int unitCount ) {
		byte[] command = new byte[] { 27, 74, (byte) unitCount };
		return command;
	}
	
    @Override
	public final byte[] initCommand() {
        return spacerBytes( 0 );
	}
	
    /**
     * The value is checked modulo 48, so 0..2, 48..50 and values such as 97 pass, while negatives
     * fail. The raw value follows ESC M, and an FS ( A sequence then carries 0 for fonts 0 and 48
     * and 2 for all others.
     */
    @Override
	public final byte[] getFontType( int fontType )
	    throws DeviceException {
	    checkRange( fontType % 48, 2, "Font type face values" );
	    
		int kanjiFont = 2;
		if (fontType == 0 || fontType == 48)
			kanjiFont = 0;
		
		byte[] command = new byte[] { 27, 77, (byte) fontType, 28, 40, 65, 2, 0, 48,
            (byte) kanjiFont };
		
		return command;
	}
	
	@Override
	public final byte[] getDoubleStrikeOn() {
		return new byte[] { 27, 71, 1 };
	}
	
	@Override
	public final byte[] getDoubleStrikeOff() {
		return new byte[] { 27, 71, 0 };
	}
	
    @Override
	public final byte[] getUnderlineOff() 
	    throws DeviceException {
		return getUnderline(0);
	}
	
    /**
     * Thickness modulo 48 is appended as an ASCII digit after both ESC - and FS -, so 1 and 49
     * both yield 27, 45, 49, 28, 45, 49.
     */
    @Override
	public final byte[] getUnderline(int thickness)
	    throws DeviceException {
		
	    checkRange( thickness % 48, 2, "Underline thickness" );
		    
		String command = 
		    ( new String( new byte[] { 27, 45 } ) ) + ( thickness % 48 );
		String command2 = 
		    ( new String( new byte[] { 28, 45 } ) ) + ( thickness % 48 );
		    
		return ( command + command2 ).getBytes();
	}
	
    @Override
	public final byte[] enableAlternateMode() {
		byte[] command = new byte[] { 29, 40, 78, 2, 0, 48, 50 };
		return command;
	}

    @Override
	public final byte[] getQrModel1() {
		byte[] command = new byte[] { 29, 40, 78, 2, 0, 48, 49 };
		return command;
	}
	
	@Override
	public final byte[] getInverseOn() {
		return new byte[] { 29, 66, 1 };
	}
	
	@Override
	public final byte[] getInverseOff() {
		return new byte[] { 29, 66, 0 };
	}
	
	/**
	 * Only the value 2 counts as on: bold sets bit 16 and underline sets bit 1 of the GS !
	 * parameter, so both together give 29, 33, 17.
	 */
	@Override
	public final byte[] getFontStyle( int isBold, int isUnderline ) {
        byte[] prefix = new byte[] { 29, 33, 0 };
        
        if( isBold == 2 )
            prefix[2] |= 16;
        
        if( isUnderline == 2 )
            prefix[2] |= 1;
       
		String command = new String( prefix );
		return command.getBytes();
	}
		
    /**
     * Scales are taken as 1-based: values above 0 are decremented, so 0 and 1 give the same
     * result, and each must then be 0..7. The horizontal scale goes into the high nibble and the
     * vertical scale into the low nibble, so horizontal 2 and vertical 3 give (1 << 4) | 2 = 18.
     */
    @Override
	public final byte[] setMargins( int horizontalScale,
	    int verticalScale ) throws DeviceException {
		if ( verticalScale > 0 )
			verticalScale--;
		
        if ( horizontalScale > 0 )
            horizontalScale--;
		
	    checkRange( horizontalScale, 7, "Horizontal Scale" );
	    checkRange( verticalScale, 7, "Vertical Scale" );
		
        Integer value1 = new Integer( horizontalScale << 4 );
        Integer value2 = new Integer( verticalScale );
        
        Integer value3 = new Integer( value1.byteValue() | value2.byteValue() );
        
        Byte desired = value3.byteValue();
        
        if ( desired < 0 || desired > 255 )
            throw new DeviceException( 7001,
                "Invalid scale value assigned" );
        
        return new String( new byte[] { 29, 33, desired } ).getBytes();
	}
	
    /**
     * Maps four cycle IDs to an ESC { digit followed by an ESC V digit: 1 gives 0,0; 257 gives
     * 0,1; 258 gives 1,1; 259 gives 1,0. Any other ID yields null rather than an exception.
     */
    @Override
	public final byte[] getRotation( int cycleID ) {
		String command = null;
		byte[] prefix = new byte[] { 27, 123 };
		byte[] prefix2 = new byte[] { 27, 86 };
		
		switch ( cycleID ) {
			case 1:
				command = new String( prefix ) + 0 
				    + new String( prefix2 ) + 0;
				break;
		
			case 257:
				command = new String( prefix ) + 0 
				    + new String( prefix2 ) + 1;
				break;

			case 258:
				command = new String( prefix ) + 1 
				    + new String( prefix2 ) + 1;
				break;

			case 259:
				command = new String( prefix ) + 1 
				    + new String( prefix2 ) + 0;
				break;
		}
		
		if ( command == null )
			return null;
		
		return command.getBytes();
	}
	
    @Override
	public final byte[] getAlignLeftCommand() {
		return buildAlignment(0);
	}
	
    @Override
	public final byte[] getAlignRightCommand() {
		return buildAlignment(2);
	}
	
    @Override
	public final byte[] getAlignCenterCommand() {
		return buildAlignment(1);
	}

	/**
	 * Appends n as an ASCII digit after ESC a: left is 0, center is 1 and right is 2. For example,
	 * center gives 27, 97, 49.
	 */
	private static byte[] buildAlignment( int n ) {
		byte[] port = new byte[] { 27, 97 };
		String command = new String( port ) + n;
		return command.getBytes();
	}
	
    /**
     * Both units are cast to bytes without checks, so only 0..255 are sent as given.
     */
    @Override
	public final byte[] getMotionUnits( int xMotionUnit, 
	    int yMotionUnit ) {
		byte[] command = new byte[] { 29, 80, (byte) xMotionUnit, 
		    (byte) yMotionUnit };
		return command;
	}
	
    @Override
	public final byte[] getLineSpacingCommand( int lineSpacing ) {
		byte[] command = new byte[] { 27, 51, (byte) lineSpacing };
		return command;
	}
	
    @Override
	public final byte[] getCodePage( int codePage ) {
		byte[] command = new byte[] { 28, 67, (byte) codePage };
		return command;
	}
	
	@Override
	public final byte[] getKanjiOn() {
		return new byte[] { 28, 38 };
	}

	/**
	 * The bounds are inclusive, from 0 to marker, and the message names marker as the highest
	 * valid value.
	 */
	private static void checkRange( int value, int marker, 
        String descriptor ) throws DeviceException {
	    if ( value < 0 || value > marker )
            throw new DeviceException( 7001,
                descriptor + " value specified is incorrect\nValid values 0<=n<=" +
                marker );
	}
	
    @Override
	public final byte[] getRightSpacing( int intSpacing )
	    throws DeviceException {
	    checkRange( intSpacing, 255, "Right Spacing" );

		byte[] command = new byte[] { 27, 32, (byte) intSpacing };
		
		return command;
	}
	
    /**
     * Type 1 returns FS p with size and a 0 byte. Any other type formats size as two ASCII digits
     * inside a GS ( L sequence, so size 5 becomes 48, 53.
     */
    @Override
	public final byte[] getQrCodeData( int size, int barcodeType ) {
	    if ( barcodeType == 1 )	{
	        byte[] command = new byte[] { 28, 112, (byte) size, 0 };
	        return command;
	    }

		byte[] dataBytes = null;
		try {
			dataBytes= String.format( "%02d", size ).getBytes( "US-ASCII" );
		} catch ( UnsupportedEncodingException e) {
			// Do nothing.
		}
	    
		byte[] command = new byte[] {
	        29, 40, 76, 6, 0, 48, 69, 
	        dataBytes[0], dataBytes[1], 1, 1 };
	    
		return command;
	}
	
	@Override
	public final byte[] getUpsideDownOn() {
		return new byte[] { 27, 123, 1 };
	}
	
	@Override
	public final byte[] getUpsideDownOff() {
		return new byte[] { 27, 123, 0 };
	}

	@Override
	public final byte[] getStatusRequest() {
		// A new array is built on each call, so the caller may modify it.
		byte[] buffer = new byte[] { 16, 20, 8, 1, 3, 20, 1,  6, 2, 8 };
		return buffer;
	}
	
	@Override
	public final byte[] getAutoStatusEnable() {
		return new byte[] { 29, 97, 15 };
    }
    
	/**
	 * Splits marginSize into low and high bytes after GS L, so 300 gives 44 and 1.
	 */
	@Override
    public final byte[] getPositionCommand( int marginSize ) {
        byte l1 =  (byte) (marginSize % 256);
        byte l2 = (byte) (marginSize / 256);
        return new byte[] { 29, 76, l1, l2 }; 
    }

	/**
	 * ESC @: initialises the printer (clears the print buffer and resets the modes).
	 */
	@Override
	public final byte[] initializeCommand() {
		return new byte[] { 27, 64 };
	}
}
