/*
 * Wraps one incoming GIOP request as an input stream over its message body and answers questions
 * about it (request id, operation, object key, service contexts) from the parsed RequestMessage.
 * It builds every kind of reply as a ServerResponseImpl: normal, user exception, system exception,
 * unknown Java exception, location forward and needs-addressing-mode. The reply service contexts
 * come from the Connection, and exception details are added to them. Before dispatch,
 * runInterceptors runs the receive-context interceptors and holds any failure until
 * throwInterceptorException is called. consumeServiceContexts copies negotiated settings (code
 * sets, code base, stream format, partner version) onto the Connection. A request built with only
 * an operation name has no connection, and accessors that need the request header throw INTERNAL.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.CodeSets;
import org.omg.IOP.ExceptionDetailMessage;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableServer.POA;

public class ServerRequestImpl extends IIOPInputStream implements ServerRequest {

    /**
     * Class name passed as the source in Trc.info calls.
     */
    private static final String CLASS = ServerRequestImpl.class.getName();
    /**
     * Cached by createReply so repeated calls hand back the same reply stream; close resets it to
     * null.
     */
    OutputStream replyStream;
    /**
     * Cached by createExceptionReply in the same way, holding the user-exception response.
     */
    OutputStream exceptionReplyStream;

    /**
     * Recorded only by the five-argument constructor; the other constructors leave it at zero.
     */
    private int startBodyOffset;
    /**
     * The message bytes and body offset go to the stream superclass; the connection type is marked
     * as server and reqMsg is kept so the header accessors can read from it.
     */
    protected ServerRequestImpl(com.ibm.rmi.iiop.Connection conn,
                                byte[] req,
                                com.ibm.rmi.iiop.RequestMessage reqMsg,
                                int bodyOffset)
            throws java.io.IOException
    {
        super(conn, req, reqMsg, bodyOffset);
        // server-side connection type
        setConnectionType(CON_TYPE_SERVER);
        this.request = reqMsg;
    }


    /**
     * Same as the other stream constructor, but it also passes where the service contexts sit in
     * the message and records the body offset.
     */
    protected ServerRequestImpl(Connection conn,
                                byte[] msg,
                                RequestMessage request,
                                int positionOfContexts,
                                int bodyOffset)
            throws java.io.IOException
    {
        super(conn, msg, request, positionOfContexts, bodyOffset);
        // server-side connection type
        setConnectionType(CON_TYPE_SERVER);
        this.request = request;
        this.startBodyOffset = bodyOffset;
    }

    /**
     * Leaves both request and noConnectionDetails null.
     */
    protected ServerRequestImpl()
            throws java.io.IOException
    {
        super();
    }

    /**
     * A non-null value marks a connectionless request; every dual-path accessor branches on it,
     * and the header-only accessors refuse to run when it is set.
     */
    NoConnectionDetails noConnectionDetails = null;
    protected RequestMessage request;

    /**
     * Connectionless form: no message bytes and no RequestMessage, so operation name, one-way flag
     * and service contexts come only from NoConnectionDetails.
     */
    public ServerRequestImpl(String operationName, boolean isOneWay)
    {
        // For connectionless transport, create a ServerRequest that
        // has no connection information
        noConnectionDetails = new NoConnectionDetails(operationName, isOneWay);
    }

    /**
     * Does work only when the ORB's InterceptorManager reports server interceptors. The info
     * object it creates is kept in interceptorInfo for getServerRequestInfo.
     */
    public void runInterceptors()
    {
        InterceptorManager im = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();

        if (im.haveServerInterceptors())
        {
            // Is there an Intercpetor loaded?
            interceptorInfo = im.createServerInfo(this, request, conn.getConnectionData(), false);

            try
            {
                // Any Throwable from the receive-context interceptors is stored rather than
                // propagated, so the caller chooses when to raise it through
                // throwInterceptorException.
                im.iterateReceiveContext(interceptorInfo);
            }
            catch (Throwable t)
            {
                interceptorException = t;
            }
        }
    }


    public void throwInterceptorException() throws Throwable
    {
        // No-op when runInterceptors caught nothing or was never run.
        if (interceptorException != null)
        {
            throw interceptorException;
        }
    }


    /**
     * @return The current Request Id.
     */
    public int getRequestId()
    {
        // Throws INTERNAL for a connectionless request, which has no request id.
        checkServerRequestIntegrity("getRequestId");
        return request.getRequestId();
    }

    /**
     * @return True if the original request was a one-way call.
     */
    public boolean isOneWay()
    {
        // A connection-based request is one-way exactly when the client expects no response.
        return noConnectionDetails == null ? !request.isResponseExpected() : noConnectionDetails.isOneWay();
    }

    /**
     * @return True if passed request was for connectionless transport, otherwise false
     */
    public boolean isConnectionless()
    {
        return noConnectionDetails != null;
    }

    /**
     * @return An array of ServiceContext objects.
     */
    public ServiceContext[] getServiceContextList()
    {
        return noConnectionDetails == null ? request.getServiceContextList() :
               noConnectionDetails.getServiceContextList();
    }

    /**
     * Get a service context the client has placed on the message
     * @param id Service Context identifier
     * @return The ServiceContext for the specified id
     */
    public ServiceContext getServiceContext(int id)
    {
        return noConnectionDetails == null ? request.getServiceContext(id) :
               noConnectionDetails.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace)
    {
        // The result and the replace flag are passed through unchanged to whichever holder owns
        // the contexts.
        return noConnectionDetails == null ? request.setServiceContext(sc, replace) :
               noConnectionDetails.setServiceContext(sc, replace);
    }

    /**
     * @return The operation name.
     */
    public String getOperationName()
    {
        return noConnectionDetails == null ? request.getOperation() : noConnectionDetails.getOperationName();
    }


    /**
     * @return The ObjectKey of the request.
     */
    public ObjectKey getObjectKeyObject()
    {
        checkServerRequestIntegrity("getObjectKeyObject");
        return request.getObjectKeyObject();
    }

    /**
     * @return The bytes of the ObjectKey of the request.
     */
    public byte[] getObjectKey()
    {
        checkServerRequestIntegrity("getObjectKey");
        // Same guard as getObjectKeyObject, then returns the raw key bytes.
        return request.getObjectKeyObject().getBytes();
    }

    /**
     * @return The bytes of the poa identifier.
     */
    public byte[] getAdapterId()
    {
        checkServerRequestIntegrity("getAdapterId");
        return request.getAdapterId();
    }

    /**
     * @return The GIOP Major version.
     */
    @Override
    public byte getGIOPMajor()
    {
        checkServerRequestIntegrity("getGIOPMajor");
        return request.getGIOPMajor();
    }

    /**
     * @return The GIOP Minor version.
     */
    @Override
    public byte getGIOPMinor()
    {
        checkServerRequestIntegrity("getGIOPMinor");
        return request.getGIOPMinor();
    }


    // ServerResponse Constructor Implementation


    /**
     * Gets a common ServerResponse instance
     * @param serviceContexts The ServiceContext array to be passed by the response message
     * @return A response instance
     */
    public ServerResponse createResponse(ServiceContext[] serviceContexts)
    {
        ServerResponseImpl ret = new ServerResponseImpl(this, serviceContexts);
        // A null array means the reply carries no initial contexts, so the flag is only set when
        // an array is supplied.
        if (serviceContexts != null)
            ret.setReplyHasInitialContexts();
        return ret;
    }

    public OutputStream createReply()
    {
        // Lazy creation: the first call builds the response with the connection's reply service
        // contexts, and later calls reuse it.
        if (replyStream == null)
        {
            replyStream = (OutputStream) createResponse(getConnection().getServiceContextReplyList());
        }

        return replyStream;
    }

    public OutputStream createExceptionReply()
    {
        if (exceptionReplyStream == null)
        {
            // Built once through createUserExceptionResponse and reused after that.
            exceptionReplyStream = (OutputStream) createUserExceptionResponse();
        }

        return exceptionReplyStream;
    }

    /**
     * Create a ServerResponse instance for a UserException
     * @return A response instance
     */
    public ServerResponse createUserExceptionResponse()
    {
        // Uses the same connection reply contexts as a normal reply.
        return new ServerResponseImpl(this, getConnection().getServiceContextReplyList(), true);
    }

    /**
     * Create a response for an unknown exception.
     * It will include an UNKNOWN system exception.
     * @return A ServerResponse instance
     */
    public ServerResponse createUnknownExceptionResponse(UnknownException unkEx)
    {
        // Starts from the connection's reply contexts, which may be null.
        ServiceContext[] usrSCtx = getConnection().getServiceContextReplyList();

        // Completed MAYBE: the servant may have run partway before the
        // non-CORBA exception escaped.
        UNKNOWN sysEx = new UNKNOWN("Unknown exception:" + unkEx.getMessage(),
                                    MinorCodes.UNKNOWN_CREATE_EXCEPTION_RESPONSE,
                                    CompletionStatus.COMPLETED_MAYBE);

        try
        {

            // originalEx is the original java exception/error.
            com.ibm.CORBA.iiop.CDROutputStream os = new CDROutputStream(orb, getGIOPMajor(), getGIOPMinor());
            // The endian flag is written first so that the bytes form a self-describing
            // encapsulation, encoded with the request's GIOP version.
            os.putEndian();
            // The original Java throwable is marshalled as a value type and becomes the
            // UnknownExceptionInfo context data.
            os.write_value(unkEx.originalEx);
            byte[] objVal = os.toByteArray();
            os.releaseBuffer();

            // We need both sc to be present.
            int idx = (usrSCtx == null) ? 0 : usrSCtx.length;
            if (idx == 0)
            {
                // A null or empty list gives a fresh two-slot array, so idx stays 0.
                usrSCtx = new ServiceContext[2];
            }
            else
            {
                ServiceContext[] temp = usrSCtx;
                usrSCtx = new ServiceContext[idx + 2];
                System.arraycopy(temp, 0, usrSCtx, 0, idx);
            }
            usrSCtx[idx] = com.ibm.CORBA.iiop.ORB.createServiceContext(UnknownExceptionInfo.value, objVal);
            usrSCtx[idx + 1] = createExceptionDetailMessage(unkEx.originalEx);
        }
        catch (ThreadDeath td)
        {
            // ThreadDeath is rethrown so that stopping the thread is not absorbed by the catch-all
            // below.
            throw td;
        }
        catch (Throwable t)
        {
            // Exceptions are logged through exception(); other Throwables such as Errors go
            // through trace(). In both cases the reply is still built, using whatever usrSCtx held
            // when the failure happened.
            if (t instanceof java.lang.Exception)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "createUnknownExceptionResponse:363", (Exception) t);

            }
            else
            {
                ORBRas.orbTrcLogger.trace(4104L, this, "createUnknownExceptionResponse:368", t.toString(), t);
            }

        }

        // The reply carries the UNKNOWN exception; writeSystemException then marshals it into the
        // reply body.
        ServerResponseImpl res = new ServerResponseImpl(this, usrSCtx, sysEx);

        Utility.writeSystemException(sysEx, res);
        return res;
    }

    /**
     * Create a ServerResponse instance for a SystemException
     * @param sysEx The System exception to be sent in the response
     * @return A ServerResponse instance
     */
    public ServerResponse createSystemExceptionResponse(SystemException sysEx)
    {
        ServiceContext[] usrSCtx = getConnection().getServiceContextReplyList();

        // Copies the reply contexts into an array one longer and puts the detail message last:
        // with no contexts (null) the array has length 1 and holds only the detail message.
        int idx = (usrSCtx == null) ? 0 : usrSCtx.length;

        ServiceContext[] temp = new ServiceContext[idx + 1];
        for (int i = 0; i < idx; i++)
        {
            temp[i] = usrSCtx[i];
        }

        temp[idx] = createExceptionDetailMessage(sysEx);
        ServerResponseImpl res = new ServerResponseImpl(this, temp, sysEx);

        // The exception is marshalled into the reply body after the contexts have been fixed.
        Utility.writeSystemException(sysEx, res);
        return res;
    }

    /**
     * Get the private string that represents a server side stack trace.
     */
    private String createLongExceptionDetails(Throwable t)
    {
        // Builds a multi-line text block: a header naming the server id in hex and the host, the
        // throwable's toString, one prefixed line per stack frame, and a matching footer. For
        // example, server id 255 prints as "id=ff".
        String serverHost = ((com.ibm.CORBA.iiop.ORB) orb).getORBServerHost();
        int serverORBID = ((com.ibm.CORBA.iiop.ORB) orb).getServerId();

        StringWriter s = new StringWriter();
        PrintWriter p = new PrintWriter(s);
        p.println();

        String serverIDStr = "SERVER (id=" + Integer.toHexString(serverORBID) +
                             ", host=" + serverHost + ")";

        p.print("\t>> ");
        p.print(serverIDStr);
        p.println(" TRACE START:");

        p.print("\t>>    ");
        // Write the exception and the stack trace.
        p.println(t);
        // Only the throwable's own frames are printed; any cause chain is not walked.
        StackTraceElement[] prevStackTrace = t.getStackTrace();

        for (int i = 0; i < prevStackTrace.length; i++)
        {
            p.print("\t>>\t at ");
            p.println(prevStackTrace[i].toString());
        }

        p.print("\t>> ");
        p.print(serverIDStr);
        p.println(" TRACE END.");

        p.flush();
        return s.toString();
    }

    /**
     * Get the service context for a server side stack trace.
     *
     */
    private ServiceContext createExceptionDetailMessage(Throwable t)
    {
        // Encapsulate the exception details into a CDR stream.
        com.ibm.CORBA.iiop.CDROutputStream os = new CDROutputStream(orb, getGIOPMajor(), getGIOPMinor());
        // Encapsulation layout: the endian flag, then one wstring holding either the short form
        // (toString only) or the long stack-trace form, depending on the ORB setting.
        os.putEndian();

        if (((ORB) orb).isShortExceptionDetails())
            os.write_wstring(t.toString());
        else
            os.write_wstring(createLongExceptionDetails(t));

        byte[] objVal = os.toByteArray();
        os.releaseBuffer();

        // The encapsulated bytes become the data of a context tagged ExceptionDetailMessage.
        return com.ibm.CORBA.iiop.ORB.createServiceContext(ExceptionDetailMessage.value, objVal);
    }


    /**
     * Creates a dummy response with an exception.
     * @param ex The SystemException which was raised.
     * @return A ServerResponse instance
     */
    public ServerResponse createDummyExceptionResponse(SystemException ex)
    {
        // Carries only the exception; no reply contexts are supplied.
        return new ServerResponseImpl(this, ex);
    }


    /**
     * Creates a Location forward response.
     * @param iorToForward The IOR to forward to.
     * @return A LocationForward ServerResponse instance
     */
    public ServerResponse createLocationForward(IOR iorToForward)
    {
        // reply status LOCATION_FORWARD
        ReplyMessage rep = new ReplyMessage(getConnection().getServiceContextReplyList(),
                                            getRequestId(),
                                            ReplyMessage.LOCATION_FORWARD,
                                            getGIOPMajor(),
                                            getGIOPMinor());

        // The target IOR travels with the response so that the client can retry against it.
        return new ServerResponseImpl(this, rep, iorToForward, true);
    }

    /**
     * Built like a location forward, but the reply status asks the client to resend using the
     * given addressing mode.
     */
    public ServerResponse createNeedsAddressingMode(short reqAddrMode)
    {

        // reply status NEEDS_ADDRESSING_MODE
        ReplyMessage rep = new ReplyMessage(getConnection().getServiceContextReplyList(),
                                            getRequestId(),
                                            ReplyMessage.NEEDS_ADDRESSING_MODE,
                                            getGIOPMajor(),
                                            getGIOPMinor());

        return new ServerResponseImpl(this, rep, reqAddrMode);
    }

    public ServerRequestInfoImpl getServerRequestInfo()
    {
        // Null until runInterceptors runs with server interceptors present.
        return interceptorInfo;
    }

    /**
     * Must be called before callPostInvoke; it stores the delegate, POA, servant and cookie that
     * the post-invoke call hands back.
     */
    public void setPostInvoke(ServerDelegate sd,
                              POA poa,
                              Object servant,
                              Object cookie)
    {
        this.sd = sd;
        this.poa = poa;
        this.servant = servant;
        this.cookie = cookie;
    }

    public void callPostInvoke()
    {
        // Without a prior setPostInvoke the delegate is null and nothing happens.
        if (sd != null)
            sd.doPostinvoke(poa, getObjectKeyObject(), servant, cookie, getOperationName());
    }

    public boolean isResponseDone()
    {
        // Once set, this flag is never cleared by this class.
        return responseDone;
    }

    public void setResponseDone()
    {
        responseDone = true;
    }

    public void cancelFirstResponse(ServerResponseImpl res)
    {
        // The first call only records res. Every later call cancels that recorded first reply, not
        // the one passed in: calling with A then B cancels A, and firstResponse stays A.
        if (firstResponse == null)
            firstResponse = res;
        else
            firstResponse.cancelReply();
    }

    /**
     * Holds the Throwable caught by runInterceptors until throwInterceptorException rethrows it.
     */
    private Throwable interceptorException = null;
    protected ServerRequestInfoImpl interceptorInfo;
    private ServerDelegate sd;
    private boolean responseDone = false;
    private Object cookie;
    private POA poa;
    private Object servant;
    /**
     * Set by the first cancelFirstResponse call and cleared by close.
     */
    private ServerResponseImpl firstResponse = null;

    /**
     * Processes the service contexts received with the request.
     */
    public final void consumeServiceContexts()
    {
        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.entry(4100L, this, "consumeServiceContexts:550");
        }

        CodeSetComponentInfo.CodeSetContext ctx;

        ORB orb = (ORB) this.orb;
        Connection conn = getConnection();

        // With a connection under the channel framework nothing is processed here. A
        // connectionless request (null conn) is always processed, but it has no connection to
        // store results on.
        if ((conn != null) && orb.useChannelFramework())
            return;

        ServiceContext[] scl = getServiceContextList();

        // Each context is dispatched by its id; ids not listed below fall through to default and
        // are ignored.
        for (int i = 0; i < scl.length; i++)
        {
            switch (scl[i].getId())
            {
                // CODE_SETS
                case CodeSets.value:

                    // Need to use the service context directly.
                    byte[] ctxData = scl[i].getContextData();
                    // Each context's data is a CDR encapsulation, so its endian flag must be
                    // consumed before the contents can be read.
                    com.ibm.CORBA.iiop.CDRInputStream codeSetsIn = orb.newInputStream(ctxData, ctxData.length);
                    codeSetsIn.consumeEndian();
                    ctx = new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
                    ctx.read(codeSetsIn);
                    int char_data = ctx.getCharCodeSet();
                    int wchar_data = ctx.getWCharCodeSet();

                    Trc.info("CODE_SETS: ",
                                            "char_data=",
                                            Trc.hex(char_data),
                                            "wchar_data=",
                                            Trc.hex(wchar_data),
                                            CLASS, "consumeServiceContexts:575");

                    // A code-set context the ORB's component info rejects raises DATA_CONVERSION
                    // with the raw bytes in hex, unless the Latin-1 case below applies.
                    if (!orb.getCodeSetComponentInfo().validate(ctx))
                    {
                        // An invalid Latin-1 (0x00010001) char codeset is tolerated while
                        // the connection has no char codeset yet.
                        if (char_data == CodeSetMapping.ISO_8859_1)
                        {
                            if (conn != null && conn.getCharCodeSet() == 0)
                            {
                                Trc.info(
                                        "Ignoring unexpected Latin-1 codeset",
                                        CLASS,
                                        "consumeServiceContexts:586");
                                // Skips to the next context without recording any code sets on the
                                // connection.
                                continue;
                            }
                        }
                        throw new org.omg.CORBA.DATA_CONVERSION("CodeSetComponent 0x" +
                                                                Utility.bytesToHexString(ctxData) + " appears to be invalid.",
                                                                MinorCodes.CODESET_INCOMPATIBLE,
                                                                CompletionStatus.COMPLETED_NO);
                    }

                    if (conn != null)
                    {

                        int tempChar = conn.getCharCodeSet();
                        int tempWchar = conn.getWCharCodeSet();

                        // A zero stored value means not yet negotiated. A differing non-zero value
                        // raises MARSHAL. If char C is already stored and C arrives with a new
                        // wchar while the stored wchar is still 0, the values are stored again.
                        if ((tempChar != 0 && tempChar != char_data) ||
                            (tempWchar != 0 && tempWchar != wchar_data))
                        {
                            throw new org.omg.CORBA.MARSHAL("Codeset has already been set.",
                                                            MinorCodes.CODESET_ALREADY_SET,
                                                            CompletionStatus.COMPLETED_NO);
                        }
                        else
                        {
                            conn.setCodeSets(char_data, wchar_data);
                        }
                    }
                    break;

                // SENDING_CONTEXT_RUNTIME
                case SendingContextRunTime.value:
                    ctxData = scl[i].getContextData();
                    com.ibm.CORBA.iiop.CDRInputStream codeBaseIn =
                            orb.newInputStream(ctxData, ctxData.length);
                    codeBaseIn.consumeEndian();
                    com.ibm.rmi.IOR codeBase = new com.ibm.rmi.IOR(orb);
                    // The context data is read as an IOR and kept on the connection as its code
                    // base reference.
                    codeBase.read(codeBaseIn);

                    if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L, this, "consumeServiceContexts:623", "SENDING_CONTEXT_RUNTIME");
                    }

                    if (conn != null)
                    {
                        conn.setCodeBaseRef(codeBase);
                    }

                    break;

                // RMI custom max stream format
                case RMICustomMaxStreamFormat.value:
                    ctxData = scl[i].getContextData();
                    com.ibm.CORBA.iiop.CDRInputStream streamFormatIn =
                            orb.newInputStream(ctxData, ctxData.length);
                    streamFormatIn.consumeEndian();

                    if (conn != null)
                    {
                        // The format version is a single octet. It is stored only when a
                        // connection exists, though the trace below reports this stream's own
                        // value.
                        conn.setStreamFormatVersion(streamFormatIn.read_octet());
                    }

                    if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L, this, "consumeServiceContexts:667", "RMICustomMaxStreamFormat" + "=" + getStreamFormatVersion());
                    }


                    break;
                // IBM ORB version
                case 1229081874:
                    // Reads the ORB Version from the other side
                    ctxData = scl[i].getContextData();
                    com.ibm.CORBA.iiop.CDRInputStream versionIn =
                            orb.newInputStream(ctxData, ctxData.length);
                    versionIn.consumeEndian();


                    // The layout is an unsigned short extension value followed by an unsigned long
                    // packed version, which PartnerVersionUtil splits into major and minor.
                    short partnerExtended = versionIn.read_ushort();
                    int orbVersion = versionIn.read_ulong();

                    short major = PartnerVersionUtil.unpackMajor(orbVersion);
                    short minor = PartnerVersionUtil.unpackMinor(orbVersion);

                    if (ORBRas.isTrcLogging)
                    {
                        ORBRas.orbTrcLogger.trace(8208L, this, "consumeServiceContexts:642", "IBM_ORB_VERSION", major + "(0x" + Integer.toHexString(major) + "):" + minor + ":" + partnerExtended);
                    }

                    if (conn != null)
                    {
                        // A packed version of zero is recorded as PartnerVersionUtil.getORB11()
                        // with minor 0, not as major 0.
                        if (orbVersion == 0)
                        {
                            conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, partnerExtended);
                        }
                        else
                        {
                            conn.setPartnerVersion(major, minor, partnerExtended);
                        }

                    }

                    break;

                default:
                    break;
            }
        }

        if (ORBRas.isTrcLogging)
        {
            ORBRas.orbTrcLogger.exit(4100L, this, "consumeServiceContexts:675");
        }
    }

    @Override
    public void close() throws IOException
    {
        // Drops the cached reply stream, the first response and the servant reference, and clears
        // the interceptor info's response before the stream itself closes.
        replyStream = null;
        firstResponse = null;
        servant = null;

        if (interceptorInfo != null)
        {
            interceptorInfo.clearResponse();
        }

        super.close();
    }

    private void checkServerRequestIntegrity(String methodName)
    {
        // Traces and throws INTERNAL with COMPLETED_NO whenever the request is connectionless;
        // methodName names the caller in the trace.
        if (noConnectionDetails != null)
        {
            INTERNAL ex = new INTERNAL("ServerRequest has no connection details",
                                       MinorCodes.REQUEST_WITHOUT_CONNECTION_1,
                                       CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(4104L, this, methodName + ":701", ex);
            throw ex;
        }
    }


} // class ServerRequestImpl
