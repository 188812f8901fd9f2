package com.ibm.CORBA.iiop;

/**
 * Manages a set of ORB property names: the ORB routes getProperty and setProperty for each name
 * to the manager that registered it through readProperties.
 */
public interface PropertyManager {
    /**
     * The value of a name this manager registered.
     */
    String getProperty(String name);

    /** @return true when the value was accepted. */
    boolean setProperty(String name, String value);
}
