package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * An interoperable object reference: a type id and a list of tagged profiles, of which the IIOP
 * profile in use gives host, port and object key. com.ibm.rmi.IOR is the implementation.
 */
public abstract class IOR implements java.io.Serializable
{
    /**
     * The fixed serial version ties the serialized form to this value. Changing it makes earlier
     * serialized references unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** The repository id of the most derived type known when the reference was made. */
    public abstract String getTypeId();

    /** The TAG_JAVA_CODEBASE of the IIOP profile in use, or null. */
    public abstract String getCodebase();

    /** The IIOP profile in use, or null when the reference has none. */
    public abstract Profile getProfile();

    /** Index in the profile list of the IIOP profile in use. */
    public abstract int getUsedProfileIndex();

    /**
     * Makes the profile at index the one in use; returns it, or null when there is no IIOP profile
     * at that index.
     */
    public abstract Profile setIIOPProfileIndex(int index);

    /** True for the null reference (no profiles). */
    public abstract boolean is_nil();

    /** True for a reference made to reach a bootstrap server. */
    public abstract boolean isBootstrap();

    /** True when both references address the same object (host, port and object key). */
    public abstract boolean isEquivalent(IOR ior);

    /** Reads the IOR (type id and profiles) from the stream. */
    public abstract void read(InputStream is);

    /** Writes the IOR (type id and profiles) to the stream. */
    public abstract void write(OutputStream os);

    /** The "IOR:" form: hex of a CDR encapsulation of the IOR. */
    public abstract String stringify();
}
