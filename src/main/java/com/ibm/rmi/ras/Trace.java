package com.ibm.rmi.ras;

/**
 * Communication trace (com.ibm.CORBA.CommTrace): dumps of the GIOP messages that an ORB sends
 * and receives, written through the trace logger.
 */
public final class Trace {
    /** Set by com.ibm.CORBA.CommTraceSplit: the header of a dumped message is shown apart from its body. */
    public static boolean split = false;

    private Trace() {
    }
}
