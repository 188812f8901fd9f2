package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.io.IOException;

/**
 * What the ORB channel sees of one GIOP connection: the TCP view of it, plus whole GIOP messages
 * to write, fragments to read and the information negotiated on the connection.
 */
public interface GIOPConnectionContext extends TCPConnectionContext
{
    /**
     * The framework connection under this context, the same one returned by an asynchronous write
     * that completes at once.
     */
    VirtualConnection getVirtualConnection();

    /** Code sets, partner version and code base negotiated on this connection. */
    GIOPConnectionInfo getGIOPConnectionInfo();

    /** The first message received on the connection, if it was kept. */
    GIOPMessageContext getFirstMessage();

    /** Writes a message of the call link and returns once it is written. */
    void writeMessage(CallLink callLink, GIOPMessageContext messageContext, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException;

    /**
     * Writes a message of the call link; returns the connection when written at once, or null
     * when the callback will be told.
     */
    VirtualConnection writeMessage(CallLink callLink, GIOPMessageContext messageHandle,
                                   GIOPWriteCompletedCallback callback, boolean forceQueue, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException;

    /**
     * Like the call-link form above, but the message is tied to no call link.
     */
    void writeMessage(GIOPMessageContext messageContext, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException;

    /**
     * Asynchronous form without a call link: returns the connection when written at once, or null
     * when the callback is told.
     */
    VirtualConnection writeMessage(GIOPMessageContext messageHandle, GIOPWriteCompletedCallback callback,
                                   boolean forceQueue, int timeout)
        throws CancelRequestException, CloseConnectionMessageException, IOException;

    /** Server side: answers the request of messageHandle with a system exception reply. */
    void sendExceptionResponse(Exception exception, GIOPMessageContext messageHandle, int timeoutInMilliSeconds)
        throws CancelRequestException, IOException, UnsupportedOperationException;

    /**
     * Asynchronous form: returns the connection when written at once, or null when the callback is
     * told, as writeMessage does.
     */
    VirtualConnection sendExceptionResponse(Exception exception, GIOPMessageContext messageHandle,
                                            GIOPWriteCompletedCallback callback, boolean forceQueue,
                                            int timeoutInMilliSeconds)
        throws CancelRequestException, IOException, UnsupportedOperationException;

    /** The next fragment of a fragmented message received for a request. */
    WsByteBuffer[] getNextFragment(int requestId)
        throws CancelRequestException, CloseConnectionMessageException, IOException;

    /** Forgets what the connection still holds for the request. */
    void finishRequest(int requestId);

    /** Closes the connection for the given reason. */
    void closeConnection(Exception reason);

    /**
     * Whether requests are still under way on this connection; GIOPChannelPlugin.isBusy asks the
     * same for a given context.
     */
    boolean isBusy();

    boolean isClosed();

    String getProtocol();

    String getLocalHost();

    String getLocalHostName();

    String getRemoteHost();

    String getRemoteHostName();
}
