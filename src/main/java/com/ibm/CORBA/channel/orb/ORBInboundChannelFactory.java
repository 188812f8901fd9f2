package com.ibm.CORBA.channel.orb;

import com.ibm.rmi.channel.orb.ORBServerChannel;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ChannelFactory;

/**
 * Factory type of the ORB channel at the top of an inbound chain. Its property bag carries the
 * ORB under "ORB".
 */
public class ORBInboundChannelFactory implements ChannelFactory
{
    /**
     * Each call makes a new channel from the given data; its property bag must carry the ORB under
     * "ORB".
     */
    public Channel createChannel(ChannelData data)
    {
        return new ORBServerChannel(data);
    }
}
