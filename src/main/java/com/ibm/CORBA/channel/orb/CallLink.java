package com.ibm.CORBA.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;

/**
 * The ORB channel's link for the requests of a GIOP connection: the GIOP channel gives it the
 * received messages it routes (requests on a server, replies on a client) and the errors that
 * end a request.
 */
public interface CallLink
{
    /**
     * Sets the connection whose requests this link carries.
     */
    void setGIOPConnectionContext(GIOPConnectionContext connCtx);

    GIOPConnectionContext getGIOPConnectionContext();

    /**
     * Gets requests on a server and replies on a client, as the GIOP channel routes them.
     */
    void processMessage(GIOPMessageContext msgCtx);

    /** The request of this link will get no reply. */
    void errorResponse(Exception e);
}
