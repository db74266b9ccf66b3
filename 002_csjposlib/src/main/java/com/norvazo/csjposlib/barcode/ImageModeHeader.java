/*
 * ESC/POS header that goes before the Windows BMP RasterImage builds: GS D m fn a kc1 kc2 b c,
 * define Windows BMP graphics data as NV graphics (fn 67) or download graphics (fn 83) under the
 * key code of two digits ("01".."20" for stored images, "00" and "99" for one-off prints), in
 * multiple tone (b 52), colour 1.
 */
package com.norvazo.csjposlib.barcode;

final class ImageModeHeader
{
    final byte[] header;

    ImageModeHeader(boolean nv, int key)
    {
        header = new byte[]{29, 68, 48, (byte) (nv ? 67 : 83), 48, (byte) (key / 10 % 10 + 48), (byte) (key % 10 + 48),
                52, 49};
    }
}
