package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.InboundProtocolLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

/** GIOPServerLink is the inbound GIOP link on top of a TCP device link.
  * For each inbound connection it creates the ORB Connection and the
  * GIOPConnection and starts reading the first message.
  */
public class GIOPServerLink extends InboundProtocolLink {
  private final static String CLASS = GIOPServerLink.class.getName();
  private Connection conn;
  private GIOPConnection giopConn;
  private TCPConnectionContext tcpConnCtx = null;
  private GIOPChannelPlugin giopPlugin;
  private GIOPChannelConfig giopConfig;
  private GIOPServerChannel giopChannel;

  public GIOPServerLink(VirtualConnection virtualConnection, GIOPChannelConfig config, GIOPServerChannel giopChannel) {
    init(virtualConnection);
    this.giopConfig = config;
    this.giopChannel = giopChannel;
  }

  public Object getChannelAccessor() {
    return giopConn;
  }

  /** Sets up the connection objects for a newly ready inbound connection,
    * registers it in the connection table and reads the first message.
    */
  public void ready(VirtualConnection vc) {

     // get the device chain's TCP connection context
    tcpConnCtx = (TCPConnectionContext)getDeviceLink().getChannelAccessor();

    String threadPool = (String)vc.getStateMap().get("TCP_THREADPOOL_NAME");

    Trc.info("local=", tcpConnCtx.getLocalAddress().getHostName(), ":",
	     Trc.str(tcpConnCtx.getLocalPort()),
	     ", remote=", tcpConnCtx.getRemoteAddress().getHostName(), ":", 
	     Trc.str(tcpConnCtx.getRemotePort()), CLASS, "ready:94");

    try {
      // If the plugin lookup fails the error is only logged and setup continues with a null
      // plugin.
      giopPlugin = giopConfig.getGIOPChannelPlugin();
    } catch (Exception e) {
      Trc.ffdc(e, CLASS, "ready:100");
    }

    ORB orb = giopConfig.getOrb();
    conn = new Connection(orb, orb.getServerGIOP(), true);
    ChannelTransportConnection tc = new ChannelTransportConnection(orb);
    ServerConnectionKey key = new ServerConnectionKey(vc, tcpConnCtx.getRemoteAddress().getHostName(), tcpConnCtx.getRemotePort());
    // The connection is entered in the table before the first read, so a failed read has an entry
    // for closeConnection to remove.
    giopConfig.getConnectionTable().addConnection(key, conn);

    giopConn = new GIOPConnection(vc, this, conn, tc, giopConfig, giopPlugin, tcpConnCtx, threadPool);
    // The transport and the ORB connection both point back to the GIOP connection before reading
    // starts, since handling the first message goes through them.
    tc.setConnectionContext(giopConn);
    conn.setContext(tc, giopConn);
    MessageReader readInterface = (MessageReader)giopConn.getReadInterface();
    try {
      readInterface.readFirstMessage();
    } catch (Exception e) {
      ORBRas.orbTrcLogger.exception(4104L, this, "ready:134", e);
      giopConn.closeConnection(e);
    }
  }

  public void destroy(Exception e) {
  }

  public void close(final VirtualConnection inVc, final Exception e) {
    Trc.info(e.getMessage(), CLASS, "close:146");
    // Blocks until any write in progress finishes before the device link below is closed.
    giopConn.waitForPermissionToClose(e);
    getDeviceLink().close(inVc, e);
  }

}
