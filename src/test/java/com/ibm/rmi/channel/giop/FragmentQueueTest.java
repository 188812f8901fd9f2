/*
 * Checks FragmentQueue, which passes the fragment buffers of one message from a producer to a
 * consumer in the order they were added. The queue is finished only once the last fragment has
 * both been added and taken. A consumer asking for a fragment from an empty queue blocks until the
 * next one arrives.
 */
package com.ibm.rmi.channel.giop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.junit.Test;

public class FragmentQueueTest {
    private static WsByteBuffer[] fragment() {
        return new WsByteBuffer[] { WsByteBufferPoolManagerImpl.getRef().allocate(16) };
    }

    @Test
    public void fragmentsComeOutInOrderAndFinishAfterTheLastIsTaken() {
        FragmentQueue q = new FragmentQueue(7, (byte) 0);
        WsByteBuffer[] a = fragment(), b = fragment(), c = fragment();
        q.addNextFragment(a);
        q.addNextFragment(b);
        // Adding fragments alone does not finish the queue; the last one must be added with
        // addLastFragment.
        assertFalse(q.finished());
        q.addLastFragment(c);
        assertSame(a, q.getNextFragment());
        assertSame(b, q.getNextFragment());
        assertFalse(q.finished());
        assertSame(c, q.getNextFragment());
        assertTrue(q.finished());
    }

    @Test
    public void waitingReaderIsWokenByTheNextFragment() throws Exception {
        final FragmentQueue q = new FragmentQueue(8, (byte) 1);
        final WsByteBuffer[][] got = new WsByteBuffer[1][];
        Thread reader = new Thread(() -> got[0] = q.getNextFragment());
        reader.start();
        // 200 ms lets the reader reach getNextFragment; the thread still being alive shows it
        // blocks on the empty queue.
        Thread.sleep(200);
        assertTrue(reader.isAlive());
        WsByteBuffer[] next = fragment();
        q.addNextFragment(next);
        // Waits up to 5 s, so a reader that never wakes fails the next assertion instead of
        // hanging the test.
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertSame(next, got[0]);
    }
}
