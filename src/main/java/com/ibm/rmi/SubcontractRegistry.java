package com.ibm.rmi;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.INSRegistry;
import com.ibm.rmi.poa.GenericPOAServerSC;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJ_ADAPTER;

/**
 * The ORB's subcontract registry. Default slots and subcontract ids:
 * <pre>
 * slot 0  id 0   ServerDelegate      ORB.connect
 * slot 1  id 1   ServerDelegate      ORB.register
 * slot 2  id 21  GenericPOAServerSC  TRANSIENT POAs
 * slot 3  id 20  GenericPOAServerSC  PERSISTENT POAs
 * </pre>
 * Keys of no registered subcontract go to the INS registry, if one is set and knows the key.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    public static final int CONNECT_SLOT = 0;
    public static final int REGISTER_SLOT = 1;
    public static final int TRANSIENT_POA_SLOT = 2;
    public static final int PERSISTENT_POA_SLOT = 3;

    public static final int CONNECT_ID = 0;
    public static final int REGISTER_ID = 1;
    public static final int PERSISTENT_POA_ID = 20;
    public static final int TRANSIENT_POA_ID = 21;

    private final ORB orb;

    /**
     * Four slots for the defaults. register() grows the array when a higher slot is used.
     */
    private ServerSubcontract[] slots = new ServerSubcontract[4];

    // Integer subcontract id -> ServerSubcontract
    private final Map byId = new HashMap();

    private INSRegistry insRegistry;

    public SubcontractRegistry(ORB orb) {
        this.orb = orb;
    }

    public synchronized ServerSubcontract getServerSubcontract(int slot) {
        return (slot >= 0 && slot < slots.length) ? slots[slot] : null;
    }

    public synchronized ServerSubcontract getServerSubcontract(ObjectKey key) {
        // The key's subcontract id decides first. The INS registry is asked only when no
        // subcontract has that id.
        ServerSubcontract sc = (ServerSubcontract) byId.get(new Integer(key.getSCID()));
        if (sc == null && insRegistry != null && insRegistry.isRegistered(key))
            sc = insRegistry;
        return sc;
    }

    public boolean registerServerSubcontract(String className, int id, int slot) {
        ServerSubcontract sc;
        try {
            // The class needs a public no-argument constructor and must be a ServerSubcontract.
            // Any failure is logged and reported as false.
            sc = (ServerSubcontract) loadClass(className).newInstance();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "registerServerSubcontract:87", ex);
            return false;
        }
        return register(sc, id, slot);
    }

    private static Class loadClass(String className) throws ClassNotFoundException {
        try {
            // The class loader of this class is tried first, then the thread's context loader.
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null)
                throw ex;
            return Class.forName(className, true, cl);
        }
    }

    private synchronized boolean register(ServerSubcontract sc, int id, int slot) {
        if (slot < 0)
            return false;
        if (slot >= slots.length) {
            // The array grows to exactly slot + 1 entries. For slot 7 it goes from 4 to 8.
            ServerSubcontract[] grown = new ServerSubcontract[slot + 1];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            slots = grown;
        }
        Integer key = new Integer(id);
        // Neither a slot nor an id can be reused; a duplicate is refused and the existing entry is
        // kept.
        if (slots[slot] != null || byId.containsKey(key))
            return false;
        // The subcontract is given the ORB and its id before it becomes visible to lookups.
        sc.setOrb(orb);
        sc.setId(id);
        slots[slot] = sc;
        byId.put(key, sc);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "register:120", "slot " + slot + " id " + id, sc);
        return true;
    }

    public synchronized void registerDefaultSubcontracts() {
        // Only empty slots are filled, so subcontracts registered earlier are kept. A default
        // whose id is already taken is skipped, because register() returns false.
        if (slots[CONNECT_SLOT] == null)
            register(new ServerDelegate(), CONNECT_ID, CONNECT_SLOT);
        if (slots[REGISTER_SLOT] == null)
            register(new ServerDelegate(), REGISTER_ID, REGISTER_SLOT);
        if (slots[TRANSIENT_POA_SLOT] == null)
            register(new GenericPOAServerSC(), TRANSIENT_POA_ID, TRANSIENT_POA_SLOT);
        if (slots[PERSISTENT_POA_SLOT] == null)
            register(new GenericPOAServerSC(), PERSISTENT_POA_ID, PERSISTENT_POA_SLOT);
    }

    /**
     * A new client delegate bound to the ORB and the IOR: the client subcontract of the server
     * subcontract named in the IOR's object key, a plain ClientDelegate for keys of no known
     * subcontract.
     */
    public ClientSubcontract getClientSubcontract(IOR ior) {
        // Used when the IOR has no profile, the profile has no key, or no subcontract has the
        // key's id. The INS registry is not consulted here.
        Class cls = ClientDelegate.class;
        com.ibm.CORBA.iiop.Profile profile = ior.getProfile();
        if (profile != null) {
            ObjectKey key = profile.getObjectKeyObject();
            ServerSubcontract sc;
            // The lock is held only for the lookup. The delegate is created and bound without it.
            synchronized (this) {
                sc = (key == null) ? null : (ServerSubcontract) byId.get(new Integer(key.getSCID()));
            }
            if (sc != null)
                cls = sc.getClientSubcontractClass();
        }
        ClientSubcontract delegate;
        try {
            delegate = (ClientSubcontract) cls.newInstance();
        } catch (Exception ex) {
            OBJ_ADAPTER e = new OBJ_ADAPTER("Cannot create client subcontract " + cls.getName(), MinorCodes.WRONG_CLIENTSC,
                                            CompletionStatus.COMPLETED_NO);
            e.initCause(ex);
            throw e;
        }
        delegate.setOrb(orb, ior);
        return delegate;
    }

    /**
     * From now on, requests whose key is a name registered in the INS registry (corbaloc keys such
     * as "NameService") are served by it.
     */
    public synchronized void setINSRegistry(INSRegistry registry) {
        // The registry gets the ORB before it can receive requests.
        registry.setOrb(orb);
        insRegistry = registry;
    }
}
