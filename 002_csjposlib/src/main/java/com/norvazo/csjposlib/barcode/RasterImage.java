/*
 * Builds printable byte streams from a raster that MonoBitmap holds as width bytes per row. Each
 * public method may first crop the rows and turn them by 180 degrees, or pad them to an even width
 * or to at least 21 rows. It then places a header object's bytes before the rows, which an
 * inherited encoder turns into bytes. Every method returns an empty array when the raster is
 * invalid or when cropping would remove every column.
 */
package com.norvazo.csjposlib.barcode;

import java.util.Arrays;

public final class RasterImage
  extends MonoBitmap
{
  /**
   * Inversion runs only when invert is true, and only after the base constructor has stored the
   * data it works on.
   */
  public RasterImage(byte[] pixels, int width, int height, boolean invert)
  {
    super(pixels, width, height);
    if (invert) {
      super.invert();
    }
  }
  
  public final byte[] rotateAndCrop(boolean rotateAndCrop, int autoIncrements, int xl)
  {
    byte[] empty = new byte[0];
    int cropWidth = 0;
    int n = this.width;
    int m = this.height;
    byte[] bytes = this.data;
    if (rotateAndCrop)
    {
      // The crop width is how far the image, plus autoIncrements, reaches past xl. With width 400,
      // autoIncrements 20 and xl 384, cropWidth is 36 and n becomes 364 columns.
      if ((autoIncrements > 0) && (this.width + autoIncrements > xl)) {
        cropWidth = this.width + autoIncrements - xl;
      } else if (this.width > xl) {
        cropWidth = this.width - xl;
      }
      // Cropping as many columns as the image has, or more, leaves nothing to print, so an empty
      // array is returned.
      if (cropWidth >= this.width) {
        return empty;
      }
      n -= cropWidth;
    }
    int padding = n % 2;
    if (!isValid()) {
      return empty;
    }
    // Only these two autoIncrements values round an odd width up to even, so 363 columns become
    // 364. padding then stays 1.
    if (((rotateAndCrop) && (autoIncrements == -1)) || ((!rotateAndCrop) && (autoIncrements == -3))) {
      n += padding;
    }
    int column;
    if (rotateAndCrop)
    {
      // rotate by 180 degrees, keeping only the uncropped columns
      bytes = new byte[n * m];
      // Row 0, column 0 lands on the last byte of the buffer. When a padding column was added, the
      // first byte of each output row is never written and keeps the fill value 0.
      Arrays.fill(bytes, (byte)0);
      for (int row = 0; row < m; row++) {
        for (column = 0; column < this.width - cropWidth; column++) {
          bytes[(n - 1 + (m - 1 - row) * n - column)] = this.data[(this.width * row + column)];
        }
      }
    }
    else if (n > this.width)
    {
      // Reached only when n was padded. Each row is copied one byte to the right, so the first
      // byte of every row keeps the fill value -1.
      bytes = new byte[n * m];
      Arrays.fill(bytes, (byte)-1);
      for (int row = 0; row < m; row++) {
        for (column = 0; column < this.width; column++) {
          bytes[(n * row + padding + column)] = this.data[(this.width * row + column)];
        }
      }
    }
    // The header takes the final n and m, so it describes the cropped or padded size, not the
    // original one.
    byte[] header = new RasterHeader(n, m).header;
    byte[] body = encodeRows(bytes, n, m, false);
    byte[] result = new byte[header.length + body.length];
    // The null and length checks guard the copies. When header and body are both empty, the method
    // falls through to a new empty array.
    if (result.length > 0)
    {
      if ((header != null) && (header.length > 0)) {
        System.arraycopy(header, 0, result, 0, header.length);
      }
      if ((body != null) && (body.length > 0)) {
        System.arraycopy(body, 0, result, header.length, body.length);
      }
      return result;
    }
    return new byte[0];
  }
  
  public final byte[] toBytesWithHeader(int mode, boolean noMinHeight)
  {
    byte[] empty = new byte[0];
    int n = this.width;
    int m = this.height;
    byte[] bytes = this.data;
    if (!isValid()) {
      return empty;
    }
    // Unless noMinHeight is set, images shorter than 21 rows are extended. A 10-row image becomes
    // 21 rows: the original bytes are copied first, and rows 10 to 20 keep the fill value -1.
    if ((!noMinHeight) && (m < 21)) {
      m = 21;
    }
    if (m > this.height)
    {
      bytes = new byte[n * m];
      Arrays.fill(bytes, (byte)-1);
      System.arraycopy(this.data, 0, bytes, 0, n * this.height);
    }
    // noMinHeight and mode are passed to the header unchanged.
    byte[] header = new ImageModeHeader(noMinHeight, mode).header;
    byte[] body = encodeImageRows(bytes, n, m);
    byte[] result = new byte[header.length + body.length];
    if (result.length > 0)
    {
      if ((header != null) && (header.length > 0)) {
        System.arraycopy(header, 0, result, 0, header.length);
      }
      if ((body != null) && (body.length > 0)) {
        System.arraycopy(body, 0, result, header.length, body.length);
      }
      return result;
    }
    return new byte[0];
  }
  
  public final byte[] rotateAndCropFixed(boolean rotateAndCrop, int autoIncrements, int xl)
  {
    byte[] empty = new byte[0];
    int cropWidth = 0;
    int n = this.width;
    int m = this.height;
    byte[] bytes = this.data;
    if (!isValid()) {
      return empty;
    }
    // Unlike rotateAndCrop, this method always raises the height to at least 21 rows, and does so
    // before any cropping. The header at the end is always built from false and 99.
    if (m < 21) {
      m = 21;
    }
    if (m > this.height)
    {
      bytes = new byte[n * m];
      Arrays.fill(bytes, (byte)-1);
      System.arraycopy(this.data, 0, bytes, 0, n * this.height);
    }
    // The crop and padding rules are the same as in rotateAndCrop.
    if (rotateAndCrop)
    {
      if ((autoIncrements > 0) && (this.width + autoIncrements > xl)) {
        cropWidth = this.width + autoIncrements - xl;
      } else if (this.width > xl) {
        cropWidth = this.width - xl;
      }
      if (cropWidth >= this.width) {
        return empty;
      }
      n -= cropWidth;
    }
    int padding = n % 2;
    if (!isValid()) {
      return empty;
    }
    if (((rotateAndCrop) && (autoIncrements == -1)) || ((!rotateAndCrop) && (autoIncrements == -3))) {
      n += padding;
    }
    int column;
    if (rotateAndCrop)
    {
      // rotate by 180 degrees, keeping only the uncropped columns
      bytes = new byte[n * m];
      Arrays.fill(bytes, (byte)0);
      for (int row = 0; row < this.height; row++) {
        for (column = 0; column < this.width - cropWidth; column++) {
          bytes[(n - 1 + (m - 1 - row) * n - column)] = this.data[(this.width * row + column)];
        }
      }
    }
    else if (n > this.width)
    {
      bytes = new byte[n * m];
      Arrays.fill(bytes, (byte)-1);
      for (int row = 0; row < this.height; row++) {
        for (column = 0; column < this.width; column++) {
          bytes[(n * row + padding + column)] = this.data[(this.width * row + column)];
        }
      }
    }
    byte[] header = new ImageModeHeader(false, 99).header;
    byte[] body = encodeImageRows(bytes, n, m);
    byte[] result = new byte[header.length + body.length];
    if (result.length > 0)
    {
      if ((header != null) && (header.length > 0)) {
        System.arraycopy(header, 0, result, 0, header.length);
      }
      if ((body != null) && (body.length > 0)) {
        System.arraycopy(body, 0, result, header.length, body.length);
      }
      return result;
    }
    return new byte[0];
  }
}
