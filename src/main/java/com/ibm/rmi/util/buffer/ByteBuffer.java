package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.GIOPMessageContextBase;

import java.io.IOException;

/**
 * The byte store behind an output stream: bytes are appended at the write offset, and bytes
 * already written can be overwritten through a Position (chunk lengths, end tags, counts patched
 * after the fact). Subclasses decide what happens when the array is full.
 */
public abstract class ByteBuffer
{
    /**
     * Shared by every empty result, so all empty results are the same instance; it has no elements
     * to change.
     */
    public static final byte[] ZERO_BYTE_ARRAY = new byte[0];

    protected byte[] buf;

    /** Number of bytes written; the next byte goes to buf[writeOffset]. */
    protected int writeOffset = 0;

    protected ByteBuffer(int size)
    {
        buf = new byte[size];
    }

    /**
     * A place in the buffer, as an offset from its start. It stays valid while the buffer grows
     * and until the buffer is reset.
     */
    public static class Position
    {
        private final int offset;

        public Position(int offset)
        {
            this.offset = offset;
        }

        public int getOffset()
        {
            return offset;
        }

        public String toString()
        {
            return "Position[" + offset + "]";
        }
    }

    /** Makes room for count more bytes at the write offset, or fails. */
    protected abstract void ensureSpace(int count);

    /** Bytes that can still be appended before the buffer is full. */
    public abstract int getAvailableSpace();

    public int getWriteOffset()
    {
        return writeOffset;
    }

    /** Number of bytes written. */
    public int getSize()
    {
        return writeOffset;
    }

    public Position getWritePosition()
    {
        return new Position(writeOffset);
    }

    public void write(byte b)
    {
        ensureSpace(1);
        // ensureSpace runs before the store, so a buffer that refuses the space throws with the
        // byte and the offset unchanged.
        buf[writeOffset++] = b;
    }

    public void write(byte[] data, int offset, int length)
    {
        ensureSpace(length);
        System.arraycopy(data, offset, buf, writeOffset, length);
        writeOffset += length;
    }

    /** Writes b at target plus targetOffset, or appends it when target is null. */
    public void write(byte b, Position target, int targetOffset)
    {
        // A patch asks for no space and leaves the write offset alone, so the target plus offset
        // has to fall inside the bytes already written to be counted by getSize.
        if (target == null)
            write(b);
        else
            buf[target.getOffset() + targetOffset] = b;
    }

    /**
     * Writes length bytes of data at target plus targetOffset, over bytes already written, or
     * appends them when target is null.
     */
    public void write(byte[] data, int offset, int length, Position target, int targetOffset)
    {
        if (target == null)
            write(data, offset, length);
        else
            System.arraycopy(data, offset, buf, target.getOffset() + targetOffset, length);
    }

    /** Forgets the bytes written; the buffer starts again at offset 0. */
    public void reset()
    {
        writeOffset = 0;
    }

    public byte[] toByteArray()
    {
        // An empty buffer gives the shared empty array rather than allocating one.
        if (writeOffset == 0)
            return ZERO_BYTE_ARRAY;
        byte[] result = new byte[writeOffset];
        System.arraycopy(buf, 0, result, 0, writeOffset);
        return result;
    }

    /** The bytes from the position to the write offset; none for a null position. */
    public byte[] toByteArrayFrom(Position from)
    {
        // A position at or past the write offset gives no bytes instead of a negative length, as
        // for a position taken before a reset.
        if (from == null || from.getOffset() >= writeOffset)
            return ZERO_BYTE_ARRAY;
        int length = writeOffset - from.getOffset();
        byte[] result = new byte[length];
        System.arraycopy(buf, from.getOffset(), result, 0, length);
        return result;
    }

    /**
     * Writes the bytes to the stream; a CORBA stream gets them as octets (its write(int) would
     * write each byte as a long).
     */
    public void flushTo(java.io.OutputStream os) throws IOException
    {
        // The instanceof check sends CORBA streams through write_octet_array.
        if (os instanceof org.omg.CORBA.portable.OutputStream)
            flushTo((org.omg.CORBA.portable.OutputStream) os);
        else
            os.write(buf, 0, writeOffset);
    }

    public void flushTo(org.omg.CORBA.portable.OutputStream os)
    {
        os.write_octet_array(buf, 0, writeOffset);
    }

    /** Hands the bytes to a message context, which copies them into its own buffers. */
    public void flushTo(GIOPMessageContextBase context)
    {
        context.write(buf, 0, writeOffset);
    }

    /** Hex and character dump of the bytes written, 16 a line. */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(getClass().getName()).append(" size=").append(writeOffset);
        for (int i = 0; i < writeOffset; i += 16)
        {
            sb.append('\n');
            StringBuffer chars = new StringBuffer();
            for (int j = i; j < i + 16; j++)
            {
                if (j < writeOffset)
                {
                    // Masking turns the signed byte into 0..255, e.g. (byte) 0xF0 is -16 and
                    // prints as f0.
                    int v = buf[j] & 0xff;
                    // Pads to two hex digits, so every byte takes three characters.
                    if (v < 16)
                        sb.append('0');
                    sb.append(Integer.toHexString(v)).append(' ');
                    // Only printable ASCII is shown; other bytes appear as '.'.
                    chars.append(v >= 0x20 && v < 0x7f ? (char) v : '.');
                }
                else
                {
                    // Blanks for the missing bytes of a short last line keep its character column
                    // in line.
                    sb.append("   ");
                }
            }
            sb.append(chars);
        }
        return sb.toString();
    }
}
