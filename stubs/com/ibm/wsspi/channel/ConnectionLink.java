// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * The part of one connection that one channel handles. The device link is the link of the
 * channel below (nearer the network), the application callback that of the channel above.
 */
public interface ConnectionLink {

    /** The object the link above uses to work on this connection. */
    Object getChannelAccessor();

    ConnectionLink getDeviceLink();

    void setDeviceLink(ConnectionLink deviceLink);

    void setApplicationCallback(ConnectionLink applicationCallback);

    /** The connection is set up below this link and can be used. */
    void ready(VirtualConnection vc);

    /** Closes the connection from this link down to the device. */
    void close(VirtualConnection vc, Exception e);

    /** The connection could not be set up or is gone; drop what the link holds. */
    void destroy(Exception e);
}
