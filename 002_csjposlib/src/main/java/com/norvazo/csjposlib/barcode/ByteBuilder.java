/*
 * Growable byte buffer used to assemble commands, frames and replies. The names of its methods are
 * the ones the callers use: append, appendAll, appendBytes and add add bytes at the end, appendFirst and
 * addBytes add the first len bytes of an array, and write is the same for command buffers.
 * Each call that adds bytes keeps them as one element of parts, so that a command written as a
 * placeholder can be replaced later (parts.set); getBytes joins the parts.
 */
package com.norvazo.csjposlib.barcode;

import java.util.Arrays;
import java.util.Vector;

public final class ByteBuilder
{
    private byte[] data = null;

    /**
     * The bytes of each call that added bytes, in order.
     */
    public final Vector<byte[]> parts = new Vector<byte[]>()
    {
        @Override
        public synchronized byte[] set(int index, byte[] part)
        {
            data = null;
            byte[] old = super.set(index, part);
            length += part.length - old.length;
            return old;
        }

        @Override
        public synchronized byte[] remove(int index)
        {
            data = null;
            byte[] old = super.remove(index);
            length -= old.length;
            return old;
        }
    };

    /**
     * Number of bytes held.
     */
    public int length = 0;

    public final void append(byte value)
    {
        append(new byte[] {value});
    }

    public final void append(byte[] bytes, int offset, int count)
    {
        if (bytes == null || count <= 0)
        {
            return;
        }
        this.parts.add(Arrays.copyOfRange(bytes, offset, offset + count));
        this.data = null;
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
        if (this.data == null)
        {
            int size = 0;
            for (byte[] part : this.parts)
            {
                size += part.length;
            }
            this.data = new byte[size];
            size = 0;
            for (byte[] part : this.parts)
            {
                System.arraycopy(part, 0, this.data, size, part.length);
                size += part.length;
            }
        }
        return this.data.clone();
    }

    public final int length()
    {
        return this.length;
    }
}
