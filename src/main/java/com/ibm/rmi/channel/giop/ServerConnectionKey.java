package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Connection table key of a connection accepted by an inbound chain. Each accepted connection has
 * its own virtual connection, which is what tells two keys apart; host and port are those of the
 * client.
 */
public final class ServerConnectionKey implements ConnectionKey
{
    private final VirtualConnection vc;
    private final String host;
    private final int port;

    public ServerConnectionKey(VirtualConnection vc, String host, int port)
    {
        this.vc = vc;
        this.host = host;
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
        // Only the virtual connection decides equality. Host and port are ignored, so two
        // connections from the same client address stay separate keys.
        return o instanceof ServerConnectionKey && ((ServerConnectionKey) o).vc == vc;
    }

    public int hashCode()
    {
        // The identity hash matches the == test in equals.
        return System.identityHashCode(vc);
    }

    public String toString()
    {
        return "ServerConnectionKey[" + host + ":" + port + "]";
    }
}
