/*
 * Connects the ORB to a pluggable Transport. Client connection requests go to the Transport and
 * then have the partner ORB version from the target profile stamped onto them. The Transport calls
 * back through this class to create client or server Connection objects bound to the stored ORB
 * and GIOPImpl. setTransport must run before any delegating method, because each of them
 * dereferences the transport field. Transport initialization runs at most once, and
 * getServerIIOPProfile triggers it before reading the profile.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;

public class TransportManager implements ORBForTransports, TransportInterface
{
    /**
     * Null until setTransport is called.
     */
    private Transport theTransport = null;
    private GIOPImpl theGIOPImpl = null;
    private ORB theORB = null;
    /**
     * Makes initTransports a one-time call; it is set only after the transport's own
     * initialization returns.
     */
    private boolean serverHasBeenInitialized = false;

    public TransportManager(ORB theORB, GIOPImpl theGIOPImpl)
    {
        this.theGIOPImpl = theGIOPImpl;
        this.theORB = theORB;
    }

    public Connection getConnection(IOR ior,
                                    ClientDelegate delegate,
                                    String operation)
    {
        // Uses the IOR's profile as the address and the delegate as the subcontract.
        return get((Profile) ior.getProfile(), delegate, operation);
    }

    public Connection get(Profile addr, ClientSubcontract subcontract, String operation)
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "get:89", "before calling Transport.getConnection");
        }

        Connection conn = (Connection) theTransport.getConnection(addr, operation, subcontract);

        // With a null profile, the connection is returned without a partner version.
        if (addr != null)
        {
            int packedVersion = addr.getPartnerVersion();

            // The high 16 bits hold the version and the low 16 bits the patch: 0x00050003 gives
            // version 5, patch 3.
            short partnerVersion = (short) (packedVersion >>> 16);
            short partnerPatch = (short) (packedVersion & 0x0000FFFF);
            short partnerExtended = addr.getPartnerExtended();

            conn.setPartnerVersion(partnerVersion, partnerPatch, partnerExtended);
        }

        return conn;
    }

    public void setTransport(Transport theTransport)
    {
        this.theTransport = theTransport;
    }

    public ORBConnection createORBConnection()
    {
        // Differs from createORBConnectionForServer only in the boolean passed to the Connection
        // constructor.
        ORBConnection conn = new Connection(theORB, theGIOPImpl, false);
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "createORBConnection:120", " created " + conn);
        }
        return conn;
    }

    public ORBConnection createORBConnectionForServer()
    {
        ORBConnection conn = new Connection(theORB, theGIOPImpl, true);
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.trace(4112L, this, "createORBConnectionForServer:137", " created " + conn);
        }
        return conn;
    }

    public void initTransports()
    {
        if (!serverHasBeenInitialized)
        {
            if (ORBRas.isTrcLogging)
            {
                ORBRas.orbTrcLogger.trace(4112L, this, "initTransports:152", "before calling Transport.initTransports");
            }
            // If this throws, the flag stays false and a later call tries again.
            theTransport.initTransports();
            serverHasBeenInitialized = true;
        }
    }

    public Profile getServerIIOPProfile()
    {
        initTransports();
        return (Profile) theTransport.getIIOPProfile();
    }

    public String getProperty(String key)
    {
        return theORB.getProperty(key);
    }

    public void createListener(int socketFactoryID)
    {
        // The value is passed to the transport unchanged.
        theTransport.createListener(socketFactoryID);
    }

    public void shutdown()
    {
        theTransport.shutdown();
    }

    public String getHostIPAddress(String hostName)
    {
        return theTransport.getHostIPAddress(hostName);
    }

    public String getLocalHost()
    {
        return theTransport.getLocalHost();
    }

    public void setTransportData(Object obj)
    {
        theTransport.setTransportData(obj);
    }

    public Object getTransportData()
    {
        return theTransport.getTransportData();
    }

    public int getConnectTimeout()
    {
        return theORB.getConnectTimeout();
    }

    public String getUserSpecifiedLocalHost()
    {
        return theORB.getUserSpecifiedLocalHost();
    }
}
