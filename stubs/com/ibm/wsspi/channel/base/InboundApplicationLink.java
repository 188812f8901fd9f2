// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.base;

/** Base of the top (application) link of an inbound chain. */
public abstract class InboundApplicationLink extends LinkBase {
}
