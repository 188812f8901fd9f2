// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.websphere.channel.framework;

/** The definition of a chain: its name and its channels, from the device (TCP) channel up. */
public class ChainData {

    private final String name;

    private final boolean inbound;

    private final ChannelData[] channels;

    public ChainData(String name, boolean inbound, ChannelData[] channels) {
        this.name = name;
        this.inbound = inbound;
        this.channels = channels;
    }

    public String getName() {
        return name;
    }

    public boolean isInbound() {
        return inbound;
    }

    /** The channels, index 0 being the device channel; a copy of the framework's list. */
    public ChannelData[] getChannelList() {
        return channels.clone();
    }

    public String toString() {
        return "ChainData[" + name + (inbound ? ", inbound, " : ", outbound, ") + channels.length + " channels]";
    }
}
