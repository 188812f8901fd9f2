package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * The reply to a ServerRequestImpl: the stream the skeleton marshals the results (or the user
 * exception) into, after the reply header.
 *
 * Building one is the end of the request on the server: the servant manager's postinvoke runs
 * (once per request), then the server interceptors' ending point (send_reply, send_exception or
 * send_other), whose reply service contexts are merged into the header before it is written.
 * When an interceptor raises a system exception or a ForwardRequest there, the constructor
 * throws it (the latter as ForwardRequestWrapper) and the dispatcher answers with that instead;
 * the response given up is cancelled by the next one built for the request.
 */
public class ServerResponseImpl extends IIOPOutputStream implements ServerResponse {

    private final ServerRequestImpl request;
    private final ReplyMessage reply;
    private SystemException systemException;
    private IOR forwardedIOR;
    private boolean replyHasInitialContexts = false;
    private boolean cancelled = false;

    /** A normal reply (NO_EXCEPTION); the skeleton writes the results. */
    public ServerResponseImpl(ServerRequestImpl req, ServiceContext[] scs) {
        this(req, newReply(req, scs, ReplyMessage.NO_EXCEPTION), null, null, (short) 0, true);
    }

    /** A user exception reply when userException is set (else a normal one); the skeleton writes the exception. */
    public ServerResponseImpl(ServerRequestImpl req, ServiceContext[] scs, boolean userException) {
        this(req, newReply(req, scs, userException ? ReplyMessage.USER_EXCEPTION : ReplyMessage.NO_EXCEPTION),
             null, null, (short) 0, true);
    }

    /** A system exception reply; the caller writes ex as the body. */
    public ServerResponseImpl(ServerRequestImpl req, ServiceContext[] scs, SystemException ex) {
        this(req, newReply(req, scs, ReplyMessage.SYSTEM_EXCEPTION), ex, null, (short) 0, true);
    }

    /**
     * A system exception reply without service contexts and without interceptors, complete with
     * its body, for a request that failed before it could be dispatched.
     */
    public ServerResponseImpl(ServerRequestImpl req, SystemException ex) {
        // The body is written after the private constructor has put the header on the stream, so
        // it follows the header.
        this(req, newReply(req, null, ReplyMessage.SYSTEM_EXCEPTION), ex, null, (short) 0, false);
        Utility.writeSystemException(ex, this);
    }

    /**
     * A LOCATION_FORWARD reply (status from rep) to forward; the IOR is written as the body.
     * runInterceptors says whether send_other runs for it.
     */
    public ServerResponseImpl(ServerRequestImpl req, ReplyMessage rep, IOR forward, boolean runInterceptors) {
        // As with the other body-carrying forms, the IOR is written after the header. A forward
        // that is not a com.ibm.rmi.IOR fails the cast.
        this(req, rep, null, forward, (short) 0, runInterceptors);
        ((com.ibm.rmi.IOR) forward).write(this);
    }

    /** A NEEDS_ADDRESSING_MODE reply asking for the given addressing disposition. */
    public ServerResponseImpl(ServerRequestImpl req, ReplyMessage rep, short addressingMode) {
        // No interceptors run for this reply. The short that follows is its whole body.
        this(req, rep, null, null, addressingMode, false);
        write_short(addressingMode);
    }

    private ServerResponseImpl(ServerRequestImpl req, ReplyMessage rep, SystemException ex, IOR forward,
                               short addressingMode, boolean runInterceptors) {
        super(req);
        // The stream takes its GIOP version from the reply, not from the request.
        setGIOPVersion(rep.getGIOPMajor(), rep.getGIOPMinor(), true);
        this.request = req;
        this.reply = rep;
        this.systemException = ex;
        this.forwardedIOR = forward;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "<init>:105", rep);

        // a second response for the request cancels the first one built
        req.cancelFirstResponse(this);

        // This guard keeps postinvoke to once per request, even when a second response replaces
        // one whose interceptors threw.
        if (!req.isResponseDone()) {
            req.setResponseDone();
            req.callPostInvoke();
        }

        // Interceptors run before the header is written, so the contexts they add reach the wire.
        // If they throw, postinvoke has already run and the response is marked done, so the
        // replacement response does not repeat it.
        if (runInterceptors)
            runEndingPoint();

        setMessage(rep);
        // With the channel framework, this constructor does not write the header.
        if (!useChannelFramework())
            rep.write(this);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "<init>:125");
    }

    private static ReplyMessage newReply(ServerRequestImpl req, ServiceContext[] scs, int status) {
        return new ReplyMessage(scs, req.getRequestId(), status, req.getGIOPMajor(), req.getGIOPMinor());
    }

    /**
     * The server interceptors' ending point for this reply. Runs only when server interceptors
     * created request info for the request.
     */
    private void runEndingPoint() {
        // A null request info means no server interceptors saw this request, so no ending point
        // runs.
        ServerRequestInfoImpl ri = request.getServerRequestInfo();
        if (ri == null)
            return;

        InterceptorManager im = (InterceptorManager) ((com.ibm.rmi.corba.ORB) orb).getInterceptorManager();

        // Contexts added by interceptors before now were kept by the request info; contexts added
        // from here on go straight into this reply.
        ri.setReply(this);
        // Contexts already in the reply with the same id are replaced by the interceptors' ones.
        reply.addServiceContexts(ri.getReplyServiceContexts());

        try {
            switch (reply.getReplyStatus()) {
                case ReplyMessage.NO_EXCEPTION:
                    im.iterateSendReply(ri);
                    break;
                case ReplyMessage.USER_EXCEPTION:
                    // The exception itself is marshalled by the skeleton afterwards; this marks
                    // the reply status for the interceptors.
                    ri.setException(new UserException() {
                        private static final long serialVersionUID = 1L;
                    });
                    im.iterateSendException(ri);
                    break;
                case ReplyMessage.SYSTEM_EXCEPTION:
                    ri.setException(systemException);
                    im.iterateSendException(ri);
                    break;
                case ReplyMessage.LOCATION_FORWARD:
                case ReplyMessage.LOCATION_FORWARD_PERM:
                    // forward_reference() resolves the target from getForwardedIOR()
                    ri.setLocationForward(null);
                    im.iterateSendOther(ri);
                    break;
                // NEEDS_ADDRESSING_MODE has no ending point here.
                default:
                    break;
            }
        } catch (Throwable t) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4104L, this, "runEndingPoint:175", "server interceptor raised", t);
            // ForwardRequest is a checked exception, so it is wrapped to leave the constructor
            // unchecked.
            if (t instanceof ForwardRequest)
                throw new ForwardRequestWrapper((ForwardRequest) t);
            // CORBA system exceptions are RuntimeExceptions and pass through unchanged.
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            // Any other checked throwable becomes UNKNOWN, with the original kept as its cause.
            UNKNOWN u = new UNKNOWN("Server interceptor raised " + t,
                                    MinorCodes.UNEXPECTED_IN_PROCESSING_SERVERSIDE_INTERCEPTOR,
                                    CompletionStatus.COMPLETED_MAYBE);
            u.initCause(t);
            throw u;
        }
    }

    public int getRequestId() {
        return reply.getRequestId();
    }

    public boolean isSystemException() {
        return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    public boolean isUserException() {
        return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    public boolean isLocationForward() {
        int status = reply.getReplyStatus();
        return status == ReplyMessage.LOCATION_FORWARD || status == ReplyMessage.LOCATION_FORWARD_PERM;
    }

    public SystemException getSystemException() {
        // This is null except for the system exception forms.
        return systemException;
    }

    public IOR getForwardedIOR() {
        // This is null except for the LOCATION_FORWARD form.
        return forwardedIOR;
    }

    public ServiceContext[] getServiceContextList() {
        return reply.getServiceContextList();
    }

    public ServiceContext getServiceContext(int id) {
        return reply.getServiceContext(id);
    }

    /** Adds to the reply's contexts; they reach the wire only while the header is not yet written. */
    public boolean setServiceContext(ServiceContext sc, boolean replace) {
        return reply.setServiceContext(sc, replace);
    }

    /** Marks the reply as the one carrying the connection's initial service contexts. */
    public void setReplyHasInitialContexts() {
        replyHasInitialContexts = true;
    }

    public boolean replyHasInitialContexts() {
        return replyHasInitialContexts;
    }

    /** Gives this reply up: another response was built for the same request and is sent instead. */
    public void cancelReply() {
        cancelled = true;
    }

}
