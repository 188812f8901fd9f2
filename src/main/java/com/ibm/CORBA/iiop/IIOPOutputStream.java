package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * A stream that builds one GIOP message for a connection.
 */
public interface IIOPOutputStream {
    /**
     * The connection the message will be written to.
     */
    Connection getConnection();

    Message getMessage();
}
