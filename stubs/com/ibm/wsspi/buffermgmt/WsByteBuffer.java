// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.buffermgmt;

/**
 * A byte buffer of the channel framework, over java.nio.ByteBuffer.
 */
public interface WsByteBuffer {
    int position();

    int limit();

    byte get(int index);
}
