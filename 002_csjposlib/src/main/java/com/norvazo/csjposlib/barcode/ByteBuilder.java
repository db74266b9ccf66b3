/*
 * Growable byte buffer used to assemble commands, frames and replies. The names of its methods are
 * the ones the callers use: append, appendAll, appendBytes and add add bytes at the end, appendFirst and
 * addBytes add the first len bytes of an array, and write is the same for command buffers.
 */
package com.norvazo.csjposlib.barcode;

import java.util.Arrays;

public final class ByteBuilder
{
    private byte[] data = new byte[64];

    /**
     * Number of bytes held.
     */
    public int length = 0;

    public final void append(byte value)
    {
        ensure(1);
        this.data[this.length++] = value;
    }

    public final void append(byte[] bytes, int offset, int count)
    {
        if (bytes == null || count <= 0)
        {
            return;
        }
        ensure(count);
        System.arraycopy(bytes, offset, this.data, this.length, count);
        this.length += count;
    }

    public final void append(byte[] bytes)
    {
        if (bytes != null)
        {
            append(bytes, 0, bytes.length);
        }
    }

    public final void appendAll(byte[] bytes)
    {
        append(bytes);
    }

    public final void appendBytes(byte[] bytes)
    {
        append(bytes);
    }

    public final void add(byte[] bytes)
    {
        append(bytes);
    }

    public final void write(byte[] bytes)
    {
        append(bytes);
    }

    public final void appendFirst(byte[] bytes, int count)
    {
        append(bytes, 0, count);
    }

    public final void addBytes(byte[] bytes, int count)
    {
        append(bytes, 0, count);
    }

    public final void write(byte[] bytes, int count)
    {
        append(bytes, 0, count);
    }

    public final byte[] getBytes()
    {
        return Arrays.copyOf(this.data, this.length);
    }

    public final int length()
    {
        return this.length;
    }

    private void ensure(int more)
    {
        if (this.length + more > this.data.length)
        {
            this.data = Arrays.copyOf(this.data, Math.max(this.data.length * 2, this.length + more));
        }
    }
}
