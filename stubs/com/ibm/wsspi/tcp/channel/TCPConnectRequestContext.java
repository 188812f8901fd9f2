// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import java.net.InetSocketAddress;

/** The address given to connect on an outbound chain whose device is the TCP channel. */
public interface TCPConnectRequestContext {

    InetSocketAddress getRemoteAddress();

    /** milliseconds; 0 or less waits as long as the system does */
    int getConnectTimeout();
}
