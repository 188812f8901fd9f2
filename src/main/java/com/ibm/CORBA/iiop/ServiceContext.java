package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * One IOP service context: an id and its encapsulated data. com.ibm.rmi.ServiceContext is the
 * implementation the ORB creates.
 */
public interface ServiceContext extends java.io.Serializable {
    /**
     * The IOP context_id. A list holds one context per id unless add is told to overwrite.
     */
    int getId();

    /**
     * The encapsulated context_data, as it is sent on the wire.
     */
    byte[] getContextData();

    /** Reads context_id and the context_data octet sequence. */
    void read(InputStream is);

    /** Writes context_id and the context_data octet sequence. */
    void write(OutputStream os);
}
