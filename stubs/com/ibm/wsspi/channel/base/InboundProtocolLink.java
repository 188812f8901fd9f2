// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.base;

/**
 * Base of a protocol link in an inbound chain (e.g. GIOP over TCP). When a connection is
 * accepted its device link is set and ready(vc) is called.
 */
public abstract class InboundProtocolLink extends LinkBase {
}
