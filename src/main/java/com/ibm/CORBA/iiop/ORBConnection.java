package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.TransportConnectionBase;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ORB (GIOP) side of one transport connection. A TransportConnection opens the socket and
 * hands the streams in; a ReaderPool thread then calls readMessage until it returns false.
 */
public interface ORBConnection
{
    /**
     * Gives the connection its streams, once the transport connection is established.
     */
    void setStreams(InputStream in, OutputStream out, TransportConnectionBase transportConnection);

    /**
     * Marks the connection as closed without touching the transport (it failed or is already gone)
     * and fails every request still waiting on it.
     */
    void abortConnection();

    /**
     * Reads one GIOP message and hands it on (replies to their waiters, requests to the ORB).
     *
     * @return false once the connection is closed and no more messages can be read.
     */
    boolean readMessage();

    /**
     * Closes the connection in an orderly way: a server side sends CloseConnection first.
     */
    void closeConnection();

    /**
     * Once this is true, readMessage returns false and the reader thread stops.
     */
    boolean isClosed();

    /**
     * True when no request is outstanding in either direction.
     */
    boolean isIdle();

    /**
     * Time in milliseconds of the last message read or written.
     */
    long getTimeStamp();
}
