package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

import java.net.InetSocketAddress;

/**
 * The target of an outbound GIOP connection: the remote host and port (the address the TCP
 * channel connects to), the connect timeout and the factory of the outbound chain to connect
 * with. Keys to the same host and port are equal, so a connection open to the target can be
 * found again under any key for it.
 */
public class GIOPConnectionKey implements ConnectionKey, TCPConnectRequestContext
{
    private final String host;
    private final int port;
    private final int connectTimeout;
    private final VirtualConnectionFactory factory;
    /**
     * Not final: it is resolved lazily and guarded by the lock of getRemoteAddress.
     */
    private InetSocketAddress address;
    /**
     * volatile, because it is set and read by different threads without a lock.
     */
    private volatile Object connectionData;

    /**
     * @param connectTimeout milliseconds, 0 for none
     * @param factory makes the virtual connections of the outbound chain; null if the chain is not
     *            available
     */
    public GIOPConnectionKey(String host, int port, int connectTimeout, VirtualConnectionFactory factory)
    {
        // A null host becomes "", so equals, hashCode and toString never see null.
        this.host = (host == null) ? "" : host;
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.factory = factory;
    }

    public String getRemoteHost()
    {
        return host;
    }

    public int getRemotePort()
    {
        return port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /** The address to connect to, resolved once. */
    public synchronized InetSocketAddress getRemoteAddress()
    {
        // An unresolved address is tried again on each call, so a name that failed once can still
        // resolve later.
        if (address == null || address.isUnresolved()) {
            address = new InetSocketAddress(host, port);
        }
        return address;
    }

    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    public VirtualConnectionFactory getVirtualConnectionFactory()
    {
        return factory;
    }

    /** What interceptors see of the connection made with this key (its connection context). */
    public Object getConnectionData()
    {
        return connectionData;
    }

    public void setConnectionData(Object connectionData)
    {
        this.connectionData = connectionData;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof GIOPConnectionKey)) {
            return false;
        }
        GIOPConnectionKey other = (GIOPConnectionKey) o;
        // Only host and port count, and case in the host is ignored: "HOST:2809" equals
        // "host:2809" whatever their timeouts or factories.
        return port == other.port && host.equalsIgnoreCase(other.host);
    }

    public int hashCode()
    {
        // Lower-cased so that keys equal by equalsIgnoreCase hash alike.
        return host.toLowerCase().hashCode() * 31 + port;
    }

    public String toString()
    {
        return "GIOPConnectionKey[" + host + ":" + port + "]";
    }
}
