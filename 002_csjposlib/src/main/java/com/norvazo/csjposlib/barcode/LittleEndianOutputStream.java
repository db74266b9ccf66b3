/*
 * Byte stream that writes numbers least significant byte first, as BMP headers store them.
 */
package com.norvazo.csjposlib.barcode;

import java.io.ByteArrayOutputStream;

final class LittleEndianOutputStream extends ByteArrayOutputStream
{
    void writeValue(long value, int byteCount)
    {
        for (int i = 0; i < byteCount; i++) {
            write((int) (value >> (8 * i)) & 0xff);
        }
    }

    void writeDword(long value)
    {
        writeValue(value, 4);
    }
}
