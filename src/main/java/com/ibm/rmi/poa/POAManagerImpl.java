package com.ibm.rmi.poa;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.ORB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * The POA manager: one processing state shared by the POAs it manages. Every invocation passes
 * enter() before it reaches a servant and exit() after; enter counts the invocation before it can
 * throw, so exit must always follow.
 */
public class POAManagerImpl extends LocalObject implements POAManager {
    private static final long serialVersionUID = 0L;

    // Every manager created, for shutdown(ORB, boolean).
    private static final List managers = new ArrayList();

    private final transient ORB orb;

    /**
     * Starts HOLDING, so requests wait in enter() until activate() is called.
     */
    private State state = State.HOLDING;

    // POAs managed here.
    private final Vector poas = new Vector();

    // Invocations between enter() and exit(), and those of them still held in enter().
    private int nInvocations = 0;

    private int nWaiting = 0;

    /**
     * Resolved on first use and then cached; it stays null when resolution fails, so the next call
     * tries again.
     */
    private transient POACurrent poaCurrent;

    public POAManagerImpl(ORB orb) {
        this.orb = orb;
        // Guarded by the list's own lock, which shutdown also takes.
        synchronized (managers) {
            managers.add(this);
        }
    }

    public ORB getORB() {
        return orb;
    }

    void addPOA(POAImpl poa) {
        poas.addElement(poa);
    }

    void removePOA(POAImpl poa) {
        poas.removeElement(poa);
    }

    /**
     * Waits while HOLDING. DISCARDING refuses with TRANSIENT, INACTIVE with OBJ_ADAPTER.
     */
    synchronized void enter() {
        // Counted before any wait or throw, so the caller must call exit() even when this throws;
        // waitForCompletion subtracts the held ones.
        nInvocations++;
        while (state == State.HOLDING) {
            nWaiting++;
            try {
                // An interrupt only leads back to the state check; the thread stays held while the
                // state is HOLDING.
                wait();
            } catch (InterruptedException ex) {
            } finally {
                nWaiting--;
            }
        }
        // Checked after the wait, so a request held when the state leaves HOLDING sees the new
        // state and is refused if it is DISCARDING or INACTIVE.
        if (state == State.DISCARDING)
            throw new TRANSIENT("POA manager is discarding requests", MinorCodes.POA_DISCARDING, CompletionStatus.COMPLETED_NO);
        if (state == State.INACTIVE)
            throw new OBJ_ADAPTER("POA manager is inactive", MinorCodes.POA_INACTIVE, CompletionStatus.COMPLETED_NO);
    }

    synchronized void exit() {
        nInvocations--;
        // Wakes waitForCompletion, which waits on this same monitor.
        notifyAll();
    }

    /**
     * True when this thread is running an invocation dispatched by a POA of this manager's ORB.
     */
    boolean isInInvocationContext() {
        if (poaCurrent == null) {
            try {
                poaCurrent = (POACurrent) orb.resolve_initial_references("POACurrent");
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "isInInvocationContext:111", ex);
                return false;
            }
        }
        return poaCurrent.isInInvocationContext();
    }

    private void checkWait(boolean wait_for_completion) {
        if (wait_for_completion && isInInvocationContext())
            throw new BAD_INV_ORDER("wait_for_completion is TRUE inside an invocation of this ORB",
                                    MinorCodes.IN_INVOCATION_CONTEXT, CompletionStatus.COMPLETED_NO);
    }

    /** Waits until no invocation is running past enter(); held ones do not count. */
    private synchronized void waitForCompletion() {
        // Held requests are left out, or hold_requests(true) would wait on requests that cannot
        // run until the state changes. Example: 5 counted with 2 held leaves 3 running; this
        // returns once those 3 have called exit().
        while (nInvocations - nWaiting > 0) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    private synchronized void setState(State newState) throws AdapterInactive {
        // INACTIVE is final: every later change, including a second deactivate, throws
        // AdapterInactive.
        if (state == State.INACTIVE)
            throw new AdapterInactive();
        state = newState;
        // Wakes requests held in enter() so they re-check the state.
        notifyAll();
    }

    public void activate() throws AdapterInactive {
        setState(State.ACTIVE);
    }

    public void hold_requests(boolean wait_for_completion) throws AdapterInactive {
        // Checked before the state changes, so a refused call leaves the manager as it was.
        checkWait(wait_for_completion);
        setState(State.HOLDING);
        if (wait_for_completion)
            waitForCompletion();
    }

    public void discard_requests(boolean wait_for_completion) throws AdapterInactive {
        checkWait(wait_for_completion);
        setState(State.DISCARDING);
        if (wait_for_completion)
            waitForCompletion();
    }

    /**
     * Moves to INACTIVE for good. With etherealize_objects, every POA of this manager hands its
     * active servants to its ServantActivator once their requests are done; without
     * wait_for_completion that happens on another thread.
     */
    public void deactivate(boolean etherealize_objects, boolean wait_for_completion) throws AdapterInactive {
        checkWait(wait_for_completion);
        setState(State.INACTIVE);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "deactivate:170", "INACTIVE", Boolean.valueOf(etherealize_objects));

        if (wait_for_completion) {
            // Servants are etherealized only after the running requests have finished.
            waitForCompletion();
            if (etherealize_objects)
                etherealizeAll();
        } else if (etherealize_objects) {
            Thread t = new Thread("POAManager etherealizer") {
                public void run() {
                    etherealizeAll();
                }
            };
            // Daemon, so the etherealizer does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }
    }

    private void etherealizeAll() {
        // A snapshot, so POAs added or removed while etherealizing do not disturb the loop.
        Object[] list = poas.toArray();
        for (int i = 0; i < list.length; i++)
            ((POAImpl) list[i]).etherealizeAll();
    }

    public synchronized State get_state() {
        return state;
    }

    /**
     * ORB shutdown: deactivates, with etherealization, every manager of the ORB that is not yet
     * inactive.
     */
    public static void shutdown(org.omg.CORBA.ORB orb, boolean wait_for_completion) {
        List mine = new ArrayList();
        synchronized (managers) {
            for (Iterator it = managers.iterator(); it.hasNext();) {
                POAManagerImpl m = (POAManagerImpl) it.next();
                // Identity comparison: only managers created with this very ORB object.
                if (m.orb == orb) {
                    mine.add(m);
                    // Removed under the lock; deactivation runs after the lock is released, so
                    // waiting for requests never blocks new managers from registering.
                    it.remove();
                }
            }
        }
        for (int i = 0; i < mine.size(); i++) {
            POAManagerImpl m = (POAManagerImpl) mine.get(i);
            try {
                m.deactivate(true, wait_for_completion);
            } catch (AdapterInactive ex) {
                // already inactive
            } catch (BAD_INV_ORDER ex) {
                // Called inside an invocation: the managers not reached stay registered.
                synchronized (managers) {
                    // The call for mine[i] failed in checkWait, before its state changed, so it
                    // and every later manager are put back and stay open for another shutdown.
                    managers.addAll(mine.subList(i, mine.size()));
                }
                throw ex;
            }
        }
    }
}
