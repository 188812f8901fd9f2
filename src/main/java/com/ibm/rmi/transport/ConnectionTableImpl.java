/*
 * Keeps the default transport's open connections, one per key, and trims idle ones when the table
 * grows too large. Two maps are kept in step: byKey finds the connection for a target, and keyOf
 * maps each connection back to its key. keyOf is also the set that is counted and scanned for
 * cleanup. Lookups, adds and removes take the table's lock. cleanUp and shutdown gather their
 * candidates under the lock but close connections outside it, then call removeConnection for each.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The connections of the default transport, by key. Past the ORB's high-water mark
 * (com.ibm.CORBA.MaxOpenConnections) idle connections are closed, least recently used first,
 * down to the low-water mark.
 */
public class ConnectionTableImpl implements ConnectionTable
{
    private static final String CLASS = ConnectionTableImpl.class.getName();

    private final ORB orb;
    private final Transport transport;
    private final Map byKey = new HashMap();
    /**
     * An identity map, so a connection is found by reference whatever ORBConnection's equals does.
     */
    private final Map keyOf = new IdentityHashMap();
    /** The connection added last: a new server connection has read nothing yet but is not idle. */
    private ORBConnection lastAdded = null;

    public ConnectionTableImpl(ORB orb, Transport transport)
    {
        this.orb = orb;
        this.transport = transport;
    }

    public synchronized void addConnection(ConnectionKey key, ORBConnection conn)
    {
        // A second connection under the same key replaces the first in byKey, and the first is
        // dropped from keyOf, so it is no longer counted or cleaned up here.
        ORBConnection old = (ORBConnection) byKey.put(key, conn);
        if (old != null && old != conn)
            keyOf.remove(old);
        keyOf.put(conn, key);
        lastAdded = conn;
    }

    public synchronized ORBConnection getConnection(ConnectionKey key)
    {
        ORBConnection conn = (ORBConnection) byKey.get(key);
        // A closed connection is removed on lookup, so the caller gets null and creates a new one.
        if (conn != null && conn.isClosed())
        {
            byKey.remove(key);
            keyOf.remove(conn);
            conn = null;
        }
        return conn;
    }

    public synchronized void removeConnection(ORBConnection conn)
    {
        Object key = keyOf.remove(conn);
        // The byKey entry is removed only if it still holds this connection, so removing a
        // replaced connection does not drop its successor.
        if (key != null && byKey.get(key) == conn)
            byKey.remove(key);
        if (lastAdded == conn)
            lastAdded = null;
    }

    public void checkConnectionTable()
    {
        int size;
        synchronized (this)
        {
            size = keyOf.size();
        }
        // The size is read under the lock, but cleanUp runs outside it, so the count may change in
        // between.
        if (size > orb.getHighWaterMark())
            cleanUp();
    }

    /**
     * Closes idle connections, oldest first, until the table is down to the low-water mark; at
     * least one when any is idle. The connection added last is kept.
     */
    public boolean cleanUp()
    {
        List idle = new ArrayList();
        int excess;
        synchronized (this)
        {
            for (Iterator it = keyOf.keySet().iterator(); it.hasNext();)
            {
                ORBConnection conn = (ORBConnection) it.next();
                if (conn != lastAdded && conn.isIdle())
                    idle.add(conn);
            }
            // At least one connection is closed even at or below the low-water mark; for example,
            // 105 connections with a low-water mark of 80 give 25, while 50 connections give 1.
            excess = Math.max(1, keyOf.size() - orb.getLowWaterMark());
        }
        Collections.sort(idle, new Comparator() {
            public int compare(Object a, Object b)
            {
                long ta = ((ORBConnection) a).getTimeStamp();
                long tb = ((ORBConnection) b).getTimeStamp();
                // Compares rather than subtracts, so a large difference between timestamps cannot
                // overflow the int result.
                return ta < tb ? -1 : (ta == tb ? 0 : 1);
            }
        });
        int closed = 0;
        for (Iterator it = idle.iterator(); it.hasNext() && closed < excess;)
        {
            ORBConnection conn = (ORBConnection) it.next();
            Trc.info("closing idle ", conn, CLASS, "cleanUp:108");
            // Closing happens without the table's lock; removeConnection then takes the lock
            // again.
            conn.closeConnection();
            removeConnection(conn);
            closed++;
        }
        return closed > 0;
    }

    public void shutdown()
    {
        List all;
        synchronized (this)
        {
            // A snapshot, because removeConnection changes keyOf while this loop runs.
            all = new ArrayList(keyOf.keySet());
        }
        for (Iterator it = all.iterator(); it.hasNext();)
        {
            ORBConnection conn = (ORBConnection) it.next();
            conn.closeConnection();
            removeConnection(conn);
        }
    }

    public synchronized String toString()
    {
        return "ConnectionTableImpl[" + transport + ", " + byKey.keySet() + "]";
    }
}
