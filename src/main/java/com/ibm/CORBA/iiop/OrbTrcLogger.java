package com.ibm.CORBA.iiop;

/**
 * The trace logger that com.ibm.CORBA.ras.Trc hands every entry, exit, trace and exception
 * record to. The type is the level Trc passes (entry/exit/info/warning values).
 */
public interface OrbTrcLogger {
    /**
     * className is the object or class being traced, as callers pass it.
     */
    void entry(long type, Object className, String methodName);

    void entry(long type, Object className, String methodName, Object parm);

    void entry(long type, Object className, String methodName, Object parm1, Object parm2);

    void entry(long type, Object className, String methodName, Object[] parms);

    void exit(long type, Object className, String methodName);

    void exit(long type, Object className, String methodName, Object parm);

    void trace(long type, Object className, String methodName, String text);

    /**
     * Text with parameters to record alongside it.
     */
    void trace(long type, Object className, String methodName, String text, Object... parms);

    void exception(long type, Object className, String methodName, Exception e);

    /** Turns logging on or off; while on, ORBRas.isTrcLogging is true. */
    void setLogging(boolean on);

    /** Directs the output to the named file; standard error otherwise. */
    void setLoggingOutput(String fileName);
}
