package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.channel.giop.GIOPServerChannel;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ChannelFactory;

/**
 * Factory type of the GIOP channel of an inbound chain (above the TCP channel). Its property bag
 * carries the ORB under "ORB" and optionally "SetInputBuffer" (USE_JIT or USE_ALLOCATE).
 */
public class GIOPInboundChannelFactory implements ChannelFactory
{
    /**
     * Each call makes a new channel from the given data; no channel is shared between calls.
     */
    public Channel createChannel(ChannelData data)
    {
        return new GIOPServerChannel(data);
    }
}
