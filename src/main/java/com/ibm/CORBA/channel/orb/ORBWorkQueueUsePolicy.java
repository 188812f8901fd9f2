package com.ibm.CORBA.channel.orb;

/**
 * Whether the ORB starts its own thread pool (work queue): ALWAYS, or NEVER when the channels
 * run the requests on their own threads.
 */
public enum ORBWorkQueueUsePolicy
{
    ALWAYS,
    /**
     * With NEVER, requests run on the channel threads that read them.
     */
    NEVER
}
