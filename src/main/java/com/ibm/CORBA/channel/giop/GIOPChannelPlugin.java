package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;

/**
 * The GIOP protocol work of the GIOP channel: it looks at each message read or written on a
 * connection, routes received requests and replies to their call links and keeps the state of
 * fragmented and cancelled requests.
 */
public interface GIOPChannelPlugin extends Plugin
{
    /**
     * A whole GIOP message was read: returns the buffers of the message to hand on, or null when
     * nothing is to be handed on (yet).
     */
    WsByteBuffer[] processIncomingMsg(GIOPConnectionContext connCtx, WsByteBuffer[] msg) throws Exception;

    /**
     * Works on the context of a received message and returns the context to carry on with.
     */
    GIOPMessageContext processIncomingContext(GIOPConnectionContext connCtx, GIOPMessageContext gmc) throws Exception;

    /** Server side: hands a received request to the call link of the ORB channel. */
    void routeIncomingRequest(GIOPConnectionContext connCtx, GIOPMessageContext gmc) throws Exception;

    /** Client side: hands a received reply to the call link waiting for it. */
    void routeIncomingReply(GIOPConnectionContext connCtx, GIOPMessageContext gmc) throws Exception;

    /** Client side: the reply of the request cannot be delivered. */
    void routeErrorResponse(GIOPConnectionContext connCtx, int requestId, Exception e);

    /** The connection went down. */
    void routeCloseConnection(GIOPConnectionContext connCtx, Exception e);

    /**
     * Outgoing counterpart of processIncomingMsg: returns the buffers to be written in place of
     * msg.
     */
    WsByteBuffer[] processOutgoingMsg(GIOPConnectionContext connCtx, WsByteBuffer[] msg) throws Exception;

    /**
     * Takes the call link as well, so that the reply to a request written here can be routed back
     * to that link.
     */
    GIOPMessageContext processOutgoingContext(CallLink link, GIOPConnectionContext connCtx, GIOPMessageContext gmc)
        throws Exception;

    /** Waits for the next fragment of the message received for the request. */
    WsByteBuffer[] getNextFragment(GIOPConnectionContext connCtx, int requestID)
        throws CancelRequestException, CloseConnectionMessageException, IOException;

    /**
     * Drops what the plugin still holds for the request; pairs with
     * GIOPConnectionContext.finishRequest(int).
     */
    void finishRequest(GIOPConnectionContext connCtx, int requestId);

    /** Whether requests are still under way on the connection. */
    boolean isBusy(GIOPConnectionContext connCtx);

    /**
     * Applies to the readers of all connections; see GIOPReadSchedulingPolicy for EARLY and LATE.
     */
    GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy();
}
