package com.ibm.CORBA.iiop;

/**
 * A pluggable ORB component. Plugins are named through com.ibm.CORBA.ORBPluginClass.&lt;class&gt;
 * or are built-in defaults; the ORB's PluginRegistry creates them with their public no-argument
 * constructor and keys them by the interfaces they implement.
 */
public interface Plugin
{
    /**
     * Called once by the PluginRegistry, after the ORB has read its properties.
     */
    void init(ORB orb);
}
