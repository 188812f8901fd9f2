package com.ibm.CORBA.iiop;

import org.omg.CORBA.Principal;

/**
 * The header of a GIOP Request, as interceptors and request objects see it.
 */
public interface RequestMessage extends Message {
    String getOperation();

    /**
     * False for a one-way request, which gets no reply.
     */
    boolean isResponseExpected();

    ObjectKey getObjectKeyObject();

    byte[] getObjectKey();

    byte[] getAdapterId();

    short getAddressingDisposition();

    Principal getPrincipal();

    ServiceContext[] getServiceContextList();

    ServiceContext getServiceContext(int id);

    boolean setServiceContext(ServiceContext sc, boolean overwrite);

    void setOrb(ORB orb);
}
