// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

/**
 * One layer of a chain (TCP, GIOP, ORB ...). The framework makes it through its ChannelFactory
 * when a chain holding it is first started, starts it before the chain runs and stops it when no
 * started chain holds it any more.
 */
public interface Channel {

    /** A new link of this channel for the connection. */
    ConnectionLink getConnectionLink(VirtualConnection vc);

    default void start() throws ChannelException {
    }

    default void stop() {
    }
}
