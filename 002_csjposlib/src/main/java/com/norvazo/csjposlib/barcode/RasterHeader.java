/*
 * ESC/POS header that goes before the 16-tone rows RasterImage packs two pixels a byte:
 * GS 8 L p1 p2 p3 p4 m fn=112 a=52 (multiple tone) bx by c xL xH yL yH, store graphics data
 * (raster format) in the print buffer. p counts the bytes after it, rows included.
 */
package com.norvazo.csjposlib.barcode;

final class RasterHeader
{
    final byte[] header;

    RasterHeader(int width, int height)
    {
        long size = 10L + (long) ((width + 1) / 2) * height;
        header = new byte[]{29, 56, 76, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24),
                48, 112, 52, 1, 1, 49, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)};
    }
}
