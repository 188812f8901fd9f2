/*
 * Writes ORB message and trace records as single lines, each stamped with the time, logger name,
 * thread name, a direction mark, and the class and method. A logger stays silent until
 * setLogging(true). setLoggingOutput can move it from standard error to an appended file at any
 * time. Writes and redirects share the object's lock, so lines never interleave and never go to a
 * half-replaced stream.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.CORBA.ras.ORBRas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The default logger: one line a record, written to the file named by com.ibm.CORBA.Debug.Output
 * (appended) or to standard error. The trace logger's setLogging drives ORBRas.isTrcLogging.
 */
public class StreamLogger implements OrbTrcLogger, OrbMsgLogger {
    private final boolean isTrace;
    private final String name;
    /**
     * Volatile because setLogging does not take the lock that the writers hold.
     */
    private volatile boolean logging = false;
    /**
     * Guarded by the object's lock; setLoggingOutput replaces it.
     */
    private PrintStream out = System.err;

    public StreamLogger(String name, boolean isTrace) {
        this.name = name;
        this.isTrace = isTrace;
    }

    public void setLogging(boolean on) {
        logging = on;
        // Only the trace logger drives the global trace switch, so switching message logging
        // leaves trace checks elsewhere untouched.
        if (isTrace)
            ORBRas.isTrcLogging = on;
    }

    public synchronized void setLoggingOutput(String fileName) {
        try {
            // The new stream is opened before the old one is closed, so a file that cannot be
            // opened leaves the current output in use; the true argument flushes after each
            // println.
            PrintStream ps = new PrintStream(new FileOutputStream(fileName, true), true);
            if (out != System.err)
                out.close();
            out = ps;
        } catch (IOException e) {
            System.err.println(name + ": cannot write to " + fileName + ": " + e);
        }
    }

    private void log(String mark, Object className, String methodName, String text) {
        log(false, mark, className, methodName, text);
    }

    /** Error records (Trc.ffdc, type bit 0x2000) are written even while trace is off. */
    private synchronized void log(boolean error, String mark, Object className, String methodName, String text) {
        // A record passes when logging is on, or when it is an error record on a trace logger; for
        // example, a trace of type 0x2010 is written with logging off, because bit 0x2000 is set.
        if (!logging && !(error && isTrace))
            return;
        // A fresh formatter is made for each record, so no SimpleDateFormat instance is shared
        // between calls.
        String time = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
        // The class argument may be a class name string or any object, whose runtime class name is
        // used; a null or empty text adds nothing after the method name.
        out.println(time + " " + name + " " + Thread.currentThread().getName() + " " + mark + " " + (className instanceof String ? className : className.getClass().getName()) + " "
                    + methodName + (text == null || text.length() == 0 ? "" : " " + text));
    }

    private static String join(Object[] parms) {
        StringBuilder sb = new StringBuilder();
        if (parms != null)
            for (int i = 0; i < parms.length; i++)
                sb.append(i == 0 ? "" : " ").append(parms[i]);
        return sb.toString();
    }

    public void entry(long type, Object className, String methodName) {
        log(">", className, methodName, null);
    }

    public void entry(long type, Object className, String methodName, Object parm) {
        log(">", className, methodName, String.valueOf(parm));
    }

    public void entry(long type, Object className, String methodName, Object parm1, Object parm2) {
        log(">", className, methodName, parm1 + " " + parm2);
    }

    public void entry(long type, Object className, String methodName, Object[] parms) {
        log(">", className, methodName, join(parms));
    }

    public void exit(long type, Object className, String methodName) {
        log("<", className, methodName, null);
    }

    public void exit(long type, Object className, String methodName, Object parm) {
        log("<", className, methodName, String.valueOf(parm));
    }

    public void trace(long type, Object className, String methodName, String text) {
        // Only trace and exception records can count as error records; entry and exit always take
        // the path that checks logging alone.
        log((type & 0x2000) != 0, "-", className, methodName, text);
    }

    public void trace(long type, Object className, String methodName, String text, Object... parms) {
        log((type & 0x2000) != 0, "-", className, methodName, text + " " + join(parms));
    }

    public void exception(long type, Object className, String methodName, Exception e) {
        StringWriter sw = new StringWriter();
        // The whole stack trace, line breaks included, becomes the record's text, so this record
        // spans several output lines.
        e.printStackTrace(new PrintWriter(sw));
        log((type & 0x2000) != 0, "!", className, methodName, sw.toString());
    }
}
