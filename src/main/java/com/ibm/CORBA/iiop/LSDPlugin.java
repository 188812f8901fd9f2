package com.ibm.CORBA.iiop;

/**
 * Location service daemon plugin that a host server may hand in; absent, the ORB keeps it null.
 */
public interface LSDPlugin extends Plugin {
}
