package com.ibm.rmi.corba;

import org.omg.CORBA.LocalObject;

/**
 * A locality-constrained object that keeps the ORB it belongs to.
 */
public class LocalObjectImpl extends LocalObject {
    protected ORB orb;

    /**
     * The ORB is kept as given; orbArguments calls through it.
     */
    public LocalObjectImpl(ORB orb) {
        this.orb = orb;
    }

    /** The arguments the ORB was initialised with. */
    protected String[] orbArguments() {
        return orb.getArguments();
    }
}
