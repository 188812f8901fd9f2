/*
 * Creates and shares client socket connections and runs server listeners for the ORB. init runs
 * first and fetches the reader pool, the ORB-side connection factory, and the connection table
 * that getConnection, accept and shutdown use. getConnection registers a new connection in the
 * table under the table's lock and connects it outside that lock. listen binds a ServerSocket and
 * starts an accept thread that wraps each accepted socket in a DefaultTransportConnection.
 * shutdown closes the listeners, waits for their accept threads, and then closes the table's
 * connections.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.corba.ClientSubcontract;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * The default (pluggable) transport over java.net sockets. Client connections are shared per
 * remote host and port through the ConnectionTable. The server listener binds
 * com.ibm.CORBA.ListenerPort (0 = any free port) on com.ibm.CORBA.LocalHost when the user set it,
 * else on all local addresses, and a daemon thread accepts connections.
 */
public class DefaultTransport implements Transport
{
    private static final String CLASS = DefaultTransport.class.getName();

    private ORB orb;
    private ORBForTransports orbForTransports;
    private ReaderPool readerPool;
    private ConnectionTable table;
    /**
     * Volatile, so a value set by one thread is seen by others without locking.
     */
    private volatile Object transportData;

    /**
     * Every bound listener, including extra ones from createListener; guarded by this object's
     * lock.
     */
    private final List listeners = new ArrayList();
    /** Accept threads: a closed listener's port is free only once its blocked accept returned. */
    private final List acceptors = new ArrayList();
    /** The listener whose port goes into the server profile; null until initTransports. */
    private ServerSocket serverListener = null;

    public void init(ORB orb)
    {
        this.orb = orb;
        this.readerPool = orb.getReaderPool();
        this.orbForTransports = orb.getORBForTransports();
        this.table = ORB.createConnectionTable(orb, this);
    }

    /**
     * The open connection to the profile's host and port, or a new one, connected here. Other
     * threads asking for the same target meanwhile get the same connection, whose writes wait until
     * it is connected.
     */
    public ORBConnection getConnection(Profile profile, String operation, ClientSubcontract subcontract)
    {
        ConnectionKey key = new DefaultConnectionKey(profile.getHost(), profile.getPort());
        ORBConnection conn;
        DefaultTransportConnection toConnect = null;
        // The lookup and the add share the table's lock, so two threads asking for the same new
        // target cannot both create a connection for it.
        synchronized (table)
        {
            conn = table.getConnection(key);
            if (conn == null)
            {
                conn = orbForTransports.createORBConnection();
                toConnect = new DefaultTransportConnection(orbForTransports, table, key, conn, readerPool, profile);
                table.addConnection(key, conn);
            }
        }
        if (toConnect != null)
        {
            if (ORBRas.isTrcLogging)
                Trc.info("connecting to ", key, " for ", operation, CLASS, "getConnection:83");
            // Connecting happens outside the table's lock, so a slow connect does not block
            // lookups for other targets.
            toConnect.connect();
        }
        return conn;
    }

    public synchronized void initTransports()
    {
        // The main listener is bound only once; later calls return without binding again.
        if (serverListener == null)
            serverListener = listen(orb.getListenerPort());
    }

    public void createListener(int port)
    {
        // An extra listener: it is closed at shutdown, but its port does not go into the profile.
        listen(port);
    }

    public Profile getIIOPProfile()
    {
        // Binds the main listener on first use, so serverListener is not null below; with
        // ListenerPort 0, getLocalPort gives the port actually chosen.
        initTransports();
        return ORB.createProfile(orb, orb.getORBServerHost(), serverListener.getLocalPort());
    }

    public String getHostIPAddress(String host)
    {
        try
        {
            return InetAddress.getByName(host).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            // A host name that cannot be resolved surfaces as a CORBA INTERNAL exception, with the
            // lookup failure kept as its cause.
            INTERNAL ex = new INTERNAL(e.toString(), MinorCodes.GET_HOST_ADDR_FAILED, CompletionStatus.COMPLETED_MAYBE);
            ex.initCause(e);
            throw ex;
        }
    }

    public String getLocalHost()
    {
        return orb.getLocalHost();
    }

    public Object getTransportData()
    {
        return transportData;
    }

    public void setTransportData(Object data)
    {
        transportData = data;
    }

    /**
     * Closes the listeners, then every connection (server connections send CloseConnection).
     */
    public void shutdown()
    {
        List toClose;
        List toJoin;
        synchronized (this)
        {
            // The lists are copied and cleared under the lock, and the sockets are closed outside
            // it.
            toClose = new ArrayList(listeners);
            listeners.clear();
            toJoin = new ArrayList(acceptors);
            acceptors.clear();
        }
        for (Iterator it = toClose.iterator(); it.hasNext();)
        {
            try
            {
                ((ServerSocket) it.next()).close();
            }
            catch (IOException e)
            {
                Trc.info(e, CLASS, "shutdown:151");
            }
        }
        // Closing a listener makes its blocked accept fail, so its accept thread ends; each thread
        // is waited for at most 2000 ms.
        for (Iterator it = toJoin.iterator(); it.hasNext();)
        {
            try
            {
                ((Thread) it.next()).join(2000);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller and stops waiting for the remaining
                // threads.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // table is null when init never ran.
        if (table != null)
            table.shutdown();
    }

    /**
     * Binds a listener and starts its accept thread.
     */
    private ServerSocket listen(int port)
    {
        final ServerSocket listener;
        try
        {
            String host = orb.getUserSpecifiedLocalHost();
            // With no configured host the address is null, which binds the wildcard address, that
            // is, all local interfaces.
            InetAddress bindAddress = (host == null || host.length() == 0) ? null : InetAddress.getByName(host);
            listener = new ServerSocket();
            // Address reuse must be set before bind to take effect; it lets a restarted listener
            // rebind a port still held by old connections in TIME_WAIT.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(bindAddress, port), orb.getSocketQueueDepth());
        }
        catch (IOException e)
        {
            Trc.ffdc(e, CLASS, "listen:172");
            INTERNAL ex = new INTERNAL("Cannot listen on port " + port + ": " + e, MinorCodes.CREATE_LISTENER_FAILED,
                                       CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
        synchronized (this)
        {
            listeners.add(listener);
        }
        // The thread name ends with the bound port, which differs from the requested port when 0
        // was asked for.
        Thread acceptor = new Thread(new Runnable() {
            public void run()
            {
                accept(listener);
            }
        }, "P=" + com.ibm.rmi.iiop.ORB.orbLoadTime + ":O=" + orb.thisInstanceNumber + ":LT=" + listener.getLocalPort());
        acceptor.setDaemon(true);
        synchronized (this)
        {
            acceptors.add(acceptor);
        }
        acceptor.start();
        Trc.info("listening on ", listener, CLASS, "listen:190");
        return listener;
    }

    private void accept(ServerSocket listener)
    {
        while (!listener.isClosed())
        {
            Socket socket;
            try
            {
                socket = listener.accept();
            }
            catch (IOException e)
            {
                // An exception after shutdown has closed the listener is expected and not
                // reported; in either case the accept thread ends.
                if (!listener.isClosed())
                    Trc.warn(e, CLASS, "accept:205");
                return;
            }
            try
            {
                // Disables Nagle's algorithm so that small GIOP messages go out without delay.
                socket.setTcpNoDelay(true);
                new DefaultTransportConnection(table, socket, readerPool, orbForTransports);
            }
            catch (Exception e)
            {
                // A failure while setting up one socket closes only that socket; the loop goes on
                // accepting.
                Trc.ffdc(e, CLASS, "accept:214");
                try
                {
                    socket.close();
                }
                catch (IOException e2)
                {
                    Trc.info(e2, CLASS, "accept:220");
                }
            }
        }
    }

    public String toString()
    {
        return "DefaultTransport[listener=" + (serverListener == null ? "none" : serverListener.getLocalSocketAddress()) + "]";
    }
}
