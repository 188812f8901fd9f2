package com.ibm.rmi.javax.rmi.CORBA;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.StubDelegate;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The javax.rmi.CORBA.Stub delegate (system property javax.rmi.CORBA.StubClass): identity,
 * connection and Java serialization of RMI-IIOP stubs.
 */
public class StubDelegateImpl implements StubDelegate {

    /** Stubs made for exported objects whose tie was not yet connected to an ORB. */
    private static final Map<Stub, Tie> unconnected = Collections.synchronizedMap(new IdentityHashMap<Stub, Tie>());

    /** ORB used to rebuild stubs read by Java serialization. */
    private static ORB serializationORB = null;

    public StubDelegateImpl() {
    }

    /**
     * Remembers the tie of a stub made before the tie was connected; connect(stub, orb) connects
     * both.
     */
    public static void setUnconnectedTie(Stub stub, Tie tie) {
        unconnected.put(stub, tie);
    }

    /**
     * A stub that is not connected throws BAD_OPERATION here; null stands for unconnected.
     */
    private static Delegate delegate(Stub self) {
        try {
            return self._get_delegate();
        } catch (BAD_OPERATION e) {
            return null;
        }
    }

    public int hashCode(Stub self) {
        Delegate d = delegate(self);
        // Unconnected stubs all hash to 0, which agrees with equals treating them as equal only to
        // themselves.
        return d == null ? 0 : d.hashCode(self);
    }

    public boolean equals(Stub self, Object obj) {
        if (self == obj)
            return true;
        if (!(obj instanceof Stub) || delegate(self) == null || delegate((Stub) obj) == null)
            return false;
        return self._is_equivalent((Stub) obj);
    }

    public String toString(Stub self) {
        Delegate d = delegate(self);
        return self.getClass().getName() + "[" + (d == null ? "unconnected" : d.toString(self)) + "]";
    }

    /**
     * Connects the stub to the ORB: a connected stub must already belong to it; an unconnected one
     * gets the reference of its tie, connected to the ORB first.
     */
    public void connect(Stub self, ORB orb) throws RemoteException {
        Delegate d = delegate(self);
        if (d != null) {
            // ORBs are compared by identity.
            if (d.orb(self) != orb)
                throw new RemoteException("The stub is already connected to another ORB");
            return;
        }
        // The tie is taken out of the map even if the connection below fails.
        Tie tie = unconnected.remove(self);
        if (tie == null)
            throw new RemoteException("The stub is not connected and no exported object is known for it");
        try {
            try {
                // tie.orb() throws a SystemException while the tie has no ORB, which is the signal
                // to connect it here. The RemoteException thrown inside is not caught by either
                // handler.
                if (tie.orb() != orb)
                    throw new RemoteException("The object is already connected to another ORB");
            } catch (SystemException e) {
                tie.orb(orb);
            }
            // The stub shares the delegate of the tie's CORBA object, so both point at the same
            // reference.
            self._set_delegate(((ObjectImpl) tie.thisObject())._get_delegate());
        } catch (SystemException e) {
            throw new RemoteException("Unable to connect the stub", e);
        }
    }

    /** The stub is read as its stringified IOR. */
    public void readObject(Stub self, ObjectInputStream s) throws IOException, ClassNotFoundException {
        String ior = s.readUTF();
        ORB orb;
        // One ORB per JVM, created on first read under the class lock.
        synchronized (StubDelegateImpl.class) {
            if (serializationORB == null)
                serializationORB = ORB.init(new String[0], null);
            orb = serializationORB;
        }
        self._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
    }

    public void writeObject(Stub self, ObjectOutputStream s) throws IOException {
        Delegate d = delegate(self);
        if (d == null)
            throw new IOException("Cannot serialize an unconnected stub");
        // writeUTF fails with UTFDataFormatException when the encoded IOR exceeds 65535 bytes.
        s.writeUTF(d.orb(self).object_to_string(self));
    }
}
