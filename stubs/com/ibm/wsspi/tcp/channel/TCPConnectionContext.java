// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import java.net.InetAddress;

/** What the link above the TCP channel sees of a TCP connection. */
public interface TCPConnectionContext {

    TCPReadRequestContext getReadInterface();

    TCPWriteRequestContext getWriteInterface();

    InetAddress getRemoteAddress();

    int getRemotePort();

    InetAddress getLocalAddress();

    int getLocalPort();

    /** null for a connection without SSL */
    SSLConnectionContext getSSLContext();
}
