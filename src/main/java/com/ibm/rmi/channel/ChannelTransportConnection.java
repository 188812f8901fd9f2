package com.ibm.rmi.channel;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.iiop.ORB;

/**
 * Class ChannelTransportConnection.
 *
 * This is the CDI TransportConnection class for the wrapped ORB/Channel code.
 */

public class ChannelTransportConnection implements TransportConnection
{
    //-------------------------------------------------------------------------
    // Member data.
    //-------------------------------------------------------------------------

    /** Connection Context used by the channelfw to communicate connection information to the ORB*/
    private GIOPConnectionContext connCtx;

    /** Cached connection data. */
    private Object connData;

    /** The ORB associated with this connection */
    private ORB orb;

    /** Boolean determining if the channel that created this connection is a GIOPChannel */
    private boolean isGIOPChannel;

     /** GIOPConnectionKey supplying the connection data, if one was given */
     private GIOPConnectionKey key = null;


    //-------------------------------------------------------------------------
    // Constructors.
    //-------------------------------------------------------------------------

    /**
     * Constructor for connections created by the GIOP channel.
     *
     * @param orb  The ORB associated with this connection
     */
    public ChannelTransportConnection(ORB orb)
    {
        // Only this constructor sets isGIOPChannel, so only connections built here may be closed
        // by removeConnection; connCtx stays null until setConnectionContext is called.
        this.orb = orb;
        isGIOPChannel = true;
    }


    /**
     * Constructor for connections with a known connection context.
     *
     * @param orb  The ORB associated with this connection.
     * @param connCtx  The Connection context of the owning channel.
     */
    public ChannelTransportConnection(ORB orb,
                                      GIOPConnectionContext connCtx)
    {
        // Connections built with a context are never closed through removeConnection, because
        // isGIOPChannel is false.
        this.orb        = orb;
        this.connCtx    = connCtx;
        this.isGIOPChannel = false;
    }

    /**
     * Constructor for connections with a known connection key.
     *
     * @param orb  The ORB instance that created this connection.
     * @param connCtx  The Connection context of the connection.
     * @param key The GIOPConnectionKey for this connection.
     */
    public ChannelTransportConnection(ORB orb,
                                      GIOPConnectionContext connCtx,
                                      GIOPConnectionKey key)
    {
      this(orb, connCtx);
      this.key = key;
    }

    /**
     * For GIOP-channel connections this must be called before any getter or removeConnection, all
     * of which dereference connCtx.
     */
    public void setConnectionContext(GIOPConnectionContext connCtx)
    {
       this.connCtx = connCtx;
    }


    //-------------------------------------------------------------------------
    // Methods implementing 'TransportConnection'.
    //-------------------------------------------------------------------------

    /**
     * Close this connection if it was created by the GIOP channel.
     */
    public void removeConnection()
    {
        // The cast relies on connCtx being a GIOPConnection whenever isGIOPChannel is true; the
        // exception passed in only records why the close happened.
        if(isGIOPChannel) {
            Exception forcedClose = new Exception("CloseConnection requested from Connection");
            ((GIOPConnection)connCtx).closeConnection(forcedClose);
        }
    }


    /**
     * Get connection parameter string.
     */
    public java.lang.String getConnectionParameterString()
    {
        return connCtx.toString();
    }

    /**
     * The result is computed once and cached; a null result is fetched again on the next call
     * because null also means "not yet cached".
     */
    public Object getConnectionData()
    {
        if (connData == null)
        {
            // Without a key the data comes from the server side through the ORB's IIOP plugin,
            // which must be registered or the call fails on a null plugin.
            if (key == null)
            {
                String pluginName = IIOPChannelPlugin.class.getName();
                IIOPChannelPlugin plugin = (IIOPChannelPlugin)orb.getPlugin(pluginName);

                connData = plugin.getServerConnectionData(connCtx);
            }
            else
            {
                connData = key.getConnectionData();
            }
        }
        return connData;
    }

    public void connect()
    {
        // Connections of this class are opened by the channel framework, so a direct connect
        // always fails.
        throw new UnsupportedOperationException( "connect should not be called directly" );
    }

    public String getLocalHostName()
    {
        return connCtx.getLocalHostName();
    }

    public String getLocalHost()
    {
        return connCtx.getLocalHost();
    }

    public int getLocalPort()
    {
        return connCtx.getLocalPort();
    }

    public String getRemoteHost()
    {
        return connCtx.getRemoteHost();
    }

    public String getRemoteHostName()
    {
        return connCtx.getRemoteHostName();
    }

    public int getRemotePort()
    {
        return connCtx.getRemotePort();
    }

    /**
     * Intentionally empty: this transport needs no work before a write or a reply.
     */
    public void preWrite(boolean isRequest)
    {
    }

    public void preReply()
    {
    }
}
