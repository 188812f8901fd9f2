// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;

/**
 * Told of the life of a chain it was added for. The events are sent on the thread that made
 * the change, after it is done.
 */
public interface ChainEventListener {

    /** The chain's channels have been made (first start). */
    void chainInitialized(ChainData chain);

    /** All channels of the chain are started; an inbound chain is listening. */
    void chainStarted(ChainData chain);

    void chainStopped(ChainData chain);

    void chainDestroyed(ChainData chain);

    void chainUpdated(ChainData chain);
}
