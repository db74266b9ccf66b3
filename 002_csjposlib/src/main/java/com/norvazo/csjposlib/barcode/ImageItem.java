/*
 * One image as PrinterSettings loads it and hands it on: to ReceiptBuilder for page mode and
 * rotated printing, and to PrinterModel, which keeps stored images by number.
 */
package com.norvazo.csjposlib.barcode;

public final class ImageItem
{
    /** True when the image is kept for the graphics commands (graphicsImage), else as image. */
    public boolean graphics;
    public BitmapConverter image;
    public RasterImage graphicsImage;
    /** Bytes per row and rows of the converted data. */
    public int width;
    public int height;
    /** Size of the image in dots. */
    public int dotWidth;
    public int dotHeight;
    /** -1 left, -2 center, -3 right, or the left position in dots. */
    public int alignment;
}
