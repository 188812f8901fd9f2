package com.ibm.rmi.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

import com.ibm.CORBA.MinorCodes;

import sun.misc.Unsafe;
import sun.reflect.ReflectionFactory;

/**
 * Serialization description of one class for the RMI-IIOP value format: the serial fields of the
 * class itself (in java.io order: primitives, then objects, each sorted by name), its private
 * writeObject/readObject methods, writeReplace/readResolve, and the constructor serialization uses.
 * Fields are read and written through sun.misc.Unsafe and the private methods are called through
 * sun.reflect.ReflectionFactory, so classes of the JDK (Throwable, collections) need no opened
 * packages.
 */
public class ObjectStreamClass {

    /**
     * Used only as the prefix of toString.
     */
    private static final String CLASS = ObjectStreamClass.class.getName();

    static final Unsafe UNSAFE;

    private static final ReflectionFactory RF = ReflectionFactory.getReflectionFactory();

    static {
        try {
            // Unsafe has no public constructor, so the shared instance is read from its static
            // field. If this fails the class cannot initialize, and every later use gets
            // NoClassDefFoundError.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * One descriptor per class. Concurrent first lookups may each build one, but get returns the
     * same stored descriptor to all of them. Building a descriptor looks up its serializable
     * superclass, so ancestors are always built first.
     */
    private static final ClassValue<ObjectStreamClass> descriptors = new ClassValue<ObjectStreamClass>() {
        protected ObjectStreamClass computeValue(Class<?> cl) {
            return new ObjectStreamClass(cl);
        }
    };

    private static final FieldDesc[] NO_FIELDS = new FieldDesc[0];

    private final Class<?> cl;

    /** Description of the nearest serializable superclass, or null. */
    private final ObjectStreamClass superDesc;

    private final boolean externalizable;

    private final boolean isEnum;

    private final boolean isRecord;

    private final FieldDesc[] fields;

    private final MethodHandle writeObjectMethod;
    private final MethodHandle readObjectMethod;
    private final MethodHandle readObjectNoDataMethod;
    private final MethodHandle writeReplaceMethod;
    private final MethodHandle readResolveMethod;

    private final boolean customMarshaled;

    /** Serializable classes from the top-most down to this one, built on first use. */
    private volatile ObjectStreamClass[] hierarchy;

    private volatile Constructor<?> constructor;

    /**
     * Returns the (cached) description of the given class.
     */
    public static ObjectStreamClass lookup(Class cl) {
        return descriptors.get(cl);
    }

    private ObjectStreamClass(Class<?> cl) {
        this.cl = cl;
        boolean serializable = Serializable.class.isAssignableFrom(cl);
        externalizable = Externalizable.class.isAssignableFrom(cl);
        // Constants with a body are subclasses of their enum class, so isAssignableFrom is used
        // rather than isEnum. Enum itself is excluded.
        isEnum = Enum.class.isAssignableFrom(cl) && cl != Enum.class;
        isRecord = cl.isRecord();

        Class<?> sup = cl.getSuperclass();
        // A superclass that is not Serializable has no serializable ancestors, so the chain stops
        // at the first such class.
        superDesc = (sup != null && Serializable.class.isAssignableFrom(sup)) ? lookup(sup) : null;

        // Arrays, enums and Externalizable classes have no per-class fields or private hooks;
        // their bodies are written in other ways.
        boolean plain = serializable && !externalizable && !isEnum && !cl.isArray();
        writeObjectMethod = plain ? RF.writeObjectForSerialization(cl) : null;
        readObjectMethod = plain ? RF.readObjectForSerialization(cl) : null;
        readObjectNoDataMethod = plain ? RF.readObjectNoDataForSerialization(cl) : null;
        // Unlike the hooks above, writeReplace and readResolve also apply to Externalizable
        // classes.
        boolean replaceable = serializable && !isEnum && !cl.isArray();
        writeReplaceMethod = replaceable ? RF.writeReplaceForSerialization(cl) : null;
        readResolveMethod = replaceable ? RF.readResolveForSerialization(cl) : null;
        fields = plain ? buildFields(cl) : NO_FIELDS;

        // This is inherited: once any serializable ancestor has writeObject or is Externalizable,
        // every subclass is custom too.
        customMarshaled = externalizable || writeObjectMethod != null
                          || (superDesc != null && superDesc.customMarshaled);
    }

    private static FieldDesc[] buildFields(Class<?> cl) {
        // The field list and its order come from the java.io descriptor, which covers
        // serialPersistentFields as well as the default non-static, non-transient fields.
        java.io.ObjectStreamClass jdesc = java.io.ObjectStreamClass.lookup(cl);
        if (jdesc == null)
            return NO_FIELDS;
        ObjectStreamField[] serial = jdesc.getFields();
        FieldDesc[] result = new FieldDesc[serial.length];
        for (int i = 0; i < serial.length; i++) {
            String name = serial[i].getName();
            Class<?> type = serial[i].getType();
            // An offset of -1 together with a null accessor marks a name with no usable field;
            // isReal depends on this.
            long offset = -1;
            boolean isPublic = false;
            Method accessor = null;
            try {
                Field real = cl.getDeclaredField(name);
                // A real field that is static, or whose declared type differs from the serial
                // type, keeps offset -1. It is then never read or written directly.
                if (real.getType() == type && !Modifier.isStatic(real.getModifiers())) {
                    isPublic = Modifier.isPublic(real.getModifiers());
                    if (cl.isRecord()) {
                        // record fields have no Unsafe offset: read through the accessor
                        accessor = cl.getDeclaredMethod(name);
                        accessor.setAccessible(true);
                    } else if (!cl.isHidden()) {
                        // hidden classes (lambdas) have no offsets; they serialize by writeReplace
                        offset = UNSAFE.objectFieldOffset(real);
                    }
                }
            } catch (NoSuchFieldException | NoSuchMethodException e) {
                // a serialPersistentFields entry without a real field: PutField/GetField only
            }
            result[i] = new FieldDesc(name, type, serial[i].getTypeCode(), offset, isPublic, accessor);
        }
        return result;
    }

    public Class forClass() {
        return cl;
    }

    public String getName() {
        return cl.getName();
    }

    /** Description of the nearest serializable superclass, or null. */
    public ObjectStreamClass getSuperclass() {
        return superDesc;
    }

    public boolean isExternalizable() {
        return externalizable;
    }

    public boolean isEnum() {
        return isEnum;
    }

    public boolean isRecord() {
        return isRecord;
    }

    /**
     * Creates a record through its canonical constructor from the serial field values by name.
     */
    Object newRecord(java.util.Map<String, Object> values) throws IOException {
        // Arguments are built in component order, which is the canonical constructor's parameter
        // order.
        java.lang.reflect.RecordComponent[] components = cl.getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] args = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            Object v = values.get(components[i].getName());
            // A missing or null primitive gets that type's zero value (0, false, '\0') from a
            // one-element array, since a null argument would fail unboxing.
            if (v == null && types[i].isPrimitive())
                v = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(types[i], 1), 0);
            args[i] = v;
        }
        try {
            Constructor<?> canonical = cl.getDeclaredConstructor(types);
            canonical.setAccessible(true);
            return canonical.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new InvalidObjectException("record " + getName() + ": " + e.getTargetException());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new InvalidClassException(getName(), "cannot create record: " + e);
        }
    }

    /**
     * True when the value maps to a custom IDL valuetype: the class or a serializable superclass
     * has writeObject, or the class is Externalizable. Such values are always chunked.
     */
    public boolean isCustomIDL() {
        return customMarshaled;
    }

    public boolean isCustomMarshaled() {
        return customMarshaled;
    }

    public boolean hasWriteObject() {
        return writeObjectMethod != null;
    }

    public boolean hasReadObject() {
        return readObjectMethod != null;
    }

    FieldDesc[] getFields() {
        return fields;
    }

    /**
     * Linear search. Returns null for a name this class has no serial field for.
     */
    FieldDesc getField(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].name.equals(name))
                return fields[i];
        }
        return null;
    }

    /**
     * The serializable classes of this class's hierarchy, top-most first.
     */
    ObjectStreamClass[] hierarchy() {
        // Racing threads may each build the array; the contents are equal, so whichever write
        // lands is fine. The array is shared and must not be modified.
        ObjectStreamClass[] h = hierarchy;
        if (h == null) {
            ArrayList<ObjectStreamClass> list = new ArrayList<ObjectStreamClass>();
            // Prepending puts the top-most class first. For example, C extends B extends A, all
            // serializable, gives [A, B, C].
            for (ObjectStreamClass d = this; d != null; d = d.superDesc)
                list.add(0, d);
            h = list.toArray(new ObjectStreamClass[list.size()]);
            hierarchy = h;
        }
        return h;
    }

    /**
     * Applies writeReplace as serialization does: repeatedly, while the replacement is of another
     * class that itself defines writeReplace.
     */
    public Object writeReplace(Serializable obj) {
        Object result = obj;
        ObjectStreamClass desc = this;
        // The loop stops on a null result, on a result of the same class, or on a result whose
        // class has no writeReplace. The same-class check keeps an object that returns itself from
        // looping forever.
        while (desc.writeReplaceMethod != null) {
            Object rep;
            try {
                rep = desc.writeReplaceMethod.invoke(result);
            } catch (Throwable t) {
                // Runtime exceptions pass through, Errors are thrown, and checked ones become
                // MARSHAL.
                throw toUnchecked(t, "writeReplace of " + desc.getName());
            }
            if (rep == null || rep.getClass() == desc.cl) {
                result = rep;
                break;
            }
            result = rep;
            desc = lookup(rep.getClass());
        }
        return result;
    }

    /**
     * Applies readResolve of the object's class, if it has one.
     */
    Object readResolve(Object obj) throws IOException {
        if (readResolveMethod == null)
            return obj;
        try {
            // Checked exceptions other than IOException are wrapped, because the handle may throw
            // any Throwable.
            return readResolveMethod.invoke(obj);
        } catch (IOException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("readResolve of " + getName() + " failed", t);
        }
    }

    /**
     * The caller checks hasWriteObject first; the handle is null otherwise.
     */
    void invokeWriteObject(Object obj, ObjectOutputStream out) throws IOException {
        try {
            writeObjectMethod.invoke(obj, out);
        } catch (IOException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("writeObject of " + getName() + " failed", t);
        }
    }

    /**
     * The caller checks hasReadObject first; the handle is null otherwise.
     */
    void invokeReadObject(Object obj, ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            readObjectMethod.invoke(obj, in);
        } catch (IOException | ClassNotFoundException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("readObject of " + getName() + " failed", t);
        }
    }

    /**
     * Calls readObjectNoData when the sender's hierarchy lacked this class.
     */
    void invokeReadObjectNoData(Object obj) throws IOException {
        if (readObjectNoDataMethod == null)
            return;
        try {
            readObjectNoDataMethod.invoke(obj);
        } catch (IOException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException("readObjectNoData of " + getName() + " failed", t);
        }
    }

    /**
     * Creates an instance as deserialization does: the public no-argument constructor for
     * Externalizable classes, otherwise the no-argument constructor of the first
     * non-serializable superclass.
     */
    Object newInstance() throws IOException {
        // Racing threads may both create the constructor; either one is valid. A null result means
        // the class has no usable constructor and is reported every time.
        Constructor<?> cons = constructor;
        if (cons == null) {
            cons = externalizable ? RF.newConstructorForExternalization(cl)
                                  : RF.newConstructorForSerialization(cl);
            if (cons == null)
                throw new InvalidClassException(cl.getName(), "no valid constructor");
            constructor = cons;
        }
        try {
            return cons.newInstance();
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new IOException("constructor of " + getName() + " failed", t);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new InvalidClassException(cl.getName(), e.toString());
        }
    }

    /**
     * Errors are thrown here rather than returned, so "throw toUnchecked(...)" never wraps an
     * Error.
     */
    private static RuntimeException toUnchecked(Throwable t, String what) {
        if (t instanceof RuntimeException)
            return (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        MARSHAL m = new MARSHAL(what + " failed: " + t, MinorCodes.WRITE_TO_STREAM_1,
                                CompletionStatus.COMPLETED_NO);
        m.initCause(t);
        return m;
    }

    public String toString() {
        return CLASS + "[" + cl.getName() + "]";
    }

    /**
     * One serial field: its name, declared type, java.io type code, the Unsafe offset of the real
     * field (-1 when there is none) and how an object field is marshaled.
     */
    static final class FieldDesc {
        final String name;
        final Class<?> type;
        final char code;
        final long offset;
        final boolean isPublic;
        final int kind;
        /** Record component accessor (records only). */
        final Method accessor;

        FieldDesc(String name, Class<?> type, char code, long offset, boolean isPublic, Method accessor) {
            this.name = name;
            this.type = type;
            this.code = code;
            this.offset = offset;
            this.isPublic = isPublic;
            this.accessor = accessor;
            this.kind = ValueUtility.kindOf(type);
        }

        /** True when the object has this field (not only a serialPersistentFields name). */
        boolean isReal() {
            // Record fields count as real through their accessor even though their offset is -1.
            return offset >= 0 || accessor != null;
        }

        boolean isPrimitive() {
            return type.isPrimitive();
        }

        /** Reads the field of obj, boxed. */
        Object get(Object obj) {
            if (accessor != null) {
                try {
                    return accessor.invoke(obj);
                } catch (InvocationTargetException e) {
                    throw toUnchecked(e.getTargetException(), "record accessor " + name);
                } catch (IllegalAccessException e) {
                    throw toUnchecked(e, "record accessor " + name);
                }
            }
            // Codes other than the eight primitives ('L' and '[') are object fields.
            switch (code) {
                case 'Z': return Boolean.valueOf(UNSAFE.getBoolean(obj, offset));
                case 'B': return Byte.valueOf(UNSAFE.getByte(obj, offset));
                case 'C': return Character.valueOf(UNSAFE.getChar(obj, offset));
                case 'S': return Short.valueOf(UNSAFE.getShort(obj, offset));
                case 'I': return Integer.valueOf(UNSAFE.getInt(obj, offset));
                case 'J': return Long.valueOf(UNSAFE.getLong(obj, offset));
                case 'F': return Float.valueOf(UNSAFE.getFloat(obj, offset));
                case 'D': return Double.valueOf(UNSAFE.getDouble(obj, offset));
                default: return UNSAFE.getObject(obj, offset);
            }
        }

        /** Sets the field of obj from a boxed value (objects must already be type checked). */
        void set(Object obj, Object value) {
            // This ignores records, whose state goes through newRecord, and names without a real
            // field. A primitive code needs a non-null box of exactly its wrapper type, or the
            // cast fails.
            if (offset < 0)
                return;
            switch (code) {
                case 'Z': UNSAFE.putBoolean(obj, offset, ((Boolean) value).booleanValue()); break;
                case 'B': UNSAFE.putByte(obj, offset, ((Byte) value).byteValue()); break;
                case 'C': UNSAFE.putChar(obj, offset, ((Character) value).charValue()); break;
                case 'S': UNSAFE.putShort(obj, offset, ((Short) value).shortValue()); break;
                case 'I': UNSAFE.putInt(obj, offset, ((Integer) value).intValue()); break;
                case 'J': UNSAFE.putLong(obj, offset, ((Long) value).longValue()); break;
                case 'F': UNSAFE.putFloat(obj, offset, ((Float) value).floatValue()); break;
                case 'D': UNSAFE.putDouble(obj, offset, ((Double) value).doubleValue()); break;
                default: UNSAFE.putObject(obj, offset, value);
            }
        }
    }
}
