package com.ibm.CORBA.iiop;

/**
 * Creates the ORB's loggers; named by com.ibm.CORBA.RasManager, DefaultORBRasManager otherwise.
 */
public interface ORBRasManager {
    /**
     * The four strings identify the logger being created.
     */
    OrbMsgLogger createOrbMsgLogger(String org, String prod, String comp, String name);

    OrbTrcLogger createOrbTrcLogger(String org, String prod, String comp, String name);
}
