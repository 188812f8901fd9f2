package com.ibm.rmi.poa;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.ORB;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.portable.Delegate;

/**
 * The servant-side delegate behind Servant._this_object, _poa, _object_id and the other Servant
 * operations. Inside a request on the servant the answers come from POACurrent; outside one they
 * come from the POA that activated the servant (the one given to the constructor), or from the
 * servant's default POA.
 */
public class DelegateImpl implements Delegate {
    private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

    private final ORB orb;

    private final POAImpl poa;

    /**
     * Resolved on first use and cached. The field is not synchronized, so concurrent first calls
     * may each resolve it.
     */
    private POACurrent poaCurrent;

    /** For a servant not yet associated with a POA (ORB.set_delegate). */
    public DelegateImpl(ORB orb) {
        this(orb, null);
    }

    public DelegateImpl(ORB orb, POAImpl poa) {
        this.orb = orb;
        this.poa = poa;
    }

    private POACurrent current() {
        if (poaCurrent == null) {
            try {
                poaCurrent = (POACurrent) orb.resolve_initial_references("POACurrent");
            } catch (Exception ex) {
                // Any lookup failure becomes INTERNAL, with the original as its cause.
                INTERNAL e = new INTERNAL("POACurrent unavailable", MinorCodes.INITIAL_REF_ERROR, CompletionStatus.COMPLETED_NO);
                e.initCause(ex);
                throw e;
            }
        }
        return poaCurrent;
    }

    /** True when this thread is in a request whose servant is self. */
    private boolean inContext(Servant self) {
        try {
            // Compared by identity, so a request on another servant on this thread counts as
            // outside the request.
            return current().get_servant() == self;
        } catch (NoContext ex) {
            // NoContext means this thread is not dispatching a request.
            return false;
        }
    }

    private POA knownPOA(Servant self) {
        return poa != null ? poa : self._default_POA();
    }

    public org.omg.CORBA.ORB orb(Servant self) {
        return orb;
    }

    public org.omg.CORBA.Object this_object(Servant self) {
        try {
            // get_reference can still raise NoContext; the catch below then falls through to the
            // POA path.
            if (inContext(self))
                return current().get_reference();
        } catch (NoContext ex) {
            // not in context after all
        }
        try {
            // Activates the servant implicitly when the POA's policies allow it.
            return knownPOA(self).servant_to_reference(self);
        } catch (Exception ex) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "this_object:96", ex.toString());
            OBJ_ADAPTER e = new OBJ_ADAPTER("_this_object: " + ex, MinorCodes.SERVANT_NOT_ACTIVATED, CompletionStatus.COMPLETED_NO);
            e.initCause(ex);
            throw e;
        }
    }

    public POA poa(Servant self) {
        try {
            if (inContext(self))
                return current().get_POA();
        } catch (NoContext ex) {
            // not in context after all
        }
        // Unlike this_object, there is no fallback to the default POA here.
        if (poa == null)
            throw new OBJ_ADAPTER("The servant is not associated with a POA", MinorCodes.SERVANT_NOT_ACTIVATED, CompletionStatus.COMPLETED_NO);
        return poa;
    }

    public byte[] object_id(Servant self) {
        try {
            if (inContext(self))
                return current().get_object_id();
        } catch (NoContext ex) {
            // not in context after all
        }
        if (poa == null)
            throw new OBJ_ADAPTER("The servant is not associated with a POA", MinorCodes.SERVANT_NOT_ACTIVATED, CompletionStatus.COMPLETED_NO);
        try {
            // Failures such as an inactive servant become OBJ_ADAPTER, with the cause kept.
            return poa.servant_to_id(self);
        } catch (Exception ex) {
            OBJ_ADAPTER e = new OBJ_ADAPTER("_object_id: " + ex, MinorCodes.SERVANT_NOT_ACTIVATED, CompletionStatus.COMPLETED_NO);
            e.initCause(ex);
            throw e;
        }
    }

    public POA default_POA(Servant self) {
        try {
            // Always the RootPOA, whatever the servant.
            return (POA) orb.resolve_initial_references("RootPOA");
        } catch (Exception ex) {
            INTERNAL e = new INTERNAL("RootPOA unavailable", MinorCodes.INITIAL_REF_ERROR, CompletionStatus.COMPLETED_NO);
            e.initCause(ex);
            throw e;
        }
    }

    public boolean is_a(Servant self, String repId) {
        // Every object is a CORBA::Object, so this holds without asking the servant.
        if (OBJECT_ID.equals(repId))
            return true;
        POA p = null;
        byte[] oid = null;
        try {
            if (inContext(self)) {
                p = current().get_POA();
                oid = current().get_object_id();
            }
        } catch (NoContext ex) {
            // not in context after all
        }
        // Inside a request, the POA and id come from POACurrent. Outside one, it is the
        // constructor's POA, possibly null, with a null id.
        String[] ids = self._all_interfaces(p != null ? p : poa, oid);
        for (int i = 0; i < ids.length; i++) {
            if (repId.equals(ids[i]))
                return true;
        }
        return false;
    }

    /** The servant is at hand, so the object exists. */
    public boolean non_existent(Servant self) {
        return false;
    }

    public org.omg.CORBA.Object get_interface_def(Servant self) {
        String[] ids = self._all_interfaces(poa, null);
        // The first repository id of _all_interfaces is the one looked up.
        return SpecialMethod.lookupInterface(orb, ids[0]);
    }
}
