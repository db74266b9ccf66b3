/*
 * Size and depth of the image BitmapConverter decodes.
 */
package com.norvazo.csjposlib.barcode;

final class BitmapInfo
{
    int width;
    int height;
    int bitsPerPixel;
}
