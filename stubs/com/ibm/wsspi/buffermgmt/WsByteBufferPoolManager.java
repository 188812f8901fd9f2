// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.buffermgmt;

/** Hands out WsByteBuffers whose limit is the size asked for and whose position is 0. */
public interface WsByteBufferPoolManager {

    WsByteBuffer allocate(int size);

    WsByteBuffer allocateDirect(int size);
}
