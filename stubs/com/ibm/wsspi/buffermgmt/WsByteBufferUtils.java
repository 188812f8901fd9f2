// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.buffermgmt;

/** Helpers over arrays of WsByteBuffers; null elements are passed over. */
public final class WsByteBufferUtils {

    private WsByteBufferUtils() {
    }

    /**
     * Copies bytes 0 up to limit of each buffer, one after the other, whatever the buffers'
     * positions; the positions are left as they were. A null array gives null.
     */
    public static byte[] asByteArray(WsByteBuffer[] buffers) {
        if (buffers == null) {
            return null;
        }
        int total = 0;
        for (WsByteBuffer b : buffers) {
            if (b != null) {
                total += b.limit();
            }
        }
        byte[] bytes = new byte[total];
        int at = 0;
        for (WsByteBuffer b : buffers) {
            if (b != null) {
                int pos = b.position();
                int len = b.limit();
                b.position(0);
                b.get(bytes, at, len);
                b.position(pos);
                at += len;
            }
        }
        return bytes;
    }

    /** Sum of remaining() over the buffers. */
    public static int lengthOf(WsByteBuffer[] buffers) {
        int total = 0;
        if (buffers != null) {
            for (WsByteBuffer b : buffers) {
                if (b != null) {
                    total += b.remaining();
                }
            }
        }
        return total;
    }

    /** Releases every buffer and empties the array's slots. */
    public static void releaseBufferArray(WsByteBuffer[] buffers) {
        if (buffers != null) {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i] != null) {
                    buffers[i].release();
                    buffers[i] = null;
                }
            }
        }
    }

    /** Flips every buffer from filling to draining. */
    public static void flip(WsByteBuffer[] buffers) {
        if (buffers != null) {
            for (WsByteBuffer b : buffers) {
                if (b != null) {
                    b.flip();
                }
            }
        }
    }

    /** A new array holding the buffers of first followed by those of second (null = none). */
    public static WsByteBuffer[] expandBufferArray(WsByteBuffer[] first, WsByteBuffer[] second) {
        int n1 = (first == null) ? 0 : first.length;
        int n2 = (second == null) ? 0 : second.length;
        WsByteBuffer[] result = new WsByteBuffer[n1 + n2];
        if (n1 > 0) {
            System.arraycopy(first, 0, result, 0, n1);
        }
        if (n2 > 0) {
            System.arraycopy(second, 0, result, n1, n2);
        }
        return result;
    }

    /** A new array holding the buffers of first followed by last. */
    public static WsByteBuffer[] expandBufferArray(WsByteBuffer[] first, WsByteBuffer last) {
        return expandBufferArray(first, new WsByteBuffer[] { last });
    }
}
