package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.channel.orb.ORBConfigConstants;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPImpl;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.util.Map;

/**
 * Helper shared by the ORB call links: gives access to the ORB and its
 * parts and hands incoming messages to the ORB connection.
 */
public class ORBChannelHelper implements ORBConfigConstants {
    private static final String CLASS = ORBChannelHelper.class.getName();

    //
    // key into Map holding data
    //
    public static String ORB = "ORB"; // type=ORB
    /**
     * Map key under which the ORB connection is stored; the client link uses its own literal
     * "Connection" in the virtual connection state map.
     */
    public static String ORBConnection = "ORBConnection";

    private Map orbProperty;
    private ORB orb;
    private GIOPImpl giopImpl;
    private IIOPChannelPlugin channelPlugin;

    protected ORBChannelHelper(Map property) {
        orbProperty = property;
    }

    //
    // convenience: a timeout of 0 means no timeout (-1)
    //
    protected int getTimeout(int time) {
        // Example: 0 becomes -1; any other value, including negatives, passes through unchanged.
        if (time == 0)
            return -1;
        return time;
    }

    //
    // convenience method
    //
    protected ORB getOrb() {
        // Looked up lazily and cached; a null map value is looked up again on every call.
        if (orb == null) {
            orb = (ORB) orbProperty.get(ORB);
        }
        return orb;
    }

    //
    // convenience method
    //
    protected GIOPImpl getGIOPImpl() {
        if (giopImpl == null) {
            // Cached after the first lookup, so a later change in the ORB's server GIOP is not
            // seen.
            giopImpl = (GIOPImpl) getOrb().getServerGIOP();
        }
        return giopImpl;
    }

    //
    // convenience method
    //
    protected IIOPChannelPlugin getIIOPChannelPlugin() {
        if (channelPlugin == null) {
            channelPlugin = (IIOPChannelPlugin) getOrb().getPlugin(IIOPChannelPlugin.class.getName());
        }
        return channelPlugin;
    }

    //
    // receive the request and process it.
    //
    /**
     * 
     * @param conn
     *            the ORB connection
     * @param connCtx
     *            the GIOP connection context
     * @param msgCtx
     *            the incoming message
     * @param link
     *            the call link
     * @param requestTimeout
     *            the request timeout
     * @throws Exception
     */
    protected void processCall(Connection conn, GIOPConnectionContext connCtx, GIOPMessageContext msgCtx, CallLink link, int requestTimeout)
            throws Exception {

        Trc.begin2("connCtx=", connCtx, "msgCtx=", msgCtx, CLASS, "processCall:121");
        Trc.info("got connection ", conn, CLASS, "processCall:122");

        WsByteBuffer[] buffer = ((GIOPMessageContextBase) msgCtx).getMessageBody();
        Message msg = (Message) msgCtx.getMessage();
        IIOPInputStream is = conn.getStreamObject((buffer == null) ? null : WsByteBufferUtils.asByteArray(((GIOPMessageContextBase) msgCtx)
                .getMessageBody()), msg.getBodyOffset(), msg);
        is.setGIOPConnectionContext(connCtx);

        // The request timeout and link parameters are not used here.
        conn.processInput(is);
    }
}
