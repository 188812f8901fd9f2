// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The thread pools of the process, by name. */
public class ThreadPoolRepository {

    private final Map<String, ThreadPool> pools = new ConcurrentHashMap<String, ThreadPool>();

    ThreadPoolRepository() {
    }

    /** Enters the pool under its name, replacing any pool of that name. */
    public void addThreadPool(ThreadPool pool) {
        pools.put(pool.getName(), pool);
    }

    /** @return the pool of that name, or null when there is none */
    public ThreadPool getThreadPool(String name) {
        return pools.get(name);
    }
}
