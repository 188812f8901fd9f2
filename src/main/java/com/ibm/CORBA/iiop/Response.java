package com.ibm.CORBA.iiop;

/**
 * What client and server replies share: the reply header.
 */
public interface Response {
    int getRequestId();

    /**
     * A GIOP reply carries one status, so at most one of these three is true.
     */
    boolean isSystemException();

    boolean isUserException();

    boolean isLocationForward();

    /** The target of a LOCATION_FORWARD reply, else null. */
    IOR getForwardedIOR();

    /** Never null. */
    ServiceContext[] getServiceContextList();

    ServiceContext getServiceContext(int id);

    boolean setServiceContext(ServiceContext sc, boolean replace);

    byte getGIOPMajor();

    byte getGIOPMinor();
}
