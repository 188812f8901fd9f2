package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.OutboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

/**
 * The outbound GIOP link on top of a TCP device link. Connecting to a target that already has an
 * open GIOP connection in the connection table reuses it (requests are told apart by request id);
 * otherwise the TCP link connects, and this link builds the GIOP connection (with its own ORB
 * Connection holding what is negotiated on it), enters it in the table and starts reading replies.
 * Its channel accessor, the GIOPConnection, is what the ORB call link above works with.
 */
public class GIOPClientLink extends OutboundApplicationLink {
    private static final String CLASS = GIOPClientLink.class.getName();

    private final GIOPChannelConfig giopConfig;
    private final GIOPClientChannel giopChannel;
    private GIOPConnection giopConn;
    private Connection conn;

    GIOPClientLink(VirtualConnection vc, GIOPChannelConfig config, GIOPClientChannel giopChannel) {
        init(vc);
        this.giopConfig = config;
        this.giopChannel = giopChannel;
    }

    public Object getChannelAccessor() {
        return giopConn;
    }

    /**
     * @param address the GIOPConnectionKey of the target
     */
    public void connect(Object address) throws Exception {
        GIOPConnectionKey key = (GIOPConnectionKey) address;
        Trc.begin1(key, CLASS, "connect:52");
        // Every connect to one target waits on the same lock. A second caller then finds the
        // connection the first one entered in the table, instead of opening another.
        synchronized (giopChannel.connectLock(key)) {
            GIOPConnectionTable table = giopConfig.getConnectionTable();
            Connection open = (Connection) table.getConnection(key);
            // A table entry whose GIOP context is not a GIOPConnection is not reused; a new
            // connection is made instead.
            if (open != null && open.getGiopConnCtx() instanceof GIOPConnection) {
                giopConn = (GIOPConnection) open.getGiopConnCtx();
                key.setConnectionData(giopConn);
                Trc.complete("reusing ", giopConn, CLASS, "connect:59");
                return;
            }
            // TCP connect, then ready() builds the GIOP connection
            super.connect(address);
            // The connection is entered while the lock is still held, so the next connect to this
            // target finds it.
            table.addConnection(key, conn);
        }
        // Both the reuse path and the new-connection path record the GIOPConnection on the key
        // before returning.
        key.setConnectionData(giopConn);
        // Replies are read from now on; a failure here has closed the connection already.
        ((MessageReader) giopConn.getReadInterface()).readFirstMessage();
        Trc.complete(giopConn, CLASS, "connect:69");
    }

    /** The TCP connection is up: builds the GIOP connection over it. */
    protected void postConnectProcessing(VirtualConnection vc) {
        TCPConnectionContext tcpConnCtx = (TCPConnectionContext) getDeviceLink().getChannelAccessor();
        Trc.info("local=", tcpConnCtx.getLocalAddress().getHostName(), ":", Trc.str(tcpConnCtx.getLocalPort()),
                 ", remote=", tcpConnCtx.getRemoteAddress().getHostName(), ":", Trc.str(tcpConnCtx.getRemotePort()),
                 CLASS, "postConnectProcessing:76");
        ORB orb = giopConfig.getOrb();
        conn = new Connection(orb, orb.getServerGIOP(), false);
        ChannelTransportConnection tc = new ChannelTransportConnection(orb);
        // The GIOPConnection is built after conn and tc because it takes both.
        giopConn = new GIOPConnection(vc, this, conn, tc, giopConfig, giopConfig.getGIOPChannelPlugin(), tcpConnCtx);
        // The transport connection and the ORB Connection are both pointed back at the
        // GIOPConnection, which closes the loop among the three.
        tc.setConnectionContext(giopConn);
        conn.setContext(tc, giopConn);
    }

    /** Closes the TCP connection below once no write is in progress. */
    public void close(VirtualConnection vc, Exception e) {
        Trc.info(e, CLASS, "close:88");
        // giopConn is null when postConnectProcessing never ran. The device link is closed either
        // way.
        if (giopConn != null) {
            giopConn.waitForPermissionToClose(e);
        }
        getDeviceLink().close(vc, e);
    }

    public void destroy(Exception e) {
    }
}
