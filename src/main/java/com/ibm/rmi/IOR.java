/*
 * Holds an object reference as two parallel lists, profile tags and profile bodies, plus the index
 * of the IIOP profile in use. read parses a whole IOR into local lists and replaces the state only
 * at the end; write and stringify emit the lists back in their original order. The constructors
 * cover an empty reference for read, a typed one, one made from a cloned profile, one to a host
 * and port, and a bootstrap one. When a POA is given without a key, establishComponents lets the
 * ORB's IOR interceptors add components to the template profile through IORInfoImpl. The "IOR:"
 * string is cached and cleared whenever the profiles change.
 */
package com.ibm.rmi;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.poa.POAImpl;

import java.util.ArrayList;
import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

/**
 * IOP::IOR: string type_id, sequence&lt;TaggedProfile&gt;. IIOP profiles (TAG_INTERNET_IOP) are
 * held as {@link Profile}s, other profiles as their raw profile_data and written back unchanged.
 * The first IIOP profile is the one in use unless setIIOPProfileIndex picks another.
 */
public class IOR extends com.ibm.CORBA.iiop.IOR
{
    /**
     * Class name passed to the trace calls below.
     */
    private static final String CLASS = IOR.class.getName();

    private static final long serialVersionUID = 1L;

    /** The null reference: empty type id, no profiles. */
    public static final IOR NULL = new IOR((ORB) null);

    /**
     * Lowercase hex digits; stringify turns each byte into two of them.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Transient, so it is null in a deserialized copy; it is the ORB that read gives each new
     * Profile and that stringify() uses.
     */
    private transient ORB orb;

    /**
     * Never null: the constructors map a null type id to the empty string.
     */
    private String typeId = "";

    /** Profile tags, Integer, in order. */
    private ArrayList tags = new ArrayList();

    /** Profile bodies in the order of tags: a Profile for TAG_INTERNET_IOP, byte[] otherwise. */
    private ArrayList bodies = new ArrayList();

    /**
     * -1 means no IIOP profile is in use, and getProfile then returns null; otherwise it is an
     * index into bodies, counting non-IIOP entries too.
     */
    private int usedIndex = -1;

    /**
     * Set only by the host/port/key bootstrap constructor and cleared by read.
     */
    private boolean bootstrap;

    /** Delegate the reference was created for, if any. */
    private transient Object delegate;

    /**
     * Cache for stringify(); addProfile and read clear it, while setIIOPProfileIndex leaves it
     * because it does not change the written bytes.
     */
    private transient String stringified;

    /**
     * Creates an empty reference, to be filled by read().
     */
    public IOR(ORB orb)
    {
        // The ORB may be null, as it is for NULL.
        this.orb = orb;
    }

    /**
     * Creates a reference with a type id and no profile.
     */
    public IOR(ORB orb, String typeId)
    {
        this.orb = orb;
        this.typeId = (typeId == null) ? "" : typeId;
    }

    public IOR(ORB orb, String typeId, com.ibm.CORBA.iiop.Profile profile)
    {
        this(orb, typeId, profile, null, null, null);
    }

    public IOR(ORB orb, String typeId, com.ibm.CORBA.iiop.Profile profile, ObjectKey key, Object delegate)
    {
        this(orb, typeId, profile, key, delegate, null);
    }

    /**
     * Creates a reference from a copy of the profile, with the object key put into it when given.
     * With a POA and no key the reference is the POA's template: the IOR interceptors add their
     * components to the profile here.
     */
    public IOR(ORB orb, String typeId, com.ibm.CORBA.iiop.Profile profile, ObjectKey key, Object delegate,
               POAImpl poa)
    {
        this(orb, typeId);
        this.delegate = delegate;
        if (profile != null)
        {
            // The object key and any interceptor components go into a clone, never into the
            // profile object passed in.
            Profile p = (Profile) profile.clone();
            // A key takes precedence: with both a key and a POA given, the IOR interceptors do not
            // run.
            if (key != null)
                p.setObjectKey(key);
            else if (poa != null)
                establishComponents(p, poa);
            addProfile(p);
        }
    }

    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key)
    {
        this(orb, typeId, host, port, key, null);
    }

    /**
     * Creates a reference to an object served by this ORB at host:port (profile with this ORB's
     * components).
     */
    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key, Object delegate)
    {
        this(orb, typeId);
        this.delegate = delegate;
        addProfile(new Profile(orb, host, port, key));
    }

    /**
     * Creates a bootstrap reference: no type id, one IIOP 1.0 profile to host:port with the key.
     */
    public IOR(ORB orb, String host, int port, ObjectKey key)
    {
        this(orb, "");
        bootstrap = true;
        // Version bytes 1 and 0 make this an IIOP 1.0 profile.
        addProfile(new Profile(orb, (byte) 1, (byte) 0, host, port, key));
    }

    /** Appends an IIOP profile; the first one added becomes the profile in use. */
    public void addProfile(Profile p)
    {
        tags.add(new Integer(TAG_INTERNET_IOP.value));
        bodies.add(p);
        // Only the first profile added moves usedIndex from -1; for example, adding to an empty
        // reference sets it to 0, and later additions leave it there.
        if (usedIndex < 0)
            usedIndex = bodies.size() - 1;
        stringified = null;
    }

    /** The delegate given when the reference was created, or null. */
    public Object getDelegate()
    {
        return delegate;
    }

    public String getTypeId()
    {
        return typeId;
    }

    public String getCodebase()
    {
        Profile p = getProfile();
        return (p == null) ? null : p.getCodebase();
    }

    public Profile getProfile()
    {
        return (usedIndex < 0) ? null : (Profile) bodies.get(usedIndex);
    }

    public int getUsedProfileIndex()
    {
        return usedIndex;
    }

    public Profile setIIOPProfileIndex(int index)
    {
        // The index must name an IIOP body; with tags [IIOP, 1, IIOP], index 1 holds raw bytes, so
        // the call returns null and usedIndex stays unchanged.
        if (index < 0 || index >= bodies.size() || !(bodies.get(index) instanceof Profile))
            return null;
        usedIndex = index;
        return (Profile) bodies.get(index);
    }

    public boolean is_nil()
    {
        // Nil means no profiles at all, whatever the type id.
        return bodies.isEmpty();
    }

    public boolean isBootstrap()
    {
        return bootstrap;
    }

    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR other)
    {
        if (other == this)
            return true;
        if (other == null)
            return false;
        // Equivalence is judged on the profiles in use: same port, hosts equal ignoring case, and
        // equal object key bytes. For example, "Host" and "host" on port 900 with the same key are
        // equivalent, and a null host on this side gives false.
        com.ibm.CORBA.iiop.Profile mine = getProfile();
        com.ibm.CORBA.iiop.Profile theirs = other.getProfile();
        if (mine != null && theirs != null)
        {
            ObjectKey k1 = mine.getObjectKeyObject();
            ObjectKey k2 = theirs.getObjectKeyObject();
            return mine.getPort() == theirs.getPort()
                   && mine.getHost() != null && mine.getHost().equalsIgnoreCase(theirs.getHost())
                   && (k1 == null ? k2 == null : k2 != null && Arrays.equals(k1.getBytes(), k2.getBytes()));
        }
        // When either side has no profile in use, the two are compared by their full stringified
        // forms, so two nil references with the same type id are equivalent.
        return stringify().equals(other.stringify());
    }

    public void read(InputStream is)
    {
        String id = is.read_string();
        int count = is.read_ulong();
        // read_ulong yields a Java int, so a count above 2^31-1 arrives negative and is rejected
        // here before any allocation.
        if (count < 0)
            throw new MARSHAL("Bad IOR profile count " + count, MinorCodes.INVALID_IOR_PROFILE,
                              CompletionStatus.COMPLETED_NO);
        ArrayList newTags = new ArrayList();
        ArrayList newBodies = new ArrayList();
        int used = -1;
        for (int i = 0; i < count; i++)
        {
            int tag = is.read_ulong();
            newTags.add(new Integer(tag));
            if (tag == TAG_INTERNET_IOP.value)
            {
                Profile p = new Profile(orb);
                p.read(is);
                newBodies.add(p);
                // used is the position among all profiles, not among IIOP ones: with tags [1,
                // IIOP] it becomes 1, which matches the index in bodies.
                if (used < 0)
                    used = i;
            } else
            {
                // A non-IIOP profile is kept as its raw length-prefixed octets so that write can
                // reproduce it byte for byte.
                int len = is.read_ulong();
                if (len < 0)
                    throw new MARSHAL("Bad IOR profile length " + len, MinorCodes.INVALID_IOR_PROFILE,
                                      CompletionStatus.COMPLETED_NO);
                byte[] data = new byte[len];
                is.read_octet_array(data, 0, len);
                newBodies.add(data);
            }
        }
        // every use of a reference goes through its IIOP profile
        if (used < 0 && count > 0)
            throw new org.omg.CORBA.INV_OBJREF("IOR has no IIOP profile", MinorCodes.INVALID_INDEXED_PROFILE_2,
                                               CompletionStatus.COMPLETED_NO);
        // State is replaced only after the whole stream parsed, so a MARSHAL or INV_OBJREF thrown
        // above leaves this reference as it was.
        typeId = id;
        tags = newTags;
        bodies = newBodies;
        usedIndex = used;
        bootstrap = false;
        stringified = null;
        if (ORBRas.isTrcLogging)
            Trc.info("read IOR type=", typeId, " profiles=", Trc.str(count), CLASS, "read:238");
    }

    public void write(OutputStream os)
    {
        os.write_string(typeId);
        // The count comes from bodies; tags always has the same size, because every add and read
        // fills the two lists together.
        os.write_ulong(bodies.size());
        for (int i = 0; i < bodies.size(); i++)
        {
            os.write_ulong(((Integer) tags.get(i)).intValue());
            Object body = bodies.get(i);
            if (body instanceof Profile)
            {
                ((Profile) body).write(os);
            } else
            {
                // Raw bodies are written back with their own length prefix, just as read consumed
                // them.
                byte[] data = (byte[]) body;
                os.write_ulong(data.length);
                os.write_octet_array(data, 0, data.length);
            }
        }
    }

    public String stringify()
    {
        if (stringified == null)
            stringified = stringify(orb);
        return stringified;
    }

    /**
     * The "IOR:" form built with streams of the given ORB.
     */
    public String stringify(org.omg.CORBA.ORB o)
    {
        CDROutputStream out = new CDROutputStream(o);
        out.putEndian();
        write(out);
        byte[] data = out.toByteArray();
        // Four characters for "IOR:" plus two per byte; for example, 3 bytes give a 10-character
        // string.
        char[] s = new char[4 + 2 * data.length];
        "IOR:".getChars(0, 4, s, 0);
        for (int i = 0; i < data.length; i++)
        {
            // The mask after the shift keeps negative bytes right: byte 0xA5 is -91, -91 >> 4 is
            // -6, and -6 & 0xF is 10, so the output is "a5".
            s[4 + 2 * i] = HEX[(data[i] >> 4) & 0xF];
            s[5 + 2 * i] = HEX[data[i] & 0xF];
        }
        return new String(s);
    }

    public String toString()
    {
        Profile p = getProfile();
        return "IOR[" + typeId + (p == null ? "" : ", " + p) + "]";
    }

    /**
     * Runs the IOR interceptors of the ORB on the template profile of a POA.
     */
    private void establishComponents(Profile profile, POAImpl poa)
    {
        // Without an ORB there are no interceptors to run, and the profile is left as cloned.
        if (orb == null)
            return;
        Interceptor[] interceptors = orb.getInterceptors();
        if (interceptors == null)
            return;
        // The IORInfo is made only when the first IORInterceptor is found; if there is none, the
        // second pass below is skipped.
        IORInfoImpl info = null;
        for (int i = 0; i < interceptors.length; i++)
        {
            if (interceptors[i] instanceof IORInterceptor)
            {
                if (info == null)
                    info = new IORInfoImpl(profile, poa);
                // A failing establish_components is only traced, and the remaining interceptors
                // still run.
                try
                {
                    ((IORInterceptor) interceptors[i]).establish_components(info);
                } catch (Exception e)
                {
                    // An exception from establish_components is ignored (PI spec).
                    if (ORBRas.isTrcLogging)
                        Trc.info("establish_components failed: ", e, CLASS, "establishComponents:318");
                }
            }
        }
        if (info == null)
            return;
        // components_established runs only after every establish_components call, so each of these
        // interceptors sees the full set of components. Its exception becomes an OBJ_ADAPTER that
        // carries the cause and ends the constructor.
        for (int i = 0; i < interceptors.length; i++)
        {
            if (interceptors[i] instanceof IORInterceptor_3_0)
            {
                try
                {
                    ((IORInterceptor_3_0) interceptors[i]).components_established(info);
                } catch (Exception e)
                {
                    OBJ_ADAPTER ex = new OBJ_ADAPTER("components_established: " + e, MinorCodes.COMPONENTS_ESTABLISHED_EXCEPTION,
                                                     CompletionStatus.COMPLETED_NO);
                    ex.initCause(e);
                    throw ex;
                }
            }
        }
    }

    /**
     * The IORInfo handed to IOR interceptors while a POA's template profile is made.
     */
    private static final class IORInfoImpl extends LocalObject implements IORInfo
    {
        private final Profile profile;
        private final POAImpl poa;
        private ObjectReferenceFactory factory;

        IORInfoImpl(Profile profile, POAImpl poa)
        {
            this.profile = profile;
            this.poa = poa;
            // The current factory starts as the POA itself, which acts as the
            // ObjectReferenceFactory.
            this.factory = poa;
        }

        public Policy get_effective_policy(int type)
        {
            // A policy type the POA does not hold raises INV_POLICY rather than returning null.
            Policy p = poa.getPolicy(type);
            if (p == null)
                throw new INV_POLICY("No policy of type " + type, MinorCodes.BAD_POLICY_TYPE, CompletionStatus.COMPLETED_NO);
            return p;
        }

        public void add_ior_component(org.omg.IOP.TaggedComponent tc)
        {
            // Every component goes into the one template profile that the IOR is built from.
            profile.addTaggedComponent(new Profile.TaggedComponent(tc.tag, tc.component_data));
        }

        public void add_ior_component_to_profile(org.omg.IOP.TaggedComponent tc, int profileId)
        {
            // Only the IIOP profile id is accepted, because the template has no other profile.
            if (profileId != TAG_INTERNET_IOP.value)
                throw new BAD_PARAM("No profile with id " + profileId, MinorCodes.INVALID_IOR_PROFILE,
                                    CompletionStatus.COMPLETED_NO);
            add_ior_component(tc);
        }

        public int manager_id()
        {
            // The id is the identity hash of the POA's manager, so it is the same for every POA
            // under that manager.
            return System.identityHashCode(poa.the_POAManager());
        }

        public short state()
        {
            // The manager's state enum value is narrowed to the short that IORInfo requires.
            return (short) poa.the_POAManager().get_state().value();
        }

        public ObjectReferenceTemplate adapter_template()
        {
            return poa;
        }

        public ObjectReferenceFactory current_factory()
        {
            return factory;
        }

        public void current_factory(ObjectReferenceFactory f)
        {
            // The new factory is kept here and also handed to the POA, so the POA creates its
            // later references with it.
            factory = f;
            poa.setCurrentFactory(f);
        }
    }
}
