// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.framework;

/** Makes the virtual connections of one chain: OutboundVirtualConnections for an outbound chain. */
public class VirtualConnectionFactory {

    private final ChannelFramework.Chain chain;

    VirtualConnectionFactory(ChannelFramework.Chain chain) {
        this.chain = chain;
    }

    public VirtualConnection createConnection() {
        return chain.data.isInbound() ? new VirtualConnection() : new OutboundVirtualConnection(chain);
    }

    public String toString() {
        return "VirtualConnectionFactory[" + chain.data.getName() + "]";
    }
}
