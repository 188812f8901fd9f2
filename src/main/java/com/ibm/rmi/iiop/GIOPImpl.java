/*
 * Builds client requests and locate requests for a target IOR and hands out GIOP request ids. For
 * each call it takes the GIOP version from the target profile, capped at the ORB's maximum minor
 * version, and gets a connection from whichever transport is active. It then draws a request id
 * and chooses the addressing disposition from that connection. When the ORB uses the channel
 * framework, useChannelFrameworkTransport must have run first, because it sets both the transport
 * and the channelPlugin that getNextRequestId reads.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

public class GIOPImpl implements ClientGIOP, ServerGIOP {
    /**
     * Local fallback counter; the constructor starts it at 5, and it is post-incremented, so the
     * first fallback id is 5, then 6, and so on.
     */
    private int requestId;
    /**
     * Synchronized so concurrent callers never get the same counter value. A result of 0 from the
     * channel plugin means it gave no id, so 0 is never returned from the channel path.
     */
    protected synchronized int getNextRequestId(Connection conn)
    {
        int id = 0;
        if (orb.useChannelFramework())
        {
            // conn is null when called from allocateRequestId, so the plugin gets a null context
            // in that case.
            GIOPConnectionContext connCtx = conn==null? null : conn.getGiopConnCtx();
            id = channelPlugin.nextRequestId(connCtx);
        }

        // fall back to the local counter when the channel plugin gave no id
        if (id == 0)
           id = requestId++;

        return id;
    }

    /**
     * Holds either a TransportService or a TransportManager, and the two getters below cast to one
     * of these types. Calling the getter that does not match the set-up throws ClassCastException.
     */
    protected TransportInterface transport = null;
    protected ORB orb = null;
    private IIOPChannelPlugin channelPlugin = null;
    private RequestHandler handler;

    public GIOPImpl(ORB orb, RequestHandler handler) {
        this.requestId = 5;
        this.orb = orb;
        setRequestHandler(handler);
    }

    protected void useChannelFrameworkTransport()
    {
        transport = new TransportService(orb, this);
        channelPlugin = (IIOPChannelPlugin) orb.getPlugin(IIOPChannelPlugin.class.getName());
    }
    protected void usePluggableTransport()
    {
        transport = new TransportManager(orb, this);
    }

    public TransportService getTransportService() {
        return (TransportService) transport;
    }

    public TransportManager getTransportManager() {
        return (TransportManager) transport;
    }

    public ClientRequest createRequest(IOR targetIOR,
                                       String  operationName,
                                       boolean oneway,
                                       org.omg.CORBA.Object  target,
                                       ClientDelegate    delegate)
    {
        return createRequest(targetIOR, operationName, oneway,
                             target, delegate, null);
    }

    /**
     * Gets the connection for this request, from the channel framework
     * transport or from the pluggable transport.
     *
     * @return Connection that matches this request
     */
    private Connection getConnection(IOR targetIOR, Profile profile, ClientDelegate delegate, String operation)
    {
        Connection conn = null;
        // Uses the same ORB test as getNextRequestId, so the connection and the request id come
        // from the same transport kind.
        if (orb.useChannelFramework())
        {
            // The channel path looks the connection up by the whole IOR and needs the delegate to
            // be a com.ibm.CORBA.iiop.ClientDelegate. The pluggable path below uses only the
            // profile.
            conn = getTransportService().getConnection(targetIOR, (com.ibm.CORBA.iiop.ClientDelegate) delegate, operation);
        }
        else
        {
            conn = transport.get(profile, delegate, operation);
        }
        return conn;
    }

    public ClientRequest createRequest(IOR targetIOR,
                                       String  operationName,
                                       boolean oneway,
                                       org.omg.CORBA.Object target,
                                       ClientDelegate  delegate,
                                       Request                request)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "createRequest:160",
                               "operationName="+operationName+
                               " target="+(target==null? null : target.getClass())+
                               " oneway="+oneway);
        }

        // The result of getProfile is cast to Profile, so it must be one for the version and
        // stream format reads that follow.
        Profile profile = (Profile) targetIOR.getProfile();

        byte[] version = GIOPFromIIOP(profile.getMajor(), profile.getMinor());
        byte major = version[0];
        byte minor = version[1];

        byte streamFormatVer = profile.getStreamFormatVersion();


        // The connection is fetched before the id so that the channel plugin can issue the id from
        // that connection's context.
        Connection conn = getConnection(targetIOR, profile, delegate, operationName);

        // get the next request id
        int requestId = getNextRequestId(conn);
        // key addressing below GIOP 1.2
        short addrDisp = (major == 1 && minor < 2) ? 0 :
                                                     conn.getAddressingDisposition();

        // The service contexts are marshalled for the capped GIOP version, so they match the
        // header that ClientRequestImpl writes.
        return new ClientRequestImpl(targetIOR,
                                                      operationName,
                                                      oneway,
                                                      // get the marshalled list of service contexts
                                                      conn.getServiceContexts(targetIOR, major, minor),
                                                      requestId,
                                                      conn,
                                                      major,
                                                      minor,
                                                      streamFormatVer,
                                                      target,
                                                      delegate,
                                                      request,
                                                      addrDisp);
    }


    /**
     * Allocate a new request Id that is not tied to any connection.
     *
     * @return new request Id.
     */

    public int allocateRequestId()
    {
        // get the next request id ... this is alloc'd not aware of connection.
       return getNextRequestId(null);
    }

    public void setRequestHandler(RequestHandler handler) {
        this.handler = handler;
    }

    public RequestHandler getRequestHandler() {
        return handler;
    }

   /*
    * Sends a LocateRequest for the target and returns the IOR it was
    * forwarded to, or the target IOR itself if no other IOR came back.
    */
    public IOR locate(IOR targetIOR, ClientDelegate delegate)
   {
     IOR newTargetIOR  = null;

     Profile profile = (Profile) targetIOR.getProfile();

     byte[] version = GIOPFromIIOP(profile.getMajor(), profile.getMinor());
     byte major = version[0];
     byte minor = version[1];

     // An empty operation name is passed because a locate carries no operation.
     Connection conn = getConnection(targetIOR, profile, delegate, "");
     // key addressing below GIOP 1.2
     short addrDisp = (major == 1 && minor < 2) ? 0 :
                                                                     conn.getAddressingDisposition();

     // Each locate takes a fresh request id from the same source that requests use, so its id does
     // not clash with a pending request's id on that connection.
     newTargetIOR = conn.locate(getNextRequestId(conn),
                                targetIOR,
                                delegate.getInitialIOR(),
                                major,
                                minor,
                                addrDisp);
     // A null from conn.locate means no other IOR came back, so the caller keeps using the
     // original target.
     if (newTargetIOR == null)
     {
       newTargetIOR = targetIOR;
     }
     return newTargetIOR;
   }


    /**
     * Returns a new two-byte array of major then minor. The major is copied unchanged and only the
     * minor is capped; for example, profile 1.3 with a maximum minor of 2 gives 1.2, while profile
     * 1.1 stays 1.1.
     */
    private byte[] GIOPFromIIOP(byte majorIIOP, byte minorIIOP)
    {
        // convert IIOP version to GIOP version, capping the minor at the ORB's maximum
        byte[] version = new byte[2];
        version[0] = majorIIOP;
        if (minorIIOP <= orb.getMaxGIOPMinor()) {
         version[1] = minorIIOP;
        } else {
         version[1] = orb.getMaxGIOPMinor();
        }
        return version;
    }
}
