/*
 * Creates stream loggers for the ORB, a new one for each request, each named by component and
 * logger name.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;

/**
 * The RAS manager used when com.ibm.CORBA.RasManager names none: stream loggers.
 */
public class DefaultORBRasManager implements ORBRasManager {
    public OrbMsgLogger createOrbMsgLogger(String org, String prod, String comp, String name) {
        // org and prod are not used; false marks a message logger, which leaves the global trace
        // switch alone.
        return new StreamLogger(comp + "." + name, false);
    }

    public OrbTrcLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
        return new StreamLogger(comp + "." + name, true);
    }
}
