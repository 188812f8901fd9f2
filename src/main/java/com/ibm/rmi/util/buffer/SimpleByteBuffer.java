package com.ibm.rmi.util.buffer;

import com.ibm.CORBA.MinorCodes;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * A buffer of one fixed size: one GIOP fragment. The stream sends a fragment and resets the
 * buffer when it is full, so a write past the end is a marshalling error.
 */
public class SimpleByteBuffer extends ByteBuffer
{
    public SimpleByteBuffer(int size)
    {
        super(size);
    }

    protected void ensureSpace(int count)
    {
        // Checked before anything is copied, so an overflowing write changes nothing and the
        // request is reported as not sent (COMPLETED_NO).
        if (writeOffset + count > buf.length)
            throw new MARSHAL("Fragment buffer of " + buf.length + " bytes overflows at offset " + writeOffset
                    + " writing " + count + " bytes", MinorCodes.UNSPECIFIED_MARSHAL_57, CompletionStatus.COMPLETED_NO);
    }

    public int getAvailableSpace()
    {
        return buf.length - writeOffset;
    }
}
