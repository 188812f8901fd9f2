package com.ibm.rmi.poa;

import org.omg.PortableServer.Servant;

/**
 * What POACurrent knows about one invocation on one thread: the POA and object id, and, once
 * found, the servant and its reference. preInvokeCalled records an owed ServantLocator.postinvoke.
 */
public final class InvocationInfo {
    private final POAImpl poa;

    /**
     * The caller's array is kept and handed back as is, not copied, so changes to it show in
     * get_object_id.
     */
    private final byte[] oid;

    /**
     * Servant and reference stay null until the POA sets them; a fresh entry answers null for
     * both.
     */
    private Servant servant;

    private org.omg.CORBA.Object reference;

    /**
     * False on a new entry, so no postinvoke is owed until it is set.
     */
    private boolean preInvokeCalled;

    public InvocationInfo(POAImpl poa, byte[] oid) {
        this.poa = poa;
        this.oid = oid;
    }

    public POAImpl getPOA() {
        return poa;
    }

    public byte[] getObjectId() {
        return oid;
    }

    public Servant getServant() {
        return servant;
    }

    public void setServant(Servant servant) {
        this.servant = servant;
    }

    public org.omg.CORBA.Object getReference() {
        return reference;
    }

    public void setReference(org.omg.CORBA.Object reference) {
        this.reference = reference;
    }

    public boolean isPreInvokeCalled() {
        return preInvokeCalled;
    }

    public void setPreInvokeCalled(boolean called) {
        preInvokeCalled = called;
    }
}
