// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.framework;

/** A virtual connection of an outbound chain, which connects to a target. */
public class OutboundVirtualConnection extends VirtualConnection {

    private final ChannelFramework.Chain chain;

    OutboundVirtualConnection(ChannelFramework.Chain chain) {
        this.chain = chain;
    }

    /**
     * Builds the chain's links for this connection and connects the top one to the address
     * (passed down to the TCP channel, which wants a TCPConnectRequestContext). On failure the
     * device link is closed and the exception is thrown on.
     */
    public void connect(Object address) throws Exception {
        chain.connect(this, address);
    }
}
