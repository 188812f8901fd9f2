package com.ibm.CORBA.iiop;

/**
 * The plugin that installs the server subcontracts. The ORB starts it before any transport, so a
 * replacement plugin can register subcontracts of its own (ORB.registerServerSubcontract) ahead of
 * the defaults, which fill only the slots left empty.
 */
public class SubcontractInit implements Plugin {
    public SubcontractInit() {
    }

    /**
     * Fills only the slots still empty, so subcontracts an earlier plugin registered stay in
     * place.
     */
    public void init(ORB orb) {
        orb.getSubcontractRegistry().registerDefaultSubcontracts();
    }
}
