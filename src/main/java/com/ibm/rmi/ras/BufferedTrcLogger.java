package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.CORBA.ras.ORBRas;

import java.util.ArrayList;
import java.util.List;

/**
 * The trace logger in place before an ORB sets up RAS: it keeps the records in memory so that
 * the ORB can replay them to its own logger (traceTo) once tracing is known to be on.
 */
public class BufferedTrcLogger implements OrbTrcLogger {
    private interface Record {
        void replay(OrbTrcLogger to);
    }

    /**
     * Guarded by this. It grows with every record until clear is called; replaying does not empty
     * it.
     */
    private final List records = new ArrayList();

    private synchronized void add(Record r) {
        records.add(r);
    }

    public void entry(final long type, final Object c, final String m) {
        // The lambda captures references, so a parameter object changed after this call shows its
        // later state when replayed.
        add(to -> to.entry(type, c, m));
    }

    public void entry(final long type, final Object c, final String m, final Object p) {
        add(to -> to.entry(type, c, m, p));
    }

    public void entry(final long type, final Object c, final String m, final Object p1, final Object p2) {
        add(to -> to.entry(type, c, m, p1, p2));
    }

    public void entry(final long type, final Object c, final String m, final Object[] ps) {
        // The array itself is kept, not its contents, so later writes to it appear in the replay.
        add(to -> to.entry(type, c, m, ps));
    }

    public void exit(final long type, final Object c, final String m) {
        add(to -> to.exit(type, c, m));
    }

    public void exit(final long type, final Object c, final String m, final Object p) {
        add(to -> to.exit(type, c, m, p));
    }

    public void trace(final long type, final Object c, final String m, final String text) {
        add(to -> to.trace(type, c, m, text));
    }

    public void trace(final long type, final Object c, final String m, final String text, final Object... ps) {
        add(to -> to.trace(type, c, m, text, ps));
    }

    public void exception(final long type, final Object c, final String m, final Exception e) {
        add(to -> to.exception(type, c, m, e));
    }

    public void setLogging(boolean on) {
        // This only flips the global trace flag; records are buffered whatever its value.
        ORBRas.isTrcLogging = on;
    }

    public void setLoggingOutput(String fileName) {
        // Buffered records have no output of their own; traceTo hands them on.
    }

    /** Replays the buffered records, in order, to the given logger. */
    public synchronized void traceTo(OrbTrcLogger logger) {
        // Holding the lock keeps other threads from appending during the replay; the size is read
        // again on every pass.
        for (int i = 0; i < records.size(); i++)
            ((Record) records.get(i)).replay(logger);
    }

    public synchronized void clear() {
        records.clear();
    }
}
