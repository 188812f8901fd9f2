/*
 * Serves the CodeBase interface from an FVDCodeBaseImpl in two ways. Each CodeBase method forwards
 * directly to the implementation, for callers in the same process. For remote calls, _invoke picks
 * the operation by name, reads its arguments from the request stream, calls the implementation,
 * then asks the response handler for a reply stream and marshals the result into it.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The CodeBase servant: connected to the ORB it dispatches remote calls to the FVDCodeBaseImpl;
 * used locally (the value handler's run-time code base) it calls the implementation directly.
 */
public class CodeBase_Tie extends ObjectImpl implements CodeBase, InvokeHandler {

    /**
     * Most derived id first, then its base RunTime; _ids returns a clone so a caller cannot alter
     * this shared array.
     */
    private static final String[] __ids = { CodeBase.id, "IDL:omg.org/SendingContext/RunTime:1.0" };

    /**
     * Set once in the constructor; every call, local or remote, goes to this one implementation.
     */
    private final FVDCodeBaseImpl impl;

    public CodeBase_Tie(FVDCodeBaseImpl impl) {
        this.impl = impl;
    }

    public String[] _ids() {
        return __ids.clone();
    }

    public String implementation(String x) {
        return impl.implementation(x);
    }

    public String[] implementations(String[] x) {
        return impl.implementations(x);
    }

    public FullValueDescription meta(String x) {
        return impl.meta(x);
    }

    public FullValueDescription[] metas(String[] x) {
        return impl.metas(x);
    }

    public String[] bases(String x) {
        return impl.bases(x);
    }

    /**
     * Arguments are read and the implementation runs before createReply is called, so an exception
     * from the implementation leaves the call without any reply stream begun.
     */
    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        OutputStream out;
        if (method.equals("meta")) {
            FullValueDescription result = impl.meta(in.read_string());
            out = rh.createReply();
            FullValueDescription.write(out, result);
        } else if (method.equals("metas")) {
            // RepositoryId is an IDL alias of string, so the argument read here has the same wire
            // form as a string sequence.
            FullValueDescription[] result = impl.metas(RepositoryIdSeqHelper.read(in));
            out = rh.createReply();
            // The result sequence is written by hand in the CDR sequence layout: its ulong length,
            // then each struct in turn through FullValueDescription.write.
            out.write_ulong(result.length);
            for (int i = 0; i < result.length; i++)
                FullValueDescription.write(out, result[i]);
        } else if (method.equals("bases")) {
            String[] result = impl.bases(in.read_string());
            out = rh.createReply();
            RepositoryIdSeqHelper.write(out, result);
        } else if (method.equals("implementation")) {
            String result = impl.implementation(in.read_string());
            out = rh.createReply();
            out.write_string(result);
        } else if (method.equals("implementations")) {
            String[] result = impl.implementations(RepositoryIdSeqHelper.read(in));
            out = rh.createReply();
            // The reply uses the plain string sequence helper, which writes the same bytes as a
            // repository id sequence.
            StringSeqHelper.write(out, result);
        } else {
            // Any other operation name is rejected with minor code 0 and COMPLETED_MAYBE, before
            // any reply stream is created.
            throw new BAD_OPERATION(method, 0, CompletionStatus.COMPLETED_MAYBE);
        }
        return out;
    }
}
