/*
 * Identifies a socket target by host and port, so that equal keys share one entry in the
 * connection table.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.transport.ConnectionKey;

/**
 * Connection table key of the socket transport: the remote host (case ignored) and port.
 */
public final class DefaultConnectionKey implements ConnectionKey
{
    private final String host;
    private final int port;

    public DefaultConnectionKey(String host, int port)
    {
        // A null host becomes the empty string, so equals and hashCode need no null checks.
        this.host = host == null ? "" : host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof DefaultConnectionKey))
            return false;
        DefaultConnectionKey other = (DefaultConnectionKey) o;
        return port == other.port && host.equalsIgnoreCase(other.host);
    }

    public int hashCode()
    {
        // Lower-casing matches the equalsIgnoreCase in equals, so "Host" and "host" on port 900
        // hash alike.
        return host.toLowerCase().hashCode() * 31 + port;
    }

    public String toString()
    {
        return host + ":" + port;
    }
}
