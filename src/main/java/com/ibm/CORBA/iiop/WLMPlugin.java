package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.SystemException;

/**
 * Workload-management plugin that a host server may hand in: it picks the target IOR of each
 * request. Absent, the ORB keeps it null.
 */
public interface WLMPlugin extends Plugin {
    /** @return true when the plugin takes charge of the delegate's targets. */
    boolean initialize(ClientDelegate delegate, IOR ior);

    /**
     * The IOR the next request on this delegate is sent to, given the current one.
     */
    IOR getNextTarget(ClientDelegate delegate, IOR ior);

    /** @return the IOR to retry on, or null to let the exception stand. */
    IOR handleRemoteException(ClientDelegate delegate, IOR ior, SystemException e);

    /**
     * Called once the invocation on the delegate has finished.
     */
    void postInvoke(ClientDelegate delegate, IOR ior);
}
