// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel;

/** A link of an outbound chain, which can open its connection to a target. */
public interface OutboundConnectionLink extends ConnectionLink {

    /**
     * Connects to the target given by address (for the TCP channel, a
     * com.ibm.wsspi.tcp.channel.TCPConnectRequestContext) and returns once it can be used.
     */
    void connect(Object address) throws Exception;
}
