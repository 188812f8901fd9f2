package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

/**
 * The read side of a GIOP connection. It reads from the TCP connection below by itself and hands
 * whole messages up, so the TCP-style read requests of the layer above are refused.
 */
public abstract class GIOPReadContext implements TCPReadRequestContext, TCPReadCompletedCallback
{
    /**
     * The reader fills its own buffers and hands up whole messages, so a read driven by the caller
     * is refused.
     */
    public VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout)
    {
        throw new UnsupportedOperationException("read should not be called directly: GIOP messages are delivered whole");
    }

    /**
     * Buffers are chosen by the reader, so callers can neither set nor take them.
     */
    public void setBuffers(WsByteBuffer[] buffers)
    {
        throw new UnsupportedOperationException("setBuffers should not be called directly");
    }

    public void setBuffer(WsByteBuffer buffer)
    {
        throw new UnsupportedOperationException("setBuffer should not be called directly");
    }

    public WsByteBuffer[] getBuffers()
    {
        throw new UnsupportedOperationException("getBuffers should not be called directly");
    }

    /**
     * The allocation size likewise stays with the reader.
     */
    public void setJITAllocateSize(int size)
    {
        throw new UnsupportedOperationException("setJITAllocateSize should not be called directly");
    }
}
