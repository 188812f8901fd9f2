package com.ibm.CORBA.iiop;

/**
 * The servant chosen for a local (proxy) invocation, carried per thread by the ORB between the
 * proxy stub and the servant.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {
    public ServantObject() {
    }

    /**
     * Sets the servant field inherited from the portable ServantObject.
     */
    public ServantObject(Object servant) {
        this.servant = servant;
    }
}
