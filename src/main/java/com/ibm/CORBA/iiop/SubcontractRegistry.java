package com.ibm.CORBA.iiop;

/**
 * The ORB's table of server subcontracts. Each one sits in a slot (the number the ORB and the POA
 * ask for: 0 ORB.connect, 1 ORB.register, 2 transient POA, 3 persistent POA) and has a subcontract
 * id, which its object keys carry and by which incoming requests find it.
 */
public interface SubcontractRegistry {
    /** The subcontract in the slot, or null. */
    ServerSubcontract getServerSubcontract(int slot);

    /** The subcontract that serves the key, or null when none does. */
    ServerSubcontract getServerSubcontract(ObjectKey key);

    /**
     * Loads className (a ServerSubcontract with a public no-arg constructor), gives it the ORB and
     * the subcontract id, and puts it in the slot. False when the slot or the id is taken or the
     * class cannot be used.
     */
    boolean registerServerSubcontract(String className, int id, int slot);

    /** Fills every default slot that is still empty. */
    void registerDefaultSubcontracts();
}
