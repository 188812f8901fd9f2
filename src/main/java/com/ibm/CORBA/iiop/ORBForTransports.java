package com.ibm.CORBA.iiop;

/**
 * What the ORB offers to a pluggable Transport.
 */
public interface ORBForTransports
{
    /** A new client-side ORB connection, not yet connected. */
    ORBConnection createORBConnection();

    /** A new server-side ORB connection for an accepted socket. */
    ORBConnection createORBConnectionForServer();

    /** Connect timeout in milliseconds, 0 meaning none. */
    int getConnectTimeout();

    /** Data a transport keeps with the ORB (the socket transport keeps the local address). */
    Object getTransportData();

    /**
     * Replaces what getTransportData returns.
     */
    void setTransportData(Object data);

    /** The com.ibm.CORBA.LocalHost value, or null when the user did not set it. */
    String getUserSpecifiedLocalHost();

    /**
     * A key that is not set gives null.
     */
    String getProperty(String key);
}
