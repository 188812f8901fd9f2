// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Reads from a TCP connection into the buffers set on the context, from their positions up to
 * their limits; the caller flips them to take the data out.
 */
public interface TCPReadRequestContext {

    /**
     * Reads at least numBytes. With no buffers set, one buffer of the JIT allocate size (or of
     * numBytes, if larger) is allocated first and is what getBuffers gives afterwards.
     * @param forceQueue true to have the callback called on another thread even when the data is there
     * @param timeout milliseconds to wait for data; 0 or less waits without limit
     * @return the connection when the bytes were read at once (the callback is not called);
     *         null when the callback's complete or error will be called
     */
    VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout);

    void setBuffers(WsByteBuffer[] buffers);

    /** Sets the one buffer to read into (null: none). */
    void setBuffer(WsByteBuffer buffer);

    WsByteBuffer[] getBuffers();

    /** Size of the buffer a read allocates when no buffers are set. */
    void setJITAllocateSize(int size);
}
