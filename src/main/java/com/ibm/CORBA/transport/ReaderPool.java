package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Plugin;

/**
 * Threads that read the messages arriving on connections.
 */
public interface ReaderPool extends Plugin
{
    /**
     * Starts reading the connection.
     *
     * @return a handle to give back to removeConnection.
     */
    Object addConnection(ORBConnection conn);

    /**
     * Stops reading the connection; its reader ends once the connection is closed.
     */
    void removeConnection(ORBConnection conn, Object handle);
}
