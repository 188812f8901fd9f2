package com.ibm.rmi;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.util.ArrayList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TAG_JAVA_CODEBASE;
import org.omg.IOP.TAG_ORB_TYPE;
import org.omg.IOP.TAG_RMI_CUSTOM_MAX_STREAM_FORMAT;

/**
 * IIOP profile body (IIOP::ProfileBody 1.0, 1.1, 1.2) and its tagged components.
 *
 * <p>The body is an encapsulation: endian octet, version {major, minor}, string host, ushort port,
 * sequence&lt;octet&gt; object key and, from 1.1 on, sequence&lt;TaggedComponent&gt;. Profiles
 * made by this ORB for its listener carry TAG_ORB_TYPE, TAG_CODE_SETS (the ORB's native code sets),
 * TAG_RMI_CUSTOM_MAX_STREAM_FORMAT (2) and the partner version component (same data as the
 * partner version service context: ushort extended, ulong packed version).
 */
public class Profile extends com.ibm.CORBA.iiop.Profile
{
    private static final String CLASS = Profile.class.getName();

    private static final long serialVersionUID = 1L;

    /** Tag of the component carrying this ORB's partner version. */
    public static final int TAG_PARTNER_VERSION = 0x49424D12;

    /** Value of TAG_ORB_TYPE written by this ORB. */
    public static final int ORB_TYPE = 0x49424D0A;

    private transient ORB orb;

    /**
     * A profile made with Profile(ORB) and never read is IIOP 1.0, so encode() writes no
     * components for it.
     */
    private byte major = 1;
    private byte minor = 0;
    private String host;
    private int port;
    private ObjectKey objectKey;
    private ArrayList components = new ArrayList();

    /** The encapsulation as read or last written; null after a change. */
    private byte[] encoded;

    // Values decoded from the components on first use.
    private transient boolean decoded;
    private transient com.ibm.CORBA.iiop.CodeSetComponentInfo codeSets;
    private transient int partnerVersion;
    private transient short partnerExtended;
    private transient byte streamFormatVersion;
    private transient String codebase;

    /**
     * Creates an empty profile to be filled by read().
     */
    public Profile(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Creates a profile for an object served by this ORB at host:port, with this ORB's components.
     * The key may be null (a template that gets a key later).
     */
    public Profile(ORB orb, String host, int port, ObjectKey key)
    {
        // The minor comes from the ORB's maximum GIOP minor. If that is 0, the components added
        // here are kept but encode() does not write them, because only 1.1 and later carry
        // components.
        this(orb, (byte) 1, maxMinor(orb), host, port, key);
        addStandardComponents();
    }

    /**
     * Creates a profile of the given IIOP version with no components.
     */
    public Profile(ORB orb, byte major, byte minor, String host, int port, ObjectKey key)
    {
        this.orb = orb;
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        this.objectKey = key;
    }

    private static byte maxMinor(ORB orb)
    {
        if (orb instanceof com.ibm.rmi.corba.ORB)
            return ((com.ibm.rmi.corba.ORB) orb).getMaxGIOPMinor();
        // ORBs other than com.ibm.rmi.corba.ORB get IIOP 1.2.
        return 2;
    }

    private void addStandardComponents()
    {
        // Each component's data is its own encapsulation with a leading endian octet.
        // openEncapsulation() expects that octet when it reads the data back.
        CDROutputStream out = newEncapsulation();
        out.write_ulong(ORB_TYPE);
        addTaggedComponent(new TaggedComponent(TAG_ORB_TYPE.value, out.toByteArray()));

        if (orb != null)
        {
            com.ibm.CORBA.iiop.CodeSetComponentInfo nativeCodeSets = orb.getCodeSetComponentInfo();
            if (nativeCodeSets != null)
            {
                out = newEncapsulation();
                nativeCodeSets.write(out);
                addTaggedComponent(new TaggedComponent(TAG_CODE_SETS.value, out.toByteArray()));
            }
        }

        out = newEncapsulation();
        // Stream format version 2 is advertised. getStreamFormatVersion() returns it from the
        // decoded component.
        out.write_octet((byte) 2);
        addTaggedComponent(new TaggedComponent(TAG_RMI_CUSTOM_MAX_STREAM_FORMAT.value, out.toByteArray()));

        if (orb instanceof com.ibm.rmi.corba.ORB)
        {
            com.ibm.rmi.corba.ORB corbaOrb = (com.ibm.rmi.corba.ORB) orb;
            out = newEncapsulation();
            out.write_ushort(corbaOrb.getPartnerExtended());
            out.write_ulong(corbaOrb.getPartnerVersion());
            addTaggedComponent(new TaggedComponent(TAG_PARTNER_VERSION, out.toByteArray()));
        }
    }

    private CDROutputStream newEncapsulation()
    {
        CDROutputStream out = new CDROutputStream(orb);
        out.putEndian();
        return out;
    }

    private CDRInputStream openEncapsulation(byte[] data)
    {
        // The whole array is the stream, so reads past its end fail with a SystemException instead
        // of reading other data.
        CDRInputStream in = new CDRInputStream(orb, data, data.length);
        in.consumeEndian();
        return in;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public byte getMajor()
    {
        return major;
    }

    public byte getMinor()
    {
        return minor;
    }

    public ObjectKey getObjectKeyObject()
    {
        return objectKey;
    }

    /** Sets the object key; used when an IOR is made from a template profile. */
    public void setObjectKey(ObjectKey key)
    {
        objectKey = key;
        // The cached bytes are dropped so the next encode() writes the new key. The decoded
        // component values stay valid because the components did not change.
        encoded = null;
    }

    public void addTaggedComponent(TaggedComponent component)
    {
        components.add(component);
        encoded = null;
        // Both caches are invalid now: encode() rebuilds the bytes and the getters scan the list
        // again.
        decoded = false;
    }

    /** Returns the components of the profile, in order. */
    public TaggedComponent[] getTaggedComponents()
    {
        // The array is a new one on each call. Storing into it does not change the profile, but
        // the TaggedComponent objects are shared with it.
        return (TaggedComponent[]) components.toArray(new TaggedComponent[components.size()]);
    }

    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo()
    {
        decodeComponents();
        return codeSets;
    }

    public int getPartnerVersion()
    {
        decodeComponents();
        return partnerVersion;
    }

    public short getPartnerExtended()
    {
        decodeComponents();
        return partnerExtended;
    }

    public byte getStreamFormatVersion()
    {
        decodeComponents();
        return streamFormatVersion;
    }

    /** The TAG_JAVA_CODEBASE URL string, or null. */
    public String getCodebase()
    {
        decodeComponents();
        return codebase;
    }

    /**
     * Decodes the components this ORB understands. A component that cannot be decoded is treated
     * as absent.
     */
    private synchronized void decodeComponents()
    {
        // Decoding happens once per change. The fields are reset first so values from a list
        // replaced by decode() do not survive.
        if (decoded)
            return;
        codeSets = null;
        partnerVersion = 0;
        partnerExtended = 0;
        streamFormatVersion = 0;
        codebase = null;
        for (int i = 0; i < components.size(); i++)
        {
            TaggedComponent tc = (TaggedComponent) components.get(i);
            try
            {
                switch (tc.tag)
                {
                    case TAG_CODE_SETS.value:
                        // For code sets the first component wins. For the other tags a later
                        // component overrides an earlier one.
                        if (codeSets == null)
                        {
                            CodeSetComponentInfo info = new CodeSetComponentInfo();
                            info.read(openEncapsulation(tc.data));
                            codeSets = info;
                        }
                        break;
                    case TAG_RMI_CUSTOM_MAX_STREAM_FORMAT.value:
                        streamFormatVersion = openEncapsulation(tc.data).read_octet();
                        break;
                    case TAG_JAVA_CODEBASE.value:
                        codebase = openEncapsulation(tc.data).read_string();
                        break;
                    case TAG_PARTNER_VERSION:
                        CDRInputStream in = openEncapsulation(tc.data);
                        // Both partner fields are assigned only after both reads succeed. A short
                        // component therefore leaves the values from earlier components unchanged.
                        short ext = in.read_ushort();
                        partnerVersion = in.read_ulong();
                        partnerExtended = ext;
                        break;
                    default:
                        break;
                }
            } catch (SystemException e)
            {
                // An undecodable component is only traced. Values from earlier components are
                // kept, and the scan goes on with the next one.
                if (ORBRas.isTrcLogging)
                    Trc.info("undecodable component tag=0x", Trc.hex(tc.tag), " ", e, CLASS, "decodeComponents:252");
            }
        }
        decoded = true;
    }

    /**
     * Reads a ulong length and the profile encapsulation that follows.
     */
    public void read(InputStream is)
    {
        int len = is.read_ulong();
        // A ulong of 2^31 or more reads as a negative int and is rejected here.
        if (len < 0)
            throw new MARSHAL("Bad IIOP profile length " + len, MinorCodes.INVALID_IOR_PROFILE,
                              CompletionStatus.COMPLETED_NO);
        byte[] data;
        try
        {
            // A length too large for memory becomes a MARSHAL instead of an error that would end
            // the thread.
            data = new byte[len];
        } catch (OutOfMemoryError e)
        {
            throw new MARSHAL("Bad IIOP profile length " + len, MinorCodes.INVALID_IOR_PROFILE,
                              CompletionStatus.COMPLETED_NO);
        }
        is.read_octet_array(data, 0, len);
        decode(data);
    }

    /**
     * Parses a profile encapsulation (the profile_data of a TAG_INTERNET_IOP profile).
     */
    public void decode(byte[] data)
    {
        CDRInputStream in = openEncapsulation(data);
        major = in.read_octet();
        minor = in.read_octet();
        host = in.read_string();
        // read_ushort returns a signed short. The mask maps 0xFFFF to 65535 instead of -1.
        port = in.read_ushort() & 0xFFFF;
        int klen = in.read_ulong();
        // A length longer than the whole profile cannot be valid. Rejecting it keeps a corrupt
        // length from allocating a huge array.
        if (klen < 0 || klen > data.length)
            throw new MARSHAL("Bad object key length " + klen, MinorCodes.INVALID_IOR_PROFILE,
                              CompletionStatus.COMPLETED_NO);
        byte[] key = new byte[klen];
        in.read_octet_array(key, 0, klen);
        objectKey = new ObjectKey(key);

        // The list is replaced, not appended to, so a profile can be read again.
        components = new ArrayList();
        // IIOP 1.1 and later, including any major above 1, carry components. 1.0 has none.
        if (major > 1 || minor >= 1)
        {
            int count = in.read_ulong();
            if (count < 0 || count > data.length)
                throw new MARSHAL("Bad component count " + count, MinorCodes.INVALID_IOR_PROFILE,
                                  CompletionStatus.COMPLETED_NO);
            for (int i = 0; i < count; i++)
            {
                int tag = in.read_ulong();
                int len = in.read_ulong();
                if (len < 0 || len > data.length)
                    throw new MARSHAL("Bad component length " + len, MinorCodes.INVALID_IOR_PROFILE,
                                      CompletionStatus.COMPLETED_NO);
                byte[] cdata = new byte[len];
                in.read_octet_array(cdata, 0, len);
                components.add(new TaggedComponent(tag, cdata));
            }
        }
        // The bytes read are kept, so encode() returns them unchanged, with their original byte
        // order.
        encoded = data;
        decoded = false;
    }

    /**
     * Writes a ulong length and the profile encapsulation.
     */
    public void write(OutputStream os)
    {
        byte[] data = encode();
        os.write_ulong(data.length);
        os.write_octet_array(data, 0, data.length);
    }

    /**
     * Returns the profile encapsulation (the profile_data of a TAG_INTERNET_IOP profile).
     */
    public synchronized byte[] encode()
    {
        if (encoded == null)
        {
            CDROutputStream out = newEncapsulation();
            out.write_octet(major);
            out.write_octet(minor);
            out.write_string(host);
            // Only the low 16 bits are written: a port of 70000 goes out as 4464.
            out.write_ushort((short) port);
            // A template without a key is written with an empty key sequence.
            byte[] key = (objectKey == null) ? new byte[0] : objectKey.getBytes();
            out.write_ulong(key.length);
            out.write_octet_array(key, 0, key.length);
            if (major > 1 || minor >= 1)
            {
                out.write_ulong(components.size());
                for (int i = 0; i < components.size(); i++)
                {
                    TaggedComponent tc = (TaggedComponent) components.get(i);
                    out.write_ulong(tc.tag);
                    out.write_ulong(tc.data.length);
                    out.write_octet_array(tc.data, 0, tc.data.length);
                }
            }
            encoded = out.toByteArray();
        }
        return encoded;
    }

    public Object clone()
    {
        Profile p = (Profile) super.clone();
        // The clone gets its own list, so components added to it do not appear in this profile.
        // The components themselves are shared.
        p.components = new ArrayList(components);
        return p;
    }

    public String toString()
    {
        return "IIOP " + major + "." + minor + " " + host + ":" + port + " " + objectKey;
    }
}
