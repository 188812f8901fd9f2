package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.corba.ClientSubcontract;

/**
 * A pluggable transport: client connections, listeners and the server profile.
 */
public interface Transport extends Plugin
{
    /**
     * A connected ORB connection to the host and port of the profile, shared with other requests
     * to the same target.
     *
     * @param operation name of the operation about to be sent (empty for a locate).
     */
    ORBConnection getConnection(Profile profile, String operation, ClientSubcontract subcontract);

    /** Starts the server listener on the ORB's listener port. */
    void initTransports();

    /** Starts an additional listener on the given port (0 = any free port). */
    void createListener(int port);

    /** The IIOP profile (host and listening port) of this server; initTransports runs first. */
    Profile getIIOPProfile();

    /**
     * The IP address string for the host name.
     */
    String getHostIPAddress(String host);

    String getLocalHost();

    /**
     * Opaque state kept for this transport; setTransportData replaces it.
     */
    Object getTransportData();

    void setTransportData(Object data);

    /** Closes the listeners and every connection. */
    void shutdown();
}
