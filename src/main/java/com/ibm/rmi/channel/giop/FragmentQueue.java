package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.LinkedList;

/**
 * A queue of fragments for a GIOP request.  Every method on this object is
 * synchronized because these methods can be called from multiple threads.
 */
final class FragmentQueue extends LinkedList {

  /**
   * The class cannot be serialized anyway, because writeReplace always throws.
   */
  @SuppressWarnings({ "unused" })
  private static final long serialVersionUID = 0L;
  public Object writeReplace() throws ObjectStreamException { throw new NotSerializableException(getClass().getName()); }

    private static final String CLASS = FragmentQueue.class.getName();

    /** Time in seconds to wait for the next fragment. */
    private static final int fragTimeout = 300;



    final int requestId;
    final byte msgType;

    /**
     * For error checking, we note when we've received the last fragment
     * in a series.
     */
    private boolean lastFragmentReceived = false;


    /**
     * requestId and msgType are fixed here and read without locking by the plugin that owns the
     * queue.
     */
    FragmentQueue(int requestId, byte msgType) {
        this.requestId = requestId;
        this.msgType = msgType;
    }

    /**
     * Called from the reading thread; notify wakes the single consumer blocked in getNextFragment.
     */
    synchronized void addNextFragment(WsByteBuffer[] buf) {
        Trc.info(  "Next fragment for ",
                                  GIOPUtil.messageTypeName(msgType),
                                  " message, request number ",
                                  Trc.str(requestId),
                                  Trc.hex(buf),
                                  CLASS,
                                  "addNextFragment:65");

        add(buf);
        // If we're waiting for the next buffer of a
        // fragmented message, wake up the waiter:
        notify();
    }

    synchronized void addLastFragment(WsByteBuffer[] buf) {

        // The flag is set before the buffer is queued, so a consumer woken by that add already
        // sees that the series is complete.
        lastFragmentReceived = true;
        addNextFragment(buf);
        Trc.info("Last fragment received.", CLASS, "addLastFragment:74");

    }

    /**
     * Blocks for up to fragTimeout seconds in total. For example, with 300 s it waits at most
     * 300000 ms, even across spurious wakeups or interrupts, because the remaining delay is
     * recomputed from a fixed deadline each time.
     */
    synchronized WsByteBuffer[] getNextFragment() {
        //
        // First look to see if
        // we already have the next
        // fragment in the queue:
        if (size() > 0)
            return (WsByteBuffer[]) removeFirst();
        //
        // If none left, wait for
        // further data up to fragTimeout seconds.
        long delay = fragTimeout * 1000L, now = System.currentTimeMillis(), expire = now + delay;
        while (delay > 0) {
            try {
                wait(delay);
                if (size() > 0) return (WsByteBuffer[]) removeFirst();
                delay = expire - System.currentTimeMillis();
            } catch (InterruptedException e) {
                //
                // Check for new data, otherwise
                // keep waiting for the remaining time.
                if (size() > 0) return (WsByteBuffer[]) removeFirst();
                // An interrupt does not end the wait; the interrupt status is dropped and the
                // thread keeps waiting until data arrives or the deadline passes.
                delay = expire - System.currentTimeMillis();
            }
        }
        //
        // If new data does not arrive,
        // throw a timeout exception:
        throw GIOPUtil.fragmentTimeoutException(requestId, msgType);
    }

    /**
     * If this is checked before addLastFragment has run, the result is false even when the queue
     * is empty.
     */
    synchronized boolean finished() {
        //
        // True when the last fragment
        // has been received and
        // the queue is empty.
        return lastFragmentReceived && isEmpty();
    }
}
