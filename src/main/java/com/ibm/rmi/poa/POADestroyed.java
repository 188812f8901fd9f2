package com.ibm.rmi.poa;

/**
 * Thrown when a request enters a POA that has been destroyed, so the dispatcher looks the POA up
 * again by name.
 */
public class POADestroyed extends Exception {
    private static final long serialVersionUID = 0L;

    /**
     * The message is fixed; the exception carries no POA name or other detail.
     */
    public POADestroyed() {
        super("POA destroyed");
    }
}
