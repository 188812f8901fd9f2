/*
 * Marshals Java values for RMI-IIOP by kind: arrays as a length and elements, enums by constant
 * name, Externalizable values through writeExternal/readExternal, and other serializable classes
 * one hierarchy level at a time; on reading, records are also built through their canonical
 * constructor. Nested values re-enter readValue through the stream. So a nesting counter, a map of
 * values in progress keyed by tag offset and the pending validations are shared across those
 * calls, and are cleared only when the outermost read ends. The
 * ObjectOutputStream/ObjectInputStream adapters are pooled, one spare per direction, and every use
 * must end with release.
 */
package com.ibm.rmi.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputValidation;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.ValueHandlerMultiFormat;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.SendingContext.RunTime;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

/**
 * Writes and reads the body of a Java value in the RMI-IIOP format, after the value header that
 * the CDR stream has written or read. The state of each serializable class is marshaled from the
 * top-most class down: its serial fields in java.io order (primitives, then objects, each by
 * name), or for a class with writeObject the stream format version octet, the
 * defaultWriteObject flag, the fields and the custom data. Externalizable values carry the format
 * version and their writeExternal data. Nested values, references and anys go back through the
 * stream, which handles sharing and cycles; a value being read is registered with the stream
 * (addToValueCache) before its state, so references back to it resolve.
 * <p>
 * When the sender's repository id for a class differs from the local one, the sender's
 * description is fetched from its code base and the state is read member by member.
 */
public class ValueHandlerImpl implements ValueHandlerMultiFormat {

    private static final String CLASS = ValueHandlerImpl.class.getName();

    /**
     * Shared by all handlers; created lazily under the class lock in getRunTimeCodeBase.
     */
    private static CodeBase runTimeCodeBase = null;

    /** Values being read by this handler, by the offset of their value tag. */
    private final HashMap<Integer, Object> active = new HashMap<Integer, Object>();

    /** Nesting of readValue calls on this handler. */
    private int readDepth = 0;

    /** registerValidation callbacks, run when the outermost value is complete. */
    private ArrayList<Object[]> validations = null;

    /** Spare adapters for writeObject/readObject calls. */
    private IIOPObjectOutputStream spareOut = null;

    private IIOPObjectInputStream spareIn = null;

    public ValueHandlerImpl() {
    }

    /**
     * Forgets the state of the last use; called when the handler goes back to the pool or its
     * stream is closed.
     */
    public void reset() {
        // The values in progress, the nesting depth and the pending validations are dropped
        // together, so a later readValue starts again at depth 1 and runs only its own
        // validations.
        active.clear();
        readDepth = 0;
        validations = null;
    }

    // ---------------------------------------------------------------- ValueHandler

    public String getRMIRepositoryID(Class clz) {
        return RepositoryId.createForJavaType(clz);
    }

    public boolean isCustomMarshaled(Class clz) {
        // Custom means Externalizable, or writeObject on this class or on any serializable
        // superclass, as computed once in the cached description.
        return ObjectStreamClass.lookup(clz).isCustomMarshaled();
    }

    /**
     * The code base of this ORB, answered locally; used when the partner published none.
     */
    public RunTime getRunTimeCodeBase() {
        // Locking on the class object makes every handler share a single tie over one
        // FVDCodeBaseImpl.
        synchronized (ValueHandlerImpl.class) {
            if (runTimeCodeBase == null)
                runTimeCodeBase = new CodeBase_Tie(new FVDCodeBaseImpl());
            return runTimeCodeBase;
        }
    }

    public Serializable writeReplace(Serializable value) {
        // Follows writeReplace chains. If A.writeReplace returns a B, and B.writeReplace returns
        // another B, the loop stops at that second B because its class equals the method owner's
        // class. A replacement whose class has no writeReplace also ends the loop. The cast throws
        // ClassCastException if the final replacement is not Serializable.
        return (Serializable) ObjectStreamClass.lookup(value.getClass()).writeReplace(value);
    }

    public byte getMaximumStreamFormatVersion() {
        // readFormatVersion accepts only 1 and 2, so 2 is the most a sender may use.
        return 2;
    }

    // ---------------------------------------------------------------- writing

    public void writeValue(org.omg.CORBA.portable.OutputStream out, Serializable value) {
        // The single-format entry point writes version 1; skipCustomData treats only version 2
        // custom data as a separate nested valuetype.
        writeValue(out, value, (byte) 1);
    }

    public void writeValue(org.omg.CORBA.portable.OutputStream out, Serializable value, byte streamFormatVersion) {
        // Callers must pass a CORBA 2.3 stream, since nested values need write_value with a
        // declared type; any other stream fails this cast.
        org.omg.CORBA_2_3.portable.OutputStream os = (org.omg.CORBA_2_3.portable.OutputStream) out;
        Class<?> cl = value.getClass();
        if (ORBRas.isTrcLogging)
            Trc.info(cl.getName(), CLASS, "writeValue:130");
        try {
            // Arrays are handled before any descriptor lookup, so no ObjectStreamClass is
            // consulted for them.
            if (cl.isArray()) {
                writeArray(os, value, cl.getComponentType());
                return;
            }
            ObjectStreamClass desc = ObjectStreamClass.lookup(cl);
            // Only the constant name is sent, as a String value. Constants with bodies are
            // subclasses, which isEnum also covers, and readBody maps them back to their
            // superclass.
            if (desc.isEnum()) {
                os.write_value(((Enum<?>) value).name(), String.class);
            } else if (desc.isExternalizable()) {
                // Externalizable data is the version octet followed by whatever writeExternal
                // writes; there is no defaultWriteObject flag and no field data here.
                os.write_octet(streamFormatVersion);
                IIOPObjectOutputStream oos = outputStream(os, value, desc, streamFormatVersion, false);
                try {
                    ((Externalizable) value).writeExternal(oos);
                } finally {
                    release(oos);
                }
            } else {
                // Levels are written top-most first, matching the order readBody walks. For C
                // extends B extends A, all serializable, A's state precedes B's, which precedes
                // C's. A level with writeObject gets the custom layout, and the others get only
                // their fields.
                ObjectStreamClass[] levels = desc.hierarchy();
                for (int i = 0; i < levels.length; i++) {
                    if (levels[i].hasWriteObject())
                        writeCustom(os, value, levels[i], streamFormatVersion);
                    else
                        writeFields(os, value, levels[i].getFields());
                }
            }
        } catch (IOException e) {
            // Only IOException is translated; runtime exceptions from writeObject or field access
            // pass through unchanged.
            MARSHAL m = new MARSHAL("Unable to write value of " + cl.getName() + ": " + e,
                                    MinorCodes.WRITE_TO_STREAM_1, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    private void writeCustom(org.omg.CORBA_2_3.portable.OutputStream os, Object value, ObjectStreamClass level,
                             byte version) throws IOException {
        // Only the version octet is written here. readLevel next expects a boolean
        // defaultWriteObject flag, so the bytes after the octet come from the adapter opened with
        // custom=true.
        os.write_octet(version);
        IIOPObjectOutputStream oos = outputStream(os, value, level, version, true);
        try {
            level.invokeWriteObject(value, oos);
            // endCustom runs only when writeObject returns normally; if it throws, the finally
            // block still releases the adapter.
            oos.endCustom();
        } finally {
            release(oos);
        }
    }

    /** Writes the serial fields of obj (defaultWriteObject). */
    void writeFields(org.omg.CORBA_2_3.portable.OutputStream os, Object obj, ObjectStreamClass.FieldDesc[] fields) {
        for (int i = 0; i < fields.length; i++) {
            ObjectStreamClass.FieldDesc f = fields[i];
            // A serialPersistentFields name with no real field has neither an offset nor an
            // accessor. It is written as null, which writeField turns into the type's default.
            writeField(os, f, f.isReal() ? f.get(obj) : null);
        }
    }

    /** Writes the fields from putFields values (writeFields); absent ones as defaults. */
    void writeFieldValues(org.omg.CORBA_2_3.portable.OutputStream os, ObjectStreamClass.FieldDesc[] fields,
                          Map<String, Object> values) {
        // Iteration follows the descriptor, not the map, so the wire order equals that of
        // defaultWriteObject. A name missing from the map yields null and is written as its
        // default, for example write_long(0) for an int.
        for (int i = 0; i < fields.length; i++)
            writeField(os, fields[i], values.get(fields[i].name));
    }

    /** Writes one field value, boxed; a null primitive is its default. */
    private void writeField(org.omg.CORBA_2_3.portable.OutputStream os, ObjectStreamClass.FieldDesc f, Object v) {
        // The codes are java.io.ObjectStreamField type codes. Java int goes out as IDL long, long
        // as longlong, and char as wchar.
        switch (f.code) {
            case 'Z': os.write_boolean(v != null && ((Boolean) v).booleanValue()); break;
            case 'B': os.write_octet(v == null ? 0 : ((Byte) v).byteValue()); break;
            case 'C': os.write_wchar(v == null ? 0 : ((Character) v).charValue()); break;
            case 'S': os.write_short(v == null ? 0 : ((Short) v).shortValue()); break;
            case 'I': os.write_long(v == null ? 0 : ((Integer) v).intValue()); break;
            case 'J': os.write_longlong(v == null ? 0 : ((Long) v).longValue()); break;
            case 'F': os.write_float(v == null ? 0 : ((Float) v).floatValue()); break;
            case 'D': os.write_double(v == null ? 0 : ((Double) v).doubleValue()); break;
            // Every non-primitive code ('L' or '[') lands here, with the marshaling kind already
            // computed from the declared type.
            default: writeObject(os, f.kind, f.type, v);
        }
    }

    /**
     * Writes an object of the given declared type: an any, a reference, an abstract interface or
     * a value.
     */
    private void writeObject(org.omg.CORBA_2_3.portable.OutputStream os, int kind, Class<?> type, Object v) {
        switch (kind) {
            case ValueUtility.KIND_ANY:
                // The CDR stream's own any writer is used when available; otherwise the standard
                // Util helper writes the any.
                if (os instanceof CDROutputStream)
                    ((CDROutputStream) os).writeAnyOpt(v);
                else
                    javax.rmi.CORBA.Util.writeAny(os, v);
                break;
            case ValueUtility.KIND_OBJREF:
                javax.rmi.CORBA.Util.writeRemoteObject(os, v);
                break;
            case ValueUtility.KIND_ABSTRACT:
                javax.rmi.CORBA.Util.writeAbstractObject(os, v);
                break;
            default:
                // A non-Serializable object in a value slot is reported through Utility before the
                // cast below would fail. A null passes and is written as a null value.
                if (v != null && !(v instanceof Serializable))
                    Utility.throwNotSerializableForCorba(v.getClass().getName());
                os.write_value((Serializable) v, type);
        }
    }

    private void writeArray(org.omg.CORBA_2_3.portable.OutputStream os, Object array, Class<?> comp) {
        int length = Array.getLength(array);
        // The length comes first so readArray can allocate before reading elements. Primitive
        // arrays go out in one bulk call; for example, an int[3] is write_long(3) followed by a
        // three-element write_long_array.
        os.write_long(length);
        if (comp == boolean.class) os.write_boolean_array((boolean[]) array, 0, length);
        else if (comp == byte.class) os.write_octet_array((byte[]) array, 0, length);
        else if (comp == char.class) os.write_wchar_array((char[]) array, 0, length);
        else if (comp == short.class) os.write_short_array((short[]) array, 0, length);
        else if (comp == int.class) os.write_long_array((int[]) array, 0, length);
        else if (comp == long.class) os.write_longlong_array((long[]) array, 0, length);
        else if (comp == float.class) os.write_float_array((float[]) array, 0, length);
        else if (comp == double.class) os.write_double_array((double[]) array, 0, length);
        else {
            Object[] a = (Object[]) array;
            // The kind comes from the component type, computed once, so every element is marshaled
            // the same way whatever its runtime class.
            int kind = ValueUtility.kindOf(comp);
            for (int i = 0; i < length; i++)
                writeObject(os, kind, comp, a[i]);
        }
    }

    // ---------------------------------------------------------------- reading

    /**
     * Reads the body of a value of class clz whose header the stream has read; offset is the
     * position of its value tag.
     */
    public Serializable readValue(org.omg.CORBA.portable.InputStream in, int offset, Class clz,
                                  String repositoryID, RunTime sender) {
        // Without a local class the state cannot be interpreted. The error is raised before the
        // depth counter changes, so nothing needs undoing.
        if (clz == null)
            throw new NO_IMPLEMENT("No local class for value " + repositoryID,
                                   MinorCodes.MISSING_LOCAL_VALUE_IMPL, CompletionStatus.COMPLETED_NO);
        org.omg.CORBA_2_3.portable.InputStream is = (org.omg.CORBA_2_3.portable.InputStream) in;
        if (ORBRas.isTrcLogging)
            Trc.info(repositoryID, CLASS, "readValue:255");
        // The counter counts readValue calls nested on this handler through the stream; the shared
        // state lives until it returns to zero.
        readDepth++;
        try {
            Object result = readBody(is, offset, clz, repositoryID, sender);
            // This overwrites what register stored at the same offset, because readResolve may
            // have returned a different object. Values read earlier that referred back to this
            // offset keep the unresolved instance.
            active.put(Integer.valueOf(offset), result);
            // Only the outermost call runs validations, after the whole graph, including nested
            // values, has been read.
            if (readDepth == 1 && validations != null)
                runValidations();
            return (Serializable) result;
        } catch (IOException | ClassNotFoundException e) {
            MARSHAL m = new MARSHAL("Unable to read value " + repositoryID + ": " + e,
                                    MinorCodes.READ_OBJECT_EXCEPTION_1, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        } finally {
            // The counter unwinds even on an exception. When the outermost call fails, its pending
            // validations are dropped without running.
            if (--readDepth == 0) {
                active.clear();
                validations = null;
            }
        }
    }

    private Object readBody(org.omg.CORBA_2_3.portable.InputStream is, int offset, Class<?> clz, String repId,
                            RunTime sender) throws IOException, ClassNotFoundException {
        // An array body has no class descriptor; readArray registers the new array before reading
        // its elements.
        if (clz.isArray())
            return readArray(is, offset, clz.getComponentType());

        ObjectStreamClass desc = ObjectStreamClass.lookup(clz);
        if (desc.isEnum()) {
            String name = (String) is.read_value(String.class);
            // A constant with a body belongs to an anonymous subclass whose isEnum() is false, so
            // its superclass is the enum type valueOf needs.
            Class enumClass = clz.isEnum() ? clz : clz.getSuperclass();
            if (name == null)
                throw new InvalidObjectException("null enum constant name for " + enumClass.getName());
            // An unknown name makes Enum.valueOf throw IllegalArgumentException, which readValue
            // does not turn into MARSHAL.
            return Enum.valueOf(enumClass, name);
        }

        if (desc.isRecord()) {
            // A record is built from all its field values at once through the canonical
            // constructor, so it can be registered only after its fields are read.
            Object record = desc.newRecord(readFieldValues(is, desc.getFields()));
            register(is, offset, record);
            return desc.readResolve(record);
        }

        // For example, a parent whose child's field points back at the parent: the child's
        // indirection resolves to this registered but not yet filled object.
        Object obj = desc.newInstance();
        register(is, offset, obj);
        if (desc.isExternalizable()) {
            // An Externalizable body has only the version octet before the adapter's data; any
            // version other than 1 or 2 fails here as MARSHAL.
            byte version = readFormatVersion(is);
            IIOPObjectInputStream ois = inputStream(is, obj, desc, version, IIOPObjectInputStream.EXTERNAL, false);
            try {
                ((Externalizable) obj).readExternal(ois);
            } finally {
                release(ois);
            }
        } else {
            // Null, which covers matching ids and an unreachable code base, means the local
            // hierarchy describes the data, so each local level is read in order.
            FullValueDescription[] remote = senderDescription(is, clz, repId, sender);
            if (remote == null) {
                ObjectStreamClass[] levels = desc.hierarchy();
                for (int i = 0; i < levels.length; i++)
                    readLevel(is, obj, levels[i]);
            } else {
                readUsingDescription(is, obj, desc, remote);
            }
        }
        // readResolve comes last; its result may differ from obj, and readValue then stores that
        // result under the same offset.
        return desc.readResolve(obj);
    }

    private void register(org.omg.CORBA_2_3.portable.InputStream is, int offset, Object obj) {
        // active serves the indirections that the stream reports back as FastIndirectionException.
        // The CDR stream's cache serves the indirections it resolves itself.
        active.put(Integer.valueOf(offset), obj);
        if (is instanceof CDRInputStream)
            ((CDRInputStream) is).addToValueCache(offset, obj);
    }

    private static byte readFormatVersion(org.omg.CORBA_2_3.portable.InputStream is) {
        byte version = is.read_octet();
        if (version != 1 && version != 2)
            throw new MARSHAL("Unsupported stream format version " + version,
                              MinorCodes.INVALID_STREAM_FORMAT_2, CompletionStatus.COMPLETED_NO);
        return version;
    }

    /**
     * Reads the state of one class of the hierarchy as the local class would have written it.
     */
    private void readLevel(org.omg.CORBA_2_3.portable.InputStream is, Object obj, ObjectStreamClass level)
        throws IOException, ClassNotFoundException {
        // There are four cases, chosen by the local methods. With writeObject and readObject,
        // readObject gets the custom stream. With writeObject alone, the default fields are read
        // if flagged and the rest skipped. With readObject alone, readObject gets a PLAIN adapter
        // over plain fields. With neither, the fields are read directly.
        if (level.hasWriteObject()) {
            byte version = readFormatVersion(is);
            boolean defaultsSent = is.read_boolean();
            if (level.hasReadObject()) {
                IIOPObjectInputStream ois = inputStream(is, obj, level, version, IIOPObjectInputStream.CUSTOM,
                                                        defaultsSent);
                try {
                    level.invokeReadObject(obj, ois);
                    ois.endCustom();
                } finally {
                    release(ois);
                }
            } else {
                // skipCustomData consumes only version 2 data; with version 1 nothing beyond the
                // default fields is read in this branch.
                if (defaultsSent)
                    readFields(is, obj, level);
                skipCustomData(is, version);
            }
        } else if (level.hasReadObject()) {
            // The sender wrote plain fields for this level, so the adapter is opened as version 1
            // with the defaults marked as sent.
            IIOPObjectInputStream ois = inputStream(is, obj, level, (byte) 1, IIOPObjectInputStream.PLAIN, true);
            try {
                level.invokeReadObject(obj, ois);
            } finally {
                release(ois);
            }
        } else {
            readFields(is, obj, level);
        }
    }

    /** Format version 2 custom data is a valuetype of its own: skip it whole. */
    private static void skipCustomData(org.omg.CORBA_2_3.portable.InputStream is, byte version) {
        // start_value and end_value bracket the nested value that holds the custom data, consuming
        // it without interpreting it.
        if (version == 2) {
            ((ValueInputStream) is).start_value();
            ((ValueInputStream) is).end_value();
        }
    }

    /** Reads the serial fields of one class into obj (defaultReadObject). */
    void readFields(org.omg.CORBA_2_3.portable.InputStream is, Object obj, ObjectStreamClass level) {
        ObjectStreamClass.FieldDesc[] fields = level.getFields();
        for (int i = 0; i < fields.length; i++) {
            ObjectStreamClass.FieldDesc f = fields[i];
            Object v = readField(is, f);
            // Only object fields need this check. f.set stores objects through Unsafe without any
            // type check, and readField already returns the exact wrapper for each primitive code.
            if (!f.isPrimitive() && v != null && !f.type.isInstance(v))
                throw new ClassCastException("Cannot assign " + v.getClass().getName() + " to field "
                                             + level.getName() + "." + f.name + " of type " + f.type.getName());
            f.set(obj, v);
        }
    }

    /** Reads the serial fields into a map by name (readFields, or skipping them). */
    Map<String, Object> readFieldValues(org.omg.CORBA_2_3.portable.InputStream is,
                                        ObjectStreamClass.FieldDesc[] fields) {
        // The map is keyed by field name; newRecord later looks values up by record component
        // name.
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < fields.length; i++)
            values.put(fields[i].name, readField(is, fields[i]));
        return values;
    }

    private Object readField(org.omg.CORBA_2_3.portable.InputStream is, ObjectStreamClass.FieldDesc f) {
        // This mirrors writeField with the same code table, so each field consumes exactly what
        // writeField produced for it.
        switch (f.code) {
            case 'Z': return Boolean.valueOf(is.read_boolean());
            case 'B': return Byte.valueOf(is.read_octet());
            case 'C': return Character.valueOf(is.read_wchar());
            case 'S': return Short.valueOf(is.read_short());
            case 'I': return Integer.valueOf(is.read_long());
            case 'J': return Long.valueOf(is.read_longlong());
            case 'F': return Float.valueOf(is.read_float());
            case 'D': return Double.valueOf(is.read_double());
            default: return readObject(is, f.kind, f.type);
        }
    }

    /**
     * Reads an object of the given declared type. An indirection the stream cannot resolve may
     * point at a value this handler is still reading.
     */
    private Object readObject(org.omg.CORBA_2_3.portable.InputStream is, int kind, Class<?> type) {
        try {
            switch (kind) {
                case ValueUtility.KIND_ANY:
                    return (is instanceof CDRInputStream) ? ((CDRInputStream) is).readAnyOpt()
                                                          : javax.rmi.CORBA.Util.readAny(is);
                case ValueUtility.KIND_OBJREF:
                    return is.read_Object(type);
                case ValueUtility.KIND_ABSTRACT:
                    return is.read_abstract_interface(type);
                default:
                    return is.read_value(type);
            }
        } catch (FastIndirectionException e) {
            // The exception carries the tag offset of a value the stream could not resolve. This
            // handler may hold it because values are registered before their state is read. An
            // offset unknown here too is rethrown to the caller.
            Object o = active.get(Integer.valueOf(e.offset));
            if (o == null)
                throw e;
            return o;
        }
    }

    private Object readArray(org.omg.CORBA_2_3.portable.InputStream is, int offset, Class<?> comp) {
        int length = is.read_long();
        Object array = Array.newInstance(comp, length);
        // Registration comes right after allocation so that elements can refer back to the array
        // itself.
        register(is, offset, array);
        if (comp == boolean.class) is.read_boolean_array((boolean[]) array, 0, length);
        else if (comp == byte.class) is.read_octet_array((byte[]) array, 0, length);
        else if (comp == char.class) is.read_wchar_array((char[]) array, 0, length);
        else if (comp == short.class) is.read_short_array((short[]) array, 0, length);
        else if (comp == int.class) is.read_long_array((int[]) array, 0, length);
        else if (comp == long.class) is.read_longlong_array((long[]) array, 0, length);
        else if (comp == float.class) is.read_float_array((float[]) array, 0, length);
        else if (comp == double.class) is.read_double_array((double[]) array, 0, length);
        else {
            Object[] a = (Object[]) array;
            int kind = ValueUtility.kindOf(comp);
            for (int i = 0; i < length; i++)
                a[i] = readObject(is, kind, comp);
        }
        return array;
    }

    // ---------------------------------------------------------------- sender's description

    /**
     * The sender's descriptions of the value's classes, top-most first, when its repository id
     * differs from the local class's; null when they agree or no code base answers. The code base
     * is the sender given, else the one of the stream's connection.
     */
    private FullValueDescription[] senderDescription(org.omg.CORBA_2_3.portable.InputStream is, Class<?> clz,
                                                     String repId, RunTime sender) {
        // Only RMI: ids encode a Java class hash; any other id is read in the local layout.
        if (repId == null || !repId.startsWith("RMI:"))
            return null;
        boolean oldSUID = is instanceof CDRInputStream && ((CDRInputStream) is).getOldSUID();
        // Both hash forms count as a match, the old-SUID form when the stream asks for it and the
        // current form, so either means the layouts agree.
        if (repId.equals(RepositoryId.createForJavaType(clz, oldSUID))
            || repId.equals(RepositoryId.createForJavaType(clz)))
            return null;
        try {
            // An explicit sender is used only when it is also a CodeBase; otherwise the code base
            // of the stream's connection is asked.
            CodeBase codeBase = sender instanceof CodeBase ? (CodeBase) sender
                : is instanceof CDRInputStream ? ((CDRInputStream) is).getFVDCodeBase() : null;
            if (codeBase == null)
                return null;
            ArrayList<FullValueDescription> list = new ArrayList<FullValueDescription>();
            // The walk follows base_value upward and inserts each description at the front, so ids
            // for C, then B, then A give [A, B, C]. It stops at a null or non-RMI base.
            for (String id = repId; id != null && id.startsWith("RMI:"); ) {
                FullValueDescription d = codeBase.meta(id);
                list.add(0, d);
                id = d.base_value;
            }
            if (ORBRas.isTrcLogging)
                Trc.info("reading " + repId + " by the sender's description", CLASS, "senderDescription:470");
            return list.toArray(new FullValueDescription[list.size()]);
        } catch (SystemException e) {
            // A failing remote call is logged, and the value is then read in the local layout.
            Trc.warn(e, CLASS, "senderDescription:474");
            return null;
        }
    }

    /**
     * Reads the state as the sender's classes wrote it: levels known locally with the same id are
     * read as usual, others member by member into the local fields of the same name and type;
     * local classes the sender lacks get readObjectNoData.
     */
    private void readUsingDescription(org.omg.CORBA_2_3.portable.InputStream is, Object obj,
                                      ObjectStreamClass desc, FullValueDescription[] remote)
        throws IOException, ClassNotFoundException {
        boolean oldSUID = is instanceof CDRInputStream && ((CDRInputStream) is).getOldSUID();
        ObjectStreamClass[] local = desc.hierarchy();
        // next only moves forward, so the matching keeps the order of both hierarchies. For
        // example, with remote [A, C] and local [A, B, C], A matches index 0, then C matches index
        // 2, and B, skipped over, gets readObjectNoData.
        int next = 0;
        for (int r = 0; r < remote.length; r++) {
            String name = RepositoryId.unescape(ValueUtility.javaName(remote[r].id));
            ObjectStreamClass level = null;
            for (int k = next; k < local.length && level == null; k++) {
                if (local[k].getName().equals(name)) {
                    for (int j = next; j < k; j++)
                        local[j].invokeReadObjectNoData(obj);
                    level = local[k];
                    next = k + 1;
                }
            }
            // A sender class with no local match leaves level null. readMembers then still reads
            // its members to keep the stream in step, but stores none of them.
            if (level != null && remote[r].id.equals(RepositoryId.createForJavaType(level.forClass(), oldSUID)))
                readLevel(is, obj, level);
            else
                readMembers(is, obj, level, remote[r]);
        }
        for (int j = next; j < local.length; j++)
            local[j].invokeReadObjectNoData(obj);
    }

    private void readMembers(org.omg.CORBA_2_3.portable.InputStream is, Object obj, ObjectStreamClass level,
                             FullValueDescription d) {
        // Only custom classes carry the version octet and the flag; the members of a non-custom
        // class are always present.
        boolean defaultsSent = true;
        byte version = 1;
        if (d.is_custom) {
            version = readFormatVersion(is);
            defaultsSent = is.read_boolean();
        }
        if (defaultsSent) {
            ValueMember[] members = d.members;
            for (int i = 0; i < members.length; i++) {
                // Every member is read, even one with no local field or a different type, and such
                // values are discarded. For example, a remote int count read against a local long
                // count fails assignable on 'J', and the local field is left unset.
                Object v = readByTypeCode(is, members[i].type);
                ObjectStreamClass.FieldDesc f = level == null ? null : level.getField(members[i].name);
                if (f != null && assignable(f, v))
                    f.set(obj, v);
            }
        }
        if (d.is_custom)
            skipCustomData(is, version);
    }

    /**
     * Primitive codes need the exact wrapper because set casts to it; no widening is done.
     */
    private static boolean assignable(ObjectStreamClass.FieldDesc f, Object v) {
        switch (f.code) {
            case 'Z': return v instanceof Boolean;
            case 'B': return v instanceof Byte;
            case 'C': return v instanceof Character;
            case 'S': return v instanceof Short;
            case 'I': return v instanceof Integer;
            case 'J': return v instanceof Long;
            case 'F': return v instanceof Float;
            case 'D': return v instanceof Double;
            default: return v == null || f.type.isInstance(v);
        }
    }

    private Object readByTypeCode(org.omg.CORBA_2_3.portable.InputStream is, TypeCode tc) {
        // IDL char and wchar both become Character. Unsigned kinds go into the signed Java type of
        // the same width, so a ulong above 2147483647 reads as negative.
        switch (tc.kind().value()) {
            case TCKind._tk_boolean: return Boolean.valueOf(is.read_boolean());
            case TCKind._tk_octet: return Byte.valueOf(is.read_octet());
            case TCKind._tk_char: return Character.valueOf(is.read_char());
            case TCKind._tk_wchar: return Character.valueOf(is.read_wchar());
            case TCKind._tk_short:
            case TCKind._tk_ushort: return Short.valueOf(is.read_short());
            case TCKind._tk_long:
            case TCKind._tk_ulong: return Integer.valueOf(is.read_long());
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong: return Long.valueOf(is.read_longlong());
            case TCKind._tk_float: return Float.valueOf(is.read_float());
            case TCKind._tk_double: return Double.valueOf(is.read_double());
            // Only the type code is known, so these reads are untyped, and assignable does the
            // type check for object members.
            case TCKind._tk_any: return readObject(is, ValueUtility.KIND_ANY, Object.class);
            case TCKind._tk_objref: return is.read_Object();
            case TCKind._tk_abstract_interface: return is.read_abstract_interface();
            case TCKind._tk_value:
            case TCKind._tk_value_box: return is.read_value();
            default:
                throw new MARSHAL("Unsupported member type kind " + tc.kind().value(),
                                  MinorCodes.READ_OBJECT_EXCEPTION_2, CompletionStatus.COMPLETED_NO);
        }
    }

    // ---------------------------------------------------------------- adapters and validations

    void addValidation(ObjectInputValidation v, int priority) {
        // The priority is boxed together with the callback; entries wait until the outermost
        // readValue runs or drops them.
        if (validations == null)
            validations = new ArrayList<Object[]>();
        validations.add(new Object[] { v, Integer.valueOf(priority) });
    }

    /** Highest priority first, as ObjectInputStream does. */
    private void runValidations() throws InvalidObjectException {
        ArrayList<Object[]> list = validations;
        // The list is detached before running, so a callback that registers another validation
        // starts a new list instead of changing this one. The sort is stable, so equal priorities
        // run in registration order. An InvalidObjectException stops the rest and becomes MARSHAL
        // in readValue.
        validations = null;
        list.sort((a, b) -> ((Integer) b[1]).compareTo((Integer) a[1]));
        for (int i = 0; i < list.size(); i++)
            ((ObjectInputValidation) list.get(i)[0]).validateObject();
    }

    private IIOPObjectOutputStream outputStream(org.omg.CORBA_2_3.portable.OutputStream os, Object obj,
                                                ObjectStreamClass desc, byte version, boolean custom)
        throws IOException {
        // Only one spare is pooled, and taking it empties the slot, so a value written inside
        // another value's writeObject gets a new adapter rather than the one in use. release keeps
        // whichever adapter was released last.
        IIOPObjectOutputStream oos = spareOut;
        spareOut = null;
        if (oos == null)
            oos = new IIOPObjectOutputStream(this);
        oos.init(os, obj, desc, version, custom);
        return oos;
    }

    private void release(IIOPObjectOutputStream oos) {
        oos.clear();
        spareOut = oos;
    }

    private IIOPObjectInputStream inputStream(org.omg.CORBA_2_3.portable.InputStream is, Object obj,
                                              ObjectStreamClass desc, byte version, int mode, boolean defaultsSent)
        throws IOException {
        // This works like outputStream: a nested readObject gets a fresh adapter while the outer
        // one is in use.
        IIOPObjectInputStream ois = spareIn;
        spareIn = null;
        if (ois == null)
            ois = new IIOPObjectInputStream(this);
        ois.init(is, obj, desc, version, mode, defaultsSent);
        return ois;
    }

    private void release(IIOPObjectInputStream ois) {
        ois.clear();
        spareIn = ois;
    }
}
