package com.ibm.rmi.corba;

/**
 * The ORB that org.omg.CORBA.ORB.init() returns (property org.omg.CORBA.ORBSingletonClass). IDL
 * Helpers build their TypeCodes through it, and may create Anys with it: get_primitive_tc,
 * create_*_tc and create_any work on it, and so do the streams of its Anys. It is never
 * initialized with set_parameters, so it offers no services, references or connections.
 */
public class ORBSingleton extends com.ibm.CORBA.iiop.ORB
{
    /**
     * Never passed arguments or set_parameters, so the state is set here so that factory calls
     * work right after construction.
     */
    public ORBSingleton()
    {
        // Past the NOTREADY check of the TypeCode and Any factory methods.
        setState(ACTIVE);
    }
}
