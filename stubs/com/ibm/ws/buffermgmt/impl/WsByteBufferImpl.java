// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.nio.ByteBuffer;

/** WsByteBuffer over a java.nio.ByteBuffer. */
final class WsByteBufferImpl implements WsByteBuffer {

    private final ByteBuffer buf;

    private boolean released;

    WsByteBufferImpl(ByteBuffer buf) {
        this.buf = buf;
    }

    public int position() {
        return buf.position();
    }

    public WsByteBuffer position(int newPosition) {
        buf.position(newPosition);
        return this;
    }

    public int limit() {
        return buf.limit();
    }

    public WsByteBuffer limit(int newLimit) {
        buf.limit(newLimit);
        return this;
    }

    public int remaining() {
        return buf.remaining();
    }

    public byte get(int index) {
        return buf.get(index);
    }

    public WsByteBuffer get(byte[] dst, int offset, int length) {
        buf.get(dst, offset, length);
        return this;
    }

    public WsByteBuffer put(byte[] src, int offset, int length) {
        buf.put(src, offset, length);
        return this;
    }

    public WsByteBuffer slice() {
        return new WsByteBufferImpl(buf.slice());
    }

    public WsByteBuffer flip() {
        buf.flip();
        return this;
    }

    public synchronized void release() {
        released = true;
    }

    public String toString() {
        return "WsByteBuffer[pos=" + buf.position() + " lim=" + buf.limit() + " cap=" + buf.capacity()
            + (buf.isDirect() ? " direct" : "") + (released ? " released]" : "]");
    }
}
