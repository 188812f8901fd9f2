package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * A reply as the server builds it: the stream the skeleton marshals the results into.
 */
public interface ServerResponse extends Response {
    /** The exception of a SYSTEM_EXCEPTION reply, else null. */
    SystemException getSystemException();
}
