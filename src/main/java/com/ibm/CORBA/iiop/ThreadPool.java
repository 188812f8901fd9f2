package com.ibm.CORBA.iiop;

/**
 * Worker threads on which the ORB runs incoming requests.
 */
public interface ThreadPool extends Plugin
{
    /**
     * Runs the work on a pool thread, now or as soon as one is free.
     */
    void execute(Runnable work);

    /**
     * Lets the pool threads end once the work already handed in is done.
     */
    void cleanup();
}
