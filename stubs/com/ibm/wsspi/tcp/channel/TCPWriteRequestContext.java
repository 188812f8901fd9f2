// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Writes the buffers set on the context, each from its position up to its limit (the positions
 * move to the limits). Writes on one context are made one after the other. A write blocks until
 * the socket has taken the bytes; the timeout is not applied to writes.
 */
public interface TCPWriteRequestContext {

    /**
     * Writes all the buffers (numBytes being at least what the caller needs written) and
     * returns the number of bytes written.
     */
    long write(long numBytes, int timeout) throws IOException;

    /**
     * Writes all the buffers.
     * @return the connection when written at once (the callback is not called); null when the
     *         callback's complete or error will be (or has been) called
     */
    VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout);

    WsByteBuffer[] getBuffers();

    void setBuffers(WsByteBuffer[] buffers);

    /** The first buffer, or null. */
    WsByteBuffer getBuffer();

    /** Sets the one buffer to write (null: none). */
    void setBuffer(WsByteBuffer buffer);
}
