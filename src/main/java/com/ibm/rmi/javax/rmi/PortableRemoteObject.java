/*
 * Implements the delegate behind javax.rmi.PortableRemoteObject by pairing each remote
 * implementation with a tie and each reference with a stub, both found by class naming convention
 * and created reflectively. exportObject walks the implementation's class hierarchy for a tie
 * class and registers the tie with Util. toStub and connect then look that tie up again through
 * Util, so they work only on objects exported first. Stubs come from newStub, given either the
 * implementation's first remote interface (toStub) or the narrow target. Each stub shares the
 * CORBA delegate of the tie's object or of the reference being narrowed.
 */
package com.ibm.rmi.javax.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

import com.ibm.rmi.javax.rmi.CORBA.StubDelegateImpl;
import com.ibm.rmi.util.RepositoryId;

/**
 * The javax.rmi.PortableRemoteObject delegate (system property
 * javax.rmi.CORBA.PortableRemoteObjectClass): exporting remote objects through their ties, their
 * stubs, and narrowing references to stub classes.
 */
public class PortableRemoteObject implements PortableRemoteObjectDelegate {

    public PortableRemoteObject() {
    }

    /**
     * Exports an implementation through its tie (_Impl_Tie beside the class or a superclass).
     */
    public void exportObject(Remote obj) throws RemoteException {
        if (obj == null)
            throw new NullPointerException("invalid argument");
        // Checking for an existing tie makes a second export fail with ExportException instead of
        // registering a second tie for the same object.
        if (Util.getTie(obj) != null)
            throw new ExportException(obj.getClass().getName() + " already exported");
        Tie tie = null;
        // Walks from the object's class up to, but not including, Object, and stops at the first
        // class whose tie loads through that class's own loader. For a.b.FooImpl extends
        // a.b.BaseImpl it tries a.b._FooImpl_Tie, then a.b._BaseImpl_Tie.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class && tie == null; c = c.getSuperclass()) {
            try {
                // Only ClassNotFoundException moves on to the superclass. A tie class that exists
                // but cannot be instantiated ends the export, carrying the reflective failure as
                // its cause.
                tie = (Tie) Util.loadClass(stubOrTieName(c, "_", "_Tie"), null, c.getClassLoader())
                                .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new ExportException("Cannot create the tie of " + c.getName(), e);
            }
        }
        if (tie == null)
            throw new ExportException("No tie class for " + obj.getClass().getName());
        // This registration is what Util.getTie(obj) finds later in toStub, connect and the
        // duplicate-export check above.
        Util.registerTarget(tie, obj);
    }

    /**
     * The stub of an exported object, for its most derived remote interface.
     */
    public Remote toStub(Remote obj) throws NoSuchObjectException {
        // A stub passed in is returned unchanged, so calling toStub again on its own result is
        // harmless.
        if (obj instanceof Stub)
            return obj;
        Tie tie = Util.getTie(obj);
        if (tie == null)
            throw new NoSuchObjectException("Object not exported: " + obj.getClass().getName());
        // The interface used is the first Remote subinterface declared by the nearest class that
        // declares one, as remoteInterface finds it.
        Class<?> iface = remoteInterface(obj.getClass());
        Stub stub = iface == null ? null : (Stub) newStub(iface);
        if (stub == null)
            throw new NoSuchObjectException("No stub class for " + obj.getClass().getName());
        try {
            // A connected tie object lends its delegate, so the stub reaches the same object. If
            // reading the delegate fails with a SystemException, the tie is recorded on the stub
            // through StubDelegateImpl instead.
            stub._set_delegate(((ObjectImpl) tie.thisObject())._get_delegate());
        } catch (SystemException e) {
            StubDelegateImpl.setUnconnectedTie(stub, tie);
        }
        return (Remote) stub;
    }

    public void unexportObject(Remote obj) throws NoSuchObjectException {
        // Unexporting is left entirely to Util, which holds the tie registered by exportObject.
        Util.unexportObject(obj);
    }

    /**
     * Narrows a reference to the given interface: the object itself when it is already one, else
     * a stub of the interface sharing its delegate, after checking the object's type remotely.
     */
    public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException {
        // A null reference narrows to null before narrowTo is checked, so narrow(null, null)
        // returns null rather than throwing.
        if (narrowFrom == null)
            return null;
        if (narrowTo == null)
            throw new NullPointerException("invalid argument");
        // An object that already implements narrowTo is returned as is, with no type query and no
        // new stub.
        if (narrowTo.isInstance(narrowFrom))
            return narrowFrom;
        if (!(narrowFrom instanceof ObjectImpl))
            throw new ClassCastException(narrowFrom.getClass().getName() + " is not a CORBA object");
        // Only interfaces can get here, since newStub derives the stub class name from the
        // interface's name.
        if (!narrowTo.isInterface())
            throw new ClassCastException("Class " + narrowTo.getName() + " is not an interface");
        ObjectImpl from = (ObjectImpl) narrowFrom;
        // _is_a checks the object's type against the repository id built from narrowTo. A negative
        // answer becomes ClassCastException, as the narrow contract requires.
        if (!from._is_a(RepositoryId.createForAnyType(narrowTo)))
            throw new ClassCastException("Object is not of remote type " + narrowTo.getName());
        ObjectImpl stub = newStub(narrowTo);
        if (stub == null)
            throw new ClassCastException("No stub class for " + narrowTo.getName());
        // Sharing the delegate makes the new stub refer to the same object and connection as
        // narrowFrom.
        stub._set_delegate(from._get_delegate());
        return stub;
    }

    /**
     * Connects target (stub or exported object) to the ORB of source.
     */
    public void connect(Remote target, Remote source) throws RemoteException {
        if (target == null || source == null)
            throw new NullPointerException("invalid argument");
        // The ORB is the source's own ORB if it is a stub, otherwise the ORB of the source's
        // registered tie.
        ORB orb;
        try {
            if (source instanceof ObjectImpl) {
                orb = ((ObjectImpl) source)._orb();
            } else {
                Tie sourceTie = Util.getTie(source);
                if (sourceTie == null)
                    throw new NoSuchObjectException("Source object not exported");
                orb = sourceTie.orb();
            }
        } catch (SystemException e) {
            // A SystemException from _orb() or tie.orb() is treated as a source with no ORB yet
            // and reported as RemoteException.
            throw new RemoteException("Source object is not connected", e);
        }
        // Stub targets are handed to Stub.connect with the source's ORB; no tie is involved for
        // them.
        if (target instanceof Stub) {
            ((Stub) target).connect(orb);
            return;
        }
        Tie tie = Util.getTie(target);
        if (tie == null)
            throw new NoSuchObjectException("Target object not exported");
        // A tie on the same ORB is left alone and a tie on a different ORB is an error. A
        // SystemException from tie.orb() is taken as an unconnected tie, which is then attached to
        // the source's ORB.
        try {
            if (tie.orb() != orb)
                throw new RemoteException("Target object is already connected to another ORB");
        } catch (SystemException e) {
            tie.orb(orb);
        }
    }

    /** The first remote interface of the class or its superclasses. */
    private static Class<?> remoteInterface(Class<?> cl) {
        // Only interfaces each class declares directly are examined, from cl upward, and
        // java.rmi.Remote itself is skipped. For class Impl implements Serializable, Account,
        // where Account extends Remote, the result is Account.
        for (Class<?> c = cl; c != null; c = c.getSuperclass()) {
            Class<?>[] ifaces = c.getInterfaces();
            for (int i = 0; i < ifaces.length; i++) {
                if (Remote.class.isAssignableFrom(ifaces[i]) && ifaces[i] != Remote.class)
                    return ifaces[i];
            }
        }
        return null;
    }

    /**
     * A new stub for the interface: the RMI-IIOP stub _Name_Stub or the IDL stub _NameStub, also
     * under the org.omg.stub prefix; null when there is none.
     */
    private static ObjectImpl newStub(Class<?> iface) {
        // Two conventions for a.b.Account: the RMI-IIOP name a.b._Account_Stub, then the IDL name
        // a.b._AccountStub.
        String[] names = { stubOrTieName(iface, "_", "_Stub"), stubOrTieName(iface, "_", "Stub") };
        // i runs over four names in order: a.b._Account_Stub, a.b._AccountStub,
        // org.omg.stub.a.b._Account_Stub, then org.omg.stub.a.b._AccountStub.
        for (int i = 0; i < names.length * 2; i++) {
            String name = (i < names.length ? "" : "org.omg.stub.") + names[i % names.length];
            try {
                return (ObjectImpl) Util.loadClass(name, null, iface.getClassLoader())
                                        .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next naming
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A class that is found but cannot be instantiated, or is not an ObjectImpl, ends
                // the search with null without trying later names. Callers turn null into their
                // own exceptions.
                return null;
            }
        }
        return null;
    }

    /** pkg.Name -> pkg.{prefix}Name{suffix} */
    private static String stubOrTieName(Class<?> c, String prefix, String suffix) {
        // For a.b.Foo with "_" and "_Tie", dot is 3, giving "a.b." + "_" + "Foo" + "_Tie" =
        // a.b._Foo_Tie. In the default package dot is -1, giving _Foo_Tie.
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        return name.substring(0, dot + 1) + prefix + name.substring(dot + 1) + suffix;
    }
}
