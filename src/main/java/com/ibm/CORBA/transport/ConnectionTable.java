package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;

/**
 * The open connections of a transport, by key, so that requests to one target share a connection.
 */
public interface ConnectionTable
{
    /**
     * Makes conn the shared connection for key; getConnection returns it until it is removed.
     */
    void addConnection(ConnectionKey key, ORBConnection conn);

    /** The open connection for the key, or null. */
    ORBConnection getConnection(ConnectionKey key);

    /**
     * Removes by connection, not by key.
     */
    void removeConnection(ORBConnection conn);

    /** Closes idle connections once the table holds more than the ORB's high-water mark. */
    void checkConnectionTable();

    /**
     * Closes idle connections to free resources.
     *
     * @return true if some connection was closed.
     */
    boolean cleanUp();

    /** Closes every connection. */
    void shutdown();
}
