package com.ibm.CORBA.iiop;

/**
 * Resolves object keys of objects registered with ORB.register; handed in through the ORB
 * property com.ibm.CORBA.ObjectResolver. Absent, register fails with OBJ_ADAPTER.
 */
public interface ObjectResolver {
}
