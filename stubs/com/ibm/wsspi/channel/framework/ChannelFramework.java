// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ChannelFactory;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.OutboundConnectionLink;
import com.ibm.wsspi.channel.framework.exception.ChainException;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;
import com.ibm.wsspi.tcp.channel.TCPChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the channels, chains and chain groups of the process and runs them.
 * <p>
 * Define channels with addChannel (the factory type makes the channel when a chain holding it is
 * first started), chains with addChain (channels listed from the device channel, a TCPChannelFactory
 * channel, up to the application channel) and groups with addChainGroup. Starting an inbound chain
 * starts its channels from the top down, the TCP channel last, which then listens; each accepted
 * connection gets a new VirtualConnection, a TCP link, and the link of the chain's second channel
 * (its device link set to the TCP link), whose ready(vc) is then called on a pool thread.
 * An outbound chain is used through getOutboundVCFactory(chain).createConnection().connect(address).
 * Names are unique within the framework.
 */
public class ChannelFramework {

    /** Maximum number of threads of the default pool. */
    private static final int DEFAULT_POOL_SIZE = 100;

    private final Map<String, ChannelEntry> channels = new HashMap<String, ChannelEntry>();

    private final Map<String, Chain> chains = new HashMap<String, Chain>();

    private final Map<String, ChainGroupData> groups = new HashMap<String, ChainGroupData>();

    private final ThreadPool defaultPool = new ThreadPool("ChannelFramework.Default", DEFAULT_POOL_SIZE);

    ChannelFramework() {
        ThreadPoolRepositoryManager.getThreadPoolRepository().addThreadPool(defaultPool);
    }

    /** A defined channel and, once a chain holding it has started, the channel itself. */
    private static final class ChannelEntry {
        final ChannelData data;
        Channel channel;
        /** number of started chains holding the channel */
        int starts;

        ChannelEntry(ChannelData data) {
            this.data = data;
        }
    }

    /** A defined chain and its state. */
    final class Chain {
        final ChainData data;
        final ChannelEntry[] entries;
        final List<ChainEventListener> listeners = new CopyOnWriteArrayList<ChainEventListener>();
        final VirtualConnectionFactory vcFactory = new VirtualConnectionFactory(this);
        boolean initialized;
        boolean started;

        Chain(ChainData data, ChannelEntry[] entries) {
            this.data = data;
            this.entries = entries;
        }

        /** Links the channels' new links for vc, device first, and connects the top one. */
        void connect(OutboundVirtualConnection vc, Object address) throws Exception {
            ConnectionLink device = null;
            ConnectionLink top = null;
            synchronized (ChannelFramework.this) {
                if (!started) {
                    throw new ChainException("Chain " + data.getName() + " is not started");
                }
                for (ChannelEntry e : entries) {
                    ConnectionLink link = e.channel.getConnectionLink(vc);
                    if (top == null) {
                        device = link;
                    } else {
                        link.setDeviceLink(top);
                        top.setApplicationCallback(link);
                    }
                    top = link;
                }
            }
            try {
                ((OutboundConnectionLink) top).connect(address);
            } catch (Exception e) {
                device.close(vc, e);
                throw e;
            }
        }
    }

    /**
     * Defines a channel.
     * @param factoryType a ChannelFactory class with a public no-argument constructor
     * @param properties copied into the channel's property bag (may be null)
     */
    public synchronized ChannelData addChannel(String name, Class<?> factoryType, Map<String, ?> properties) throws ChannelException {
        if (channels.containsKey(name)) {
            throw new ChannelException("Channel " + name + " already exists");
        }
        if (!ChannelFactory.class.isAssignableFrom(factoryType)) {
            throw new ChannelException(factoryType.getName() + " is not a " + ChannelFactory.class.getName());
        }
        Map<String, Object> bag = Collections.synchronizedMap(new HashMap<String, Object>());
        if (properties != null) {
            bag.putAll(properties);
        }
        ChannelData data = new ChannelData(name, factoryType, bag);
        channels.put(name, new ChannelEntry(data));
        return data;
    }

    /**
     * Defines a chain of defined channels, listed from the device (TCP) channel up to the
     * application channel. An inbound chain has at least two channels.
     */
    public synchronized ChainData addChain(String name, boolean inbound, String[] channelNames) throws ChainException {
        if (chains.containsKey(name)) {
            throw new ChainException("Chain " + name + " already exists");
        }
        if (channelNames.length < (inbound ? 2 : 1)) {
            throw new ChainException("Chain " + name + " has too few channels");
        }
        ChannelEntry[] entries = new ChannelEntry[channelNames.length];
        ChannelData[] list = new ChannelData[channelNames.length];
        for (int i = 0; i < channelNames.length; i++) {
            entries[i] = channels.get(channelNames[i]);
            if (entries[i] == null) {
                throw new ChainException("Channel " + channelNames[i] + " of chain " + name + " is not defined");
            }
            list[i] = entries[i].data;
        }
        ChainData data = new ChainData(name, inbound, list);
        chains.put(name, new Chain(data, entries));
        return data;
    }

    /** Defines a group of defined chains. */
    public synchronized ChainGroupData addChainGroup(String name, String[] chainNames) throws ChainException {
        if (groups.containsKey(name)) {
            throw new ChainException("Chain group " + name + " already exists");
        }
        ChainData[] list = new ChainData[chainNames.length];
        for (int i = 0; i < chainNames.length; i++) {
            list[i] = chain(chainNames[i]).data;
        }
        ChainGroupData group = new ChainGroupData(name, list);
        groups.put(name, group);
        return group;
    }

    /** @return the group, or null when no group has that name */
    public synchronized ChainGroupData getChainGroup(String name) {
        return groups.get(name);
    }

    public synchronized void stopChain(String name) throws ChainException {
        stop(chain(name));
    }

    /** Starts the group's chains in order; if one fails, those started here are stopped again. */
    public synchronized void startChainGroup(String name) throws ChainException, ChannelException {
        ChainData[] list = group(name).getChains();
        int i = 0;
        try {
            for (; i < list.length; i++) {
                Chain c = chain(list[i].getName());
                if (c.started) {
                    list[i] = null; // not started by this call
                } else {
                    start(c);
                }
            }
        } catch (ChainException | ChannelException | RuntimeException e) {
            for (int j = 0; j < i; j++) {
                if (list[j] != null) {
                    stop(chain(list[j].getName()));
                }
            }
            throw e;
        }
    }

    public synchronized void stopChainGroup(String name) throws ChainException {
        for (ChainData data : group(name).getChains()) {
            stop(chain(data.getName()));
        }
    }

    /** The connection factory of an outbound chain, which is started first if need be. */
    public synchronized VirtualConnectionFactory getOutboundVCFactory(String chainName) throws ChainException, ChannelException {
        Chain c = chain(chainName);
        if (c.data.isInbound()) {
            throw new ChainException("Chain " + chainName + " is inbound");
        }
        start(c);
        return c.vcFactory;
    }

    public void addChainEventListener(ChainEventListener listener, String chainName) throws ChainException {
        Chain c;
        synchronized (this) {
            c = chain(chainName);
        }
        c.listeners.add(listener);
    }

    public void removeChainEventListener(ChainEventListener listener, String chainName) throws ChainException {
        Chain c;
        synchronized (this) {
            c = chain(chainName);
        }
        c.listeners.remove(listener);
    }

    /** The port the started inbound chain listens on (the one the system chose for port 0). */
    public synchronized int getListeningPort(String chainName) throws ChainException {
        Chain c = chain(chainName);
        if (!c.data.isInbound() || !c.started) {
            throw new ChainException("Chain " + chainName + " is not a started inbound chain");
        }
        return ((TCPChannel) c.entries[0].channel).getListeningPort();
    }

    /** The pool for work handed off by the channels. */
    public ThreadPool getDefaultThreadPool() {
        return defaultPool;
    }

    private Chain chain(String name) throws ChainException {
        Chain c = chains.get(name);
        if (c == null) {
            throw new ChainException("Chain " + name + " is not defined");
        }
        return c;
    }

    private ChainGroupData group(String name) throws ChainException {
        ChainGroupData g = groups.get(name);
        if (g == null) {
            throw new ChainException("Chain group " + name + " is not defined");
        }
        return g;
    }

    private void start(Chain c) throws ChainException, ChannelException {
        if (c.started) {
            return;
        }
        for (ChannelEntry e : c.entries) {
            if (e.channel == null) {
                e.channel = makeChannel(e.data);
            }
        }
        if (!c.initialized) {
            c.initialized = true;
            for (ChainEventListener l : c.listeners) {
                l.chainInitialized(c.data);
            }
        }
        if (c.data.isInbound()) {
            if (!(c.entries[0].channel instanceof TCPChannel)) {
                throw new ChainException("Inbound chain " + c.data.getName() + " does not start with a TCP channel");
            }
            ((TCPChannel) c.entries[0].channel).setApplicationChannel(c.entries[1].channel, c.vcFactory);
        }
        // top down, so the TCP channel accepts connections only once the channels above run
        int i = c.entries.length - 1;
        try {
            for (; i >= 0; i--) {
                ChannelEntry e = c.entries[i];
                if (e.starts == 0) {
                    e.channel.start();
                }
                e.starts++;
            }
        } catch (ChannelException | RuntimeException ex) {
            for (int j = i + 1; j < c.entries.length; j++) {
                release(c.entries[j]);
            }
            throw ex;
        }
        c.started = true;
        for (ChainEventListener l : c.listeners) {
            l.chainStarted(c.data);
        }
    }

    private void stop(Chain c) {
        if (!c.started) {
            return;
        }
        for (ChannelEntry e : c.entries) {
            release(e);
        }
        c.started = false;
        for (ChainEventListener l : c.listeners) {
            l.chainStopped(c.data);
        }
    }

    /** One started chain less holds the channel; stop it when none does. */
    private static void release(ChannelEntry e) {
        if (--e.starts == 0) {
            e.channel.stop();
        }
    }

    private static Channel makeChannel(ChannelData data) throws ChannelException {
        ChannelFactory factory;
        try {
            factory = (ChannelFactory) data.getFactoryType().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ChannelException("Cannot make the factory of channel " + data.getName(), e);
        }
        Channel channel = factory.createChannel(data);
        if (channel == null) {
            throw new ChannelException(data.getFactoryType().getName() + " made no channel for " + data.getName());
        }
        return channel;
    }
}
