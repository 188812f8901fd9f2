/*
 * Carries one dynamic-skeleton request to a DynamicImplementation servant. The servant calls
 * arguments once with a list whose flags and value types decide what is read from the request
 * stream. After that it may call set_result once. When server interceptors are present, the info
 * object receives the target and parameters before receive_request runs, and later the result.
 * After the servant returns, checkResultCalled reports whether set_exception stored an exception,
 * and marshalReplyParams writes the result and then the out and inout values, in list order, into
 * the reply.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.Servant;

/**
 * The DSI request handed to a DynamicImplementation servant: arguments() reads the in and inout
 * parameters from the request stream (then runs receive_request), set_result / set_exception
 * record the outcome, marshalReplyParams writes the result and out parameters into the reply.
 */
public class ServerRequestImpl extends org.omg.CORBA.ServerRequest {
    /**
     * Cast to InputStream in arguments, so the request must also be the stream the parameters are
     * read from.
     */
    private final com.ibm.rmi.iiop.ServerRequestImpl request;
    private final InterceptorManager im;
    private final ServerRequestInfoImpl ri;
    private final Servant servant;
    private NVList arguments;
    private Any result;
    private Any exception;

    public ServerRequestImpl(com.ibm.rmi.iiop.ServerRequestImpl request, ORB orb, InterceptorManager im,
                             ServerRequestInfoImpl ri, Servant servant) {
        this.request = request;
        this.im = im;
        this.ri = ri;
        this.servant = servant;
    }

    public String operation() {
        return request.getOperationName();
    }

    public void arguments(NVList args) {
        // A second call is rejected before anything more is read, leaving the stream position
        // unchanged.
        if (arguments != null)
            throw new BAD_INV_ORDER("arguments called twice", MinorCodes.BAD_INV_PARAMS, CompletionStatus.COMPLETED_NO);
        // Stored before reading, so a failure partway through still counts as the one allowed
        // call.
        arguments = args;
        InputStream is = (InputStream) request;
        try {
            for (int i = 0; i < args.count(); i++) {
                NamedValue nv = args.item(i);
                // Only in and inout values are read; out values keep their TypeCode for
                // marshalReplyParams.
                if (nv.flags() == ARG_IN.value || nv.flags() == ARG_INOUT.value)
                    nv.value().read_value(is, nv.value().type());
            }
        } catch (Bounds e) {
            throw new BAD_INV_ORDER(e.toString(), MinorCodes.BAD_INV_PARAMS, CompletionStatus.COMPLETED_NO);
        }
        // receive_request runs only after all parameters are read, so interceptors see their
        // values.
        if (im.haveServerInterceptors()) {
            ri.setTarget(servant);
            ri.setParameters(args, null);
            im.iterateReceiveRequest(ri);
        }
    }

    public void set_result(Any any) {
        // Example: a servant that calls set_result without first calling arguments gets
        // BAD_INV_ORDER with minor code DSIMETHOD_NOTCALLED.
        if (arguments == null)
            throw new BAD_INV_ORDER("set_result before arguments", MinorCodes.DSIMETHOD_NOTCALLED, CompletionStatus.COMPLETED_NO);
        // A result or exception already set blocks a second set_result.
        if (result != null || exception != null)
            throw new BAD_INV_ORDER("set_result called twice", MinorCodes.BAD_INV_RESULT, CompletionStatus.COMPLETED_NO);
        result = any;
        if (im.haveServerInterceptors())
            ri.setResult(any);
    }

    public void set_exception(Any any) {
        exception = any;
    }

    public Context ctx() {
        return null;
    }

    /** The exception the servant set, or null when it ended normally. */
    public Any checkResultCalled() {
        return exception;
    }

    /** Writes the result, then the out and inout arguments, into the reply. */
    public void marshalReplyParams(OutputStream os) {
        // Nothing is written for the result when set_result was never called, or when its type is
        // void or null.
        if (result != null && result.type().kind() != TCKind.tk_void && result.type().kind() != TCKind.tk_null)
            result.write_value(os);
        // If the servant never called arguments, there are no out values to write.
        if (arguments == null)
            return;
        try {
            for (int i = 0; i < arguments.count(); i++) {
                NamedValue nv = arguments.item(i);
                if (nv.flags() == ARG_OUT.value || nv.flags() == ARG_INOUT.value)
                    nv.value().write_value(os);
            }
        } catch (Bounds e) {
            // The servant has already run, hence COMPLETED_YES.
            throw new BAD_INV_ORDER(e.toString(), MinorCodes.BAD_INV_PARAMS, CompletionStatus.COMPLETED_YES);
        }
    }
}
