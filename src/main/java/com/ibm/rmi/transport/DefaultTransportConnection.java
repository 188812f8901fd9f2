package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.TransportConnectionBase;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain TCP socket connection of the default transport.
 */
public class DefaultTransportConnection extends TransportConnectionBase
{
    /**
     * Client side: the connection is opened by connect().
     */
    public DefaultTransportConnection(ORBForTransports orbForTransports,
                                      ConnectionTable table,
                                      ConnectionKey key,
                                      ORBConnection conn,
                                      ReaderPool readerPool,
                                      Profile profile)
    {
        super(orbForTransports, table, key, conn, readerPool, profile);
    }

    /**
     * Server side, for an accepted socket: the connection is entered in the table and read at once
     * (unless setting it up failed, in which case the socket is already closed).
     */
    public DefaultTransportConnection(ConnectionTable table,
                                      Socket socket,
                                      ReaderPool readerPool,
                                      ORBForTransports orbForTransports)
    {
        super(table, socket, readerPool, orbForTransports);
        // A closed socket here means the base setup failed, so the connection is neither entered
        // in the table nor read.
        if (!socket.isClosed())
            activateServer();
    }

    public ConnectionKey createKey(String host, int port)
    {
        return new DefaultConnectionKey(host, port);
    }

    /**
     * An unbound socket connected within the connect timeout (0 = no timeout).
     */
    public Socket createSocket(String host, int port) throws Exception
    {
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(host, port), getConnectTimeout());
        }
        catch (Exception e)
        {
            // Closing the unconnected socket keeps a failed attempt from holding on to a socket;
            // the caught exception is rethrown unchanged.
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * A socket bound to the user's local host (system-chosen port), then connected.
     */
    public Socket createSocket(InetSocketAddress remote, InetSocketAddress local) throws Exception
    {
        Socket socket = new Socket();
        try
        {
            // Bind must come before connect, because connect binds an unbound socket itself and a
            // later bind would then fail.
            socket.bind(local);
            socket.connect(remote, getConnectTimeout());
        }
        catch (Exception e)
        {
            // Covers a failed bind as well as a failed connect, so the socket is closed in either
            // case.
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * The socket, for interceptors that look at the connection.
     */
    public Object getConnectionData()
    {
        return getSocket();
    }
}
