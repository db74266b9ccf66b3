/*
 * Fields of a Windows BMP file header and info header (BITMAPFILEHEADER, BITMAPINFOHEADER), in the
 * order MonoBitmap writes them.
 */
package com.norvazo.csjposlib.barcode;

final class BmpHeader
{
    long type = 0x4D42; // "BM"
    long fileSize;
    long dataOffset;
    long infoSize = 40;
    long width;
    long height;
    long planes = 1;
    long bitCount;
    long imageSize;
    long xPelsPerMeter;
    long yPelsPerMeter;
    long colorsUsed;
    long colorsImportant;
}
