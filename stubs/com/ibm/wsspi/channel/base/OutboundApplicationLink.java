// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.OutboundConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Base of a link in an outbound chain above the device. connect asks the device link to connect,
 * then calls ready, which runs postConnectProcessing.
 */
public abstract class OutboundApplicationLink extends LinkBase implements OutboundConnectionLink {

    public void connect(Object address) throws Exception {
        ((OutboundConnectionLink) getDeviceLink()).connect(address);
        ready(getVirtualConnection());
    }

    public void ready(VirtualConnection vc) {
        postConnectProcessing(vc);
    }

    /** The connection below is up; set up this link's side of it. */
    protected abstract void postConnectProcessing(VirtualConnection vc);
}
