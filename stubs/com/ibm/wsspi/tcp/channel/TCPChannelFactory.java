// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ChannelFactory;

/**
 * Factory type of the TCP channel, the device channel of every chain. Properties of an inbound
 * TCP channel: "hostname" (the address to listen on; absent, empty or "*" for all) and "port"
 * (0 or absent for a port the system chooses).
 */
public class TCPChannelFactory implements ChannelFactory {

    public Channel createChannel(ChannelData data) {
        return new TCPChannel(data);
    }
}
