package com.ibm.rmi.pi;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;

import java.util.Map;
import java.util.WeakHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TCKind;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/**
 * PICurrent: the thread scope slot table of portable interceptors. Each thread has its own table
 * of the slots allocated through ORBInitInfo.allocate_slot_id. Client requests start with a copy
 * of it; a server request's table becomes the thread's table while the request is dispatched.
 * It also keeps, per thread and delegate, the target that workload management chose.
 */
public class CurrentImpl extends LocalObjectImpl implements Current {

    /** Number of slots; -1 until the ORB has finished initializing. */
    private volatile int slotCount = -1;

    /**
     * Per-thread Any[] indexed by slot id; its length is checked against slotCount on each use.
     */
    private final ThreadLocal slots = new ThreadLocal();

    /**
     * Per-thread map from delegate to the IOR chosen for it.
     */
    private final ThreadLocal wlmTargets = new ThreadLocal();

    public CurrentImpl(ORB orb) {
        super(orb);
    }

    /** Makes the slots usable, once all initializers have allocated theirs. */
    void setSlotCount(int count) {
        // Every slot id is allocated before this call, because ORBInitInfo refuses
        // allocate_slot_id once initComplete has invalidated it.
        slotCount = count;
    }

    public Any get_slot(int id) throws InvalidSlot {
        Any[] table = threadSlots();
        // Valid ids are 0 to count-1, as handed out by allocate_slot_id; anything else, negative
        // included, raises InvalidSlot.
        if (id < 0 || id >= table.length) {
            throw new InvalidSlot();
        }
        Any data = table[id];
        // An empty slot reads as an Any of type tk_null, kept so later reads give the same Any.
        if (data == null) {
            data = orb.create_any();
            data.type(orb.get_primitive_tc(TCKind.tk_null));
            table[id] = data;
        }
        return data;
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        Any[] table = threadSlots();
        if (id < 0 || id >= table.length) {
            throw new InvalidSlot();
        }
        // A null stored here reads back through get_slot as a tk_null Any.
        table[id] = data;
    }

    /** The slot table of the calling thread, created empty on first use. */
    Any[] threadSlots() {
        // Read the volatile once so the check and the table size use the same value.
        int count = slotCount;
        if (count < 0) {
            throw new BAD_INV_ORDER("PICurrent cannot be used during ORB initialization",
                                    MinorCodes.INVALID_PI_CALL, CompletionStatus.COMPLETED_NO);
        }
        Any[] table = (Any[]) slots.get();
        // A table of another length, or none, is replaced by an empty one and its values are lost;
        // tables built with the same count are kept.
        if (table == null || table.length != count) {
            table = new Any[count];
            slots.set(table);
        }
        return table;
    }

    /** A copy of the calling thread's table: the request scope slots of a new client request. */
    Any[] copyThreadSlots() {
        // Array clone is shallow: the request gets its own array, but the Any objects in it are
        // shared with the thread's table.
        return threadSlots().clone();
    }

    /** Makes the given table (a server request's slots) the calling thread's table. */
    void setThreadSlots(Any[] table) {
        // No length check here; a table of the wrong length, or null, is replaced on the next
        // threadSlots call.
        slots.set(table);
    }

    /** The target chosen for the delegate on this thread, or null. */
    public IOR getIOR(ClientDelegate delegate) {
        Map targets = (Map) wlmTargets.get();
        return (targets == null) ? null : (IOR) targets.get(delegate);
    }

    /** Records the target chosen for the delegate on this thread (null clears it). */
    public void setIOR(ClientDelegate delegate, IOR ior) {
        Map targets = (Map) wlmTargets.get();
        if (targets == null) {
            // Weak keys, so a delegate with no other references drops its entry instead of being
            // held by the thread.
            targets = new WeakHashMap();
            wlmTargets.set(targets);
        }
        if (ior == null) {
            targets.remove(delegate);
        } else {
            targets.put(delegate, ior);
        }
    }
}
