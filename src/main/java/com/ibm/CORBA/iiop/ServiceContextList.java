package com.ibm.CORBA.iiop;

/**
 * The service context list of a GIOP message.
 */
public interface ServiceContextList extends java.io.Serializable {
    /** The contexts in list order; never null. */
    ServiceContext[] get();

    /**
     * Replaces the whole list; get returns the contexts in this order.
     */
    void set(ServiceContext[] contexts);

    /** Adds sc, replacing a context with the same id only when overwrite is set; false if refused. */
    boolean add(ServiceContext sc, boolean overwrite);

    /** The context with that id, or null. */
    ServiceContext getServiceContext(int id);
}
