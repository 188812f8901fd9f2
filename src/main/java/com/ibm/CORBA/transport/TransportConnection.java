package com.ibm.CORBA.transport;

/**
 * The transport level of one connection, below the ORB (GIOP) level.
 */
public interface TransportConnection
{
    /** Opens the client connection. */
    void connect();

    /** Takes the connection out of its table and reader and closes it. */
    void removeConnection();

    /** Connection state that interceptors may ask for (e.g. the socket). */
    Object getConnectionData();

    /** connectionClass[addr=ip address,port=port#,local=local port#] */
    String getConnectionParameterString();

    /**
     * The local IP address as a string; getLocalHostName gives the host name.
     */
    String getLocalHost();

    String getLocalHostName();

    int getLocalPort();

    /**
     * The remote IP address as a string; getRemoteHostName gives the host name.
     */
    String getRemoteHost();

    String getRemoteHostName();

    int getRemotePort();

    /** Hook called before a message is written. */
    void preWrite(boolean isRequest);

    /** Hook called before a reply is written. */
    void preReply();
}
