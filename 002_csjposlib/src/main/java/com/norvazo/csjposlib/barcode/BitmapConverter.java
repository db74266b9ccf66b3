/*
 * Turns an image from a file path, an encoded byte array or an Android Bitmap into printer dot
 * data. Each constructor scales the picture to maxWidth with its aspect ratio kept and flattens it
 * over white into a bottom-up 24-bit buffer whose rows are padded to four bytes. It then converts
 * that buffer once: to 8-bit grey if the greyscale flag is set, else to 1-bit rows by a fixed
 * luminance threshold or by 4x4 ordered dithering. The result is kept in printData, which
 * toRasterBytes, toColumnBytes, getColumnData and getStrips all read. The column forms are built
 * on first call, and all but the strips are cached.
 */
package com.norvazo.csjposlib.barcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;

import com.norvazo.csjposlib.error.DeviceException;

import java.util.ArrayList;
import java.util.List;

public final class BitmapConverter{
	
	/**
	 * Converted image with rows top to bottom. In 1-bit mode each dot is one bit, the leftmost dot
	 * sits in the high bit, 1 means black, and rows are padded to a multiple of 4 bytes. In
	 * greyscale mode each dot is one unpadded byte.
	 */
	private byte[] printData = null;
	/**
	 * Row pitch of printData in bytes, set only by dither, threshold and toGrayscale; the loaders
	 * declare a local with the same name that leaves this field untouched.
	 */
	private int rowBytes;
	private BitmapInfo info;
	/**
	 * Cache for toColumnBytes, filled on its first successful call.
	 */
	private byte[] monoData = null;
	/**
	 * Cache for getColumnData; stays null when the image exceeds that method's size limits.
	 */
	private byte[] columnData = null;
	/**
	 * Set from the binary argument; makes dither hand the work to threshold instead of dithering.
	 */
	private boolean threshold = false;
	private boolean grayscale = false;
	/**
	 * Scaled size copied from info after loading, returned by getDotWidth and getDotHeight.
	 */
	private int imageWidth;
	private int imageHeight;

	/**
	 * The three constructors differ only in the loader they call; the flags are assigned first
	 * because the loaders read them when they convert the image.
	 */
	public BitmapConverter(String path, int maxWidth, boolean binary, boolean greyscale) throws DeviceException{
		info = new BitmapInfo();
		threshold = binary;
		grayscale = greyscale;
		loadFile(path, maxWidth);
		imageWidth = info.width;
		imageHeight = info.height;
	}

	public BitmapConverter(byte[] imageBuffer, int maxWidth, boolean binary, boolean greyscale) throws DeviceException{
		info = new BitmapInfo();
		threshold = binary;
		grayscale = greyscale;
		loadBytes(imageBuffer, maxWidth);
		imageWidth = info.width;
		imageHeight = info.height;
	}

	public BitmapConverter(Bitmap src, int maxWidth, boolean binary, boolean greyscale) throws DeviceException{
		info = new BitmapInfo();
		threshold = binary;
		grayscale = greyscale;
		loadBitmap(src, maxWidth);
		imageWidth = info.width;
		imageHeight = info.height;
	}
	
	/**
	 * Returns whatever form the constructor produced, packed 1-bit rows or greyscale bytes, with
	 * no copy made.
	 */
	public final byte[] toRasterBytes(){
		return printData;
	}

	/**
	 * Regroups the 1-bit rows into bytes that each hold 8 vertically stacked dots. For every dot
	 * column, all its 8-row blocks are written top to bottom before the next column, and the top
	 * dot goes in the high bit.
	 */
	public final byte[] toColumnBytes() throws DeviceException{
		if(monoData != null){
			return monoData;
		}else{
			try{
				// Example: a 20x10 image gives 3 bytes per row, 2 blocks of 8 rows and a pitch of
				// 4 bytes, so the output holds 3*2*8 = 48 bytes.
				int width = (info.width + 7) / 8;
				int height = (info.height + 7) / 8;
				int rpb = ((info.width + 31) / 32) << 2;
				byte[] mono = new byte[width * height << 3];
				
				int index = 0;
				for(int x = 0; x < width; x++){
					for(int h = 0; h < 8; h++){
						for(int y = 0; y < height; y++){
							String s = new String("");
							for(int i = 0; i < 8; i++){
								// Offset of row y*8+i, byte column x, in printData.
								int off = (y << 3);
			 		 			off *= rpb;
			 		 			int lines = (i * rpb);
			 		 			off += (x + lines);
								// Rows past the end of the data are skipped, so the bit string
								// comes out shorter and is padded with zeros below.
								if(printData.length <= off){
									continue;
								}
								int s16 = (int)printData[off] & 0xff;
		                        String s2 = Integer.toBinaryString(s16);
		                        String.format("%08d", Integer.valueOf(s2));
								int l = 0;
			 		 			// Picks the mask for dot h within the byte, 128 for the leftmost
			 		 			// down to 1 for the rightmost.
			 		 			if(h == 0)
			 		 				l = 128;
			 		 			if(h == 1)
			 		 				l = 64;
			 		 			if(h == 2)
			 		 				l = 32;
			 		 			if(h == 3)
			 		 				l = 16;
			 		 			if(h == 4)
			 		 				l = 8;
			 		 			if(h == 5)
			 		 				l = 4;
			 		 			if(h == 6)
			 		 				l = 2;
			 		 			if(h == 7)
			 		 				l = 1;
								if((s16 & l) == l){
									s += "1";
								}else{
									s += "0";
								}
							}

							// Missing rows become 0 bits at the low end, which prints as white
							// below the image.
							int length = s.length();
							for(int i = length; i < 8; i++){
								s += "0";
							}
							// The first row read becomes the high bit; for example "10000001"
							// parses to 129, stored as byte -127.
							mono[index] = (byte)Integer.parseInt(s, 2);
							index++;
						}
					}
				}
				monoData = mono;
			}catch(Exception e){
				e.printStackTrace();
				throw new DeviceException(106);
			}
		}

		return monoData;
	}

	/**
	 * Builds a column-major layout with h_coef bytes per dot column, where the column height is
	 * rounded up to a multiple of 32 rows. If printData is null, or the image is too large for the
	 * limits below, nothing is built and null is returned.
	 */
	public final byte[] getColumnData() throws DeviceException{
		if(columnData != null){
			return columnData;
		}else{
			byte[] bArray = null;
			int width = info.width;
			int height = info.height;
			int coef = 128;
			// Example: a height of 50 gives (50+31)/32 = 2, shifted to 8 bytes, which covers 64
			// rows.
			int h_coef = ((height + 31) / 32) << 2;
			int h_rpb = ((info.width + 31) / 32) << 2;
			int index = 0;
			int pixels = 0;
			
			try{
				if(printData != null){
					int w = (width + 8 - 1) / 8;
					int bsize = w * h_coef << 3;
					bArray = new byte[bsize];
					
					// Limits: at most 255 bytes per row, at most 48 bytes per column (384 rows),
					// and at most 1536 bytes of product.
					if(w <= 0xff && h_coef <= 48 && w * h_coef <= 1536){
						int i_s = 0;
						// coef is the bit mask for column c within its source byte and i_s is that
						// byte's index; both move one dot right per column.
						for(int c = 0; c < width; c++){
							int counter = 0;
							for(int i = 0; i < h_coef; i++){
								int roundH = 0;
								for(int k = 7; k >= 0; k--){
									// counter runs down the rows, eight per output byte; rows at
									// or past height add 0 bits.
									int idx = counter * h_rpb;
									idx += i_s;
									if(counter < height && idx < printData.length){
										pixels = (int)(printData[idx] & 0xff);
										int pixels2 = (pixels & coef);
										if(pixels2 != 0){
											pixels2 = 1;
										}
										roundH += (pixels2 << k);
									}
									counter++;
								}
								int idx = (c * h_coef) + i;
								if(idx < bsize){
									bArray[idx] = (byte)roundH;
								}
							}
							// After 8 columns the mask wraps from 1 back to 128 and the source
							// byte advances; for example, column 9 reads byte 1 with mask 64.
							coef /= 2;
							if(coef <= 0){
								coef = 128;
								i_s++;
							}
						}
						
						columnData = bArray;
					}
				}
			}
			catch(Exception e){
				throw new DeviceException(106);
			}
		}

		return columnData;
	}
	
	/**
	 * Builds a new list on every call rather than caching it.
	 */
	public final List getStrips() throws DeviceException{
		return buildStrips();
	}

	/**
	 * Decodes the file in two passes: bounds first so the target size can be computed, then the
	 * full image. Decode and scale failures raise DeviceException 207, running out of memory
	 * raises 206, and anything else raises 106.
	 */
	private void loadFile(String filename, int maxWidth) throws DeviceException{
		Bitmap output = null;
		Bitmap rtn = null;
		byte[] out = null;
		try{
			Options options = new Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
			// A negative size from the bounds pass means the decoder could not read the header.
			if(options.outWidth < 0 || options.outHeight < 0){
				throw new DeviceException(207, "unsupported format.", (byte) 0);
			}
			int newWidth = options.outWidth;
			int newHeight = options.outHeight;
			int small = options.outWidth;
			int large = options.outHeight;
			// The aspect ratio is kept by integer math: an 800x600 image with maxWidth 384 becomes
			// 384x288. A result of 0 rows is raised to 1, and maxWidth 0 or less keeps the
			// original size.
			if(maxWidth > 0){
				newHeight = newHeight * maxWidth / newWidth;
				newWidth = maxWidth;
				if(newHeight == 0){
					newHeight = 1;
				}
			}
			options.inJustDecodeBounds = false;
			// A sample size of 1 decodes at full resolution; all scaling is done by the matrix
			// below.
			options.inSampleSize = 1;
			output = BitmapFactory.decodeFile(filename, options);
			if(output == null){
				throw new DeviceException(207, "unsupported format.", (byte) 0);
			}
			int width = output.getWidth();
			int height = output.getHeight();
			float scaleWidth = (float)newWidth / width;
	        float scaleHeight = (float)newHeight / height;
	        Matrix matrix = new Matrix();
	        matrix.postScale(scaleWidth, scaleHeight);
	        // On OutOfMemoryError, one retry follows a gc request; a second failure reaches the
	        // outer handler and becomes error 206.
	        try{
	        	rtn = Bitmap.createBitmap(output, 0, 0, width, height, matrix, true);
	        }catch (OutOfMemoryError outerr) {
	            System.gc();
	            rtn = Bitmap.createBitmap(output, 0, 0, width, height, matrix, true);
	        }
			if(rtn == null){
				throw new DeviceException(207, "createBitmap errort.", (byte) 0);
			}else{
				width = rtn.getWidth();
				height = rtn.getHeight();

				info.width = width;
				info.height = height;
				info.bitsPerPixel = 24;
				
				// Row pitch for 24-bit pixels rounded up to 4 bytes; for example, a width of 10
				// needs 30 bytes and is padded to 32.
				int rowBytes = ((info.width * info.bitsPerPixel + 31) / 32) << 2; 
				out = new byte[rowBytes * info.height];
				
				int pixels[] = new int[width * height];
		        rtn.getPixels(pixels, 0, width, 0, 0, width, height);
		        
		        for(int y = 0; y < height; y++){
		            for(int x = 0; x < width; x++){
		                int color = pixels[x + y * width];
		                int a = color >>> 24;
		                int r = (color >> 16) & 0xff;
		                int g = (color >> 8) & 0xff;
		                int b = color & 0xff;
						int idx = 0;
						// Rows are stored bottom-up, and each pixel is written in the order blue,
						// green, red, so red ends up at offset +2.
						idx = (height - y - 1) * rowBytes;
						idx = idx + (x * 3);
						// Blends the pixel over white: alpha 0 gives 255, full alpha keeps the
						// channel, and alpha 128 on a 0 channel gives 127.
						out[idx++] = (byte)(255 - a + b * a/255);
						out[idx++] = (byte)(255 - a + g * a/255);
						out[idx] = (byte)(255 - a + r * a/255);
		            }
		        }


			}
		}catch(DeviceException e ){
			throw e;
		}catch(OutOfMemoryError me){
			throw new DeviceException(206,"Bitmap size is too big.", (byte) 0);
		}catch(Exception e){
			throw new DeviceException(106);
		}finally{
			// Both bitmaps are released here on every path, because only the byte buffer is needed
			// from this point on.
			if(output != null){
				output.recycle();
			}
			if(rtn != null){
				rtn.recycle();
			}
		}

		// The conversion runs after the bitmaps are released, so any failure in it is reported as
		// 106.
		try{
			if(!grayscale){
				printData =  dither(out, ((info.width * info.bitsPerPixel + 31) / 32) << 2);
			}else{
				printData =  toGrayscale(out, ((info.width * info.bitsPerPixel + 31) / 32) << 2);
			}
		}catch(DeviceException e){
			throw e;
		}catch(OutOfMemoryError oe){
			throw new DeviceException(106);		
		}catch(Exception e) {
			throw new DeviceException(106);
		}

	}
	
	/**
	 * Same steps and error codes as loadFile, but the image is decoded from buffer.
	 */
	private void loadBytes(byte[] buffer, int maxWidth) throws DeviceException{
		Bitmap output = null;
		Bitmap rtn = null;
		byte[] out = null;
		try{
			Options options = new Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
			if(options.outWidth < 0 || options.outHeight < 0){
				throw new DeviceException(207, "unsupported format.", (byte) 0);
			}
			int newWidth = options.outWidth;
			int newHeight = options.outHeight;
			int small = options.outWidth;
			int large = options.outHeight;
			if(maxWidth > 0){
				newHeight = newHeight * maxWidth / newWidth;
				newWidth = maxWidth;
				if(newHeight == 0){
					newHeight = 1;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			output = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
			if(output == null){
				throw new DeviceException(207, "unsupported format.", (byte) 0);
			}
			int width = output.getWidth();
			int height = output.getHeight();
			float scaleWidth = (float)newWidth / width;
	        float scaleHeight = (float)newHeight / height;
	        Matrix matrix = new Matrix();
	        matrix.postScale(scaleWidth, scaleHeight);
	        try{
	        	rtn = Bitmap.createBitmap(output, 0, 0, width, height, matrix, true);
	        }catch (OutOfMemoryError outerr) {
	            System.gc();
	            rtn = Bitmap.createBitmap(output, 0, 0, width, height, matrix, true);
	        }
			if(rtn == null){
				throw new DeviceException(207, "createBitmap errort.", (byte) 0);
			}else{
				width = rtn.getWidth();
				height = rtn.getHeight();

				info.width = width;
				info.height = height;
				info.bitsPerPixel = 24;
				
				int rowBytes = ((info.width * info.bitsPerPixel + 31) / 32) << 2; 
				out = new byte[rowBytes * info.height];
				
				int pixels[] = new int[width * height];
		        rtn.getPixels(pixels, 0, width, 0, 0, width, height);
		        
		        for(int y = 0; y < height; y++){
		            for(int x = 0; x < width; x++){
		                int color = pixels[x + y * width];
		                int a = color >>> 24;
		                int r = (color >> 16) & 0xff;
		                int g = (color >> 8) & 0xff;
		                int b = color & 0xff;
						int idx = 0;
						idx = (height - y - 1) * rowBytes;
						idx = idx + (x * 3);
						out[idx++] = (byte)(255 - a + b * a/255);
						out[idx++] = (byte)(255 - a + g * a/255);
						out[idx] = (byte)(255 - a + r * a/255);
		            }
		        }
		        


			}
		}catch(DeviceException e ){
			throw e;
		}catch(OutOfMemoryError me){
			throw new DeviceException(206,"Bitmap size is too big.", (byte) 0);
		}catch(Exception e){
			throw new DeviceException(106);
		}finally{
			if(output != null){
				output.recycle();
			}
			if(rtn != null){
				rtn.recycle();
			}
		}

		try{
			if(!grayscale){
				printData =  dither(out, ((info.width * info.bitsPerPixel + 31) / 32) << 2);
			}else{
				printData =  toGrayscale(out, ((info.width * info.bitsPerPixel + 31) / 32) << 2);
			}
		}catch(DeviceException e){
			throw e;
		}catch(OutOfMemoryError oe){
			throw new DeviceException(106);		
		}catch(Exception e){
			throw new DeviceException(106);
		}
		
	}

	/**
	 * Same steps as loadFile, starting from a bitmap the caller still owns, so only the scaled
	 * copy is recycled.
	 */
	private void loadBitmap(Bitmap bitmap, int maxWidth) throws DeviceException{
		byte[] out = null;
		Bitmap rtn = null;
		try{
			int newWidth = bitmap.getWidth();
			int newHeight = bitmap.getHeight();
			if(maxWidth > 0){
				newHeight = newHeight * maxWidth / newWidth;
				newWidth = maxWidth;
				if(newHeight == 0){
					newHeight = 1;
				}
			}
			
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
	        float scaleWidth = (float)newWidth / width;
	        float scaleHeight = (float)newHeight / height;
	        Matrix matrix = new Matrix();
	        matrix.postScale(scaleWidth, scaleHeight);
	        try{
	        	rtn = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	        }catch (OutOfMemoryError outerr) {
	            System.gc();
	            rtn = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	        }
			if(rtn == null){
				throw new DeviceException(207, "createBitmap errort.", (byte) 0);
			}else{
				width = rtn.getWidth();
				height = rtn.getHeight();

				info.width = width;
				info.height = height;
				info.bitsPerPixel = 24;
				
				int rowBytes = ((info.width * info.bitsPerPixel + 31) / 32) << 2; 
				out = new byte[rowBytes * info.height];
				
				
				int pixels[] = new int[width * height];
		        rtn.getPixels(pixels, 0, width, 0, 0, width, height);
		        
		        for(int y = 0; y < height; y++){
		            for(int x = 0; x < width; x++){
		                int color = pixels[x + y * width];
		                int a = color >>> 24;
		                int r = (color >> 16) & 0xff;
		                int g = (color >> 8) & 0xff;
		                int b = color & 0xff;
						int idx = 0;
						idx = (height - y - 1) * rowBytes;
						idx = idx + (x * 3);
						out[idx++] = (byte)(255 - a + b * a/255);
						out[idx++] = (byte)(255 - a + g * a/255);
						out[idx] = (byte)(255 - a + r * a/255);
		            }
		        }
			}
		}catch(DeviceException e ){
			throw e;
		}catch(OutOfMemoryError me){
			throw new DeviceException(206,"Bitmap size is too big.", (byte) 0);
		}catch(Exception e){
			throw new DeviceException(106);
		}finally{
			// createBitmap may return the source object itself when nothing changes, and recycling
			// that would invalidate the caller's bitmap.
			if(rtn != null && !rtn.equals(bitmap)){
				rtn.recycle();
			}
		}

		try{
			if(!grayscale){
				printData =  dither(out, ((info.width * info.bitsPerPixel + 31) / 32) << 2);
			}else{
				printData =  toGrayscale(out, ((info.width * info.bitsPerPixel + 31) / 32) << 2);
			}
		}catch(DeviceException e){
			throw e;
		}catch(OutOfMemoryError oe){
			throw new DeviceException(106);		
		}catch(Exception e){
			throw new DeviceException(106);
		}
	}
	
	/**
	 * Cuts the 1-bit image into bands 24 rows high. Each band holds 3 bytes per dot column, with
	 * the top dot of each byte in its high bit. Example: a 384x50 image gives 3 strips of 1152
	 * bytes, and the last strip carries rows 48 and 49 with the rest zero.
	 */
	private List buildStrips()throws DeviceException{
		int width = info.width;
		int height = info.height;
		int rpb = (width + 32 - 1) / 32;
		rpb *= 4;
		int pixels = 0;
		int coef = 128;
		int idx = 0;
		int clipWidth = width;
		List entry = new ArrayList();

		if(printData == null){
			throw new DeviceException(106);
		}

		try{
			// strip buffer is limited to 2040 dots, wider columns are skipped by the bound check
			if(width > 2040){
				clipWidth = 2040;
			}
			int w = (clipWidth + 8 - 1) / 8; 
			// Strip size is 3 bytes for every column up to clipWidth, rounded up to 8 columns.
			int bsize = (w * 3) << 3;
			for(int k = 0; k < height; k += 24){
				byte[] strip = new byte[bsize];
				for(int i = 0; i < width; i++){
					int roundV = k;
					// The mask restarts at the high bit whenever the column enters a new source
					// byte.
					if(i % 8 == 0){
						coef = 128;
					}
					for(int j = 0; j < 3; j++){
						int roundH = 0;
						for(int h = 7; h >= 0; h--){
							// Source byte for row roundV and column i; rows past the image add 0
							// bits.
							idx = roundV * rpb;
							idx += (i / 8);
							if(roundV < height && idx < printData.length){
								pixels = (int)(printData[idx] & 0xff);
								int pixels2 = (pixels & coef);
								if(pixels2 != 0){
									pixels2 = 1;
								}
								roundH += (pixels2 << h);
							}
							roundV++;
						}
						idx = i * 3;
						idx += j;
						// Columns beyond the clipped width land past bsize and are dropped.
						if(idx < bsize){
							strip[idx] = (byte)roundH;
						}
					}
					coef /= 2;
				}
				entry.add(strip);
			}
			
			return entry;
		}catch(Exception e){
			throw new DeviceException(106);
		}
	}

	/**
	 * Dot size of the scaled image as recorded when the object was built.
	 */
	public final int getDotHeight(){
		return imageHeight;
	}

	public final int getDotWidth(){
		return imageWidth;
	}
	
	public final int getHeight(){
		return info.height;
	}

	/**
	 * Returns the row pitch in bytes of the converted data, not a width in dots: for example 48
	 * for a 384-dot image in 1-bit mode, or 384 in greyscale mode.
	 */
	public final int getWidth(){
		return rowBytes;
	}

	/*
	 * For convert to thermal
	 */

	private byte[] dither(byte[] input, int lineWidth) throws DeviceException {
		// Produces 1-bit rows top to bottom by ordered dithering on gamma-weighted luminance. The
		// loaders here always set 24 bits per pixel, so the 24-bit branch is the path they take.
		// An exception inside the loop stops the work and returns the output as far as it was
		// filled.
		int outputRowBytes = 0;
		int bytesPerPixel = 0;
		int Y = 0;
		int Cr = 0;
		int Cb = 0;
		int rowRemainder = 0;
		double lum = 0;
		byte[] output = null;
		
		if(threshold){
			return threshold(input, lineWidth);
		}

		bytesPerPixel = info.bitsPerPixel / 8;
		outputRowBytes = (info.width * info.bitsPerPixel / 8);
		// Padding bytes at the end of each source row; for a width of 10 this is 32 - 30 = 2.
		rowRemainder = lineWidth - outputRowBytes;

		switch (info.bitsPerPixel) {
		case 8:
		case 16:
		case 24:
		case 32:
			outputRowBytes = (info.width + 32 - 1) / 32 * 4;
			rowBytes = outputRowBytes;
			output = new byte[outputRowBytes * info.height];

			long source;
			int dest;
			byte g;

			int init[] = { 10, 4, 6, 8, 12, 0, 2, 14, 7, 9, 11, 5, 3, 15, 13, 1 };
			int row = 0;

			try {
				// Source row j-1 is read from the bottom-up buffer and written to output row
				// height-j, which turns the image upright.
				for (int j = 1; j <= info.height; j++) {
					dest = outputRowBytes * (info.height - j);
					source = lineWidth * (j - 1);
					long counter = 0;
					for (int i = 0; i < info.width; i += 8) { // Every 8 bits
						output[dest] = 0;
						for (int bit = 7; bit >= 0; bit--) {
							if (source >= lineWidth * j) {
								break;
							}
							g = 0;
							// Once counter has passed the real pixels, the pixel is taken as white
							// and source jumps over the padding, so the next bit hits the row-end
							// check and stops. Unfilled bits stay 0, which is white.
							if (rowRemainder != 0 && counter + rowRemainder >= lineWidth) {
								g = new Integer(0xff).byteValue();
								lum = 0xff;
								source += rowRemainder;
							} else {

								switch (info.bitsPerPixel) {
								case 8:
									g = new Integer(input[(int) source++]).byteValue();
									// 8-bit input is not supported
									throw new DeviceException(207, "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
								case 16:
									g = new Integer(input[(int) source++] | input[(int) source++]).byteValue();
									break;
								case 24:
									
									int Blue = (input[(int) source + 2] & 0xff);
									int Green = (input[(int) source + 1] & 0xff);
									int Red = (input[(int) source] & 0xff);

									// Converts each channel to linear light with gamma 2.2,
									// weights it with the larger factor on offset +2, which holds
									// red, and converts back. Pure green 255 gives about 218.
									lum = Math.pow((Math.pow(Blue, 2.2) * 0.222015
											+ Math.pow(Green, 2.2) * 0.706655
											+ Math.pow(Red, 2.2) * 0.071330), (1 / 2.2));
									source += 3;
									break;
								case 32:
									g = new Integer(input[(int) source++] | input[(int) source++]
											| input[(int) source++] | input[(int) source++])
											.byteValue();

									break;
								}
							}

							switch (info.bitsPerPixel) {
							case 24:
								int b;
								// ordered dithering with a 4x4 matrix
								if (((init[((info.height - j) % 4 << 2) + (i - (bit - 7)) % 4] << 4) + 0x8) > lum) {
									b = 1;
								} else {
									b = 0;
								}
								g = new Integer(b << bit).byteValue();
								break;
							default:
								if ((g & 0xff) < 0xe8) // 0xe8 is 232
									g = new Integer(1 << bit).byteValue();
								else
									g = 0;
								break;
							}

							output[dest] = new Integer(output[dest] | g).byteValue();
							counter += bytesPerPixel;
						}
						dest++;
					}
				}
			} catch (Exception e) {
			}
			break;
		default:
			rowBytes = 0;
			output = new byte[0];
			break;
		}

		return output;
	}

	// For convert to threshold
	private byte[] threshold(byte[] input, int lineWidth) {
		// Same row walk and padding handling as dither, but each dot is compared with one fixed
		// cut-off instead of a matrix. Any other bit depth gives an empty array with rowBytes set
		// to 0.
		int outputRowBytes = 0;
		int bytesPerPixel = 0;
		int Y = 0;
		int Cr = 0;
		int Cb = 0;
		int bit = 0;
		int lum = 0;
		byte[] output = null;

		bytesPerPixel = info.bitsPerPixel / 8;
		outputRowBytes = (info.width * info.bitsPerPixel / 8);
		int rowRemainder = lineWidth - outputRowBytes;

		switch (info.bitsPerPixel) {
		case 24:
			outputRowBytes = (info.width + 32 - 1) / 32 * 4;
			rowBytes = outputRowBytes;
			output = new byte[outputRowBytes * info.height];

			long source;
			int dest;
			byte g;

			int row = 0;

			try {
				for (int j = 1; j <= info.height; j++) {
					dest = outputRowBytes * (info.height - j);
					source = lineWidth * (j - 1);
					long counter = 0;
					for (int i = 0; i < info.width; i += 8) { 
						output[dest] = 0;
						for (int k = 7; k >= 0; k--) {
							if (source >= lineWidth * j) {
								break;
							}
							bit = 1;
							if (rowRemainder != 0 && counter + rowRemainder >= lineWidth) {
								g = new Integer(0xff).byteValue();
								// Padding pixels get the maximum weighted sum, which is always
								// above the cut-off, so they stay white.
								lum = 0xff * (299 + 589 + 114);
								source += rowRemainder;
							} else {
								int Blue = (input[(int) source + 2] & 0xff);
								int Green = (input[(int) source + 1] & 0xff);
								int Red = (input[(int) source] & 0xff);

								// The weights add up to 1002, so the sum runs from 0 to 255510.
								// The larger weight is applied to offset +2, which holds red.
								lum = (Blue * 299 + Green * 589 + Red * 114);

								g = (byte) bit;
								source += 3;
							}

							// 128000 sits at about 127.7 on a 0-255 scale: grey 127 sums to 127254
							// and prints black, while grey 128 sums to 128256 and stays white.
							if (lum < 128000) { // check if BLACK
								g = new Integer(1 << k).byteValue();
							} else
								g = 0;

							output[dest] = new Integer(output[dest] | g).byteValue();
							counter += bytesPerPixel;
						}
						dest++;
					}
				}
			} catch (Exception e) {
			}
			break;
		default:
			rowBytes = 0;
			output = new byte[0];
			break;
		}

		return output;
	}

	/**
	 * Writes one byte per dot, unpadded and flipped to top-down, with 0 for black and 255 for
	 * white, the reverse of the 1-bit sense. Offset +2, which holds red, gets the 0.2989 weight.
	 * rowBytes becomes the width in dots, and any bit depth other than 24 or 32 gives null.
	 */
	private byte[] toGrayscale(byte[] input, int lineWidth) {
		int outputRowBytes = 0;
		int Y = 0;
		int Cr = 0;
		int Cb = 0;
		int counter = 0;
		byte[] output = null;
		int row = 0;

		outputRowBytes = info.width;

		switch (info.bitsPerPixel) {
		case 32:
		case 24:
			output = new byte[outputRowBytes * info.height];
			int bppb = info.bitsPerPixel / 8;
			for (int j = 1; j <= info.height; j++) {
				long source = lineWidth * (j - 1);
				int dest = outputRowBytes * (info.height - j);
				for (int i = 0; i < info.width; i++) {
					int Blue = (input[(int) source + 2] & 0xff);
					int Green = (input[(int) source + 1] & 0xff);
					int Red = (input[(int) source] & 0xff);

					int lum = (int) (Blue * 0.298912f + Green * 0.586611f + Red * 0.114478f);
					output[dest + i] = (byte) lum;
					// Steps over one source pixel; padding at the row end is never read, because
					// each row starts again from lineWidth*(j-1).
					source += bppb;
				}

			}
			rowBytes = outputRowBytes;
			break;
		default:
			rowBytes = 0;
			output = null;
			break;
		}

		return output;
	}
}
