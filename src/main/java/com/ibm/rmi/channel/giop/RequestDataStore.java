package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What a GIOP connection keeps per request id: the call link a reply or the reply of a request
 * goes to, and the request data of a message being received (the Progress of a header split over
 * fragments, the FragmentQueue of a fragmented message, or the exception that ended the request).
 * Also remembers why the connection is being closed.
 */
public class RequestDataStore
{
    /** request id -> call link entry */
    private final Map<Integer, LinkEntry> callLinks = new HashMap<Integer, LinkEntry>();

    /** request id -> HeaderWalker.Progress, FragmentQueue or IOException */
    private final Map<Integer, Object> requestData = new HashMap<Integer, Object>();

    /** set once the connection is going down; later writes fail with it */
    private IOException closeReason;

    /**
     * A stored call link: a client link waits for a reply, until timeout (ms, 0 = none), or until
     * its reply has arrived.
     */
    private static final class LinkEntry
    {
        final CallLink link;
        final long timeout;
        /**
         * Cleared by replyArrived, so clearCallLinkIfWaiting skips a link whose reply has already
         * come.
         */
        boolean waiting;

        LinkEntry(CallLink link, long timeout, boolean waiting)
        {
            this.link = link;
            this.timeout = timeout;
            this.waiting = waiting;
        }
    }

    /** Server side: the link handling the request, until its reply is written. */
    public synchronized void storeCallLink(int requestId, CallLink link)
    {
        // Timeout 0 and waiting false mean neither clearCallLinkIfTimeout nor
        // clearCallLinkIfWaiting removes a server link; only clearCallLink does.
        callLinks.put(Integer.valueOf(requestId), new LinkEntry(link, 0, false));
    }

    /**
     * Client side: the link waiting for the reply of the request.
     *
     * @param timeout the time (System.currentTimeMillis) after which the reply is no longer
     *            waited for, 0 for none
     */
    public synchronized void storeCallLink(int requestId, CallLink link, long timeout)
    {
        // A second store for the same request id replaces the first entry.
        callLinks.put(Integer.valueOf(requestId), new LinkEntry(link, timeout, true));
    }

    /** Client side: the reply of the request has arrived, so its link no longer waits. */
    public synchronized void replyArrived(int requestId)
    {
        LinkEntry entry = callLinks.get(Integer.valueOf(requestId));
        if (entry != null) {
            entry.waiting = false;
        }
    }

    /** Removes the link of the request and returns it (null if none). */
    public synchronized CallLink clearCallLink(int requestId)
    {
        LinkEntry entry = callLinks.remove(Integer.valueOf(requestId));
        return (entry == null) ? null : entry.link;
    }

    /** The keys of the stored links, copied so links can be removed while going through them. */
    public synchronized Object[] getCallLinkKeySet()
    {
        // The keys are Integer objects, which getIdForKey and the clearCallLinkIf methods rely on.
        return callLinks.keySet().toArray();
    }

    /**
     * The key must come from getCallLinkKeySet; any other object type fails with
     * ClassCastException.
     */
    public int getIdForKey(Object key)
    {
        return ((Integer) key).intValue();
    }

    /** Removes and returns the link of the key if its reply timeout has passed, else null. */
    public synchronized CallLink clearCallLinkIfTimeout(Object key)
    {
        LinkEntry entry = callLinks.get(key);
        // A timeout of 0 never expires, and reaching the deadline exactly is not past it: with
        // timeout 1000, time 1000 returns null and time 1001 removes the link.
        if (entry == null || entry.timeout == 0 || System.currentTimeMillis() <= entry.timeout) {
            return null;
        }
        // The lookup and the removal happen under one lock, so only one caller can get a timed-out
        // link.
        callLinks.remove(key);
        return entry.link;
    }

    /** Removes and returns the link of the key if it waits for a reply, else null. */
    public synchronized CallLink clearCallLinkIfWaiting(Object key)
    {
        LinkEntry entry = callLinks.get(key);
        if (entry == null || !entry.waiting) {
            return null;
        }
        callLinks.remove(key);
        return entry.link;
    }

    public synchronized boolean noCallLink()
    {
        return callLinks.isEmpty();
    }

    public synchronized void storeRequestData(int requestId, Object data)
    {
        // This replaces whatever the request had, including a stored exception.
        requestData.put(Integer.valueOf(requestId), data);
    }

    public synchronized Object retrieveRequestData(int requestId)
    {
        return requestData.get(Integer.valueOf(requestId));
    }

    public synchronized void clearRequestData(int requestId)
    {
        requestData.remove(Integer.valueOf(requestId));
    }

    public synchronized boolean noRequestData()
    {
        return requestData.isEmpty();
    }

    /**
     * Ends a request under way (e.g. cancelled): its further fragments and its reply fail with e.
     * An exception for a request no longer known is dropped.
     */
    public synchronized void storeException(int requestId, IOException e)
    {
        Integer key = Integer.valueOf(requestId);
        // Checking both maps keeps an exception from creating an entry for a request that has
        // ended. A stored exception replaces any Progress or FragmentQueue of the request.
        if (callLinks.containsKey(key) || requestData.containsKey(key)) {
            requestData.put(key, e);
        }
    }

    /**
     * The exception a message of the request must fail with: the one stored for it (taken out of
     * the store), else the reason the connection is closing, else null.
     */
    public synchronized IOException retrieveException(int requestId)
    {
        Integer key = Integer.valueOf(requestId);
        Object data = requestData.get(key);
        // Only an exception is taken out. A Progress or FragmentQueue stays, and the close reason
        // is returned instead, which is null while the connection is open.
        if (data instanceof IOException) {
            requestData.remove(key);
            return (IOException) data;
        }
        return closeReason;
    }

    /** Records why the connection goes down; the first reason given is kept. */
    public synchronized void markCloseConnection(IOException reason)
    {
        // Later reasons are ignored, so the first failure is what every later write reports.
        if (closeReason == null) {
            closeReason = reason;
        }
    }
}
