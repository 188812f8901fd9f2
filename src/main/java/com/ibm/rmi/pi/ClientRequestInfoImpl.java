/*
 * Answers portable interceptor queries about one outgoing request, checking each query against the
 * interception point held in the inherited state field and raising BAD_INV_ORDER when it is called
 * at a point where it is not allowed. Request details such as arguments, results and service
 * contexts come from RequestInfoImpl. The target side comes from the ClientDelegate and from the
 * effective IOR fixed at construction, whose profile also answers the tagged profile and component
 * queries. effective_target and received_exception build their results on first use and cache
 * them; setException clears the exception cache so a later exception is converted afresh.
 */
package com.ibm.rmi.pi;

import static com.ibm.rmi.pi.InterceptorManager.RECEIVE_EXCEPTION;
import static com.ibm.rmi.pi.InterceptorManager.RECEIVE_OTHER;
import static com.ibm.rmi.pi.InterceptorManager.RECEIVE_REPLY;
import static com.ibm.rmi.pi.InterceptorManager.SEND_POLL;
import static com.ibm.rmi.pi.InterceptorManager.SEND_REQUEST;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;

/**
 * ClientRequestInfoImpl is the PI implementation of ClientRequestInfo, made for each request sent
 * while client interceptors are registered (again for each resend to a new target).
 *
 * States (as set by InterceptorManager): 1 send_request, 2 send_poll, 3 receive_reply,
 * 4 receive_exception, 5 receive_other. Operations not valid in the current state raise
 * BAD_INV_ORDER.
 */
public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {

    private static final long serialVersionUID = 0L;

    /** the delegate of the object the request is made on */
    private final ClientDelegate delegate;

    /** the IOR the request is actually sent to */
    private final IOR effectiveIOR;

    /** cached object for effective_target */
    private org.omg.CORBA.Object effectiveTarget = null;

    /** cached Any for received_exception */
    private Any receivedException = null;

    public ClientRequestInfoImpl(ORB orb, ClientRequest request, RequestMessage header, ClientDelegate delegate,
                                 org.omg.CORBA.Object target, Object connData, boolean isLocal) {
        super(orb, request, header, target, connData, isLocal);
        this.delegate = delegate;
        // The effective IOR is the one carried by the request message header when there is one,
        // otherwise the IOR the delegate has located. It is final, so every later query sees the
        // same target.
        IOR ior = (header == null) ? null : header.getIOR();
        this.effectiveIOR = (ior != null) ? ior : delegate.locatedIOR();
    }

    //methods on org.omg.PortableInterceptor.RequestInfo

    //valid only in states 1 and 3
    @Override
    public Parameter[] arguments() {
        // Arguments and the operation context can be read at send_request and receive_reply only;
        // receive_exception and receive_other also reject them.
        if (state != SEND_REQUEST && state != RECEIVE_REPLY) {
            throwInvalidPICallException("arguments");
        }
        return super.arguments();
    }

    //not valid in state 2
    @Override
    public TypeCode[] exceptions() {
        if (state == SEND_POLL) {
            throwInvalidPICallException("exceptions");
        }
        return super.exceptions();
    }

    //not valid in state 2
    @Override
    public String[] contexts() {
        if (state == SEND_POLL) {
            throwInvalidPICallException("contexts");
        }
        return super.contexts();
    }

    //valid only in states 1 and 3
    @Override
    public String[] operation_context() {
        if (state != SEND_REQUEST && state != RECEIVE_REPLY) {
            throwInvalidPICallException("operation_context");
        }
        return super.operation_context();
    }

    //valid only in state 3
    @Override
    public Any result() {
        // A result exists only once a normal reply has arrived.
        if (state != RECEIVE_REPLY) {
            throwInvalidPICallException("result");
        }
        return super.result();
    }

    //not valid in states 1 and 2
    @Override
    public short reply_status() {
        // The reply status is known only after a reply, so it is readable only at the three
        // receive points.
        if (state == SEND_REQUEST || state == SEND_POLL) {
            throwInvalidPICallException("reply_status");
        }
        return super.reply_status();
    }

    //valid only in state 5
    @Override
    public org.omg.CORBA.Object forward_reference() {
        // A forward reference can be read only at receive_other, the point a forwarded reply
        // arrives at.
        if (state != RECEIVE_OTHER) {
            throwInvalidPICallException("forward_reference");
        }
        return super.forward_reference();
    }

    //not valid in states 1 and 2
    @Override
    public ServiceContext get_reply_service_context(int id) {
        if (state == SEND_REQUEST || state == SEND_POLL) {
            throwInvalidPICallException("get_reply_service_context");
        }
        return super.get_reply_service_context(id);
    }

    //methods on org.omg.PortableInterceptor.ClientRequestInfo

    public org.omg.CORBA.Object target() {
        // the object the client invoked on, whatever it was forwarded to since
        if (target instanceof org.omg.CORBA.Object) {
            // The inherited target is returned directly when it is a CORBA object. Otherwise an
            // object is rebuilt from the delegate's initial IOR.
            return (org.omg.CORBA.Object) target;
        }
        return orb.IORToObject(delegate.getInitialIOR());
    }

    public org.omg.CORBA.Object effective_target() {
        // Built once and reused; effectiveIOR is final, so the cached object cannot go stale.
        if (effectiveTarget == null) {
            effectiveTarget = orb.IORToObject(effectiveIOR);
        }
        return effectiveTarget;
    }

    public TaggedProfile effective_profile() {
        // A new TaggedProfile is built on every call from a fresh encoding of the effective
        // profile, tagged as IIOP.
        return new TaggedProfile(TAG_INTERNET_IOP.value, profile().encode());
    }

    //valid only in state 4
    public Any received_exception() {
        if (state != RECEIVE_EXCEPTION) {
            throwInvalidPICallException("received_exception");
        }
        // The Any is built once per exception and then returned on every later call until
        // setException clears it.
        if (receivedException == null) {
            Any any = orb.create_any();
            // A system exception is encoded under its standard TypeCode by insertSystemException.
            if (exception instanceof SystemException) {
                insertSystemException(any, (SystemException) exception);
            } else {
                // A user exception can only be put into an Any when the DII exception list names its
                // type; otherwise it is reported as UNKNOWN (minor 1).
                TypeCode tc = userExceptionType(received_exception_id());
                // Both conditions are needed: the DII list must give a TypeCode for the id, and
                // the response must be this ORB's CDR stream so its dup() can be read against that
                // TypeCode.
                if (tc != null && response instanceof com.ibm.CORBA.iiop.CDRInputStream) {
                    any.read_value(((com.ibm.CORBA.iiop.CDRInputStream) response).dup(), tc);
                } else {
                    insertSystemException(any, new UNKNOWN("pi received_exception: user exception not known",
                                                           MinorCodes.UNKNOWN_USER_EXC,
                                                           CompletionStatus.COMPLETED_MAYBE));
                }
            }
            receivedException = any;
        }
        return receivedException;
    }

    //valid only in state 4
    public String received_exception_id() {
        if (state != RECEIVE_EXCEPTION) {
            throwInvalidPICallException("received_exception_id");
        }
        if (exception instanceof SystemException) {
            // A system exception's repository id is derived from the exception object by Utility,
            // not read from the reply.
            return Utility.systemExceptionId((SystemException) exception);
        }
        // For a user exception in a ClientResponse the id is peeked from the reply. Every other
        // case reports the UNKNOWN system exception id.
        if (response instanceof ClientResponse && response.isUserException()) {
            return ((ClientResponse) response).peekUserExceptionId();
        }
        return "IDL:omg.org/CORBA/UNKNOWN:1.0";
    }

    public TaggedComponent get_effective_component(int id) {
        // Returns the first matching component in profile order. When none matches,
        // get_effective_components throws BAD_PARAM, so this never returns null.
        return get_effective_components(id)[0];
    }

    public TaggedComponent[] get_effective_components(int id) {
        // Components are matched by tag, and each tag and data array is passed into a new IOP
        // TaggedComponent as is.
        List found = new ArrayList();
        Profile.TaggedComponent[] components = profile().getTaggedComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i].tag == id) {
                found.add(new TaggedComponent(components[i].tag, components[i].data));
            }
        }
        if (found.isEmpty()) {
            throw new BAD_PARAM("pi get_effective_component: no component " + id, MinorCodes.INVALID_COMPONENT_ID,
                                CompletionStatus.COMPLETED_NO);
        }
        return (TaggedComponent[]) found.toArray(new TaggedComponent[found.size()]);
    }

    /**
     * Every call throws INV_POLICY with minor BAD_POLICY_TYPE, whatever the type.
     */
    public Policy get_request_policy(int type) {
        // No client-side policy is ever associated with a request by this ORB.
        throw new INV_POLICY("pi get_request_policy: no policy of type " + type, MinorCodes.BAD_POLICY_TYPE,
                             CompletionStatus.COMPLETED_NO);
    }

    //valid only in state 1
    public void add_request_service_context(ServiceContext sc, boolean replace) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "add_request_service_context:236",
                                      "0x" + Integer.toHexString(sc.context_id) + "," + replace);
        }
        // Service contexts can be added only at send_request.
        if (state != SEND_REQUEST) {
            throwInvalidPICallException("add_request_service_context");
        }
        com.ibm.rmi.ServiceContext csc = new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data);
        // A false result from setServiceContext is reported as BAD_INV_ORDER naming the context id
        // as already existing.
        if (!request.setServiceContext(csc, replace)) {
            throw new BAD_INV_ORDER("pi add_request_service_context: context " + sc.context_id + " exists",
                                    MinorCodes.SERVICE_CONTEXT_ID_EXISTS, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "add_request_service_context:248");
        }
    }

    /**
     * Overridden to reset the cached received exception.
     */
    @Override
    public void setException(Throwable t) {
        super.setException(t);
        // The cache is cleared after the superclass stores the new exception, so the next
        // received_exception call converts the new one.
        receivedException = null;
    }

    private com.ibm.rmi.Profile profile() {
        // The cast requires the effective IOR's profile to be a com.ibm.rmi.Profile;
        // effective_profile and both component lookups go through here.
        return (com.ibm.rmi.Profile) effectiveIOR.getProfile();
    }

    /** The TypeCode the DII exception list gives for this repository id, or null. */
    private TypeCode userExceptionType(String id) {
        // Without a DII exception list no user exception type can be known, and received_exception
        // then reports UNKNOWN.
        if (exceptions == null) {
            return null;
        }
        try {
            // A linear search returns the first TypeCode whose id matches. An exception while
            // walking the list is logged and treated as no match.
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (tc.id().equals(id)) {
                    return tc;
                }
            }
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "userExceptionType:277", e);
        }
        return null;
    }

    private void insertSystemException(Any any, SystemException systemException) {
        // The exception is written to a stream made by the Any and read back under its system
        // exception TypeCode, leaving the value in the Any in that type.
        OutputStream os = any.create_output_stream();
        TypeCode typeCode = Utility.typeSystemException(systemException);
        any.type(typeCode);
        Utility.writeSystemException(systemException, os);
        any.read_value(os.create_input_stream(), typeCode);
    }

    private void throwInvalidPICallException(String method) {
        // The message names the method and the numeric state, with minor INVALID_PI_CALL and
        // COMPLETED_NO.
        throw new BAD_INV_ORDER("ClientRequestInfoImpl." + method + " invalid in current state (" + state + ")",
                                MinorCodes.INVALID_PI_CALL, CompletionStatus.COMPLETED_NO);
    }
}
