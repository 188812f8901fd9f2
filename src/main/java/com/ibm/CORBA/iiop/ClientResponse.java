package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * A reply as the client reads it: the stream positioned at the reply body.
 */
public interface ClientResponse extends Response {
    /**
     * The system exception carried in the reply body.
     */
    SystemException getSystemException();

    /** The repository id of a user exception, without moving the read position. */
    String peekUserExceptionId();

    boolean read_boolean();

    org.omg.CORBA.Object read_Object();
}
