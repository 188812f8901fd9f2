/*
 * Builds and sends one client GIOP request by acting as the output stream its arguments are
 * marshalled into. The main constructor creates the RequestMessage header, runs any send-request
 * interceptors, and writes the header into the stream unless the ORB uses the channel framework.
 * Callers then marshal arguments through the overridden write_ methods and call invoke, which
 * caches the body bytes and hands the stream to the connection. reInvoke rebuilds the header for a
 * new target and appends the cached body so that invoke can run again. The second constructor
 * makes a connectionless request, whose message-dependent getters throw INTERNAL through
 * checkClientRequestIntegrity.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest {
    /**
     * The retry count and retry IOR are only stored and returned by this class; nothing here reads
     * them to decide anything.
     */
    private int _retryCount = 0;
    private IOR _retryIOR = null;
    // marshalStartTime for ClientRequestImpl
    private long marshalStartTime;

    //A connection opaque object encapsulating connection-dependent information
    private java.lang.Object requestEncap = null;

    /**
     * Set only by the connectionless constructor, so a non-null value is what isConnectionless and
     * the dual getters test to pick their source.
     */
    private NoConnectionDetails noConnectionDetails = null;
    /**
     * The header message built by the main constructor and also passed to setMessage, so reInvoke
     * sees the same object through msg; it stays null for a connectionless request.
     */
    private RequestMessage request;
    //These fields are for caching the body as a byte array for reinvocation
    private ByteBuffer.Position bodyPosition = null;
    /**
     * Filled once, on the first invoke, and reused by every later reInvoke, which writes these
     * bytes after a freshly written header.
     */
    private byte invokeBody[] = null;
    /**
     * When true the message says no response is expected, and invoke returns null after sending.
     */
    protected boolean isOneway;
    private ClientDelegate cd;
    private org.omg.CORBA.Object target;
    private Request diiRequest;

    // exception raised by a client interceptor or while marshalling
    private Throwable interceptorException = null;
    /**
     * Stays null when the ORB has no client interceptors, so getClientRequestInfo returns null in
     * that case.
     */
    private ClientRequestInfoImpl interceptorInfo;

    /**
     * Set to true at the start of invoke, before sending, and never reset, so it stays true even
     * when the send fails.
     */
    private boolean marshalComplete = false;


    /**
     * Sets the GIOP version before anything else is written. The send-request interceptors run
     * before the header is written, so anything they change on the message is part of the header
     * bytes. An exception thrown by an interceptor is stored rather than thrown.
     */
    protected ClientRequestImpl(IOR targetIOR,
            String opName,
            boolean isOneway,
            ServiceContext[] serviceContextList,
            int requestID,
            Connection conn,
            byte majorVersion,
            byte minorVersion,
            byte streamFormatVersion,
            org.omg.CORBA.Object diiTarget,
            ClientDelegate cd,
            Request diiRequest,
            short addressingDisposition) {
        super(conn.getORB(),
                conn);

        this.setGIOPVersion(majorVersion, minorVersion, true);
        // A stream format version of zero or less leaves the stream's own setting in place.
        if (streamFormatVersion > 0) {
            this.setStreamFormatVersion(streamFormatVersion);
        }

        if (ORBRas.isTrcLogging) {
            String traceStr = "opName[" + opName + "] " +
                              "RequestId[" + Integer.toString(requestID) + "]";
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "<init>:139",
                                      traceStr);
        }

        this.cd = cd;
        this.target = diiTarget;
        this.diiRequest = diiRequest;

        this.isOneway = isOneway;
        boolean responseExpected = !isOneway;

        // No Principal is sent, and the initial IOR comes from the client delegate while targetIOR
        // is the current target.
        request = new RequestMessage(serviceContextList, // service context list
                                     requestID, // request id
                                     responseExpected, // true if not a one way call
                                     cd.getInitialIOR(),
                                     targetIOR,
                                     opName, // Operation
                                     null, // Principal
                                     majorVersion, // GIOP Major
                                     minorVersion, // GIOP Minor
                                     addressingDisposition);

        InterceptorManager iManager
                = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();

        // Without client interceptors no info object is created and no send-request point is run.
        if (iManager.haveClientInterceptors()) {
            interceptorInfo
                    = iManager.createClientInfo(this,
                            request,
                            cd,
                            diiTarget,
                            diiRequest,
                            conn.getConnectionData(),
                            false);

            try {
                iManager.iterateSendRequest(interceptorInfo);
            } catch (Throwable thr) {
                // After this, every write_ method skips its write because interceptorException is
                // non-null; the caller raises the stored exception through
                // throwInterceptorException.
                interceptorException = thr;
            }
        }

        // setMessage must come before write, because reInvoke later reads the message back through
        // msg.
        setMessage(request);

        // With the channel framework the header is not written into this stream here, and invoke
        // then caches the whole buffer as the body.
        if (!((ORB) orb).useChannelFramework()) {
            request.write(this);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "<init>:186");
        }
    }// end of constructor

    //Constructor called when No Connections available
    public ClientRequestImpl(com.ibm.CORBA.iiop.ORB _orb,
            String opName,
            boolean isOneway,
            boolean useChannelFramework,
            org.omg.CORBA.Object diiTarget,
            com.ibm.CORBA.iiop.ClientDelegate cd) {
        super(_orb, useChannelFramework);

        noConnectionDetails = new NoConnectionDetails(opName, isOneway);


        if (ORBRas.isTrcLogging) {
            String traceStr = "opName[" + opName + "]";
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "<init>:219",
                                      traceStr);
        }

        this.cd = cd;
        this.target = diiTarget;

        this.isOneway = isOneway;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "<init>:232");
        }
    }// end of constructor


    /**
     * Returns the connection opaque object encapsulating connection-dependent
     * information.
     */
    public java.lang.Object getRequestEncap() {
        return requestEncap;
    }

    /**
     * Sets the connection opaque object encapsulating connection-dependent
     * information.
     */
    public void setRequestEncap(java.lang.Object o) {
        requestEncap = o;
    }

    /**
     * Rethrows whatever was stored by an interceptor or by a failed write. It does nothing when
     * nothing was stored, and it does not clear the stored exception.
     */
    public void throwInterceptorException()
            throws ForwardRequest, Throwable {
        if (interceptorException != null)
            throw interceptorException;
    }

    public int getRequestId() {
        // Throws INTERNAL for a connectionless request, since there is no message to ask.
        checkClientRequestIntegrity("getRequestId");

        return request.getRequestId();
    }

    public boolean isOneWay() {
        return this.isOneway;
    }

    public boolean isConnectionless() {
        return (noConnectionDetails != null);
    }

    /**
     * The dual getters and setters read the RequestMessage on a connected request and
     * NoConnectionDetails on a connectionless one.
     */
    public ServiceContext[] getServiceContextList() {
        return ((noConnectionDetails == null)
                ? request.getServiceContextList()
                : noConnectionDetails.getServiceContextList());
    }

    public ServiceContext getServiceContext(int id) {
        return ((noConnectionDetails == null)
                ? request.getServiceContext(id)
                : noConnectionDetails.getServiceContext(id));
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace) {
        return ((noConnectionDetails == null)
                ? request.setServiceContext(sc, replace)
                : noConnectionDetails.setServiceContext(sc, replace));
    }

    public String getOperationName() {
        return ((noConnectionDetails == null)
                ? request.getOperation()
                : noConnectionDetails.getOperationName());
    }

    public byte[]
    getObjectKey() {
        checkClientRequestIntegrity("getObjectKey");

        return request.getObjectKeyObject().getBytes();
    }

    public ObjectKey getObjectKeyObject() {
        checkClientRequestIntegrity("getObjectKeyObject");

        return request.getObjectKeyObject();
    }

    public byte[]
    getAdapterId() {
        checkClientRequestIntegrity("getAdapterId");

        return request.getAdapterId();
    }

    public byte getGIOPMajor() {
        // A connectionless request has no message, so the version comes from the stream's own
        // setting instead.
        return ((noConnectionDetails == null)
                ? request.getGIOPMajor()
                : super.getGIOPMajor());
    }

    public byte getGIOPMinor() {
        return ((noConnectionDetails == null)
                ? request.getGIOPMinor()
                : super.getGIOPMinor());
    }


    /**
     * Sends the marshalled request and returns the connection's response, or null for a one-way
     * call. A SystemException from the send is not thrown; it is returned inside a
     * ClientResponseImpl carrying the message's GIOP version. Other runtime exceptions and errors
     * cancel the request and are rethrown.
     */
    public ClientResponse invoke() {

        String traceStr = null;
        if (ORBRas.isTrcLogging) {
            traceStr = "invoke(" + "isOneway=" + isOneway + ")";
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "invoke:363",
                                      traceStr);

        // A connectionless request cannot be invoked and fails here with INTERNAL.
        checkClientRequestIntegrity("invoke");

        ClientResponse response = null;
        SystemException sysex = null;

        marshalComplete = true;

        try {
            //Grab and store the data buffer because the request
            //can be reinvoked. Done here so that stuff interceptors
            //do is preserved.
            if (invokeBody == null) {
                if (((ORB) orb).useChannelFramework()) {
                    // With the channel framework the whole buffer is taken, because no header was
                    // written into it; a null buffer leaves invokeBody null.
                    if (byteBuf != null)
                        invokeBody = byteBuf.toByteArray();
                } else {
                    // Takes only the bytes from the recorded body position onwards, leaving out
                    // the header that reInvoke will write again for the new target.
                    invokeBody = byteBuf.toByteArrayFrom(bodyPosition);
                }
                // The position is cleared because reInvoke resets the buffer, so an old position
                // would no longer point at the body.
                bodyPosition = null;
            }

            // The connection does the actual send and gives back the response for a two-way call.
            response = (ClientResponse) conn.send(this, isOneway);

            if (isOneway) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L,
                                             this,
                                             "invoke:401",
                                             traceStr);
                }

                return null;
            }
        }
        catch (SystemException sEx) {
            // Every failure path cancels the request before returning or rethrowing, so nothing
            // stays pending on the connection for this request id.
            cancelRequest();
            sysex = sEx;

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "invoke:427",
                                         traceStr);
            }

            return new ClientResponseImpl(sysex, // reply message
                    getGIOPMajor(),
                    getGIOPMinor());
        }
        catch (RuntimeException reEx) {
            cancelRequest();
            throw reEx;
        }
        catch (Error errEx) {
            cancelRequest();
            throw errEx;
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "invoke:408",
                                     traceStr);
        }

        return response;
    }// end of invoke

    /**
     * Resends to a new target. It takes a connection for the new IOR, replaces the service
     * contexts with that connection's contexts, reruns the send-request interceptors, updates the
     * target, and rebuilds the buffer as a new header followed by the cached body. The caller
     * is expected to call invoke again afterwards.
     */
    public void reInvoke(IOR newTargetIOR) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "reInvoke:450",
                                      newTargetIOR);

        checkClientRequestIntegrity("reInvoke");

        // This is the same RequestMessage the constructor passed to setMessage, so updating it
        // also updates request.
        RequestMessage cachedRequest = (RequestMessage) msg;

        // Get connection
        conn = ((ORB) orb).getTransport().getConnection(newTargetIOR,
                (com.ibm.CORBA.iiop.ClientDelegate) cd,
                getOperationName());

        // The new target, which the interceptors and a profile- or IOR-addressed header see
        cachedRequest.setIOR((com.ibm.rmi.IOR) newTargetIOR);
        cachedRequest.profile = (Profile) newTargetIOR.getProfile();

        // Refresh the service contexts for the new connection
        cachedRequest.resetServiceContextList(conn.getServiceContexts(newTargetIOR,
                cachedRequest.getGIOPMajor(),
                cachedRequest.getGIOPMinor()));


        InterceptorManager iManager
                = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();

        // The interceptor info is rebuilt for the new connection, and any interceptor failure is
        // stored for throwInterceptorException. An exception stored by an earlier attempt is
        // dropped, as that attempt has been handled.
        if (iManager.haveClientInterceptors()) {
            // The info object gets the connection data of the new connection, and the original DII
            // target and request are kept.
            interceptorInfo
                    = iManager.createClientInfo(this,
                            request,
                            cd,
                            target,
                            diiRequest,
                            conn.getConnectionData(),
                            false);

            interceptorException = null;
            try {
                iManager.iterateSendRequest(interceptorInfo);
            } catch (Throwable thr) {
                interceptorException = thr;
            }
        }

        //Update the object key
        cachedRequest.setObjectKey(((Profile) newTargetIOR.getProfile()).getObjectKeyObject());

        // Now fix up the byte Array
        if (byteBuf != null) {
            // The buffer is emptied and its padding state and the message's recorded positions are
            // reset, so the header is written again from the start as if it were new.
            byteBuf.reset();
            clearPaddingPending();
            cachedRequest.resetPositions();

            if (!((ORB) orb).useChannelFramework()) {
                cachedRequest.write(this);
                // Padding is settled after the header and before the body, matching the state the
                // stream was in when the body was first marshalled.
                checkPadding();
            }

            // An empty cached body adds nothing after the header.
            if (invokeBody.length > 0) {
                byteBuf.write(invokeBody, 0, invokeBody.length);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "reInvoke:522");
    }


    public ClientRequestInfoImpl getClientRequestInfo() {
        return interceptorInfo;
    }

    public boolean isMarshalComplete() {
        return marshalComplete;
    }

    /**
     * Keeps the first position recorded and ignores later calls until invoke clears it; invoke
     * uses that position to split the body from the header.
     */
    protected void recordBodyPosition() {
        if (bodyPosition == null) {
            bodyPosition = byteBuf.getWritePosition();
        }
    }

    /**
     * Each write_ override follows the same rule: once an exception is stored, later writes are
     * skipped silently. A failure during a write cancels the request and is stored for
     * throwInterceptorException instead of being thrown at the caller.
     */
    public void write_boolean(boolean value) {
        if (interceptorException == null) {
            try {
                super.write_boolean(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_char(char value) {
        if (interceptorException == null) {
            try {
                super.write_char(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_wchar(char value) {
        if (interceptorException == null) {
            // The version check runs outside the try, so its MARSHAL is thrown straight to the
            // caller and does not cancel the request or get stored. For example, a request using
            // GIOP 1.0 that is not allowed wide characters fails here before anything is written.
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(),
                    getGIOPMinor()).
                    allowSendingWideCharacters(orb)) {
                throw new MARSHAL("cannot send wchar in GIOP 1.0",
                        1330446341,
                        CompletionStatus.COMPLETED_NO);
            }

            try {
                super.write_wchar(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_octet(byte value) {
        if (interceptorException == null) {
            try {
                super.write_octet(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_short(short value) {
        if (interceptorException == null) {
            try {
                super.write_short(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_ushort(short value) {
        if (interceptorException == null) {
            try {
                super.write_ushort(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_long(int value) {
        if (interceptorException == null) {
            try {
                super.write_long(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_ulong(int value) {
        if (interceptorException == null) {
            try {
                super.write_ulong(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_longlong(long value) {
        if (interceptorException == null) {
            try {
                super.write_longlong(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_ulonglong(long value) {
        if (interceptorException == null) {
            try {
                super.write_ulonglong(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_float(float value) {
        if (interceptorException == null) {
            try {
                super.write_float(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_double(double value) {
        if (interceptorException == null) {
            try {
                super.write_double(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_string(String value) {
        if (interceptorException == null) {
            try {
                super.write_string(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_wstring(String value) {
        if (interceptorException == null) {
            // As in write_wchar, a refused wide string throws MARSHAL directly, without storing it
            // or cancelling.
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(),
                    getGIOPMinor()).
                    allowSendingWideCharacters(orb)) {
                throw new MARSHAL("cannot send wstring in GIOP 1.0",
                        1330446341,
                        CompletionStatus.COMPLETED_NO);
            }

            try {
                super.write_wstring(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_boolean_array(boolean[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_boolean_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_char_array(char[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_char_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_wchar_array(char[] value, int offset, int len) {
        if (interceptorException == null) {
            // The same wide-character check guards the array form, so no element is written when
            // the version refuses wide characters.
            if (!GIOPVersion.getGIOPVersion(getGIOPMajor(),
                    getGIOPMinor()).
                    allowSendingWideCharacters(orb)) {
                throw new MARSHAL("cannot send wchar in GIOP 1.0",
                        1330446341,
                        CompletionStatus.COMPLETED_NO);
            }

            try {
                super.write_wchar_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_octet_array(byte[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_octet_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_short_array(short[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_short_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_ushort_array(short[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_ushort_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_long_array(int[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_long_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_ulong_array(int[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_ulong_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_longlong_array(long[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_longlong_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_ulonglong_array(long[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_ulonglong_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_float_array(float[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_float_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_double_array(double[] value, int offset, int len) {
        if (interceptorException == null) {
            try {
                super.write_double_array(value, offset, len);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    /**
     * Object references, TypeCodes, anys and values are guarded in the same way, so a failure deep
     * inside nested marshalling also stops the writes that follow.
     */
    public void write_Object(org.omg.CORBA.Object value) {
        if (interceptorException == null) {
            try {
                super.write_Object(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_TypeCode(TypeCode value) {
        if (interceptorException == null) {
            try {
                super.write_TypeCode(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_any(Any value) {
        if (interceptorException == null) {
            try {
                super.write_any(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void writeAnyOpt(java.lang.Object value) {
        if (interceptorException == null) {
            try {
                super.writeAnyOpt(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_Principal(Principal value) {
        if (interceptorException == null) {
            try {
                super.write_Principal(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    /**
     * All three write_value forms store a marshalling failure in the same way, whichever way the
     * value type is given.
     */
    public void write_value(Serializable value) {
        if (interceptorException == null) {
            try {
                super.write_value(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_value(Serializable value, Class clz) {
        if (interceptorException == null) {
            try {
                super.write_value(value, clz);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public void write_value(Serializable value, BoxedValueHelper factory) {
        if (interceptorException == null) {
            try {
                super.write_value(value, factory);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    /**
     * An abstract interface value that fails to marshal is stored in the same way, which ends any
     * further writes for this request.
     */
    public void write_abstract_interface(java.lang.Object value) {
        if (interceptorException == null) {
            try {
                super.write_abstract_interface(value);
            } catch (Throwable thr) {
                cancelRequest();
                interceptorException = thr;
            }
        }
    }

    public int getRetryCount() {
        return _retryCount;
    }

    /**
     * Post-increment returns the count before the increment: with a count of 0 this returns 0 and
     * leaves the count at 1.
     */
    public int incRetryCount() {
        return _retryCount++;
    }

    /**
     * Unlike incRetryCount, this returns the value after the change.
     */
    public int setRetryCount(int value) {
        _retryCount = value;
        return _retryCount;
    }

    public void setRetryIOR(IOR value) {
        _retryIOR = value;
    }

    public IOR getRetryIOR() {
        return _retryIOR;
    }

    /**
     * Only stored and returned; nothing in this class measures time with it.
     */
    public void setMarshalStartTime(long time) {
        marshalStartTime = time;
    }

    public long getMarshalStartTime() {
        return marshalStartTime;
    }

    /**
     * Rejects any use that needs the RequestMessage when the request was built without a
     * connection. The exception says the request did not complete. It is logged with the caller's
     * invocation point whether or not trace logging is enabled, and then thrown.
     */
    private void checkClientRequestIntegrity(String invocationPoint) {
        if (noConnectionDetails != null) {
            INTERNAL exception =
                    new INTERNAL("ClientRequest has no connection details",
                            MinorCodes.REQUEST_WITHOUT_CONNECTION_1,
                            CompletionStatus.COMPLETED_NO);

            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          invocationPoint + ":1024",
                    exception);

            throw exception;
        } //if noconnectionDetails
    }
}
