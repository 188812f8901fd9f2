package com.ibm.rmi.corba;

/**
 * The deprecated GIOP 1.0 principal: an octet sequence naming the caller.
 */
public class PrincipalImpl extends org.omg.CORBA.Principal {
    private byte[] value;

    /**
     * Stores the caller's array itself, not a copy, and name() hands back that same array.
     */
    public void name(byte[] value) {
        this.value = value;
    }

    public byte[] name() {
        return value;
    }
}
