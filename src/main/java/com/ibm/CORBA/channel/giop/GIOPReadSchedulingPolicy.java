package com.ibm.CORBA.channel.giop;

/**
 * When the GIOP reader of a connection looks for the next message: EARLY hands further reading to
 * another thread as soon as a message is cut out, so the current thread can process it; LATE
 * reads on only after the message was processed.
 */
public enum GIOPReadSchedulingPolicy
{
    /**
     * Lets the messages of one connection be processed on several threads at once.
     */
    EARLY,
    LATE
}
