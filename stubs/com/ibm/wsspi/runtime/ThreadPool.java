// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.runtime;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of daemon threads. A task is handed straight to an idle thread, or to a new
 * one while fewer than maxThreads exist; otherwise it is refused. Idle threads end after a minute.
 */
public class ThreadPool {

    private final String name;

    private final ThreadPoolExecutor executor;

    public ThreadPool(String name, int maxThreads) {
        this.name = name;
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(0, maxThreads, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
            Thread t = new Thread(r, name + " : " + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    /**
     * Runs the work on a pool thread.
     * @return 0 when the work was dispatched, -1 when the pool refused it (all threads busy)
     */
    public int execute(Runnable work) {
        try {
            executor.execute(work);
            return 0;
        } catch (RejectedExecutionException e) {
            return -1;
        }
    }

    public String toString() {
        return "ThreadPool[" + name + ", threads=" + executor.getPoolSize() + "/" + executor.getMaximumPoolSize() + "]";
    }
}
