package com.ibm.rmi.corba;

/**
 * A flag that a waiter resets, then waits on (holding its monitor) until another thread sets it.
 */
public class SynchVariable {
    /**
     * Nothing here is synchronized; callers share the instance's monitor around every access.
     */
    private boolean value = false;

    public void set() {
        value = true;
    }

    public void reset() {
        value = false;
    }

    public boolean value() {
        return value;
    }
}
