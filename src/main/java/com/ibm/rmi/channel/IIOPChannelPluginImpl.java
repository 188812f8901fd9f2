package com.ibm.rmi.channel;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.ConnectionKeyGenerator;
import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPInboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBConfigConstants;
import com.ibm.CORBA.channel.orb.ORBInboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.giop.GIOPClientChannel;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.orb.ORBClientChannel;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.channel.framework.exception.ChainException;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.tcp.channel.TCPChannelFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;

/**
 * The IIOP channel plugin of an ORB using the channel framework transport. It defines the ORB's
 * chains in the framework: the outbound chain TCP - GIOP - ORB when the plugin is initialized, and
 * on initTCPChainGroup the inbound (listening) chain TCP - GIOP - ORB and the chain group holding
 * both. The GIOP and ORB channels find the ORB in their property bags under "ORB". Names of
 * channels and chains carry a number of their own, so several ORBs can share the framework.
 * Requests run on the threads of the channels, so the ORB needs no work queue of its own.
 */
public class IIOPChannelPluginImpl implements IIOPChannelPlugin {
    private static final String CLASS = IIOPChannelPluginImpl.class.getName();

    /**
     * The count is shared by all plugins in the JVM, so each plugin gets its own prefix: "ORB1.",
     * "ORB2." and so on.
     */
    private static final AtomicInteger instances = new AtomicInteger();

    private ORB orb;

    /** prefix of the names of this plugin's channels, chains and chain group */
    private String prefix;

    private String outboundChainName;

    private VirtualConnectionFactory outboundFactory;

    /**
     * Volatile because getChainGroupName() and shutdown() read it without the lock.
     */
    private volatile String chainGroupName;

    public IIOPChannelPluginImpl() {
    }

    /** Defines the outbound chain of the ORB. */
    public void init(com.ibm.CORBA.iiop.ORB theOrb) {
        orb = theOrb;
        GIOPChannelHelper.setOrb(theOrb);
        // init() must run first. Every name and orbProperties() depend on prefix and orb.
        prefix = "ORB" + instances.incrementAndGet() + ".";
        outboundChainName = prefix + "OutboundChain";
        ChannelFramework cf = getChannelFramework();
        try {
            cf.addChannel(prefix + "TCPOutbound", TCPChannelFactory.class, null);
            // Each channel gets a property map of its own holding the ORB.
            cf.addChannel(prefix + "GIOPOutbound", GIOPClientChannel.Factory.class, orbProperties());
            cf.addChannel(prefix + "ORBOutbound", ORBClientChannel.Factory.class, orbProperties());
            // The boolean is false for this chain and true for the inbound chain.
            cf.addChain(outboundChainName, false,
                        new String[] { prefix + "TCPOutbound", prefix + "GIOPOutbound", prefix + "ORBOutbound" });
        } catch (ChannelException | ChainException e) {
            Trc.ffdc(e, CLASS, "init:82");
            INITIALIZE ex = new INITIALIZE(e.toString(), MinorCodes.PLUGINS_ERROR, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
        Trc.info("defined ", outboundChainName, CLASS, "init:87");
    }

    /**
     * Defines the listening chain on the port (0 for one the system chooses) and the chain group
     * holding it (first) and the outbound chain. Listens on all addresses unless the ORB was given
     * its host.
     */
    public synchronized void initTCPChainGroup(String host, int port) {
        // Only the first call defines the chains. Later calls are ignored, whatever their host and
        // port.
        if (chainGroupName != null) {
            return;
        }
        Map<String, Object> tcpProperties = new HashMap<String, Object>();
        // The host argument is used only when the ORB was given its local host. Otherwise "*"
        // listens on all addresses.
        tcpProperties.put(ORBConfigConstants.TCP_HOSTNAME, (orb.getUserSpecifiedLocalHost() == null) ? "*" : host);
        tcpProperties.put(ORBConfigConstants.TCP_PORT, Integer.valueOf(port));
        String inboundChainName = prefix + "InboundChain";
        ChannelFramework cf = getChannelFramework();
        try {
            cf.addChannel(prefix + "TCPInbound", TCPChannelFactory.class, tcpProperties);
            cf.addChannel(prefix + "GIOPInbound", GIOPInboundChannelFactory.class, orbProperties());
            cf.addChannel(prefix + "ORBInbound", ORBInboundChannelFactory.class, orbProperties());
            cf.addChain(inboundChainName, true,
                        new String[] { prefix + "TCPInbound", prefix + "GIOPInbound", prefix + "ORBInbound" });
            // The inbound chain is listed first in the group.
            cf.addChainGroup(prefix + "ChainGroup", new String[] { inboundChainName, outboundChainName });
        } catch (ChannelException | ChainException e) {
            Trc.ffdc(e, CLASS, "initTCPChainGroup:112");
            INTERNAL ex = new INTERNAL(e.toString(), MinorCodes.INBOUND_CHAIN_STARTUP_FAILED,
                                       CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
        // The name is set only after every add succeeded, so after a failure it stays null and a
        // later call tries again.
        chainGroupName = prefix + "ChainGroup";
        Trc.info("defined ", chainGroupName, " listening on ", tcpProperties, CLASS, "initTCPChainGroup:119");
    }

    public ChannelFramework getChannelFramework() {
        return ChannelFrameworkFactory.getChannelFramework();
    }

    public String getChainGroupName() {
        return chainGroupName;
    }

    /**
     * One key: the host and port of the IOR's IIOP profile, with the ORB's connect timeout. Its
     * factory is null if the outbound chain cannot be started.
     */
    public ConnectionKeyGenerator getConnectionKeyGenerator(IOR ior, ClientDelegate delegate, String operation) {
        Profile profile = ior.getProfile();
        // The outbound chain is started when the generator is made. If that fails, the key's
        // factory is null.
        final GIOPConnectionKey key =
            new GIOPConnectionKey(profile.getHost(), profile.getPort(), orb.getConnectTimeout(), getOutboundFactory());
        return new ConnectionKeyGenerator() {
            // Each generator gives its single key once. The next call returns null, so the caller
            // gets no further key.
            private boolean given;

            public synchronized GIOPConnectionKey getNextKey() {
                if (given) {
                    return null;
                }
                given = true;
                return key;
            }

            public String toString() {
                return "ConnectionKeyGenerator[" + key + "]";
            }
        };
    }

    /** Stops the chain group and the outbound chain. */
    public void shutdown() {
        ChannelFramework cf = getChannelFramework();
        try {
            // The group is stopped only if initTCPChainGroup() defined it. The outbound chain is
            // always stopped, and a ChainException is only logged.
            if (chainGroupName != null) {
                cf.stopChainGroup(chainGroupName);
            }
            cf.stopChain(outboundChainName);
        } catch (ChainException e) {
            Trc.ffdc(e, CLASS, "shutdown:164");
        }
    }

    /** The connection context itself: the addresses of the connection and its SSL context. */
    public Object getServerConnectionData(GIOPConnectionContext connCtx) {
        return connCtx;
    }

    public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy() {
        // Requests run on the channels' threads, so the ORB's work queue is never used.
        return ORBWorkQueueUsePolicy.NEVER;
    }

    /** The next id of the GIOP connection, 0 without one. */
    public int nextRequestId(GIOPConnectionContext connCtx) {
        // Contexts that are not a GIOPConnection get 0.
        return (connCtx instanceof GIOPConnection) ? ((GIOPConnection) connCtx).nextRequestId() : 0;
    }

    /** Starts the outbound chain on first use. */
    private synchronized VirtualConnectionFactory getOutboundFactory() {
        // A failure is not remembered: the factory stays null and the next call tries to start the
        // chain again.
        if (outboundFactory == null) {
            try {
                outboundFactory = getChannelFramework().getOutboundVCFactory(outboundChainName);
            } catch (ChainException | ChannelException e) {
                Trc.ffdc(e, CLASS, "getOutboundFactory:186");
            }
        }
        return outboundFactory;
    }

    private Map<String, Object> orbProperties() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(ORBConfigConstants.ORB_PROPERTY, orb);
        return properties;
    }

    public String toString() {
        return "IIOPChannelPluginImpl[" + prefix + "]";
    }
}
