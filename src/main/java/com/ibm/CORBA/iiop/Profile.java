package com.ibm.CORBA.iiop;

/**
 * An IIOP profile: GIOP version, host, port, object key and tagged components of one object
 * reference. com.ibm.rmi.Profile is the implementation.
 */
public abstract class Profile implements Cloneable, java.io.Serializable
{
    /**
     * One IOP::TaggedComponent: a tag and its encapsulated data.
     */
    public static class TaggedComponent implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        public int tag;
        public byte[] data;

        public TaggedComponent()
        {
            // Data defaults to an empty array, not null.
            this(0, new byte[0]);
        }

        public TaggedComponent(int tag, byte[] data)
        {
            this.tag = tag;
            this.data = data;
        }
    }

    public abstract String getHost();

    public abstract int getPort();

    /** IIOP major version of the profile. */
    public abstract byte getMajor();

    /** IIOP minor version of the profile. */
    public abstract byte getMinor();

    /** The object key, or null for a template profile that has none yet. */
    public abstract ObjectKey getObjectKeyObject();

    /** The partner's code sets from TAG_CODE_SETS, or null when the profile carries none. */
    public abstract CodeSetComponentInfo getCodeSetComponentInfo();

    /** Partner ORB version, major in the high and minor in the low 16 bits; 0 when unknown. */
    public abstract int getPartnerVersion();

    /** Partner ORB extended version bits; 0 when unknown. */
    public abstract short getPartnerExtended();

    /** Maximum RMI-IIOP stream format version of the target; 0 when the profile does not say. */
    public abstract byte getStreamFormatVersion();

    /** Adds a tagged component to the profile. */
    public abstract void addTaggedComponent(TaggedComponent component);

    /** Reads the profile body (a ulong length and the encapsulation). */
    public abstract void read(org.omg.CORBA.portable.InputStream is);

    /** Writes the profile body (a ulong length and the encapsulation). */
    public abstract void write(org.omg.CORBA.portable.OutputStream os);

    /**
     * This is a shallow copy: arrays and objects held by the subclass are shared with the
     * original. Cloneable is implemented, so the catch only satisfies the compiler.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        } catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }
}
