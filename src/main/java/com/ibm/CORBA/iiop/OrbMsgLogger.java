package com.ibm.CORBA.iiop;

/**
 * The message logger for the ORB's user-level messages.
 */
public interface OrbMsgLogger {
    void setLogging(boolean on);

    /**
     * Names the file that messages go to.
     */
    void setLoggingOutput(String fileName);
}
