// Stand-in for the outside channel-framework API: a small working replacement written for this ORB.
package com.ibm.wsspi.channel.framework;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One connection as the channels of its chain share it: a state map for passing objects between
 * the layers, and the read / write / close permissions. One write at a time is allowed; once
 * close has been asked for, no new read or write is.
 */
public class VirtualConnection {

    private final Map<Object, Object> stateMap = Collections.synchronizedMap(new HashMap<Object, Object>());

    private boolean reading;

    private boolean writing;

    private boolean closing;

    VirtualConnection() {
    }

    public Map<Object, Object> getStateMap() {
        return stateMap;
    }

    /** @return false once close has been asked for, otherwise true and a read is in progress */
    public synchronized boolean requestPermissionToRead() {
        if (closing) {
            return false;
        }
        reading = true;
        return true;
    }

    public synchronized void setReadStateToDone() {
        reading = false;
        notifyAll();
    }

    /** @return false while another write is in progress or once close has been asked for */
    public synchronized boolean requestPermissionToWrite() {
        if (closing || writing) {
            return false;
        }
        writing = true;
        return true;
    }

    public synchronized void setWriteStateToDone() {
        writing = false;
        notifyAll();
    }

    /**
     * Marks the connection as closing, then waits up to waitMillis for a write in progress to end.
     * A pending read does not hold up the close: closing the device ends it.
     * @return true when no write is in progress any more
     */
    public synchronized boolean requestPermissionToClose(long waitMillis) {
        closing = true;
        long end = System.currentTimeMillis() + waitMillis;
        long left = waitMillis;
        while (writing && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return !writing;
    }

    public synchronized String toString() {
        return "VirtualConnection@" + Integer.toHexString(System.identityHashCode(this))
            + (reading ? " reading" : "") + (writing ? " writing" : "") + (closing ? " closing" : "");
    }
}
