package com.ibm.rmi.channel.giop;

import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * The GIOP channel of an inbound chain: each connection the TCP channel accepts gets a
 * GIOPServerLink, configured from this channel's property bag.
 */
public class GIOPServerChannel implements Channel {
    private final ChannelData data;
    private final GIOPChannelConfig config;

    public GIOPServerChannel(ChannelData data) {
        this.data = data;
        // Built once per channel; every GIOPServerLink of this channel shares this config.
        this.config = new GIOPChannelConfig(data.getPropertyBag());
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        // A new link is made for each accepted connection.
        return new GIOPServerLink(vc, config, this);
    }

    public String toString() {
        return "GIOPServerChannel[" + data.getName() + "]";
    }
}
