/*
 * Contract for a transport layer used by the ORB: it obtains client connections from a profile or
 * IOR, exposes the server IIOP profile, starts listeners, initializes transports and shuts them
 * down.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;

public interface TransportInterface
{
    String getHostIPAddress(String hostName);

    Profile getServerIIOPProfile();

    Connection get(Profile addr,
                   ClientSubcontract subcontract, String operation);

    Connection getConnection(IOR ior,
                             ClientDelegate delegate,
                             String operation);

    // Start listening for new connections
    void createListener(int port);

    void initTransports();

    void shutdown();
}
