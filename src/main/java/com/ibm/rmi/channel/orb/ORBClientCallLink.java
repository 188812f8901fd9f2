package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.channel.base.OutboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Outbound (client side) call link that connects the channel to an ORB
 * connection.
 */
public class ORBClientCallLink extends OutboundApplicationLink implements CallLink
{
    private static final String CLASS = ORBClientCallLink.class.getName();

    // channel context == GIOPConnectionContext
    private Connection conn;
    private GIOPConnectionContext connCtx = null;
    private ORBChannelHelper channelHelper;
    private int requestTimeout;
    private GIOPConnectionKey key;

    /*
     * Request id of the current request, used when
     * finishing a request or reporting an error response.
     */
    private int reqId;

    /**
     * Constructor ORBClientCallLink.
     * <p>
     * 
     * @param vc
     * @param helper
     */
    public ORBClientCallLink(VirtualConnection vc, ORBChannelHelper helper) {
        // The link must be initialised with its virtual connection before the helper is used.
        init(vc);
        channelHelper = helper;
    }

    //
    // called by the Channel layer outbound after connecting to target.
    //
    /**
     * 
     * Creates the ORB connection for the newly established channel
     * connection and stores it in the state map of the virtual connection.
     * 
     * @param vc
     * 
     */
    protected void postConnectProcessing(VirtualConnection vc) {
        Trc.begin1(vc, CLASS, "postConnectProcessing:89");
        // connCtx set here replaces any context set earlier through setGIOPConnectionContext.
        connCtx = (GIOPConnectionContext) getDeviceLink().getChannelAccessor();

        // key is only set by connect(), so this relies on connect() having run before the channel
        // calls back.
        ChannelTransportConnection transportConnection = new ChannelTransportConnection(channelHelper.getOrb(), connCtx, key);

        conn = new Connection(channelHelper.getOrb(), channelHelper.getGIOPImpl(), false);
        // A request timeout of 0 from the ORB is turned into -1.
        requestTimeout = channelHelper.getTimeout(conn.getORB().getRequestTimeout());
        Trc.info("Connection=", conn, ", local=", connCtx.getLocalHostName(), ":", Trc.str(connCtx.getLocalPort()), ", remote=", connCtx
                .getRemoteHost(), ":", Trc.str(connCtx.getRemotePort()), CLASS, "postConnectProcessing:103");

        conn.setContext(this, transportConnection, connCtx);
        // Stored under "Connection" so other layers sharing this virtual connection can find the
        // ORB connection.
        vc.getStateMap().put("Connection", conn);
        Trc.complete(CLASS, "postConnectProcessing:108");
    }

    public void close(VirtualConnection vc, Exception e) {

    }

    public void destroy(Exception e) {
    }

    public void setGIOPConnectionContext(GIOPConnectionContext connCtx) {
        this.connCtx = connCtx;
    }

    public GIOPConnectionContext getGIOPConnectionContext() {
        return connCtx;
    }

    public void processMessage(GIOPMessageContext msgCtx) {

        Trc.begin(CLASS, "processMessage:138");
        // Requires postConnectProcessing to have run; conn and connCtx are null before that.
        conn.setCodeBaseRef(connCtx.getGIOPConnectionInfo().getCodeBaseRef());

        try {
            channelHelper.processCall(conn, connCtx, msgCtx, this, requestTimeout);
        } catch (Exception e) {
            Trc.warn(e, CLASS, "processMessage:149");
            // The failed message's own request is finished, as on the server link.
            connCtx.finishRequest(msgCtx.getRequestId());
        }
        // Released on both success and failure paths, so msgCtx must not be used afterwards.
        msgCtx.release();
        Trc.complete(CLASS, "processMessage:156");
    }

    public void errorResponse(Exception e) {
        // pass the error on to the ORB connection for the current request
        Trc.warn(e, CLASS, "errorResponse:163");
        conn.notifyErrorResponse(reqId, e);
    }

    public void setRequestId(int reqId) {
        this.reqId = reqId;
    }

    /**
     * Stores the connection key and connects.
     * 
     * @param context
     *            the GIOPConnectionKey for this connection request.
     */
    @Override
    public void connect(Object context) throws Exception {
        try {
            // Stored before super.connect so postConnectProcessing, which may run during connect,
            // sees the key.
            this.key = (GIOPConnectionKey) context;
        } catch (ClassCastException cce) {
            throw new Exception(cce.getMessage());
        }
        super.connect(context);
    }

}
