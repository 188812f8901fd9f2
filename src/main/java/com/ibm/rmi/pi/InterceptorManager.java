package com.ibm.rmi.pi;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Runs the ORB initializers named by org.omg.PortableInterceptor.ORBInitializerClass.X properties,
 * keeps the interceptors they register, and drives the request interception points.
 *
 * <p>Flow rules: a starting point (send_request, receive_request_service_contexts) runs the
 * interceptors in registration order and counts, in the request info's last index, those that
 * completed it. Ending points run in reverse order over those only; before an interceptor is
 * called the last index drops to its position, so when it raises, a later ending point (the
 * caller reports the new exception) reaches only the interceptors still remaining.
 */
public class InterceptorManager extends com.ibm.CORBA.iiop.InterceptorManager {

    private static final String CLASS = InterceptorManager.class.getName();

    // interception points, stored as the request info state (ServerRequestInfoImpl checks 8..12)
    static final int SEND_REQUEST = 1;
    static final int SEND_POLL = 2;
    static final int RECEIVE_REPLY = 3;
    static final int RECEIVE_EXCEPTION = 4;
    static final int RECEIVE_OTHER = 5;
    /**
     * Server points are 8 to 12 and their order matters: callServer picks the completion status by
     * comparing against SEND_REPLY.
     */
    static final int RECEIVE_REQUEST_SERVICE_CONTEXTS = 8;
    static final int RECEIVE_REQUEST = 9;
    static final int SEND_REPLY = 10;
    static final int SEND_EXCEPTION = 11;
    static final int SEND_OTHER = 12;

    // interceptor kinds for addInterceptor
    static final int CLIENT = 0;
    static final int SERVER = 1;
    static final int IOR = 2;

    private final ORB orb;

    // registration lists, used while the ORB initializes
    private final List[] registered = {new ArrayList(), new ArrayList(), new ArrayList()};

    /**
     * Next slot id to hand out, and so the number allocated so far.
     */
    private int slotCount = 0;

    private ORBInitInfoImpl initInfo;

    // published by initComplete
    private volatile ClientRequestInterceptor[] clientInterceptors = new ClientRequestInterceptor[0];
    private volatile ServerRequestInterceptor[] serverInterceptors = new ServerRequestInterceptor[0];
    private volatile Interceptor[] allInterceptors = new Interceptor[0];
    private volatile CurrentImpl piCurrent;

    public InterceptorManager(ORB orb) {
        this.orb = orb;
    }

    // ------------------------------------------------------------ ORB initialization

    /**
     * Instantiates the initializers (class names, or ORBInitializer instances) and runs their
     * pre_init. An initializer that cannot be loaded or whose pre_init fails is reported and
     * left out. Returns the initializers for runPostInit.
     */
    public List runPreInit(List initializers) {
        Trc.begin(CLASS, "runPreInit:88");
        // Each call makes a new info object; initComplete invalidates only the latest one.
        initInfo = new ORBInitInfoImpl(orb, this);
        List started = new ArrayList();
        for (Iterator it = initializers.iterator(); it.hasNext();) {
            Object entry = it.next();
            // Any entry that is not an ORBInitializer is treated as a class name; a null entry
            // becomes "null" and fails to load.
            ORBInitializer initializer = (entry instanceof ORBInitializer) ? (ORBInitializer) entry
                                                                           : load(String.valueOf(entry));
            if (initializer == null) {
                continue;
            }
            try {
                initializer.pre_init(initInfo);
                // Only initializers whose pre_init returned normally get post_init.
                started.add(initializer);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught here; an Error from pre_init propagates.
                Trc.ffdc(e, CLASS, "runPreInit:102");
            }
        }
        Trc.complete(CLASS, "runPreInit:105");
        return started;
    }

    /** Runs post_init of the initializers runPreInit returned, in the same order. */
    public void runPostInit(List initializers) {
        Trc.begin(CLASS, "runPostInit:111");
        for (Iterator it = initializers.iterator(); it.hasNext();) {
            ORBInitializer initializer = (ORBInitializer) it.next();
            try {
                // A failing post_init is logged, and the remaining initializers still run.
                initializer.post_init(initInfo);
            } catch (RuntimeException e) {
                Trc.ffdc(e, CLASS, "runPostInit:117");
            }
        }
        Trc.complete(CLASS, "runPostInit:120");
    }

    /**
     * Ends initialization: the ORBInitInfo becomes invalid, PICurrent gets its slots and the
     * registered interceptors start being called.
     */
    public synchronized void initComplete(CurrentImpl current) {
        // piCurrent and its slot count are written before the volatile interceptor arrays. A
        // thread that sees a non-empty list therefore also sees a ready PICurrent.
        piCurrent = current;
        current.setSlotCount(slotCount);
        if (initInfo != null) {
            // After this, adding interceptors and allocating slots raise OBJECT_NOT_EXIST, so
            // registered and slotCount stay fixed.
            initInfo.invalidate();
        }
        List all = new ArrayList();
        for (int kind = CLIENT; kind <= IOR; kind++) {
            all.addAll(registered[kind]);
        }
        allInterceptors = (Interceptor[]) all.toArray(new Interceptor[all.size()]);
        serverInterceptors = (ServerRequestInterceptor[]) registered[SERVER]
                        .toArray(new ServerRequestInterceptor[registered[SERVER].size()]);
        clientInterceptors = (ClientRequestInterceptor[]) registered[CLIENT]
                        .toArray(new ClientRequestInterceptor[registered[CLIENT].size()]);
        if (ORBRas.isTrcLogging) {
            Trc.info("interceptors: " + clientInterceptors.length + " client, " + serverInterceptors.length
                     + " server, " + registered[IOR].size() + " IOR; slots: " + slotCount, CLASS, "initComplete:143");
        }
    }

    private ORBInitializer load(String className) {
        try {
            Class c = Utility.loadClass(className, null, null);
            // A class without an accessible no-arg constructor, or one that is not an
            // ORBInitializer, ends up in the catch and is skipped.
            return (ORBInitializer) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "load:152");
        } catch (LinkageError e) {
            // LinkageError is an Error, not an Exception, so it needs its own catch; other Errors
            // propagate.
            Trc.ffdc("cannot load ORBInitializer " + className + ": " + e, CLASS, "load:154");
        }
        return null;
    }

    /** ORBInitInfo.add_*_interceptor: names other than "" must be unique per kind. */
    synchronized void addInterceptor(Interceptor interceptor, int kind) throws DuplicateName {
        String name = interceptor.name();
        // Unnamed interceptors (null or "") may be added any number of times. Names are checked
        // only against interceptors of the same kind.
        if (name != null && name.length() > 0) {
            for (Iterator it = registered[kind].iterator(); it.hasNext();) {
                if (name.equals(((Interceptor) it.next()).name())) {
                    throw new DuplicateName(name);
                }
            }
        }
        registered[kind].add(interceptor);
    }

    /** ORBInitInfo.allocate_slot_id. */
    synchronized int allocateSlotId() {
        // Ids run from 0: three calls return 0, 1 and 2 and leave slotCount at 3.
        return slotCount++;
    }

    // ------------------------------------------------------------ queries

    public boolean haveClientInterceptors() {
        return clientInterceptors.length > 0;
    }

    public boolean haveServerInterceptors() {
        return serverInterceptors.length > 0;
    }

    public Interceptor[] getInterceptors() {
        return allInterceptors;
    }

    /** The PICurrent of this ORB (null before initialization completes). */
    public CurrentImpl getPICurrent() {
        return piCurrent;
    }

    /** Makes a server request's slot table the thread scope PICurrent of the dispatching thread. */
    public void setThreadCurrent(Any[] slots) {
        piCurrent.setThreadSlots(slots);
    }

    // ------------------------------------------------------------ request infos

    /** The info of an outgoing request; its slots start as a copy of the thread's PICurrent. */
    public ClientRequestInfoImpl createClientInfo(ClientRequest request, RequestMessage header, ClientDelegate delegate,
                                                  org.omg.CORBA.Object target, org.omg.CORBA.Request diiRequest,
                                                  Object connData, boolean isLocal) {
        ClientRequestInfoImpl ri = new ClientRequestInfoImpl(orb, request, header, delegate, target, connData, isLocal);
        if (diiRequest != null) {
            ri.setParameters(diiRequest);
        }
        // A separate array, so setting a slot on the request does not change the thread's table.
        ri.setRequestCurrent(piCurrent.copyThreadSlots());
        return ri;
    }

    /** The info of an incoming request, with empty request scope slots. */
    public ServerRequestInfoImpl createServerInfo(Request request, RequestMessage header, Object connData,
                                                  boolean isLocal) {
        ServerRequestInfoImpl ri = new ServerRequestInfoImpl(orb, request, header, connData, isLocal);
        // All slots start null, unlike the client side, which starts from the thread's values.
        ri.setRequestCurrent(new Any[slotCount]);
        return ri;
    }

    // ------------------------------------------------------------ client points

    public void iterateSendRequest(ClientRequestInfoImpl ri) throws ForwardRequest {
        ClientRequestInterceptor[] list = clientInterceptors;
        ri.setState(SEND_REQUEST);
        // lastIndex counts interceptors that completed send_request. With three interceptors, if
        // the second raises, lastIndex stays 1 and only the first gets an ending point.
        ri.setLastIndex(0);
        for (int i = 0; i < list.length; i++) {
            callClient(list[i], SEND_REQUEST, ri);
            ri.setLastIndex(i + 1);
        }
    }

    public void iterateReceiveReply(ClientRequestInfoImpl ri) throws ForwardRequest {
        iterateClientEnding(RECEIVE_REPLY, ri);
    }

    public void iterateReceiveException(ClientRequestInfoImpl ri) throws ForwardRequest {
        iterateClientEnding(RECEIVE_EXCEPTION, ri);
    }

    public void iterateReceiveOther(ClientRequestInfoImpl ri) throws ForwardRequest {
        iterateClientEnding(RECEIVE_OTHER, ri);
    }

    private void iterateClientEnding(int point, ClientRequestInfoImpl ri) throws ForwardRequest {
        ClientRequestInterceptor[] list = clientInterceptors;
        ri.setState(point);
        // Runs in reverse over the completed ones only. With lastIndex 3 the calls go to 2, 1, 0.
        for (int i = ri.getLastIndex() - 1; i >= 0; i--) {
            // Lowered before the call. If interceptor 1 raises, lastIndex is 1 and the ending
            // point the caller runs next reaches only interceptor 0.
            ri.setLastIndex(i);
            callClient(list[i], point, ri);
        }
    }

    private void callClient(ClientRequestInterceptor ci, int point, ClientRequestInfoImpl ri) throws ForwardRequest {
        if (ORBRas.isTrcLogging) {
            Trc.info("client point " + point + ": ", ci.name(), CLASS, "callClient:257");
        }
        try {
            switch (point) {
                case SEND_REQUEST:
                    ci.send_request(ri);
                    break;
                case SEND_POLL:
                    ci.send_poll(ri);
                    break;
                case RECEIVE_REPLY:
                    ci.receive_reply(ri);
                    break;
                case RECEIVE_EXCEPTION:
                    ci.receive_exception(ri);
                    break;
                // RECEIVE_OTHER and any unlisted point end here.
                default:
                    ci.receive_other(ri);
                    break;
            }
        } catch (SystemException e) {
            // System exceptions pass unchanged. ForwardRequest is checked and not caught, so it
            // also propagates as is.
            throw e;
        } catch (RuntimeException e) {
            throw unexpected(e, MinorCodes.UNEXPECTED_IN_PROCESSING_CLIENTSIDE_INTERCEPTOR,
                             point == SEND_REQUEST ? CompletionStatus.COMPLETED_NO : CompletionStatus.COMPLETED_MAYBE);
        }
    }

    // ------------------------------------------------------------ server points

    public void iterateReceiveContext(ServerRequestInfoImpl ri) throws ForwardRequest {
        ServerRequestInterceptor[] list = serverInterceptors;
        ri.setState(RECEIVE_REQUEST_SERVICE_CONTEXTS);
        ri.setLastIndex(0);
        for (int i = 0; i < list.length; i++) {
            callServer(list[i], RECEIVE_REQUEST_SERVICE_CONTEXTS, ri);
            ri.setLastIndex(i + 1);
        }
    }

    /**
     * receive_request on every interceptor whose starting point completed. A ForwardRequest leaves
     * undeclared: the DSI arguments() call cannot declare it, and the POA dispatcher answers a
     * ForwardRequest (not a wrapper, which it would report as OBJ_ADAPTER) with LOCATION_FORWARD.
     */
    public void iterateReceiveRequest(ServerRequestInfoImpl ri) {
        ServerRequestInterceptor[] list = serverInterceptors;
        ri.setState(RECEIVE_REQUEST);
        // receive_request leaves lastIndex unchanged, so an interceptor that raises here still
        // gets its ending point.
        int last = ri.getLastIndex();
        try {
            for (int i = 0; i < last; i++) {
                callServer(list[i], RECEIVE_REQUEST, ri);
            }
        } catch (ForwardRequest e) {
            // Instantiating T as RuntimeException lets the checked ForwardRequest leave unwrapped,
            // without a throws clause.
            InterceptorManager.<RuntimeException>throwUndeclared(e);
        }
    }

    public void iterateSendReply(ServerRequestInfoImpl ri) throws ForwardRequest {
        iterateServerEnding(SEND_REPLY, ri);
    }

    public void iterateSendException(ServerRequestInfoImpl ri) throws ForwardRequest {
        iterateServerEnding(SEND_EXCEPTION, ri);
    }

    public void iterateSendOther(ServerRequestInfoImpl ri) throws ForwardRequest {
        iterateServerEnding(SEND_OTHER, ri);
    }

    private void iterateServerEnding(int point, ServerRequestInfoImpl ri) throws ForwardRequest {
        ServerRequestInterceptor[] list = serverInterceptors;
        ri.setState(point);
        for (int i = ri.getLastIndex() - 1; i >= 0; i--) {
            ri.setLastIndex(i);
            callServer(list[i], point, ri);
        }
    }

    private void callServer(ServerRequestInterceptor si, int point, ServerRequestInfoImpl ri) throws ForwardRequest {
        if (ORBRas.isTrcLogging) {
            Trc.info("server point " + point + ": ", si.name(), CLASS, "callServer:330");
        }
        try {
            switch (point) {
                case RECEIVE_REQUEST_SERVICE_CONTEXTS:
                    si.receive_request_service_contexts(ri);
                    break;
                case RECEIVE_REQUEST:
                    si.receive_request(ri);
                    break;
                case SEND_REPLY:
                    si.send_reply(ri);
                    break;
                case SEND_EXCEPTION:
                    si.send_exception(ri);
                    break;
                default:
                    si.send_other(ri);
                    break;
            }
        } catch (SystemException e) {
            throw e;
        } catch (RuntimeException e) {
            // The wrapper must pass unchanged, or it would become UNKNOWN instead of a
            // LOCATION_FORWARD reply.
            if (e instanceof ForwardRequestWrapper) {
                throw e;
            }
            throw unexpected(e, MinorCodes.UNEXPECTED_IN_PROCESSING_SERVERSIDE_INTERCEPTOR,
                             point == SEND_REPLY ? CompletionStatus.COMPLETED_YES
                                                 : point < SEND_REPLY ? CompletionStatus.COMPLETED_NO
                                                                      : CompletionStatus.COMPLETED_MAYBE);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUndeclared(Throwable t) throws T {
        // The cast is erased and never checked at runtime, so any Throwable is thrown as is.
        throw (T) t;
    }

    /** An interceptor may raise only system exceptions and ForwardRequest; anything else is UNKNOWN. */
    private static UNKNOWN unexpected(RuntimeException e, int minor, CompletionStatus status) {
        Trc.ffdc(e, CLASS, "unexpected:364");
        UNKNOWN unknown = new UNKNOWN("interceptor raised " + e, minor, status);
        // The original exception stays reachable as the cause.
        unknown.initCause(e);
        return unknown;
    }
}
