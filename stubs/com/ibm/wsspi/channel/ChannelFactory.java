// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel;

import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

/**
 * Makes the channel of a ChannelData. A factory type given to ChannelFramework.addChannel
 * implements this and has a public no-argument constructor.
 */
public interface ChannelFactory {

    /** @param data the channel's name, factory type and (live) property bag */
    Channel createChannel(ChannelData data) throws ChannelException;
}
