package com.ibm.CORBA.iiop;

import org.omg.CORBA.Request;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Client side of a subcontract: the delegate of an object reference. It is bound to an IOR by
 * unmarshal and to an ORB by setOrb, and hands the IOR back by marshal.
 */
public interface ClientSubcontract {
    /** The IOR this delegate stands for. */
    IOR marshal();

    /** Binds the delegate to the IOR. */
    void unmarshal(IOR ior);

    /**
     * Binds only the ORB; the IOR comes from unmarshal or from setOrb(orb, ior).
     */
    void setOrb(ORB orb);

    /** unmarshal(ior), then setOrb(orb). */
    void setOrb(ORB orb, IOR ior);

    /** The IOR requests currently go to (after locates and forwards). */
    IOR locatedIOR();

    /**
     * A oneway request gets no reply; its invoke returns null.
     */
    ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneway);

    ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneway, Request request);

    /**
     * RemarshalException means the request must be built and sent again, which is the loop the
     * stubs run.
     */
    ClientResponse invoke(ClientRequest request) throws RemarshalException;

    boolean isClientCallback();

    /** The IOR of a client-callback object, addressed to the given local host and port. */
    IOR getCallbackIOR(String host, int port);
}
