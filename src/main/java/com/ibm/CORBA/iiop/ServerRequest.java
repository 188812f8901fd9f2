package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/**
 * An incoming request: the stream the skeleton reads from and the factory of its replies.
 */
public interface ServerRequest extends Request, ResponseHandler {
    /**
     * A NO_EXCEPTION reply whose header carries these service contexts.
     */
    ServerResponse createResponse(ServiceContext[] serviceContexts);

    ServerResponse createUserExceptionResponse();

    ServerResponse createSystemExceptionResponse(SystemException ex);

    ServerResponse createUnknownExceptionResponse(UnknownException ex);

    ServerResponse createDummyExceptionResponse(SystemException ex);

    /**
     * A LOCATION_FORWARD reply that sends the client on to the forward reference.
     */
    ServerResponse createLocationForward(IOR forward);

    /**
     * A NEEDS_ADDRESSING_MODE reply asking the client to resend using the given GIOP target
     * addressing disposition.
     */
    ServerResponse createNeedsAddressingMode(short addressingMode);
}
