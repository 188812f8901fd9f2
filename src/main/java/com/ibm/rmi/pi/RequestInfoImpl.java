/*
 * Holds the data that portable interceptors read about one invocation: the request message, reply,
 * exception, reply status, slot table and, when supplied, the DII arguments, exceptions, contexts
 * and result. Callers fill it through the setters at the bottom before and after the call, and
 * interceptors read it through the RequestInfo accessors. The arguments, exceptions, contexts and
 * operation-context accessors build their arrays on first use and cache them; each throws
 * NO_RESOURCES when its backing DII data was never set. Each instance takes a distinct id from a
 * static synchronized counter, and serialization is refused.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.iiop.Response;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.RequestImpl;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.RequestInfo;

public abstract class RequestInfoImpl extends LocalObjectImpl implements RequestInfo {

    /**
     * Used as the source class name when writeObject reports its first-failure data.
     */
    private static final String CLASS = RequestInfoImpl.class.getName();

    // interceptor state
    protected int state;

    // id of this request info, from a process-wide counter
    protected int requestId = 0;

    // unmarshalled request object
    protected Request request = null;

    // unmarshalled reply object
    protected Response response = null;

    // exception to be returned to client
    protected Exception exception = null;

    // reply status of request
    protected short replyStatus = 0;

    // request current table - length is the number
    // of slots allocated
    protected Any slotTable[] = null;

    // the target object source
    protected Object target = null;

    // request header metadata
    protected RequestMessage header = null;

    // dii request arguments
    protected NVList arguments = null;

    // dii request exceptions
    protected ExceptionList exceptions = null;

    // dii request context list
    protected ContextList contexts = null;

    // dii request context
    protected Context context = null;

    // dii request result
    protected Any result = null;

    // dii request object
    protected org.omg.CORBA.Request diiRequest = null;

    // back pointer to connection data
    protected Object connData = null;

    // local optimization
    protected boolean isLocal = false;

    // piArgumenst cache
    protected Parameter piArguments[] = null;

    // piExceptions cache
    protected TypeCode piExceptions[] = null;

    // piContexts cache
    protected String piContexts[] = null;

    // piOpContext cache
    protected String piOpContext[] = null;

    // IOP forward ref
    protected org.omg.CORBA.Object forwardRef = null;

    /**
     * Stores the references as given. A null request makes operation(), response_expected() and
     * get_request_service_context() fail with NullPointerException.
     */
    public RequestInfoImpl(ORB orb, Request request, RequestMessage header, Object target, Object connData, boolean isLocal) {
        super(orb);
        this.request = request;
        this.header = header;
        this.target = target;
        this.connData = connData;
        this.isLocal = isLocal;
        this.requestId = getNextRequestId();
    }

    @Override
    public int request_id() {
        return requestId;
    }

    @Override
    public String operation() {
        return request.getOperationName();
    }

    @Override
    public Parameter[] arguments() {
        // A null list means no setParameters call supplied arguments, so the data is reported as
        // unavailable rather than empty.
        if (arguments == null) {
            throw new NO_RESOURCES("pi arguments invalid operation", MinorCodes.INVALID_PI_OPERATION, CompletionStatus.COMPLETED_NO);
        } else if (piArguments == null) {
            try {
                piArguments = new Parameter[arguments.count()];
                for (int i = 0; i < piArguments.length; i++) {
                    NamedValue arg = arguments.item(i);
                    Parameter param = new Parameter();
                    param.argument = arg.value();
                    // A flags value other than the three modes leaves param.mode at the default of
                    // the freshly built Parameter.
                    switch (arg.flags()) {
                        case org.omg.CORBA.ARG_IN.value:
                            param.mode = ParameterMode.PARAM_IN;
                            break;
                        case org.omg.CORBA.ARG_OUT.value:
                            param.mode = ParameterMode.PARAM_OUT;
                            break;
                        case org.omg.CORBA.ARG_INOUT.value:
                            param.mode = ParameterMode.PARAM_INOUT;

                            // mode is only accurate for DII calls

                            break;
                    }
                    piArguments[i] = param;
                }
            } catch (Exception ex) {
                // Dropping the half-filled array makes the next call rebuild it instead of
                // returning gaps. CORBA system exceptions pass through unchanged, and anything
                // else becomes UNKNOWN with COMPLETED_MAYBE.
                piArguments = null;
                ORBRas.orbTrcLogger.exception(4104L, this, "arguments:193", ex);
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                }
                throw new UNKNOWN("pi arguments failure", MinorCodes.PI_ARGS_FAILURE, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return piArguments;
    }

    @Override
    public TypeCode[] exceptions() {
        if (exceptions == null) {
            throw new NO_RESOURCES("pi exceptions invalid operation", MinorCodes.INVALID_PI_OPERATION, CompletionStatus.COMPLETED_NO);
        } else if (piExceptions == null) {
            try {
                // The TypeCodes are copied by reference into a plain array; the ExceptionList
                // itself is not handed out.
                piExceptions = new TypeCode[exceptions.count()];
                for (int i = 0; i < piExceptions.length; i++) {
                    piExceptions[i] = exceptions.item(i);
                }
            } catch (Exception ex) {
                piExceptions = null;
                ORBRas.orbTrcLogger.exception(4104L, this, "exceptions:218", ex);
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                }
                throw new UNKNOWN("pi exceptions failure ", MinorCodes.PI_EXCEPTS_FAILURE, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return piExceptions;
    }

    @Override
    public String[] contexts() {
        if (contexts == null) {
            throw new NO_RESOURCES("pi contexts invalid operation", MinorCodes.INVALID_PI_OPERATION, CompletionStatus.COMPLETED_NO);
        } else if (piContexts == null) {
            try {
                // Each context name is read in list order, so index i here matches item(i) of the
                // ContextList.
                piContexts = new String[contexts.count()];
                for (int i = 0; i < piContexts.length; i++) {
                    piContexts[i] = contexts.item(i);
                }
            } catch (Exception ex) {
                piContexts = null;
                ORBRas.orbTrcLogger.exception(4104L, this, "contexts:243", ex);
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                }
                throw new UNKNOWN("pi contexts failure", MinorCodes.PI_CONTEXTS_FAILURE, CompletionStatus.COMPLETED_MAYBE);
            }

        }
        return piContexts;
    }

    @Override
    public String[] operation_context() {
        if (context == null) {
            throw new NO_RESOURCES("pi operation_context invalid operation", MinorCodes.INVALID_PI_OPERATION, CompletionStatus.COMPLETED_NO);
        } else if (piOpContext == null) {
            try {
                // A null start scope, no flags and the pattern "*" ask the Context for every
                // property it holds.
                NVList nvContext = context.get_values(null, 0, "*");
                // Names and values alternate, two slots per property: with 2 properties the array
                // has 4 entries [name0, value0, name1, value1], and i / 2 maps each pair back to
                // its NVList item.
                piOpContext = new String[nvContext.count() * 2];
                for (int i = 0; i < piOpContext.length; i = i + 2) {
                    piOpContext[i] = nvContext.item(i / 2).name();
                    // A value that is not a string makes extract_string throw BAD_OPERATION, a
                    // system exception that the catch rethrows as is.
                    piOpContext[i + 1] = nvContext.item(i / 2).value().extract_string();
                }
            } catch (Exception ex) {
                piOpContext = null;
                ORBRas.orbTrcLogger.exception(4104L, this, "operation_context:271", ex);
                if (ex instanceof SystemException) {
                    throw (SystemException) ex;
                }
                throw new UNKNOWN("pi operation_context failure", MinorCodes.PI_OP_CONTEXT_FAILURE, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        return piOpContext;
    }

    @Override
    public Any result() {
        // Result stays null until setResult runs or a DII request with a non-null result
        // NamedValue is passed to setParameters.
        if (result == null) {
            throw new NO_RESOURCES("pi result invalid operation", MinorCodes.INVALID_PI_OPERATION, CompletionStatus.COMPLETED_NO);
        }
        return result;
    }

    @Override
    public boolean response_expected() {
        return !request.isOneWay();
    }

    @Override
    public short sync_scope() {
        // The same scope is reported for every request, including one-way ones.
        return org.omg.Messaging.SYNC_WITH_TRANSPORT.value;
    }

    @Override
    public short reply_status() {
        return replyStatus;
    }

    @Override
    public org.omg.CORBA.Object forward_reference() {
        // Only valid once setLocationForward has set the status; setReply or setException
        // afterwards changes the status, and this then throws.
        if (replyStatus != org.omg.PortableInterceptor.LOCATION_FORWARD.value) {
            throw new BAD_INV_ORDER("pi forward_reference invalid", MinorCodes.INVALID_PI_CALL, CompletionStatus.COMPLETED_NO);
        }
        // A reference given to setLocationForward wins; otherwise the forwarded IOR from the reply
        // is converted once and cached.
        if (forwardRef == null && response != null) {
            IOR forwardedIOR = response.getForwardedIOR();
            if (forwardedIOR != null) {
                forwardRef = orb.IORToObject(forwardedIOR);
            }
        }
        return forwardRef;
    }

    @Override
    public Any get_slot(int id) throws InvalidSlot {
        // setRequestCurrent must run first, or slotTable is null and this throws
        // NullPointerException. Valid ids run from 0 to length - 1, so a table of 3 accepts 0, 1
        // and 2.
        if (id < 0 || id >= slotTable.length) {
            throw new InvalidSlot();
        }
        Any data = slotTable[id];
        // The empty default is stored back so repeated reads of an unset slot return the same Any.
        if (data == null) { // no data yet
            data = orb.create_any();
            // default value is a null typecode
            data.type(orb.get_primitive_tc(TCKind.tk_null));
            slotTable[id] = data;
        }
        return data;
    }

    @Override
    public ServiceContext get_request_service_context(int id) {
        // The ORB's own service context is turned into the standard IOP struct from its id and
        // data.
        com.ibm.CORBA.iiop.ServiceContext sc = request.getServiceContext(id);
        if (sc == null) {
            throw new BAD_PARAM("pi get_request_service_context - invalid_service_context", MinorCodes.INVALID_SERVICE_CONTEXT, CompletionStatus.COMPLETED_MAYBE);
        }
        return new ServiceContext(sc.getId(), sc.getContextData());
    }

    @Override
    public ServiceContext get_reply_service_context(int id) {
        com.ibm.CORBA.iiop.ServiceContext sc = null;
        // With no reply set, or after clearResponse, every id is reported as an invalid service
        // context.
        if (response != null) {
            sc = response.getServiceContext(id);
        }
        if (sc == null) {
            throw new BAD_PARAM("pi get_reply_service_context - invalid_service_context", MinorCodes.INVALID_SERVICE_CONTEXT, CompletionStatus.COMPLETED_MAYBE);
        }
        return new ServiceContext(sc.getId(), sc.getContextData());
    }

    // interface methods to update request info for pi

    public void setTarget(Object target) {
        this.target = target;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The array reference itself is kept, so slot writes are visible to whoever holds the same
     * array, and getRequestCurrent returns that same reference.
     */
    public void setRequestCurrent(Any slotTable[]) {
        this.slotTable = slotTable;
    }

    public Any[] getRequestCurrent() {
        return slotTable;
    }

    /**
     * Gathers every DII piece from one Request so the accessors above can serve them. The result
     * is taken only when the request has a result NamedValue.
     */
    public void setParameters(org.omg.CORBA.Request diiRequest) {
        this.diiRequest = diiRequest;
        this.arguments = diiRequest.arguments();
        this.exceptions = diiRequest.exceptions();
        this.contexts = diiRequest.contexts();
        this.context = diiRequest.ctx();
        if (diiRequest.result() != null) {
            this.result = diiRequest.result().value();
        }
    }

    /**
     * Only the arguments and context are replaced; exceptions, contexts and result keep whatever
     * was set before.
     */
    public void setParameters(NVList args, Context context) {
        arguments = args;
        this.context = context;
    }

    public void setResult(Any result) {
        this.result = result;
    }

    /**
     * The status becomes SUCCESSFUL whatever the reply holds; a later setException or
     * setLocationForward overwrites it.
     */
    public void setReply(Response response) {
        this.response = response;
        this.replyStatus = org.omg.PortableInterceptor.SUCCESSFUL.value;

        // unmarshal results for a DII invocation
        // except for exceptions which are thrown throw DII

        if (diiRequest != null && response != null && !response.isSystemException() && !response.isUserException() && !response.isLocationForward()) {
            ((RequestImpl) diiRequest).unmarshalParams((InputStream) response, this);
        }
    }

    // clears response (with no unmarshalling)
    public void clearResponse() {
        // Status, exception and slot table are left as they are; only the reply and target are
        // dropped.
        this.response = null;
        this.target = null;
    }

    public void setException(Throwable t) {
        // A SystemException or UserException is kept as given with its matching status.
        if (t instanceof SystemException) {
            replyStatus = org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value;
            exception = (SystemException) t;
        } else if (t instanceof UserException) {
            replyStatus = org.omg.PortableInterceptor.USER_EXCEPTION.value;
            exception = (UserException) t;
        } else {
            // Any other Throwable is recorded as a system exception and replaced by UNKNOWN, so
            // the original is not kept.
            replyStatus = org.omg.PortableInterceptor.SYSTEM_EXCEPTION.value;
            exception = new UNKNOWN("pi setException unknown", MinorCodes.UNKNOWN_PI_EXC, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public void setLocationForward(org.omg.CORBA.Object ref) {
        // Status and reference are set together so forward_reference returns this reference
        // without reading the reply.
        this.replyStatus = org.omg.PortableInterceptor.LOCATION_FORWARD.value;
        this.forwardRef = ref;
    }

    /**
     * Synchronization keeps ids distinct when requests are built on several threads. Because of
     * the pre-increment the first id is 1, and the counter wraps to negative values after
     * Integer.MAX_VALUE.
     */
    private static synchronized int getNextRequestId() {
        return ++nextRequestId;
    }

    private static int nextRequestId = 0;

    // for optimization
    private int lastInterceptorIndex;

    private static final long serialVersionUID = 0L;

    /**
     * The index is only stored and returned here; this class never reads it itself.
     */
    public void setLastIndex(int index) {
        lastInterceptorIndex = index;
    }

    public int getLastIndex() {
        return lastInterceptorIndex;
    }

    /**
     * True for requests constructed with isLocal false.
     */
    public boolean notLocal() {
        return !isLocal;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Every attempt to serialize fails: the exception is logged as first-failure data and then
        // thrown.
        NotSerializableException exc = new NotSerializableException(getClass().getName());
        Trc.ffdc(exc, CLASS, "writeObject:461");
        throw exc;
    }

}
