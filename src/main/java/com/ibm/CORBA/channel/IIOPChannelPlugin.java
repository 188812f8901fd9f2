package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.wsspi.channel.framework.ChannelFramework;

/**
 * The ORB plugin that ties the ORB to the channel framework: it names the chain group the
 * transport starts for listening, gives the keys outbound connections are made with, and says how
 * the ORB's work queue is used (com.ibm.CORBA.TransportMode=CFW).
 */
public interface IIOPChannelPlugin extends Plugin
{
    /** The channel framework the chains of this plugin live in. */
    ChannelFramework getChannelFramework();

    /** The keys to try, in order, for a connection to the target of ior. */
    ConnectionKeyGenerator getConnectionKeyGenerator(IOR ior, ClientDelegate delegate, String operation);

    /** The chain group the ORB starts to listen for requests, or null for none. */
    String getChainGroupName();

    /** Stops the chains of this plugin. */
    void shutdown();

    /** The connection data interceptors see for a connection accepted by a server chain. */
    Object getServerConnectionData(GIOPConnectionContext connCtx);

    /** Whether the ORB starts its own thread pool for work. */
    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();

    /** A request id unique on the connection, or 0 to let the ORB number the request itself. */
    int nextRequestId(GIOPConnectionContext connCtx);
}
