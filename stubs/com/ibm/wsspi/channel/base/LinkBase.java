// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/** What the link base classes share: the connection and the links below and above. */
abstract class LinkBase implements ConnectionLink {

    private VirtualConnection vc;

    private ConnectionLink deviceLink;

    private ConnectionLink applicationCallback;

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

    public void setApplicationCallback(ConnectionLink applicationCallback) {
        this.applicationCallback = applicationCallback;
    }
}
