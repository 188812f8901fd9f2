/*
 * Acts as a client proxy for a remote CodeBase object, turning each CodeBase operation into a
 * remote request on the delegate taken from an IOR. The factory resolves the IOR and borrows that
 * object's delegate, and every operation then goes through the generic call helper with one lambda
 * that writes the arguments and one that reads the reply. meta and bases store their replies in
 * per-instance Hashtables, so repeated lookups for a repository id make no further remote calls.
 */
package com.ibm.rmi.iiop;

import java.util.Hashtable;
import java.util.function.Consumer;
import java.util.function.Function;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * Client side of a partner's SendingContext code base (the IOR it sent in service context 6).
 * Calls go to the partner; descriptions and bases are kept, since they do not change for a
 * repository id.
 */
public class FVDCodeBaseDelegate extends ObjectImpl implements CodeBase {

    private static final String CLASS = FVDCodeBaseDelegate.class.getName();

    /**
     * Lists the CodeBase id and the SendingContext RunTime id; _ids returns a clone so callers
     * cannot change this shared array.
     */
    private static final String[] __ids = { CodeBase.id, "IDL:omg.org/SendingContext/RunTime:1.0" };

    private final Hashtable<String, FullValueDescription> metaCache = new Hashtable<String, FullValueDescription>();

    private final Hashtable<String, String[]> basesCache = new Hashtable<String, String[]>();

    /**
     * Creates the code base proxy for the given code base IOR.
     */
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB orb, IOR ior) {
        // The cast requires the ORB to be com.ibm.rmi.corba.ORB; any other ORB class causes a
        // ClassCastException.
        org.omg.CORBA.Object ref = ((com.ibm.rmi.corba.ORB) orb).IORToObject(ior);
        if (ref == null)
            throw new MARSHAL("Null code base IOR", MinorCodes.NULL_CODEBASE_IOR,
                              CompletionStatus.COMPLETED_MAYBE);
        FVDCodeBaseDelegate codeBase = new FVDCodeBaseDelegate();
        // Borrowing the resolved object's delegate makes _request and _invoke on this proxy go to
        // the partner's code base.
        codeBase._set_delegate(((ObjectImpl) ref)._get_delegate());
        return codeBase;
    }

    public String[] _ids() {
        return __ids.clone();
    }

    public String implementation(String x) {
        return call("implementation", out -> out.write_string(x), in -> in.read_string());
    }

    public String[] implementations(String[] x) {
        return call("implementations", out -> RepositoryIdSeqHelper.write(out, x), StringSeqHelper::read);
    }

    public FullValueDescription meta(String x) {
        // The check and the put are separate steps, so two threads missing at once both make the
        // remote call, and the later put replaces the earlier entry.
        FullValueDescription result = metaCache.get(x);
        if (result == null) {
            result = call("meta", out -> out.write_string(x), FullValueDescription::read);
            metaCache.put(x, result);
        }
        return result;
    }

    public FullValueDescription[] metas(String[] x) {
        return call("metas", out -> RepositoryIdSeqHelper.write(out, x), in -> {
            // The sequence length comes first as an unsigned long; for example, a length of 3 is
            // followed by three descriptions read in order.
            FullValueDescription[] result = new FullValueDescription[in.read_ulong()];
            for (int i = 0; i < result.length; i++)
                result[i] = FullValueDescription.read(in);
            return result;
        });
    }

    public String[] bases(String x) {
        String[] result = basesCache.get(x);
        if (result == null) {
            result = call("bases", out -> out.write_string(x), RepositoryIdSeqHelper::read);
            basesCache.put(x, result);
        }
        return result;
    }

    /**
     * One remote call: marshal the arguments, invoke, unmarshal the result; a remarshal request
     * repeats the call. CodeBase operations raise no user exception.
     */
    private <T> T call(String op, Consumer<OutputStream> args, Function<InputStream, T> result) {
        if (ORBRas.isTrcLogging)
            Trc.info(op, CLASS, "call:150");
        // Only a RemarshalException leads to another pass; a return or any other exception leaves
        // the loop.
        for (;;) {
            InputStream in = null;
            try {
                // Passing true asks for a reply, which _invoke then returns as the input stream.
                OutputStream out = _request(op, true);
                args.accept(out);
                in = _invoke(out);
                return result.apply(in);
            } catch (ApplicationException e) {
                throw new UNKNOWN("Unexpected user exception " + e.getId() + " from CodeBase." + op,
                                  MinorCodes.UNKNOWN_USER_EXC, CompletionStatus.COMPLETED_MAYBE);
            } catch (RemarshalException e) {
                // send again
            } finally {
                // Runs on every exit, including when _request or _invoke threw, in which case in
                // is still null.
                _releaseReply(in);
            }
        }
    }
}
