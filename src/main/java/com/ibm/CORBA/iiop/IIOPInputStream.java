package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * A stream over one received GIOP message.
 */
public interface IIOPInputStream {
    /** The connection the message came on; null for a stream built without one. */
    Connection getConnection();

    /**
     * The header of the message this stream reads.
     */
    Message getMessage();
}
