package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A stub generated at run time for a remote interface. It wraps the stub that carries the
 * delegate; marshalling and comparisons use that wrapped stub.
 */
public interface DynamicStub
{
    /**
     * Use this wrapped stub, not the dynamic stub, for marshalling and comparisons.
     */
    ObjectImpl getStub();
}
