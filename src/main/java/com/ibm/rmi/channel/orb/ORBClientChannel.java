package com.ibm.rmi.channel.orb;

import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ChannelFactory;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * The ORB channel at the top of an outbound chain: each outbound connection gets an
 * ORBClientCallLink, which finds the ORB in the connection's state map ("ORB", put there by the
 * transport before it connects).
 */
public class ORBClientChannel implements Channel {
    private final ChannelData data;

    public ORBClientChannel(ChannelData data) {
        this.data = data;
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        // Each connection gets its own helper over its own state map, so the ORB is looked up per
        // connection, not per channel.
        return new ORBClientCallLink(vc, new ORBChannelHelper(vc.getStateMap()));
    }

    public String toString() {
        return "ORBClientChannel[" + data.getName() + "]";
    }

    /** Factory type of the ORB channel of an outbound chain. */
    public static class Factory implements ChannelFactory {
        /**
         * Each call builds a separate channel around the data it is given.
         */
        public Channel createChannel(ChannelData data) {
            return new ORBClientChannel(data);
        }
    }
}
