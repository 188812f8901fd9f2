package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * Serves the requests that arrive on server connections (the ORB).
 */
public interface RequestHandler
{
    /** Dispatches the request and returns its reply. */
    ServerResponse process(ServerRequest request);

    /**
     * Answers a LocateRequest.
     *
     * @return null when the object is here, else the IOR to forward to.
     * @throws org.omg.CORBA.OBJECT_NOT_EXIST when the object is unknown.
     */
    IOR locate(ObjectKey key);
}
