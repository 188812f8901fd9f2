// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

/** The SSL side of a TCP connection; the plain TCP channel here has none (getSSLContext gives null). */
public interface SSLConnectionContext {
}
