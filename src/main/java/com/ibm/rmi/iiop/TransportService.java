/*
 * Provides the ORB's IIOP transport on top of the channel framework. The constructor takes the
 * framework and plugin from the ORB, getConnection opens outbound virtual connections, and
 * initTransports starts the inbound chain group and builds the server profile. An outbound connect
 * walks the keys from a key generator until one succeeds, and failures become CORBA TRANSIENT.
 * Inbound setup runs under a static lock: it puts this ORB into each chain's GIOP and ORB inbound
 * channel property bags and then starts the group. When the configured port is 0, the nested
 * ChainEnquirer waits for the chain-start event to learn the port the channel chose;
 * getServerIIOPProfile triggers setup lazily.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.ConnectionKeyGenerator;
import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPInboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBInboundChannelFactory;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.channel.IIOPChannelPluginImpl;
import com.ibm.rmi.channel.giop.GIOPConnectionTable;
import com.ibm.rmi.channel.orb.ORBChannelHelper;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChainEventListener;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.OutboundVirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.channel.framework.exception.ChainException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * This class consists of the transport service layer of the ORB. It uses the channel framework
 * interface to static endpoint/port for connections
 */
public class TransportService implements ORBForTransports,TransportInterface {
    /**
     * Class name passed as the trace source on every Trc call.
     */
    private static final String CLASS = TransportService.class.getName();
    private ORB theORB;
    /**
     * Set by initTransports on every path that returns normally; a non-null value marks inbound
     * setup as done and is the profile handed out by getServerIIOPProfile.
     */
    private Profile serverProfile = null;
    private IIOPChannelPlugin iiopChannelPlugin = null;
    /**
     * Static, so it is shared by all instances; each constructor overwrites it with its own
     * plugin's framework, and initTransports uses it to look up and start the chain group.
     */
    private static ChannelFramework channelFramework = null;
    private GIOPConnectionTable connTable;

    // guards the one-time start of the chain group
    private static Object initChainLock = new Object();

    /**
     * Read from the plugin during initTransports; null means no chain group is started.
     */
    private String chainGroupName = null;

    public ChannelFramework getChannelFramework() {
        return iiopChannelPlugin.getChannelFramework();
    }

    public int getConnectTimeout() {
        return theORB.getConnectTimeout();
    }

    /**
     * Needs an IIOPChannelPlugin registered in the ORB under that class name, whose framework is
     * cached; a fresh connection table is created per instance. giopImpl is not used here.
     */
    public TransportService(ORB theORB, GIOPImpl giopImpl) {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4132L, this, "<init>:110");}
        this.theORB = theORB;
        this.iiopChannelPlugin =
            (IIOPChannelPlugin) theORB.getPlugin(IIOPChannelPlugin.class.getName());
	channelFramework = iiopChannelPlugin.getChannelFramework();
        connTable =  new GIOPConnectionTable(theORB);
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L, this, "<init>:120", iiopChannelPlugin + " CFW:" + (( channelFramework == null) ? "null" : "not null") );}
    }

    /**
     * Not supported by this transport; always returns null.
     */
    public Connection get(Profile p,
                          ClientSubcontract clientSubcontract,
                          String operation) {
        return null;
    }

    /**
     * Not supported by this transport; always returns null.
     */
    public Connection get(Profile p,
                          ClientDelegate fromClientDelegate,
                          String operation) {
        return null;
    }

    /**
     * THis method obtains a connection using the chain configuration. It is used to initialize a
     * session if necessary but does not actually send any messages.
     */
    public Connection getConnection(IOR ior, ClientDelegate del, String operation) {
        Trc.begin2(ior, del, CLASS, "getConnection:157");
        // The generator yields candidate keys in turn; the first is tried now, and each failed
        // connect pulls the next one.
        ConnectionKeyGenerator keyGen = iiopChannelPlugin.
            getConnectionKeyGenerator(ior, del, operation);
        Trc.info(keyGen, CLASS, "getConnection:165");
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.trace(4096L, this, "getConnection:170", "key generator ", keyGen);}
        Connection connection = null;
        GIOPConnectionKey connectionKey = keyGen.getNextKey();
        try {
            boolean doRetry = true;
            while (doRetry) {
                Trc.info(connectionKey, CLASS, "getConnection:183");
		VirtualConnectionFactory factory = connectionKey.getVirtualConnectionFactory();
		// A key without a factory means no outbound chain is ready; the IOException goes to the
		// outer catch and becomes TRANSIENT.
		if (factory == null) {
		    java.io.IOException ioex = new java.io.IOException("Outbound channel chain may not have been initialized");
		    Trc.ffdc(ioex, CLASS, "getConnection:192");
		    throw ioex;
		}
		OutboundVirtualConnection outVC = (OutboundVirtualConnection) factory.
		    createConnection();
                Map outgoingVCStateMap = outVC.getStateMap();
                // The ORB is placed in the virtual connection's state map before connect so the
                // channels can reach it, and the Connection is read back from that same map
                // afterwards.
                outgoingVCStateMap.put("ORB", theORB);
                try {
                    outVC.connect(connectionKey);
                    connection = (Connection) outgoingVCStateMap.get("Connection");
                    doRetry = false; // connected
                } catch (Exception connectException) {
                    // try the next key; give up when none are left
                    GIOPConnectionKey nextKey = keyGen.getNextKey();
                    // Example: with keys A and B, a failure on A retries with B; a failure on B
                    // finds no third key, so B's exception is rethrown and the loop ends.
                    if (nextKey == null) {
                        throw connectException;
                    }
                    connectionKey = nextKey;
                }
            }
        } catch (Exception connectException) {
            Trc.warn(connectException, CLASS, "getConnection:233");
            // CORBA system exceptions pass through unchanged. Anything else is wrapped in
            // TRANSIENT with COMPLETED_NO, naming the host and port of the last key tried, with
            // the original as its cause.
            if (connectException instanceof org.omg.CORBA.SystemException) throw (org.omg.CORBA.SystemException)connectException;
            org.omg.CORBA.TRANSIENT transEx = new org.omg.CORBA.TRANSIENT(connectException.toString() +
                                                                          ":host=" + connectionKey.getRemoteHost() +
                                                                          ",port=" + connectionKey.getRemotePort(),
                                                                          MinorCodes.CONNECT_FAILURE_1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            transEx.initCause(connectException);
            throw transEx;
        }
        Trc.complete(connection, CLASS, "getConnection:250");
        return connection;
    }

    public void initTransports() {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4132L, this, "initTransports:266");}
        String serverHost = theORB.getORBServerHost();
        int serverPort = theORB.getListenerPort();
        /*
         * ***********
         * synchronize to ensure only one thread starts the chain.
         **/
        synchronized (initChainLock) {
            // Checked inside the lock so a later caller on this instance returns without building
            // the chain group again.
            if ((this.serverProfile != null))
                return; // another thread already set it up.
            // Only the plugin implementation class is asked to build the TCP chain group for the
            // host and port.
            if (iiopChannelPlugin instanceof IIOPChannelPluginImpl) {
                ((IIOPChannelPluginImpl) iiopChannelPlugin).initTCPChainGroup(serverHost, serverPort);
            }
            chainGroupName = iiopChannelPlugin.getChainGroupName();
            // Without a group name, the profile uses the configured port and no chain is started.
            if (chainGroupName == null) {
                this.serverProfile = new Profile(this.theORB, serverHost, serverPort, null);
                Trc.info(iiopChannelPlugin, ": null chainGroupName", CLASS, "initTransports:300");
                return;
            }

            try {
		// We must find the chains to make the orb configs
		ChainGroupData groupData = channelFramework.getChainGroup(chainGroupName);
		// A missing group is reported through ffdc but not thrown; the profile still uses the
		// configured port.
		if (groupData == null) {
		    this.serverProfile = new Profile(this.theORB, serverHost, serverPort, null);
		    Trc.ffdc("Chain Group " + chainGroupName +
			     " not found in ChannelFramework", CLASS, "initTransports:315");
		    return;
		} else {
		    ChainData[] chains = groupData.getChains();
		    // The ORB is put into the property bags before the group starts, so the inbound
		    // channels find it once running.
		    setORBConfigForChainGroup(chains, serverPort);
		    // Port 0 lets the channel pick one. The listener registers before the start, and its
		    // monitor is held across startChainGroup and getListenerPort. A start event on another
		    // thread therefore blocks until wait releases the lock, so the notify cannot be lost.
		    // The port is taken from the first chain only.
		    if (serverPort == 0) { // 'deal' with automatic port generaton by the channel
			ChainEventListener listener = new ChainEnquirer(channelFramework, chains[0].getName());
			synchronized(listener) {
			    channelFramework.startChainGroup(chainGroupName);
			    serverPort = ((ChainEnquirer) listener).getListenerPort();
			}
		    } else {
			channelFramework.startChainGroup(chainGroupName);
		    }
		}
            } catch (Exception oe) {
                // Any failure while finding or starting chains is rethrown as INTERNAL with
                // INBOUND_CHAIN_STARTUP_FAILED and COMPLETED_NO.
                Trc.ffdc(oe, CLASS, "initTransports:335");
                org.omg.CORBA.INTERNAL intEx = new org.omg.CORBA.INTERNAL(oe.toString(),
                                                                          MinorCodes.INBOUND_CHAIN_STARTUP_FAILED, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                intEx.initCause(oe);
                throw intEx;
            }
            // serverPort is either the configured port or the one the listener reported. The
            // reported port stays 0 if the chain stopped, was destroyed or could not be registered
            // before the port was read.
            this.serverProfile = new Profile(this.theORB, serverHost, serverPort, null);
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L, this, "initTransports:351", "serverHost=" + serverHost + " serverPort=" + serverPort + " listeningPort=" + serverPort);}
    }

    /**
     * Method getServerIIOPProfile. return the serverprofile object. used in when giving out iors.
     */

    public com.ibm.rmi.Profile getServerIIOPProfile() {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4132L, this, "getServerIIOPProfile:367");}
        // Lazy setup: the first request for the profile starts the inbound transports.
        if (serverProfile == null) {
            initTransports();
        }
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L, this, "getServerIIOPProfile:375");}
        return serverProfile;
    }

    public String getHostIPAddress(String host) {
        try {
            // Resolves a host name or literal address to its textual IP form; an unknown host
            // becomes INTERNAL with COMPLETED_MAYBE.
            return (InetAddress.getByName(host)).getHostAddress();
        } catch (UnknownHostException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getHostIPAddress:390", e);
            org.omg.CORBA.INTERNAL intEx = new org.omg.CORBA.INTERNAL(e.toString(),
                                                                      MinorCodes.GET_HOST_ADDR_FAILED, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
            intEx.initCause(e);
            throw intEx;
        }
    }

    /**
     * Sets this ORB into the property bags of the GIOP and ORB inbound channels of each chain.
     */
    @SuppressWarnings("unchecked")
    private void setORBConfigForChainGroup(ChainData[] chains, int listeningPort) {
        Map orbInboundMap = null;
        Map giopInboundMap = null;
        Trc.begin(CLASS, "setORBConfigForChainGroup:420");
        // For each chain, the channels are scanned by factory type: a GIOP inbound factory
        // supplies the GIOP bag, and an ORB inbound factory supplies the ORB bag.
        for (int j = 0; j < chains.length; j++) {
            ChannelData[] channels = chains[j].getChannelList();
            for (int i = 0; i < channels.length; i++) {
                Class factoryType = channels[i].getFactoryType();
                if (GIOPInboundChannelFactory.class.isAssignableFrom(factoryType)) {
                    giopInboundMap = channels[i].getPropertyBag();
                } else {
                    // is ORBInboundChannelFactory
                     if (ORBInboundChannelFactory.class.isAssignableFrom(factoryType)) {
                         orbInboundMap = channels[i].getPropertyBag();
                     }
                }
            }
            // Check that the next ORB is set
            if (orbInboundMap != null) {
                ORB theChainGroupORB = (ORB)orbInboundMap.get(ORBChannelHelper.ORB);
                if (theChainGroupORB == null) {
                    orbInboundMap.put(ORBChannelHelper.ORB, theORB);
                } else {
                    if (theChainGroupORB != theORB) {
                        Trc.ffdc(theORB+" is now set in "+chains[j].getName()+
                                         " which already has ORB "+theChainGroupORB,
                                 CLASS, "setORBConfigForChainGroup:451");
                        orbInboundMap.put(ORBChannelHelper.ORB, theORB);
                    }
                }
            }
            // Same rule for the GIOP bag, but keyed by the literal "ORB" rather than the helper
            // constant.
            if (giopInboundMap != null) {
                ORB theChainGroupORB = (ORB)giopInboundMap.get("ORB");
                if (theChainGroupORB == null) {
                    giopInboundMap.put("ORB", theORB);
                } else {
                    if (theChainGroupORB != theORB) {
                        Trc.ffdc(theORB+" is now set in "+chains[j].getName()+
                                         " which already has ORB "+theChainGroupORB,
                                 CLASS, "setORBConfigForChainGroup:468");
                        giopInboundMap.put("ORB", theORB);
                    }
                }
            }
            // Dumps every channel's property bag of this chain when tracing is on, showing the ORB
            // entries just set.
            if (Trc.enabled()) {
                for (int i = 0; i < channels.length; i++) {
                    Map b = channels[i].getPropertyBag();
                    Trc.info("Chain=",chains[j].getName(),
                             " Channel=",channels[i].getName(),
                             "[",channels[i].getFactoryType(),
                             "] properties= ",b, CLASS,"setORBConfigForChainGroup:480");
                }
            }
        }
        Trc.complete(CLASS,"setORBConfigForChainGroup:485"); 
    }
    
    /**
     * Returns the GIOP connection table.
     */

    public GIOPConnectionTable getConnectionTable() {
        return connTable;
    }

    public void shutdown() {
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.entry(4132L, this, "shutdown:510");}
        // The connection table is shut down before the plugin.
        connTable.shutdown();
        iiopChannelPlugin.shutdown();
        if (ORBRas.isTrcLogging) {ORBRas.orbTrcLogger.exit(4100L, this, "shutdown:519");}
    }

    /*
     * The methods below are no-ops.
     **/

    public 
    ORBConnection createORBConnection() {
        return null;
    }

    public ORBConnection createORBConnectionForServer() {
        return null;
    }

    public void setTransportData(Object data) {
    
    }

    public Object getTransportData() {
        return null;
    }

    public String getProperty(String str) {
        return null;
    }

    public String getUserSpecifiedLocalHost() {
        return theORB.getUserSpecifiedLocalHost();
    }

    /**
     * Listeners are set up through the ORB chain group; this only logs that.
     */
    public void createListener(final int port) {
        // Logs an IOException rather than throwing it, so the caller carries on; listeners come
        // only from the ORB chain group.
        ORBRas.orbTrcLogger.exception(4104L, this, "createListener:559", new java.io.IOException("You should set up the listener in the ORB chain group"));
    }

    /**
     * private listener to get dynamic port number
     */
    private static class ChainEnquirer 
        implements ChainEventListener {
        /**
         * Framework used to register, query and deregister this listener for the chain.
         */
        private final ChannelFramework channelFramework;

        private final String chainName;

        /** wait to be notified of the startChain event or stopChain event **/
        private boolean waitForStart = true;

        /**
         * Stays 0 unless chainStarted reads the port before waiting has ended.
         */
        private int listeningPort = 0;

        /**
         * Registers for events of the named chain. If registration fails, waiting ends at once, so
         * getListenerPort returns 0 instead of blocking.
         */
        ChainEnquirer(ChannelFramework fwrk, String chainName) {
            Trc.begin(CLASS, "ChainStartListener:573");
            this.channelFramework = fwrk;
            this.chainName = chainName;
            try {
                channelFramework.addChainEventListener(this, chainName);
                Trc.complete(CLASS, "ChainStartListener:578");
            } catch (ChainException e) {
                endWaiting();
                Trc.fail(e, CLASS, "ChainStartListener:581");
            }
        }

        @Override
        public void chainStarted(ChainData chain) {
            Trc.begin(CLASS, "chainStarted:587");
            try {
                // Deregistered first so later events for the chain no longer reach this listener;
                // a failure to deregister is ignored.
                channelFramework.removeChainEventListener(this, chainName);
            } catch (ChainException e) {
            }
            synchronized (this) {
                // Once endWaiting has run for any reason, the port is no longer read, so a stop or
                // destroy that came first leaves it at 0.
                if (waitForStart) {
                    try { // make it very robust
                        listeningPort = channelFramework.getListeningPort(chainName);
                        Trc.complete(Trc.str(listeningPort), CLASS, "chainStarted:599");
                    } catch (Exception e) {
                          Trc.fail(CLASS, "chainStarted:601");
                    } finally {
                          // The finally block releases the waiter even when the port lookup
                          // throws, leaving the port at 0.
                          endWaiting();
                    }
                }
            }
        }

        /**
         * The caller must hold this object's monitor, as initTransports does, because wait needs
         * it. The loop re-checks the flag after interrupts and spurious wakeups, so it returns
         * only after endWaiting.
         */
        int getListenerPort() {
            Trc.begin(CLASS, "getListenerPort:611");
            while (waitForStart) {
                try {
                    Trc.info("waiting ...", CLASS, "getListenerPort:614");
                    this.wait(); // until notified
                } catch (InterruptedException e) {
                }
            }
            Trc.complete(Trc.str(listeningPort), CLASS, "getListenerPort:619");
            return listeningPort;
        }

        /**
         * Synchronized so that notify owns the monitor; clearing the flag first makes the woken
         * thread leave its loop.
         */
        synchronized private void endWaiting() {
            waitForStart = false;
            this.notify();
        }

        /**
         * Initialization events need no action; only start, stop and destroy affect the waiter.
         */
        @Override
        public void chainInitialized(ChainData chain) {
        }

        @Override
        public void chainStopped(ChainData chain) {
            // Stop and destroy release a waiting thread so startup does not block forever if no
            // start event arrives.
            Trc.info(CLASS, "chainStopped:631");
            // release a thread waiting for the port
            endWaiting();
        }

        @Override
        public void chainDestroyed(ChainData chain) {
            Trc.info(CLASS, "chainDestroyed:636");
            // release a thread waiting for the port
            endWaiting();
        }

	@Override
	public void chainUpdated(ChainData chain) {
	    // Not interested in updates
	}
    } // end inner class TransportService.ChainEnquirer

}
