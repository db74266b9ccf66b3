/*
 * Settings and result of one printTextLocalFont call: the text is drawn with these values into
 * bitmap, which is then printed as an image. dpi is the printer's resolution (203 dots per inch,
 * as PrinterModel sets it), which turns the point size into pixels.
 */
package com.norvazo.csjposlib.graphics;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public final class LocalFontText
{
    public int alignment;
    public int pointSize;
    public int fontType;
    public int xMulti;
    public int yMulti;
    public int lineSpacing;
    public int dpi = 203;
    public Typeface typeface;
    public Bitmap bitmap;
}
