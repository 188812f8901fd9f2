package com.ibm.rmi.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Repository ids of Java types and their parsed form.
 * <p>
 * RMI ids follow the Java-to-IDL mapping: "RMI:" class name ":" hash [":" serialVersionUID], both
 * 16 upper-case hex digits, the class name with characters beyond ISO 8859-1 written as \Uxxxx.
 * The hash is 0 for interfaces and non-serializable classes, 1 for Externalizable classes, and
 * otherwise the first 8 bytes (low byte first) of the SHA-1 of: the superclass hash (long), 2 if
 * the class has a private writeObject else 1 (int), then each serializable field sorted by name as
 * name and JVM descriptor (UTF). The serialVersionUID is added when it differs from the hash.
 * Arrays name the array class and carry the hash and serialVersionUID of the element class.
 * IDL ids ("IDL:" path ":" version) name IDL types; java.lang.String is the boxed
 * IDL:omg.org/CORBA/WStringValue:1.0 and java.lang.Class the ClassDesc value.
 * <p>
 * The static helpers also decode GIOP value tags (0x7fffff00 | codebase 1 | type info 0, 2 or 6 |
 * chunked 8).
 */
public class RepositoryId
{
    public static final int kInitialValueTag = 0x7fffff00;
    public static final int kNoTypeInfo = 0;
    public static final int kSingleRepTypeInfo = 2;

    /**
     * For example, 0x7fffff02 is one repository id, no codebase, unchunked. OR-ing in 8 makes it
     * chunked, and 1 adds a codebase.
     */
    public static final int kPreComputed_StandardRMIUnchunked = kInitialValueTag | kSingleRepTypeInfo;
    public static final int kPreComputed_CodeBaseRMIUnchunked = kPreComputed_StandardRMIUnchunked | 1;
    public static final int kPreComputed_StandardRMIChunked = kPreComputed_StandardRMIUnchunked | 8;
    public static final int kPreComputed_CodeBaseRMIChunked = kPreComputed_StandardRMIChunked | 1;
    /**
     * 0x7fffff08 is chunked with no type information.
     */
    public static final int kPreComputed_StandardRMIChunked_NoRep = kInitialValueTag | kNoTypeInfo | 8;
    public static final int kPreComputed_CodeBaseRMIChunked_NoRep = kPreComputed_StandardRMIChunked_NoRep | 1;

    public static final String kWStringValueRepID = "IDL:omg.org/CORBA/WStringValue:1.0";

    /** The id of javax.rmi.CORBA.ClassDesc, the value a java.lang.Class travels as. */
    public static final String kClassDescValueRepID = "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

    private static final String kRMIPrefix = "RMI:";
    private static final String kIDLPrefix = "IDL:";
    private static final String kIDLNamePrefix = "omg.org/";
    private static final String kIDLClassnamePrefix = "org.omg.";
    private static final String kZeroHash = "0000000000000000";

    /** Parsed ids by id string. */
    public static final Cache cache = new Cache();

    /**
     * Ids with and without oldSUID are cached apart, since the oldSUID form always ends with the
     * serialVersionUID.
     */
    private static final Hashtable classToRepId = new Hashtable();
    private static final Hashtable classToOldRepId = new Hashtable();
    private static final Hashtable classToHash = new Hashtable();
    private static final Hashtable idToBytes = new Hashtable();

    private static final Hashtable primitives = new Hashtable();
    static
    {
        Class[] p = { boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class,
                double.class, void.class };
        for (int i = 0; i < p.length; i++)
            primitives.put(p[i].getName(), p[i]);
    }

    private final String repId;

    /** Java class name the id names, or null. */
    private final String className;

    protected RepositoryId(String repId)
    {
        this.repId = repId;
        String name = null;
        if (repId.startsWith(kRMIPrefix))
        {
            String rest = repId.substring(kRMIPrefix.length());
            // Only the class name is kept; the hash and serialVersionUID after it are not parsed.
            int colon = rest.indexOf(':');
            if (colon < 0)
            {
                // An id with no colon after the prefix is taken as a name in full.
                name = unescape(rest);
            }
            else
            {
                name = unescape(rest.substring(0, colon));
            }
        }
        else if (repId.startsWith(kIDLPrefix))
        {
            // The version follows the last colon; if no colon follows the prefix, the whole rest
            // is the path.
            int end = repId.lastIndexOf(':');
            String path = end > kIDLPrefix.length() ? repId.substring(kIDLPrefix.length(), end)
                    : repId.substring(kIDLPrefix.length());
            if (path.startsWith(kIDLNamePrefix))
                path = kIDLClassnamePrefix + path.substring(kIDLNamePrefix.length());
            name = path.replace('/', '.');
        }
        className = name;
    }

    /** The Java class name the id names, or null if it names none. */
    public String getClassName()
    {
        return className;
    }

    public boolean isRMIType()
    {
        return repId.startsWith(kRMIPrefix);
    }

    public boolean isIDLType()
    {
        return repId.startsWith(kIDLPrefix);
    }

    /**
     * True for the id of a dynamic proxy class: its name is generated, so the value is rebuilt from
     * the interfaces the sending context gives for it.
     */
    public boolean isProxy()
    {
        if (className == null || !isRMIType())
            return false;
        // Tested on the simple name only, e.g. com.sun.proxy.$Proxy12.
        return className.substring(className.lastIndexOf('.') + 1).startsWith("$Proxy");
    }

    /** Loads the class the id names through the context and system class loaders. */
    public Class getClassFromType() throws ClassNotFoundException
    {
        return getClassFromType(null, null);
    }

    /** Loads the class the id names, trying the loader, then the defaults, then the codebase. */
    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException
    {
        // This must come before loading by name, since the WStringValue id would otherwise name
        // org.omg.CORBA.WStringValue instead of String.
        Class special = specialClass();
        if (special != null)
            return special;
        if (className == null)
            throw new ClassNotFoundException("No class for repository id " + repId);
        return Utility.loadClass(className, codebase, loader);
    }

    /**
     * As getClassFromType(codebase, loader), but the expected class is the answer when it has the
     * name the id gives, and its loader is tried first otherwise.
     */
    public Class getClassFromType(Class expected, String codebase, ClassLoader loader) throws ClassNotFoundException
    {
        if (expected != null)
        {
            // Names are compared, not classes: an expected class with that name is returned
            // without consulting any loader.
            if (className != null && expected.getName().equals(className))
                return expected;
            Class special = specialClass();
            if (special != null)
                return special;
            if (className == null)
                throw new ClassNotFoundException("No class for repository id " + repId);
            return Utility.loadClassForClass(className, codebase, loader, expected, expected.getClassLoader());
        }
        return getClassFromType(codebase, loader);
    }

    private Class specialClass()
    {
        if (repId.equals(kWStringValueRepID))
            return String.class;
        if (repId.equals(kClassDescValueRepID))
            return Class.class;
        // An id naming a primitive, e.g. RMI:int, maps to the primitive class, which Class.forName
        // cannot load.
        return className == null ? null : (Class) primitives.get(className);
    }

    public boolean equals(Object o)
    {
        return o instanceof RepositoryId && ((RepositoryId) o).repId.equals(repId);
    }

    public int hashCode()
    {
        return repId.hashCode();
    }

    public String toString()
    {
        return repId;
    }

    // ---------------------------------------------------------------- value tags

    public static boolean isChunkedEncoding(int valueTag)
    {
        return (valueTag & 8) != 0;
    }

    public static boolean isCodeBasePresent(int valueTag)
    {
        return (valueTag & 1) != 0;
    }

    /** 0: no type information, 2: one repository id, 6: a list of ids. */
    public static int getTypeInfo(int valueTag)
    {
        // For example, 0x7fffff0a gives 2.
        return valueTag & 6;
    }

    // ---------------------------------------------------------------- creating ids

    /**
     * The id for a value of the type: a sequence id for arrays, an IDL id for IDL entities, an RMI
     * id otherwise. No type (null) has the empty id.
     */
    public static String createForAnyType(Class type)
    {
        if (type == null)
            return "";
        if (type.isArray())
            return createSequenceRepID(type, false);
        if (IDLEntity.class.isAssignableFrom(type))
            return createForIDLType(type);
        return createForJavaType(type, false);
    }

    public static String createForJavaType(Class clz)
    {
        return createForJavaType(clz, false);
    }

    /**
     * The RMI id of the class; with oldSUID, the form older releases of this ORB expect, which
     * always carries the serialVersionUID.
     */
    public static String createForJavaType(Class clz, boolean oldSUID)
    {
        // String and Class always travel under their fixed value ids, never an RMI id of their
        // own.
        if (clz == String.class)
            return kWStringValueRepID;
        if (clz == Class.class)
            return kClassDescValueRepID;
        if (clz.isArray())
            return createSequenceRepID(clz, oldSUID);
        // IDL entities that are also value types or remote interfaces keep the RMI form; other IDL
        // entities get the IDL id.
        if (IDLEntity.class.isAssignableFrom(clz) && !org.omg.CORBA.portable.ValueBase.class.isAssignableFrom(clz)
                && !java.rmi.Remote.class.isAssignableFrom(clz))
            return createForIDLType(clz);
        Hashtable table = oldSUID ? classToOldRepId : classToRepId;
        String id = (String) table.get(clz);
        // Threads racing here compute equal ids, so the later put leaves an equal value.
        if (id == null)
        {
            id = kRMIPrefix + escape(clz.getName()) + ":" + hashAndSUID(clz, oldSUID);
            table.put(clz, id);
        }
        return id;
    }

    /** The id of an array class, with the hash and serialVersionUID of its element class. */
    public static String createSequenceRepID(Class arrayClass, boolean oldSUID)
    {
        Class element = arrayClass;
        while (element.isArray())
            element = element.getComponentType();
        if (element.isPrimitive())
            return kRMIPrefix + arrayClass.getName() + ":" + kZeroHash;
        return kRMIPrefix + escape(arrayClass.getName()) + ":" + hashAndSUID(element, oldSUID);
    }

    /**
     * The IDL id of an IDL entity: the id its helper gives if it has one, otherwise one built from
     * the class name.
     */
    public static String createForIDLType(Class clz)
    {
        try
        {
            // The helper is found through the class's own loader, and is not initialized until
            // id() is invoked.
            Class helper = Class.forName(clz.getName() + "Helper", false, clz.getClassLoader());
            Method idMethod = helper.getMethod("id", new Class[0]);
            // An instance id() cannot be called without an object, so the id is built from the
            // name instead.
            if (Modifier.isStatic(idMethod.getModifiers()))
                return (String) idMethod.invoke(null, new Object[0]);
        }
        catch (Exception e)
        {
            // no helper: build the id from the class name
        }
        catch (LinkageError e)
        {
            // no usable helper: build the id from the class name
        }
        String name = clz.getName();
        if (name.startsWith(kIDLClassnamePrefix))
            return kIDLPrefix + kIDLNamePrefix + name.substring(kIDLClassnamePrefix.length()).replace('.', '/') + ":1.0";
        return kIDLPrefix + name.replace('.', '/') + ":1.0";
    }

    private static String hashAndSUID(Class clz, boolean oldSUID)
    {
        long h = computeHash(clz);
        long s = serialVersionUID(clz);
        String id = toHex(h);
        // When the hash and UID are equal only the hash is written; oldSUID always writes both.
        if (oldSUID || s != h)
            id = id + ":" + toHex(s);
        return id;
    }

    private static long serialVersionUID(Class clz)
    {
        // These classes report 0, which equals their zero hash, so their id carries no UID unless
        // oldSUID.
        if (!Serializable.class.isAssignableFrom(clz) || clz.isInterface())
            return 0;
        ObjectStreamClass osc = ObjectStreamClass.lookup(clz);
        return osc == null ? 0 : osc.getSerialVersionUID();
    }

    /** The Java-to-IDL hash of the class (see the class comment). */
    public static long computeHash(Class clz)
    {
        // A null class ends the recursion at the top of the superclass chain.
        if (clz == null || clz.isInterface() || !Serializable.class.isAssignableFrom(clz) || clz.isPrimitive())
            return 0;
        if (Externalizable.class.isAssignableFrom(clz))
            return 1;
        Long cached = (Long) classToHash.get(clz);
        if (cached != null)
            return cached.longValue();
        long result;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Recurses up the superclass chain. Each class is cached, so each hash is computed
            // once, and a non-serializable superclass contributes 0.
            data.writeLong(computeHash(clz.getSuperclass()));
            data.writeInt(hasWriteObject(clz) ? 2 : 1);
            ObjectStreamField[] fields = serializableFields(clz);
            for (int i = 0; i < fields.length; i++)
            {
                data.writeUTF(fields[i].getName());
                data.writeUTF(descriptor(fields[i].getType()));
            }
            data.flush();
            // "SHA" is SHA-1, a 20-byte digest; only its first 8 bytes are used.
            byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
            result = 0;
            // Built from byte 7 down to byte 0, so byte 0 ends up lowest. For example, a digest
            // starting 01 02 03 04 05 06 07 08 gives 0x0807060504030201.
            for (int i = Math.min(8, sha.length) - 1; i >= 0; i--)
                result = (result << 8) | (sha[i] & 0xff);
        }
        catch (IOException e)
        {
            // Wrapped as unchecked, so callers building ids do not handle checked exceptions.
            throw new IllegalStateException(e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e.toString());
        }
        classToHash.put(clz, Long.valueOf(result));
        return result;
    }

    private static boolean hasWriteObject(Class clz)
    {
        try
        {
            Method m = clz.getDeclaredMethod("writeObject", new Class[] { ObjectOutputStream.class });
            int mods = m.getModifiers();
            // Only the serialization hook counts: a private, non-static, void
            // writeObject(ObjectOutputStream).
            return Modifier.isPrivate(mods) && !Modifier.isStatic(mods) && m.getReturnType() == void.class;
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
    }

    private static ObjectStreamField[] serializableFields(Class clz)
    {
        ObjectStreamClass osc = ObjectStreamClass.lookup(clz);
        ObjectStreamField[] fields = osc == null ? new ObjectStreamField[0] : osc.getFields().clone();
        // Sorted by name, as the hash requires; compareTo orders by UTF-16 code units.
        Arrays.sort(fields, new Comparator() {
            public int compare(Object a, Object b)
            {
                return ((ObjectStreamField) a).getName().compareTo(((ObjectStreamField) b).getName());
            }
        });
        return fields;
    }

    /** JVM type descriptor, e.g. I, [J, Ljava/lang/String;. */
    private static String descriptor(Class type)
    {
        if (type.isArray())
            return type.getName().replace('.', '/');
        if (type.isPrimitive())
        {
            if (type == int.class) return "I";
            if (type == long.class) return "J";
            if (type == boolean.class) return "Z";
            if (type == byte.class) return "B";
            if (type == char.class) return "C";
            if (type == short.class) return "S";
            if (type == float.class) return "F";
            if (type == double.class) return "D";
            return "V";
        }
        return "L" + type.getName().replace('.', '/') + ";";
    }

    private static String toHex(long value)
    {
        String hex = Long.toHexString(value).toUpperCase();
        // Left-padded to 16 digits, e.g. 0x1F gives 000000000000001F.
        return kZeroHash.substring(hex.length()) + hex;
    }

    // ---------------------------------------------------------------- escapes and byte cache

    /** Writes each character beyond ISO 8859-1 as \U and 4 upper-case hex digits. */
    public static String escape(String name)
    {
        StringBuffer sb = null;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Only characters above 0xff are escaped, e.g. char 0x0100 gives \U0100. The buffer is
            // created at the first such character, so names without one are returned as they are.
            if (c > 0xff)
            {
                if (sb == null)
                    sb = new StringBuffer(name.substring(0, i));
                String hex = Integer.toHexString(c).toUpperCase();
                sb.append("\\U").append("0000".substring(hex.length())).append(hex);
            }
            else if (sb != null)
            {
                sb.append(c);
            }
        }
        return sb == null ? name : sb.toString();
    }

    /** Turns \Uxxxx escapes back into characters. */
    public static String unescape(String name)
    {
        int i = name.indexOf("\\U");
        if (i < 0)
            return name;
        StringBuffer sb = new StringBuffer(name.length());
        int from = 0;
        // Stops when fewer than 4 characters follow a \U; those are copied as they are.
        while (i >= 0 && i + 6 <= name.length())
        {
            try
            {
                char c = (char) Integer.parseInt(name.substring(i + 2, i + 6), 16);
                sb.append(name, from, i).append(c);
                from = i + 6;
            }
            catch (NumberFormatException e)
            {
                // If 4 hex digits do not follow, the \U is kept literally and the search resumes
                // just after it.
                sb.append(name, from, i + 2);
                from = i + 2;
            }
            i = name.indexOf("\\U", from);
        }
        return sb.append(name.substring(from)).toString();
    }

    /** The ISO 8859-1 bytes, with the terminating NUL, recorded for the id, or null. */
    public static byte[] getByteArray(String repId)
    {
        return (byte[]) idToBytes.get(repId);
    }

    public static void setByteArray(String repId, byte[] bytes)
    {
        idToBytes.put(repId, bytes);
    }

    /** Parsed repository ids, shared by all streams. */
    public static final class Cache
    {
        private final Hashtable ids = new Hashtable();

        public RepositoryId getId(String repId)
        {
            // Lookup and put are separate steps, so racing threads may each build an instance.
            // These are equal by repId, and the later one stays cached.
            RepositoryId id = (RepositoryId) ids.get(repId);
            if (id == null)
            {
                id = new RepositoryId(repId);
                ids.put(repId, id);
            }
            return id;
        }
    }
}
