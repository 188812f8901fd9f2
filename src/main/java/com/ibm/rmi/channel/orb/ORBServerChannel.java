package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.giop.GIOPChannelPluginImpl;
import com.ibm.rmi.iiop.ORB;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

/**
 * The ORB channel at the top of an inbound chain. The GIOP channel reaches it through the ORB's
 * GIOP channel plugin, with which it registers when started; each request routed to it gets an
 * ORBServerCallLink that has the ORB serve it.
 */
public class ORBServerChannel implements Channel {
    private static final String CLASS = ORBServerChannel.class.getName();

    private final ChannelData data;
    private final ORBChannelHelper helper;

    public ORBServerChannel(ChannelData data) {
        this.data = data;
        // One helper, built from the channel's property bag, is shared by every link this channel
        // creates.
        this.helper = new ORBChannelHelper(data.getPropertyBag());
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        return new ORBServerCallLink(vc, helper);
    }

    /** Registers with the GIOP channel plugin of the ORB in the property bag. */
    public void start() throws ChannelException {
        ORB orb = helper.getOrb();
        // With no ORB, start fails here, before any request can be routed to the channel.
        if (orb == null) {
            throw new ChannelException("No ORB in the properties of channel " + data.getName());
        }
        GIOPChannelPlugin plugin = (GIOPChannelPlugin) orb.getPlugin(GIOPChannelPlugin.class.getName());
        // Only a GIOPChannelPluginImpl takes the registration. With any other plugin, or none,
        // start still returns normally and only the trace entry is written.
        if (plugin instanceof GIOPChannelPluginImpl) {
            ((GIOPChannelPluginImpl) plugin).registerAppChannel(this);
        }
        Trc.info(this, " registered with ", plugin, CLASS, "start:45");
    }

    public String toString() {
        return "ORBServerChannel[" + data.getName() + "]";
    }
}
