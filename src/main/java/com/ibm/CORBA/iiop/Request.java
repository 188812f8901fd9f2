package com.ibm.CORBA.iiop;

/**
 * What client and server request objects share: the request header as seen by interceptors and
 * subcontracts. A connectionless request answers only the operation, one-way flag and contexts.
 */
public interface Request {
    int getRequestId();

    String getOperationName();

    boolean isOneWay();

    /**
     * When true, only the operation, one-way flag and service contexts are answered.
     */
    boolean isConnectionless();

    ServiceContext[] getServiceContextList();

    ServiceContext getServiceContext(int id);

    boolean setServiceContext(ServiceContext sc, boolean replace);

    byte[] getObjectKey();

    ObjectKey getObjectKeyObject();

    byte[] getAdapterId();

    byte getGIOPMajor();

    byte getGIOPMinor();
}
