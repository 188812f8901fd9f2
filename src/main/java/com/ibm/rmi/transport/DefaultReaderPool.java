/*
 * Starts one daemon thread for each connection handed in; the thread calls readMessage until it
 * returns false. Live reader threads are tracked in a set guarded by the pool's lock. Each reader
 * removes itself from the set when its loop ends, whether by returning or by an exception.
 * removeConnection only forgets the handle that addConnection returned.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;

import java.util.HashSet;
import java.util.Set;

/**
 * The default ReaderPool: one daemon reader thread per connection, reading messages until the
 * connection closes.
 */
public class DefaultReaderPool implements ReaderPool
{
    private static final String CLASS = DefaultReaderPool.class.getName();

    private String threadPrefix = "ReaderThread";
    private int count = 0;
    private final Set readers = new HashSet();

    public void init(ORB orb)
    {
        // Readers started after this have names carrying the load time and the ORB instance number
        // instead of the plain default prefix.
        threadPrefix = "P=" + com.ibm.rmi.iiop.ORB.orbLoadTime + ":O=" + orb.thisInstanceNumber + ":RT=";
    }

    /**
     * @return the reader thread.
     */
    public Object addConnection(final ORBConnection conn)
    {
        Thread reader;
        synchronized (this)
        {
            reader = new Thread(new Runnable() {
                public void run()
                {
                    try
                    {
                        while (conn.readMessage())
                            ;
                    }
                    finally
                    {
                        synchronized (DefaultReaderPool.this)
                        {
                            readers.remove(Thread.currentThread());
                        }
                    }
                }
            }, threadPrefix + (count++));
            reader.setDaemon(true);
            readers.add(reader);
        }
        Trc.info("reader ", reader.getName(), " for ", conn, CLASS, "addConnection:57");
        // Started outside the lock, so a reader that ends at once can still take the lock to
        // remove itself.
        reader.start();
        return reader;
    }

    /**
     * The reader ends by itself when the connection's socket closes; it is only forgotten here.
     */
    public synchronized void removeConnection(ORBConnection conn, Object handle)
    {
        if (handle != null)
            readers.remove(handle);
    }

    public synchronized String toString()
    {
        return "DefaultReaderPool[readers=" + readers.size() + "]";
    }
}
