// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/** Told when a write that did not complete at once has completed or failed. */
public interface TCPWriteCompletedCallback {

    void complete(VirtualConnection vc, TCPWriteRequestContext wsc);

    void error(VirtualConnection vc, TCPWriteRequestContext wsc, IOException ioe);
}
