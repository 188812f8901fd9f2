package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/**
 * Holds the exception, if any, of a DII request.
 */
public class EnvironmentImpl extends Environment {
    /**
     * Null when the request raised no exception.
     */
    private Exception exception;

    public Exception exception() {
        return exception;
    }

    public void exception(Exception e) {
        exception = e;
    }

    public void clear() {
        // exception() returns null until another exception is set.
        exception = null;
    }
}
