// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;

import java.nio.ByteBuffer;

/**
 * The process-wide buffer manager. Each buffer gets storage of exactly the size asked for;
 * released storage is left to the garbage collector rather than kept for reuse, so a buffer
 * still read after release (or a slice of it) never sees another owner's bytes.
 */
public final class WsByteBufferPoolManagerImpl implements WsByteBufferPoolManager {

    private static final WsByteBufferPoolManagerImpl REF = new WsByteBufferPoolManagerImpl();

    private WsByteBufferPoolManagerImpl() {
    }

    public static WsByteBufferPoolManager getRef() {
        return REF;
    }

    public WsByteBuffer allocate(int size) {
        return new WsByteBufferImpl(ByteBuffer.allocate(size));
    }

    public WsByteBuffer allocateDirect(int size) {
        return new WsByteBufferImpl(ByteBuffer.allocateDirect(size));
    }
}
