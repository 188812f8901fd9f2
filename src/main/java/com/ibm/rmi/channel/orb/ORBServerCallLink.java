/*
 * Server-side inbound call link that hands each incoming GIOP message to the ORB. The ORB and
 * request timeout are read once at construction, and a fresh Connection is built over the stored
 * connection context for every message. The context must be set through setGIOPConnectionContext
 * before processMessage runs, since processMessage uses it straight away. A processing failure is
 * answered with an exception reply when a response is expected, and otherwise the request is
 * finished.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.InboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

public class ORBServerCallLink extends InboundApplicationLink implements CallLink
{
    private static final String CLASS = ORBServerCallLink.class.getName();

    // channel context == GIOPConnectionContext

    private GIOPConnectionContext connCtx = null;
    private ORBChannelHelper channelHelper;
    private int requestTimeout;
    private ORB orb;
    private Connection conn;

    public void setGIOPConnectionContext(GIOPConnectionContext connCtx) {
        this.connCtx = connCtx;
    }

    public GIOPConnectionContext getGIOPConnectionContext() {
        return connCtx;
    }

    /**
     * Constructor ORBServerCallLink.
     * <p>
     * 
     * @param vc
     * @param helper
     */
    public ORBServerCallLink(VirtualConnection vc, ORBChannelHelper helper) {
        init(vc);
        channelHelper = helper;
        orb = channelHelper.getOrb();
        // getTimeout maps 0 to -1 and passes other values through, so an ORB timeout of 0 becomes
        // -1 while 30 stays 30.
        requestTimeout = channelHelper.getTimeout(orb.getRequestTimeout());
    }

    public void ready(VirtualConnection vc) {

    }

    public void close(VirtualConnection vc, Exception e) {

    }

    public void destroy(Exception e) {
    }

    public void error(VirtualConnection vc, Exception e) {
        Trc.warn(e, CLASS, "error:105");
    }

    public void processMessage(GIOPMessageContext msgCtx) {

        Trc.begin(CLASS, "processMessage:110");
        ChannelTransportConnection transportConnection = new ChannelTransportConnection(channelHelper.getOrb(), connCtx);

        // Each call builds a new Connection and stores it in conn, replacing the one from the
        // previous message.
        conn = new Connection(channelHelper.getOrb(), channelHelper.getGIOPImpl(), true);
        conn.setContext(this, transportConnection, connCtx);

        conn.setCodeBaseRef(connCtx.getGIOPConnectionInfo().getCodeBaseRef());
        try {
            channelHelper.processCall(conn, connCtx, msgCtx, this, requestTimeout);

        } catch (Exception e) {

            Trc.warn(e, CLASS, "processMessage:124");

            if (msgCtx.isResponseExpected()) {
                try {
                    connCtx.sendExceptionResponse(e, msgCtx, -1);
                } catch (IOException ioe) {
                    Trc.warn(ioe, CLASS, "processMessage:131");
                    // If the exception reply cannot be sent, the request is still finished.
                    connCtx.finishRequest(msgCtx.getRequestId());
                }
            } else {
                connCtx.finishRequest(msgCtx.getRequestId());
            }
        }
        // The message context is released after success and after a handled failure alike.
        msgCtx.release();
        Trc.complete(CLASS, "processMessage:140");
    }

    public void errorResponse(Exception e) {
        Trc.warn("should never be called on Server", CLASS, "errorResponse:150");
    }
}
