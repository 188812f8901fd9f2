package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ChannelFactory;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * The GIOP channel of an outbound chain: each outbound connection gets a GIOPClientLink, which
 * uses the GIOP connection already open to the target or opens one.
 */
public class GIOPClientChannel implements Channel {
    /**
     * Kept so toString can report the channel's name.
     */
    private final ChannelData data;
    private final GIOPChannelConfig config;

    /** "host:port" -> lock held while a connection to that target is looked up or made */
    private final Map<String, Object> connectLocks = new HashMap<String, Object>();

    public GIOPClientChannel(ChannelData data) {
        this.data = data;
        // One config is built from the property bag and shared by every GIOPClientLink of this
        // channel.
        this.config = new GIOPChannelConfig(data.getPropertyBag());
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        return new GIOPClientLink(vc, config, this);
    }

    /** The lock serializing connects to the key's target, so only one connection is opened to it. */
    synchronized Object connectLock(GIOPConnectionKey key) {
        // The host is lower-cased, so targets differing only in host name case share one lock. For
        // example, "Host" and "host" on port 900 both map to "host:900".
        String target = key.getRemoteHost().toLowerCase() + ":" + key.getRemotePort();
        Object lock = connectLocks.get(target);
        // The map is only touched under this channel's monitor. The lock object for a target is
        // made once and handed to every later caller, and entries are never removed.
        if (lock == null) {
            lock = new Object();
            connectLocks.put(target, lock);
        }
        return lock;
    }

    public String toString() {
        return "GIOPClientChannel[" + data.getName() + "]";
    }

    /** Factory type of the GIOP channel of an outbound chain. */
    public static class Factory implements ChannelFactory {
        public Channel createChannel(ChannelData data) {
            return new GIOPClientChannel(data);
        }
    }
}
