package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

/**
 * The ClientGIOP interface is the interface that is exposed to clients built
 * by Subcontracts.  It provided the service of converting an abstract
 * Subcontract request into a protocol-specific client request object.
 *
 */
public interface ClientGIOP {

    /**
     * This method creates a ClientRequest instance, and initializes it
     * with target, operation and oneway.
     * @param effectiveTarget The target IOR specified for the request.
     * @param operation The name of the operation being invoked.
     * @param oneway Specifies whether the invocation expects no reply.
     * @param target The object the operation is invoked on.
     * @param delegate The client delegate.
     * @return The ClientRequest instance of correct version.
     */
    public ClientRequest createRequest(com.ibm.CORBA.iiop.IOR effectiveTarget,
                                        String operation,
                                        boolean oneway,
                                        org.omg.CORBA.Object target,
                                        ClientDelegate delegate);

    /**
     * This method creates a ClientRequest instance, and initializes it
     * with target, operation and oneway, for a DII request.
     * @param effectiveTarget The target IOR specified for the request.
     * @param operation The name of the operation being invoked.
     * @param oneway Specifies whether the invocation expects no reply.
     * @param target The object the operation is invoked on.
     * @param delegate The client delegate.
     * @param diiRequest The DII request.
     * @return The ClientRequest instance of correct version.
     */
    public ClientRequest createRequest(com.ibm.CORBA.iiop.IOR effectiveTarget,
                                        String operation,
                                        boolean oneway,
                                        org.omg.CORBA.Object target,
                                        ClientDelegate delegate,
                                        Request diiRequest);

    /**
     * allocateRequestId returns a requestId not currently in use.  This
     * method may use a random number generator, or may be an increment
     * counter, etc.
     */
    public int allocateRequestId();

    /**
     * The locate operation performs the equivalent of a GIOP LocateRequest
     * to find the correct contact information for the target.
     * @param iorToLocate the IOR we already know about.
     * @return <code>IOR</code> containing forwarding information, if any
     */
    public com.ibm.CORBA.iiop.IOR locate(com.ibm.CORBA.iiop.IOR iorToLocate, ClientDelegate delegate);
}
