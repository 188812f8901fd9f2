package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import java.util.ArrayList;
import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;

/**
 * The service context list of a GIOP message, kept in list order with at most one context per id
 * once add() is used. Read and written in CDR as a ulong count followed by the contexts.
 */
public class ServiceContextList implements com.ibm.CORBA.iiop.ServiceContextList {
    private static final long serialVersionUID = 1L;

    private static final ServiceContext[] EMPTY = new ServiceContext[0];

    private final ArrayList contexts = new ArrayList();

    public ServiceContextList() {
    }

    public ServiceContextList(ServiceContext[] sc) {
        set(sc);
    }

    public synchronized ServiceContext[] get() {
        // A shared empty array is returned when the list is empty; otherwise a new array, so
        // storing into the result never changes the list.
        return contexts.isEmpty() ? EMPTY : (ServiceContext[]) contexts.toArray(new ServiceContext[contexts.size()]);
    }

    public synchronized void set(ServiceContext[] sc) {
        // Null entries are dropped, but ids are not checked for duplicates here; with duplicates,
        // lookups by id find the first match.
        contexts.clear();
        if (sc != null) {
            for (int i = 0; i < sc.length; i++) {
                if (sc[i] != null)
                    contexts.add(sc[i]);
            }
        }
    }

    public synchronized boolean add(ServiceContext sc, boolean overwrite) {
        // sc must not be null, since getId is called on it.
        int i = indexOf(sc.getId());
        if (i < 0) {
            contexts.add(sc);
            return true;
        }
        if (!overwrite)
            return false;
        // Replacing keeps the old context's position, so list order is unchanged.
        contexts.set(i, sc);
        return true;
    }

    /** Adds every context of sc; those whose id is already present replace the old ones. */
    public synchronized void addAll(ServiceContext[] sc) {
        if (sc != null) {
            for (int i = 0; i < sc.length; i++) {
                if (sc[i] != null)
                    add(sc[i], true);
            }
        }
    }

    public synchronized ServiceContext getServiceContext(int id) {
        int i = indexOf(id);
        return (i < 0) ? null : (ServiceContext) contexts.get(i);
    }

    /**
     * True when other holds the same contexts (ids and data) in the same order; null counts as an
     * empty list.
     */
    public synchronized boolean isEqual(ServiceContext[] other) {
        int n = (other == null) ? 0 : other.length;
        if (n != contexts.size())
            return false;
        for (int i = 0; i < n; i++) {
            ServiceContext mine = (ServiceContext) contexts.get(i);
            if (other[i] == null || mine.getId() != other[i].getId()
                || !Arrays.equals(mine.getContextData(), other[i].getContextData()))
                return false;
        }
        return true;
    }

    /** Replaces the contents with a CDR service context list read from is. */
    public void read(InputStream is) {
        int n = is.read_ulong();
        // A ulong above 2^31-1 reads as a negative int. A count larger than the stream's size
        // cannot be genuine, so it is rejected before the array is allocated.
        if (n < 0 || (is instanceof CDRInputStream && n > ((CDRInputStream) is).getSize())) {
            throw new MARSHAL("Bad service context count 0x" + Integer.toHexString(n),
                              com.ibm.CORBA.MinorCodes.UNSPECIFIED_MARSHAL_1, CompletionStatus.COMPLETED_NO);
        }
        ServiceContext[] sc = new ServiceContext[n];
        for (int i = 0; i < n; i++) {
            sc[i] = new com.ibm.rmi.ServiceContext();
            sc[i].read(is);
        }
        set(sc);
    }

    private int indexOf(int id) {
        for (int i = 0; i < contexts.size(); i++) {
            if (((ServiceContext) contexts.get(i)).getId() == id)
                return i;
        }
        return -1;
    }

    public String toString() {
        return "ServiceContextList" + contexts;
    }
}
