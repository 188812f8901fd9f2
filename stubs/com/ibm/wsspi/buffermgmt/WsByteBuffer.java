// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.buffermgmt;

/**
 * A byte buffer handed out by the buffer pool manager, with the position / limit
 * semantics of java.nio.ByteBuffer. Give it back with release() when done.
 */
public interface WsByteBuffer {

    int position();

    WsByteBuffer position(int newPosition);

    int limit();

    WsByteBuffer limit(int newLimit);

    int remaining();

    /** Absolute read; the position does not move. */
    byte get(int index);

    /** Relative bulk read of length bytes into dst[offset..]. */
    WsByteBuffer get(byte[] dst, int offset, int length);

    /** Relative bulk write of length bytes from src[offset..]. */
    WsByteBuffer put(byte[] src, int offset, int length);

    /** A new buffer sharing the bytes from position to limit of this one. */
    WsByteBuffer slice();

    WsByteBuffer flip();

    /** Gives the buffer back; releasing twice has no further effect. */
    void release();
}
