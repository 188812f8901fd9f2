// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/** What the link base classes share: the connection and the link below. */
abstract class LinkBase implements ConnectionLink {

    private VirtualConnection vc;

    private ConnectionLink deviceLink;

    /** Ties the link to its connection; called by the subclass constructor. */
    public void init(VirtualConnection vc) {
        this.vc = vc;
    }

    public VirtualConnection getVirtualConnection() {
        return vc;
    }

    /** By default the link itself is what the link above works with. */
    public Object getChannelAccessor() {
        return this;
    }

    public ConnectionLink getDeviceLink() {
        return deviceLink;
    }

    public void setDeviceLink(ConnectionLink deviceLink) {
        this.deviceLink = deviceLink;
    }

    /** Nothing here calls up to the link above, so it is not kept. */
    public void setApplicationCallback(ConnectionLink applicationCallback) {
    }
}
