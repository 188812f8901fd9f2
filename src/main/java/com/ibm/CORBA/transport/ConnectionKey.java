package com.ibm.CORBA.transport;

/**
 * Key under which a ConnectionTable keeps a connection. Implementations define equals and
 * hashCode on the remote host and port.
 */
public interface ConnectionKey
{
    /**
     * Host and port are compared together; keys with equal values find the same connection.
     */
    String getHost();

    int getPort();
}
