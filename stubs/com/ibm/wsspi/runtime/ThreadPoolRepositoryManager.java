// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.runtime;

/** Gives access to the one ThreadPoolRepository of the process. */
public final class ThreadPoolRepositoryManager {

    private static final ThreadPoolRepository REPOSITORY = new ThreadPoolRepository();

    private ThreadPoolRepositoryManager() {
    }

    public static ThreadPoolRepository getThreadPoolRepository() {
        return REPOSITORY;
    }
}
