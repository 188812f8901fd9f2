/*
 * Builds and runs one dynamic invocation. The add_*_arg methods fill the argument list. invoke and
 * send_oneway run doInvocation on the calling thread, while send_deferred runs it on a new thread
 * whose end is reported through responseReceived. doInvocation writes the in and inout values to a
 * stream obtained from the target's delegate, and marshals again on RemarshalException. User
 * exceptions are recorded in env and not thrown; system exceptions are recorded in env and
 * rethrown. The unmarshalled flag lets the reply be read into the list only once per attempt,
 * whichever caller of unmarshalParams comes first.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.ClientRequestImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A DII request: the arguments are marshalled from the NVList, the call goes through the
 * target's ClientDelegate, and the result and out arguments are read back into the list (by
 * the client request info's setReply when client interceptors run, here otherwise).
 */
public class RequestImpl extends org.omg.CORBA.Request {
    private static final String CLASS = RequestImpl.class.getName();

    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private Context ctx;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env = new EnvironmentImpl();
    /**
     * Guarded by this object's monitor: false from send_deferred until responseReceived, read by
     * poll_response and get_response.
     */
    private boolean gotResponse = false;
    /**
     * Reset before each delegate.invoke, so a remarshalled attempt reads its own reply instead of
     * being skipped.
     */
    private boolean unmarshalled = false;
    /**
     * Written by responseReceived and left null when the deferred call succeeded.
     */
    private RuntimeException asyncFailure;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList arguments,
                       NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Null lists, result and contexts are replaced by empty defaults, so later loops never
        // test for null; the default result is an unnamed ARG_OUT Any whose type set_return_type
        // decides.
        this.arguments = arguments != null ? arguments : orb.create_list(0);
        this.result = result != null ? result : new NamedValueImpl(orb, "", orb.create_any(), ARG_OUT.value);
        this.exceptions = exceptions != null ? exceptions : new ExceptionListImpl();
        this.contexts = contexts != null ? contexts : new ContextListImpl(orb);
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return operation;
    }

    public NVList arguments() {
        return arguments;
    }

    public NamedValue result() {
        return result;
    }

    public Environment env() {
        return env;
    }

    public ExceptionList exceptions() {
        return exceptions;
    }

    public ContextList contexts() {
        return contexts;
    }

    public Context ctx() {
        return ctx;
    }

    public void ctx(Context c) {
        ctx = c;
    }

    /**
     * Each add_* method appends a NamedValue and returns its Any for the caller to fill; the flag
     * decides whether doInvocation writes the value and whether unmarshalParams reads it back.
     */
    public Any add_in_arg() {
        return arguments.add(ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name) {
        return arguments.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return arguments.add(ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name) {
        return arguments.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return arguments.add(ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name) {
        return arguments.add_item(name, ARG_OUT.value).value();
    }

    /**
     * This type tells unmarshalParams what to read for the result; a void or null kind means no
     * result is read.
     */
    public void set_return_type(TypeCode tc) {
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        doInvocation(false);
    }

    public void send_oneway() {
        doInvocation(true);
    }

    public void send_deferred() {
        synchronized (this) {
            // The flag is cleared before the thread starts, so poll_response cannot report the
            // previous call's response.
            gotResponse = false;
        }
        new Thread(new AsynchInvoke(orb, this, false)).start();
    }

    public synchronized boolean poll_response() {
        return gotResponse;
    }

    public void get_response() {
        synchronized (this) {
            // The loop guards against spurious wakeups, and interrupts are swallowed, so
            // get_response returns only after responseReceived has run.
            while (!gotResponse) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // keep waiting for the response
                }
            }
        }
        // A failure of the deferred call is rethrown on the thread that asks for the response.
        if (asyncFailure != null)
            throw asyncFailure;
    }

    /** Called by AsynchInvoke when a deferred request has ended, with its failure if any. */
    synchronized void responseReceived(RuntimeException failure) {
        // The failure is stored before the flag is set and waiters are woken, so a woken waiter
        // always sees it.
        asyncFailure = failure;
        gotResponse = true;
        notifyAll();
    }

    void doInvocation(boolean oneway) {
        Trc.begin1(operation, CLASS, "doInvocation:180");
        // The target must be an ObjectImpl whose delegate is a ClientDelegate; otherwise the casts
        // throw ClassCastException.
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        // Cleared once before any attempt, so an exception from an earlier invocation does not
        // remain in env.
        env.clear();
        // The loop repeats only after RemarshalException; every other outcome breaks out of it or
        // throws.
        for (;;) {
            try {
                // A new request stream is created for each attempt, so the arguments are written
                // again for the new target.
                OutputStream os = (OutputStream) delegate.createRequest(target, operation, oneway, this);
                try {
                    for (int i = 0; i < arguments.count(); i++) {
                        NamedValue nv = arguments.item(i);
                        if (nv.flags() == ARG_IN.value || nv.flags() == ARG_INOUT.value)
                            nv.value().write_value(os);
                    }
                } catch (Bounds e) {
                    // Nothing has been sent yet, hence COMPLETED_NO.
                    throw new UNKNOWN(e.toString(), MinorCodes.UNKNOWN_CORBA_EXC, CompletionStatus.COMPLETED_NO);
                }
                // Checked before invoke: when a client request info is attached, the reply is read
                // through it and not below.
                boolean intercepted = ((ClientRequestImpl) os).getClientRequestInfo() != null;
                unmarshalled = false;
                InputStream is = delegate.invoke(target, os);
                // A oneway call has no reply to read. Example: send_oneway with an OUT argument
                // leaves that argument's Any untouched.
                if (!oneway && !intercepted)
                    unmarshalParams(is, null);
                break;
            } catch (RemarshalException e) {
                // marshal again, to the forwarded or retried target
            } catch (ApplicationException e) {
                // invoke returns normally after a user exception; callers learn of it only through
                // env().exception().
                env.exception(userException(e));
                break;
            } catch (SystemException e) {
                env.exception(e);
                Trc.fail(e, CLASS, "doInvocation:207");
                throw e;
            }
        }
        Trc.complete(CLASS, "doInvocation:211");
    }

    /** The user exception as an UnknownUserException, when the exception list names its type. */
    private Exception userException(ApplicationException e) {
        try {
            // The reply's repository id is matched against each TypeCode in the exception list,
            // and the first match is used.
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (tc.id().equals(e.getId())) {
                    Any any = orb.create_any();
                    // The exception body is read from the ApplicationException's stream using the
                    // matching TypeCode.
                    any.read_value(e.getInputStream(), tc);
                    return new UnknownUserException(any);
                }
            }
        } catch (Exception ex) {
            // A failure while reading is logged and falls through to UNKNOWN, the same result as
            // an id that is not listed.
            Trc.ffdc(ex, CLASS, "userException:225");
        }
        return new UNKNOWN("unexpected user exception " + e.getId(), MinorCodes.UNKNOWN_USER_EXC, CompletionStatus.COMPLETED_MAYBE);
    }

    /** Reads the result, then the out and inout arguments, from the reply; once per reply. */
    public void unmarshalParams(InputStream is, Object requestInfo) {
        // A second call, or a null stream, reads nothing.
        if (unmarshalled || is == null)
            return;
        // Set before reading, so a failure partway through cannot lead to the reply being read a
        // second time.
        unmarshalled = true;
        Any ret = result.value();
        // The result comes before the out and inout values, which follow in list order.
        if (ret.type().kind() != TCKind.tk_void && ret.type().kind() != TCKind.tk_null)
            ret.read_value(is, ret.type());
        try {
            for (int i = 0; i < arguments.count(); i++) {
                NamedValue nv = arguments.item(i);
                if (nv.flags() == ARG_OUT.value || nv.flags() == ARG_INOUT.value)
                    nv.value().read_value(is, nv.value().type());
            }
        } catch (Bounds e) {
            // The server has already replied, hence COMPLETED_YES.
            throw new UNKNOWN(e.toString(), MinorCodes.UNKNOWN_CORBA_EXC, CompletionStatus.COMPLETED_YES);
        }
    }
}
