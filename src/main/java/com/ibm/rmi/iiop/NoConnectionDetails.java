package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

/**
 * What a connectionless request keeps in place of a RequestMessage: the operation, the one-way
 * flag and the service contexts.
 */
public class NoConnectionDetails {
    private final String operationName;
    private final boolean oneWay;
    /**
     * Created with the object and never reassigned, so the getters always have a list to work on.
     */
    private final ServiceContextList serviceContexts = new ServiceContextList();

    /**
     * Neither value is checked; a null operation name is kept as given.
     */
    public NoConnectionDetails(String operationName, boolean oneWay) {
        this.operationName = operationName;
        this.oneWay = oneWay;
    }

    public String getOperationName() {
        return operationName;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public ServiceContext[] getServiceContextList() {
        return serviceContexts.get();
    }

    public ServiceContext getServiceContext(int id) {
        return serviceContexts.getServiceContext(id);
    }

    /**
     * The replace flag goes straight to the list, and the list's answer is returned unchanged.
     */
    public boolean setServiceContext(ServiceContext sc, boolean replace) {
        return serviceContexts.add(sc, replace);
    }
}
