package com.ibm.rmi.corba;

/**
 * Runs a deferred DII request on its own thread, then wakes the request's get_response and,
 * for send_multiple_requests_deferred, the ORB's get_next_response.
 */
public class AsynchInvoke implements Runnable {
    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        this.orb = orb;
        this.request = request;
        this.notifyORB = notifyORB;
    }

    public void run() {
        RuntimeException failure = null;
        try {
            request.doInvocation(false);
        } catch (RuntimeException e) {
            failure = e;
        }
        request.responseReceived(failure);
        // The ORB is told only after the request has recorded its response, so get_next_response
        // finds it complete.
        if (notifyORB)
            orb.notifyResponse();
    }
}
