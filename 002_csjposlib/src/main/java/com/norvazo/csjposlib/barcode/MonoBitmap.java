/*
 * Holds an 8-bit grayscale image, one byte per pixel stored row by row, and converts it for
 * printing. invert reduces the pixels in place to 16 levels with a 4x4 ordered dither. The static
 * encodeImageRows wraps pixel data in a 4-bit top-down BMP, using encodeRows to pack two pixels
 * per byte. The constructor copies the caller's array only when its size matches width times
 * height; otherwise the object stays empty and invert returns an error code instead of touching
 * the data.
 */
package com.norvazo.csjposlib.barcode;

public class MonoBitmap {
    protected byte[] data;
    protected int width;
    protected int height;

    /**
     * Mismatched input, such as 10 bytes for a 4x3 image, leaves an empty array and zero sizes
     * rather than throwing.
     */
    public MonoBitmap(byte[] data, int width, int height) {
        this.data = new byte[0];
        this.width = 0;
        this.height = 0;

        if (data != null && data.length > 0 && width > 0 && height > 0 && data.length == width * height) {
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
            this.width = width;
            this.height = height;
        }

    }

    /**
     * Rechecks the constructor's conditions, since the protected fields can be changed by
     * subclasses or classes in the same package.
     */
    protected final boolean isValid() {
        int width = this.width;
        int height = this.height;
        byte[] data = this.data;
        return data != null && data.length > 0 && width > 0 && height > 0 && data.length == width * height;
    }

    // Builds a 4-bit grayscale BMP: file/info header, 16-entry gray palette, then the pixel rows.
    // The negative height marks the image as stored top-down.
    protected static byte[] encodeImageRows(byte[] data, int width, int height) {
        byte[] packedData = encodeRows(data, width, height, true);
        int heightNeg = -height;
        int widthNeg = width;
        byte[] dataNeg = packedData;
        BmpHeader bitmapInfo = new BmpHeader();
        // 118 is the 14-byte file header plus the 40 bytes written from infoSize onward plus the
        // 64-byte palette, so the pixels start right after the palette.
        bitmapInfo.dataOffset = 118L;
        bitmapInfo.fileSize = bitmapInfo.dataOffset + dataNeg.length;
        bitmapInfo.width = widthNeg;
        bitmapInfo.height = heightNeg;
        bitmapInfo.bitCount = 4;
        bitmapInfo.imageSize = dataNeg.length;
        bitmapInfo.colorsUsed = 16L;
        bitmapInfo.colorsImportant = 16L;
        BmpHeader infoNeg = bitmapInfo;
        LittleEndianOutputStream bitmapHeader = new LittleEndianOutputStream();
        bitmapHeader.writeValue(infoNeg.type, 2);
        bitmapHeader.writeDword(infoNeg.fileSize);
        bitmapHeader.writeValue(0, 2);
        bitmapHeader.writeValue(0, 2);
        bitmapHeader.writeDword(infoNeg.dataOffset);
        bitmapHeader.writeDword(infoNeg.infoSize);
        bitmapHeader.writeDword(infoNeg.width);
        bitmapHeader.writeDword(infoNeg.height);
        bitmapHeader.writeValue(infoNeg.planes, 2);
        bitmapHeader.writeValue(infoNeg.bitCount, 2);
        // Compression field, written as zero.
        bitmapHeader.writeDword(0L);
        bitmapHeader.writeDword(infoNeg.imageSize);
        bitmapHeader.writeDword(infoNeg.xPelsPerMeter);
        bitmapHeader.writeDword(infoNeg.yPelsPerMeter);
        bitmapHeader.writeDword(infoNeg.colorsUsed);
        bitmapHeader.writeDword(infoNeg.colorsImportant);
        byte[] headerData = new byte[bitmapHeader.size()];
        System.arraycopy(bitmapHeader.toByteArray(), 0, headerData, 0, bitmapHeader.size());
        byte[] bmpData = headerData;
        byte[] palette = new byte[64];
        int paletteIndex = 0;

        int bmpSize;
        // Palette entry i is the gray i*16 in blue, green and red plus a zero byte. Entry 15 is
        // 255 instead, so the top level is full white; entry 8, for example, is 0x80.
        for(bmpSize = 0; bmpSize < 16; ++bmpSize) {
            byte intensity;
            if (bmpSize == 15) {
                intensity = -1;
            } else {
                intensity = (byte)(bmpSize << 4);
            }

            palette[paletteIndex++] = intensity;
            palette[paletteIndex++] = intensity;
            palette[paletteIndex++] = intensity;
            palette[paletteIndex++] = 0;
        }

        // The output is assembled as header, then palette, then packed rows, and its size is the
        // sum of the three parts.
        bmpSize = bmpData.length + palette.length + dataNeg.length;
        byte[] completeBmp = new byte[bmpSize];
        System.arraycopy(bmpData, 0, completeBmp, 0, bmpData.length);
        int bmpOffset = 0 + bmpData.length;
        System.arraycopy(palette, 0, completeBmp, bmpOffset, palette.length);
        bmpOffset += palette.length;
        System.arraycopy(dataNeg, 0, completeBmp, bmpOffset, dataNeg.length);
        return completeBmp;
    }

    // Packs two pixels per byte (high nibble first). With packIntoBytes the rows are padded to
    // 4 bytes and kept as is; otherwise the rows are unpadded and the gray levels are inverted.
    protected static byte[] encodeRows(byte[] data, int width, int height, boolean packIntoBytes) {
        // Worked sizes for width 5: halfWidth is 3 bytes, and paddedWidth is ((20 + 31) / 32) * 4
        // = 4 bytes, so each row fills whole 32-bit words.
        int halfWidth = (width + 1) / 2;
        int paddedWidth = ((width << 2) + 31) / 32 << 2;
        int rowSize = packIntoBytes ? paddedWidth : halfWidth;
        byte[] packedData = new byte[rowSize * height];
        int destOffset = 0;
        int srcOffset = 0;

        for(int y = 0; y < height; ++y) {
            int baseIndex = 0;

            for(int x = 0; x < width; ++x) {
                // Only the high nibble survives, so 0x35 becomes 0x30; in unpacked mode it is then
                // inverted to 240 - 0x30 = 0xC0.
                int pixel = data[srcOffset + x] & 240;
                if (x % 2 == 0) {
                    if (!packIntoBytes) {
                        pixel = 240 - pixel;
                    }

                    packedData[destOffset + baseIndex] = (byte)pixel;
                } else {
                    // Odd pixels go into the low nibble of the byte started by the even pixel. For
                    // an odd width the last byte's low nibble stays zero, and padding bytes stay
                    // zero because a new array starts zeroed.
                    if (packIntoBytes) {
                        pixel >>= 4;
                    } else {
                        pixel = 240 - pixel >> 4;
                    }

                    packedData[destOffset + baseIndex] = (byte)(packedData[destOffset + baseIndex] | pixel);
                    ++baseIndex;
                }
            }

            // Source rows are width bytes apart while destination rows are rowSize bytes apart, so
            // the padding is skipped over.
            srcOffset += width;
            destOffset += rowSize;
        }

        return packedData;
    }

    // Ordered dithering with the first 4x4 matrix, quantizing each pixel to 16 gray levels.
    public final int invert() {
        int height = this.height;
        int width = this.width;
        byte[] data = this.data;
        if (!this.isValid()) {
            // 1104 signals an empty or inconsistent image; the 0 returned below means the data
            // were rewritten.
            return 1104;
        } else {
            int heightCopy = height;
            int widthCopy = width;
            byte[] dataCopy = data;
            int dataIndex = 0;

            for(int y = 0; y < heightCopy; ++y) {
                for(int x = 0; x < widthCopy; ++x) {
                    byte originalPixel = dataCopy[dataIndex];
                    int pixelY = y;
                    int pixelX = x;
                    byte pixel = originalPixel;

                    byte[][] scalingFactors = new byte[][]{{0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5}, {11, 4, 6, 9, 12, 0, 2, 14, 7, 8, 10, 5, 3, 15, 13, 1}, {6, 7, 8, 9, 5, 0, 1, 10, 4, 3, 2, 11, 15, 14, 13, 12}};

                    // The threshold comes from the first matrix at position (y mod 4) * 4 + x mod
                    // 4, giving a value from 0 to 15.
                    int scale = scalingFactors[0][(pixelY % 4 << 2) + pixelX % 4];
                    // Maps the threshold 0..15 to an offset from -16 to 14. Pixel 100 at x 1, y 0
                    // gets threshold 8, offset 0, and becomes 96; at x 0, y 0 it gets offset -16
                    // and becomes 80.
                    int scaledValue = (scale << 1) - 16;
                    int combinedValue = (pixel & 0xff) + scaledValue;
                    int pixelValue;
                    if (combinedValue <= 0) {
                        pixelValue = 0;
                    } else if (255 <= combinedValue) {
                        pixelValue = 255;
                    } else {
                        // Keeps the high nibble as the level; level 240 is raised to 255 so the
                        // brightest band matches the clamped maximum.
                        int level = combinedValue & 240;
                        if (level != 240) {
                            pixelValue = level;
                        } else {
                            pixelValue = 255;
                        }
                    }

                    int targetByte = pixelValue;
                    dataCopy[dataIndex++] = (byte)targetByte;
                }
            }

            return 0;
        }
    }
}
