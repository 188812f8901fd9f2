// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/** Told when a read that did not complete at once has completed or failed. */
public interface TCPReadCompletedCallback {

    void complete(VirtualConnection vc, TCPReadRequestContext rsc);

    void error(VirtualConnection vc, TCPReadRequestContext rsc, IOException ioe);
}
