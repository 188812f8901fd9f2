package com.ibm.rmi;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An IOP service context as carried in GIOP headers: context_id followed by context_data as an
 * octet sequence. The data is normally a CDR encapsulation (leading byte-order octet).
 */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {
    private static final long serialVersionUID = 1L;

    /**
     * This shared empty array keeps data non-null, so write() and toString() need no null check.
     */
    private static final byte[] NO_DATA = new byte[0];

    private int id;
    private byte[] data = NO_DATA;

    /** An empty context, to be filled by read(). */
    public ServiceContext() {
    }

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        // A null argument is stored as the empty array, so write() emits a zero-length sequence.
        this.data = (data == null) ? NO_DATA : data;
    }

    public int getId() {
        return id;
    }

    public byte[] getContextData() {
        return data;
    }

    public void read(InputStream is) {
        id = is.read_ulong();
        int len = is.read_ulong();
        // The length read is used as is for the array size.
        data = new byte[len];
        is.read_octet_array(data, 0, len);
    }

    public void write(OutputStream os) {
        os.write_ulong(id);
        os.write_ulong(data.length);
        os.write_octet_array(data, 0, data.length);
    }

    public String toString() {
        return "ServiceContext[id=0x" + Integer.toHexString(id) + ", length=" + data.length + "]";
    }
}
