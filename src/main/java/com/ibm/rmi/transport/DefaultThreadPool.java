package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;

import java.util.LinkedList;

/**
 * The default ThreadPool, sized by the com.ibm.CORBA.ThreadPool properties: threads are started
 * as work comes in, up to MaximumSize (past it only when IsGrowable); above MinimumSize a thread
 * idle for InactivityTimeout ms ends (a timeout of 0 or less keeps idle threads). Work that finds
 * no thread free waits in a queue. Threads are daemons.
 */
public class DefaultThreadPool implements ThreadPool
{
    private static final String CLASS = DefaultThreadPool.class.getName();

    private int minSize = 1;
    private int maxSize = Integer.MAX_VALUE;
    private long inactivityTimeout = 0;
    private boolean growable = false;
    private String threadPrefix = "WorkerThread";

    private final LinkedList queue = new LinkedList();
    private int threads = 0;
    private int idle = 0;
    /** Wake-ups handed to idle threads and not yet taken. */
    private int signals = 0;
    private int count = 0;
    private boolean cleaningUp = false;

    public void init(ORB orb)
    {
        // A negative minimum becomes 0, and the maximum is at least 1.
        minSize = Math.max(0, orb.getThreadPoolMinSize());
        maxSize = Math.max(1, orb.getThreadPoolMaxSize());
        inactivityTimeout = orb.getThreadPoolTimeOut();
        growable = orb.getThreadPoolIsGrowable();
        threadPrefix = "P=" + com.ibm.rmi.iiop.ORB.orbLoadTime + ":O=" + orb.thisInstanceNumber + ":WT=";
        Trc.info(this, CLASS, "init:46");
    }

    public synchronized void execute(Runnable work)
    {
        // New work cancels a cleanup in progress.
        cleaningUp = false;
        queue.addLast(work);
        // Notify only while some idle thread has no wake-up pending. With 2 idle threads and 2
        // signals, a third job starts a thread instead.
        if (idle > signals)
        {
            signals++;
            notify();
        }
        else if (threads < maxSize || growable)
        {
            startThread();
        }
    }

    /**
     * Idle threads end now, busy ones once the queue is empty.
     */
    public synchronized void cleanup()
    {
        cleaningUp = true;
        notifyAll();
    }

    private void startThread()
    {
        // Counted before the thread starts, so a concurrent execute sees it.
        threads++;
        Thread worker = new Thread(new Runnable() {
            public void run()
            {
                work();
            }
        }, threadPrefix + (count++));
        worker.setDaemon(true);
        worker.start();
    }

    private void work()
    {
        while (true)
        {
            Runnable next;
            synchronized (this)
            {
                // The queue is checked again after each wake, since another thread may have taken
                // the work.
                while (queue.isEmpty())
                {
                    // Cleanup ends a thread only when the queue is empty, so queued work is still
                    // run.
                    if (cleaningUp || !waitForWork())
                    {
                        threads--;
                        return;
                    }
                }
                next = (Runnable) queue.removeFirst();
            }
            try
            {
                next.run();
            }
            catch (ThreadDeath e)
            {
                synchronized (this)
                {
                    threads--;
                }
                throw e;
            }
            catch (Throwable t)
            {
                Trc.warn(t, " in pool work ", next, CLASS, "work:115");
            }
        }
    }

    /**
     * Waits idle for work (called holding the lock).
     *
     * @return false when the inactivity timeout expired and the pool has more than its minimum.
     */
    private boolean waitForWork()
    {
        idle++;
        try
        {
            // wait(0) waits without limit, so with no timeout only a notify wakes the thread.
            wait(inactivityTimeout > 0 ? inactivityTimeout : 0);
        }
        catch (InterruptedException e)
        {
            // keep serving; only the timeout or cleanup ends a pool thread
        }
        idle--;
        // A pending wake-up is used up and counts as work, even if the queue is already empty.
        if (signals > 0)
        {
            signals--;
            return true;
        }
        // A notifyAll or spurious wake with no signal returns true, and the caller's loop waits
        // again.
        return !(inactivityTimeout > 0 && queue.isEmpty() && threads > minSize);
    }

    public synchronized String toString()
    {
        return "DefaultThreadPool[min=" + minSize + ", max=" + maxSize + ", growable=" + growable
               + ", timeout=" + inactivityTimeout + ", threads=" + threads + ", idle=" + idle
               + ", queued=" + queue.size() + "]";
    }
}
