package com.ibm.rmi.poa;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts the requests in progress for each object id and records the ids being deactivated. All
 * waits are on this object's own monitor, so a caller that holds the tracker's lock while waiting
 * releases it.
 */
public final class RequestTracker {
    // ActiveObjectMap.Key -> int[1] count of requests in progress
    private final Map requests = new HashMap();

    private final Set deactivations = new HashSet();

    /**
     * The count is a one-element array, so later begins raise it in place without a new map entry.
     */
    public synchronized void beginRequest(byte[] id) {
        ActiveObjectMap.Key key = new ActiveObjectMap.Key(id);
        int[] count = (int[]) requests.get(key);
        if (count == null)
            requests.put(key, new int[] {1});
        else
            count[0]++;
    }

    /**
     * Ends one request. An end without a begin (a request refused before it was counted) leaves
     * the count at zero.
     */
    public synchronized void endRequest(byte[] id) {
        ActiveObjectMap.Key key = new ActiveObjectMap.Key(id);
        int[] count = (int[]) requests.get(key);
        // The entry is removed at zero, so hasRequests and waitForRequests need only test
        // presence.
        if (count != null && --count[0] <= 0)
            requests.remove(key);
        // Wakes every waiter on this monitor; request and deactivation waiters each re-check their
        // own condition.
        notifyAll();
    }

    public synchronized boolean hasRequests(byte[] id) {
        return requests.containsKey(new ActiveObjectMap.Key(id));
    }

    /** Waits until no request is in progress for the id. */
    public synchronized void waitForRequests(byte[] id) {
        ActiveObjectMap.Key key = new ActiveObjectMap.Key(id);
        while (requests.containsKey(key)) {
            try {
                // An interrupt only repeats the check; the wait ends only when the id has no
                // requests left.
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    public synchronized void beginDeactivation(byte[] id) {
        // A set, so beginning twice for one id counts once and a single endDeactivation clears it.
        deactivations.add(new ActiveObjectMap.Key(id));
    }

    public synchronized void endDeactivation(byte[] id) {
        deactivations.remove(new ActiveObjectMap.Key(id));
        // Wakes waitForDeactivation as well as any waitForRequests callers, which just wait again.
        notifyAll();
    }

    public synchronized boolean inDeactivation(byte[] id) {
        return deactivations.contains(new ActiveObjectMap.Key(id));
    }

    /** Waits until the id is no longer being deactivated. */
    public synchronized void waitForDeactivation(byte[] id) {
        ActiveObjectMap.Key key = new ActiveObjectMap.Key(id);
        while (deactivations.contains(key)) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }
}
