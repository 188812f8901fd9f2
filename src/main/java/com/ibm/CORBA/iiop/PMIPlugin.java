package com.ibm.CORBA.iiop;

/**
 * Performance-monitoring plugin that a host server may hand in (com.ibm.CORBA.ORBPluginClass);
 * absent, the ORB keeps it null.
 */
public interface PMIPlugin extends Plugin {
    /** Records the time a request took to marshal, in milliseconds. */
    void postRequestMarshalling(long millis);
}
