package com.ibm.rmi.util.buffer;

/**
 * A buffer that grows as bytes are appended, for streams that are not fragmented. Growth keeps
 * the bytes at their offsets, so positions taken earlier stay valid.
 */
public class SequentialByteBuffer extends ByteBuffer
{
    private final int initialSize;

    public SequentialByteBuffer(int size)
    {
        // A size of zero or less becomes 1, since a negative size would fail array creation.
        super(size > 0 ? size : 1);
        initialSize = buf.length;
    }

    protected void ensureSpace(int count)
    {
        int needed = writeOffset + count;
        if (needed > buf.length)
        {
            // Doubles, or grows to exactly what is needed if that is larger: a full 64-byte array
            // taking 200 more bytes becomes max(128, 264) = 264.
            int newSize = Math.max(buf.length * 2, needed);
            byte[] grown = new byte[newSize];
            // Only the written bytes are copied, at the same offsets, so earlier positions still
            // point at the same data.
            System.arraycopy(buf, 0, grown, 0, writeOffset);
            buf = grown;
        }
    }

    /** There is no limit: the buffer grows. */
    public int getAvailableSpace()
    {
        return Integer.MAX_VALUE - writeOffset;
    }

    /** Also gives back an array that grew beyond the initial size. */
    public void reset()
    {
        super.reset();
        // Replacing the array drops its contents, which reset has already discarded.
        if (buf.length > initialSize)
            buf = new byte[initialSize];
    }
}
