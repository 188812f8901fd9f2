/*
 * Serves stubs, ties and the CDR streams as the RMI-IIOP utility delegate. A shared identity map
 * from exported targets to their ties is filled by registerTarget and read or emptied by getTie
 * and unexportObject. mapSystemException turns CORBA system exceptions into RemoteException
 * subclasses, and isLocal, wrapException and the copy path all route failures through it. Objects
 * written as anys, references or abstract interfaces are first passed through Utility.autoConnect
 * with the stream's ORB. The CDR stream classes take their own any paths. copyObject and
 * copyObjects copy arguments for local calls by writing them to an ORB output stream and reading
 * them back.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.rmi.server.RMIClassLoader;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

import com.ibm.CORBA.MinorCodes;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueUtility;
import com.ibm.rmi.util.Utility;

/**
 * The javax.rmi.CORBA.Util delegate (system property javax.rmi.CORBA.UtilClass): value handler,
 * codebase and class loading, anys, references and exception mapping for RMI-IIOP stubs, ties
 * and the CDR streams.
 */
public class Util implements UtilDelegate {

    /** Ties of exported remote objects, by target. */
    private static final Map<Remote, Tie> ties = Collections.synchronizedMap(new IdentityHashMap<Remote, Tie>());

    public Util() {
    }

    /**
     * Maps a system exception to a RemoteException as the Java-to-IDL mapping says; an
     * UnknownException gives back the server's exception.
     */
    public RemoteException mapSystemException(SystemException ex) {
        // For an UnknownException, an Error or RemoteException raised by the server is wrapped,
        // and a RuntimeException is rethrown as itself, so the method does not return. A checked
        // exception of another kind falls through to the generic mapping below.
        if (ex instanceof UnknownException) {
            Throwable orig = ((UnknownException) ex).originalEx;
            if (orig instanceof Error)
                return new ServerError("Error occurred in server thread", (Error) orig);
            if (orig instanceof RemoteException)
                return new ServerException("RemoteException occurred in server thread", (Exception) orig);
            if (orig instanceof RuntimeException)
                throw (RuntimeException) orig;
        }
        String name = ex.getClass().getName();
        // Example: a MARSHAL with minor code 5 and COMPLETED_NO gives the message "CORBA MARSHAL 5
        // No".
        String status = ex.completed.value() == CompletionStatus._COMPLETED_YES ? "Yes"
                        : ex.completed.value() == CompletionStatus._COMPLETED_NO ? "No" : "Maybe";
        String message = "CORBA " + name.substring(name.lastIndexOf('.') + 1) + " " + ex.minor + " " + status;
        RemoteException result;
        if (ex instanceof COMM_FAILURE || ex instanceof MARSHAL || ex instanceof BAD_PARAM)
            result = new MarshalException(message, ex);
        else if (ex instanceof INV_OBJREF || ex instanceof OBJECT_NOT_EXIST)
            result = new NoSuchObjectException(message);
        else if (ex instanceof NO_PERMISSION)
            result = new AccessException(message, ex);
        else if (ex instanceof TRANSACTION_REQUIRED)
            result = transactionException("javax.transaction.TransactionRequiredException", message);
        else if (ex instanceof TRANSACTION_ROLLEDBACK)
            result = transactionException("javax.transaction.TransactionRolledbackException", message);
        else if (ex instanceof INVALID_TRANSACTION)
            result = transactionException("javax.transaction.InvalidTransactionException", message);
        else
            result = new RemoteException(message, ex);
        // The detail is set for every result, including those built above without a cause, such as
        // NoSuchObjectException and the transaction exceptions.
        result.detail = ex;
        return result;
    }

    /** The JTA exception when its class is present, else a plain RemoteException. */
    private static RemoteException transactionException(String className, String message) {
        try {
            // Reflection keeps the JTA classes optional. Any failure, including a missing class, a
            // missing String constructor or a ClassCastException, ends in a plain RemoteException.
            return (RemoteException) Class.forName(className).getConstructor(String.class).newInstance(message);
        } catch (Exception e) {
            return new RemoteException(message);
        }
    }

    public void writeAny(OutputStream out, Object obj) {
        // CDR streams write the any themselves, so none of the steps below apply to them.
        if (out instanceof CDROutputStream) {
            ((CDROutputStream) out).writeAnyOpt(obj);
            return;
        }
        ORB orb = out.orb();
        Any any = orb.create_any();
        // A null object skips autoConnect. The returned object, not the argument, picks the branch
        // below.
        Object o = obj == null ? null : Utility.autoConnect(obj, orb, false);
        // A CORBA object goes in as a reference, and null as a null value under the AbstractBase
        // abstract-interface TypeCode. A String goes in as a boxed string, and a Serializable as a
        // value typed by getTypeCode. Anything else goes to throwNotSerializableForCorba.
        if (o instanceof org.omg.CORBA.Object)
            any.insert_Object((org.omg.CORBA.Object) o);
        else if (o == null)
            any.insert_Value(null, orb.create_abstract_interface_tc("IDL:omg.org/CORBA/AbstractBase:1.0", ""));
        else if (o instanceof String)
            any.insert_Value((String) o, CDROutputStream.boxStringTC);
        else if (o instanceof Serializable)
            any.insert_Value((Serializable) o, ValueUtility.getTypeCode(orb, o, null));
        else
            Utility.throwNotSerializableForCorba(o.getClass().getName());
        out.write_any(any);
    }

    public Object readAny(InputStream in) {
        if (in instanceof CDRInputStream)
            return ((CDRInputStream) in).readAnyOpt();
        Any any = in.read_any();
        // Outside CDR streams, an object-reference any is extracted as an object and every other
        // kind as a value.
        return any.type().kind().value() == TCKind._tk_objref ? any.extract_Object() : any.extract_Value();
    }

    /**
     * Writes a remote object (exported implementation or stub) or CORBA object as a reference.
     */
    public void writeRemoteObject(OutputStream out, Object obj) {
        Object o = obj == null ? null : Utility.autoConnect(obj, out.orb(), false);
        // Null is written as a nil reference. Any object that autoConnect does not return as a
        // CORBA object raises MARSHAL with COMPLETED_NO, before anything is written.
        if (o != null && !(o instanceof org.omg.CORBA.Object))
            throw new MARSHAL(o.getClass().getName() + " is neither a CORBA object nor an exported remote object",
                              MinorCodes.WRITE_TO_STREAM_2, CompletionStatus.COMPLETED_NO);
        out.write_Object((org.omg.CORBA.Object) o);
    }

    public void writeAbstractObject(OutputStream out, Object obj) {
        // Null skips autoConnect and is passed straight to write_abstract_interface.
        Object o = obj == null ? null : Utility.autoConnect(obj, out.orb(), false);
        ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(o);
    }

    public void registerTarget(Tie tie, Remote target) {
        // Locking the synchronized map itself makes the check and the put one step. The first tie
        // registered for a target wins, and later registrations for that target are ignored
        // without calling setTarget.
        synchronized (ties) {
            if (!ties.containsKey(target)) {
                ties.put(target, tie);
                tie.setTarget(target);
            }
        }
    }

    public void unexportObject(Remote target) throws NoSuchObjectException {
        // The entry is removed before deactivating, so a second unexport of the same target throws
        // NoSuchObjectException.
        Tie tie = ties.remove(target);
        if (tie == null)
            throw new NoSuchObjectException("Object not exported: " + target.getClass().getName());
        try {
            // The target counts as unexported even when deactivate fails with one of these two
            // exceptions.
            tie.deactivate();
        } catch (NoSuchObjectException | SystemException e) {
            // the tie was never connected to an ORB
        }
    }

    public Tie getTie(Remote target) {
        return ties.get(target);
    }

    public ValueHandler createValueHandler() {
        // Each call makes a new handler.
        return new ValueHandlerImpl();
    }

    /**
     * The codebase annotation of a class: java.rmi.server.codebase for classes not from the
     * bootstrap loader, else null.
     */
    public String getCodebase(Class clz) {
        // Null classes and bootstrap-loaded classes have no annotation. Every other class gets the
        // same global property, which is null when it is unset.
        if (clz == null || clz.getClassLoader() == null)
            return null;
        return System.getProperty("java.rmi.server.codebase");
    }

    /**
     * Loads a class through the thread's context loader, the remote codebase (when
     * java.rmi.server.useCodebaseOnly is false), the given loader and this ORB's loader.
     */
    public Class loadClass(String className, String remoteCodebase, ClassLoader loader)
        throws ClassNotFoundException {
        // Holds the most recent ClassNotFoundException, so the last failing loader's error is the
        // one thrown.
        ClassNotFoundException failure = null;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, false, context);
            } catch (ClassNotFoundException e) {
                failure = e;
            }
        }
        // Because the default is "true", the remote codebase is tried only when the property is
        // explicitly "false", in any letter case.
        if (remoteCodebase != null
            && "false".equalsIgnoreCase(System.getProperty("java.rmi.server.useCodebaseOnly", "true"))) {
            try {
                return RMIClassLoader.loadClass(remoteCodebase, className, loader);
            } catch (ClassNotFoundException e) {
                failure = e;
            } catch (MalformedURLException e) {
                // A malformed codebase is reported as ClassNotFoundException, with the URL error
                // as its cause.
                failure = new ClassNotFoundException(className + " (bad codebase " + remoteCodebase + ")", e);
            }
        }
        // Null loaders are skipped, and so is the context loader already tried. Example: when the
        // given loader is the context loader, only the ORB's own loader is tried here.
        ClassLoader[] others = { loader, Util.class.getClassLoader() };
        for (int i = 0; i < others.length; i++) {
            if (others[i] != null && others[i] != context) {
                try {
                    return Class.forName(className, false, others[i]);
                } catch (ClassNotFoundException e) {
                    failure = e;
                }
            }
        }
        // When no loader was tried at all (no context loader, codebase not used and no other
        // loaders), a fresh exception naming the class is thrown.
        throw failure != null ? failure : new ClassNotFoundException(className);
    }

    public boolean isLocal(Stub stub) throws RemoteException {
        try {
            return stub._is_local();
        } catch (SystemException e) {
            // A CORBA failure while asking for locality becomes a RemoteException.
            throw mapSystemException(e);
        }
    }

    public RemoteException wrapException(Throwable orig) {
        // Maps Errors, RemoteExceptions and RuntimeExceptions the same way as for an
        // UnknownException. Other checked exceptions become an UnexpectedException with the
        // exception as cause. A Throwable that is neither an Error nor an Exception gets no cause.
        if (orig instanceof SystemException)
            return mapSystemException((SystemException) orig);
        if (orig instanceof Error)
            return new ServerError("Error occurred in server thread", (Error) orig);
        if (orig instanceof RemoteException)
            return new ServerException("RemoteException occurred in server thread", (Exception) orig);
        if (orig instanceof RuntimeException)
            throw (RuntimeException) orig;
        if (orig instanceof Exception)
            return new UnexpectedException(orig.toString(), (Exception) orig);
        return new UnexpectedException(orig.toString());
    }

    /**
     * Copies an argument for a local call: remote objects become connected stubs, other objects
     * are marshaled and unmarshaled as a value.
     */
    public Object copyObject(Object obj, ORB orb) throws RemoteException {
        // Null and Strings are returned as they are, with no stream round trip.
        if (obj == null || obj instanceof String)
            return obj;
        // Remote objects are not copied: the result of autoConnect, with true as its flag, is
        // returned instead.
        if (obj instanceof Remote)
            return Utility.autoConnect(obj, orb, true);
        return copy(obj, orb);
    }

    /** Copies the array as one value, so sharing between its elements is kept. */
    public Object[] copyObjects(Object[] obj, ORB orb) throws RemoteException {
        // A null array gives null. The copy comes back as one value, so it is cast to Object[]
        // again.
        return obj == null ? null : (Object[]) copy(obj, orb);
    }

    private Object copy(Object obj, ORB orb) throws RemoteException {
        if (!(obj instanceof Serializable))
            Utility.throwNotSerializableForCorba(obj.getClass().getName());
        try {
            org.omg.CORBA_2_3.portable.OutputStream out =
                (org.omg.CORBA_2_3.portable.OutputStream) orb.create_output_stream();
            // The value is written to a fresh ORB stream and read back from an input stream over
            // the same bytes, giving a deep copy.
            out.write_value((Serializable) obj);
            return ((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream()).read_value();
        } catch (SystemException e) {
            throw mapSystemException(e);
        }
    }
}
