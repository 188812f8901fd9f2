/*
 * Sorts Java types into the marshaling kinds of the Java-to-IDL mapping and builds TypeCodes and
 * value descriptions from them. kindOf caches each class's kind, and typeCode uses that kind
 * first. Primitives, anys, references and abstract interfaces get a TypeCode at once. Class,
 * arrays and IDL entities with helpers each get their own form. Any other class becomes a value
 * TypeCode built from its ObjectStreamClass, recursing into the superclass and each field. A map
 * of classes still being built is passed down the recursion, so a class that refers to itself gets
 * a recursive TypeCode instead of recursing forever. translate reuses members and createTypeCode
 * to build the full description that the code base hands out.
 */
package com.ibm.rmi.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.AttributeDescription;
import org.omg.CORBA.Initializer;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OperationDescription;
import org.omg.CORBA.PRIVATE_MEMBER;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.VM_CUSTOM;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ValueBase;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.RepositoryId;

/**
 * Java-to-IDL mapping helpers of the value handler: how a declared Java type is marshaled (any,
 * object reference, abstract interface, value), the TypeCode of a Java object or class, and the
 * FullValueDescription of a value class.
 */
public final class ValueUtility {

    /** Marshaling of a declared type: primitive. */
    static final int KIND_PRIMITIVE = 0;
    /** java.lang.Object, Serializable, Externalizable: an any. */
    static final int KIND_ANY = 1;
    /** Remote interfaces and CORBA object types: an object reference. */
    static final int KIND_OBJREF = 2;
    /** Abstract interfaces: boolean discriminator then a reference or a value. */
    static final int KIND_ABSTRACT = 3;
    /** Everything else: a value. */
    static final int KIND_VALUE = 4;

    /**
     * Caches the kind per Class, so the reflective method scan in isAbstractInterface is normally
     * done once per class rather than for every value marshaled.
     */
    private static final ClassValue<Integer> kinds = new ClassValue<Integer>() {
        protected Integer computeValue(Class<?> type) {
            return Integer.valueOf(computeKind(type));
        }
    };

    private ValueUtility() {
    }

    static int kindOf(Class<?> type) {
        return kinds.get(type).intValue();
    }

    /**
     * The order of checks decides overlaps: a CORBA object type is an object reference even when
     * it is also an interface, and the Remote check applies only to interfaces, so a class that
     * implements Remote falls through to KIND_VALUE.
     */
    private static int computeKind(Class<?> type) {
        if (type.isPrimitive())
            return KIND_PRIMITIVE;
        // Only these three exact types count as anys; an interface that extends Serializable goes
        // on to the interface checks.
        if (type == Object.class || type == Serializable.class || type == Externalizable.class)
            return KIND_ANY;
        if (org.omg.CORBA.Object.class.isAssignableFrom(type))
            return KIND_OBJREF;
        // Non-Remote interfaces that are IDL entities but not value types are abstract, as are
        // those passing isAbstractInterface; any other interface is marshaled as a value.
        if (type.isInterface()) {
            if (Remote.class.isAssignableFrom(type))
                return KIND_OBJREF;
            if ((IDLEntity.class.isAssignableFrom(type) && !ValueBase.class.isAssignableFrom(type))
                || isAbstractInterface(type))
                return KIND_ABSTRACT;
        }
        return KIND_VALUE;
    }

    /**
     * An interface that is not Remote and whose methods all throw RemoteException (or a
     * superclass of it) maps to an IDL abstract interface.
     */
    static boolean isAbstractInterface(Class<?> type) {
        // Remote interfaces are excluded here because they map to object references instead.
        if (!type.isInterface() || Remote.class.isAssignableFrom(type))
            return false;
        Method[] methods = type.getMethods();
        // An interface with no methods never enters the loop and returns true, so a plain marker
        // interface counts as abstract.
        for (int i = 0; i < methods.length; i++) {
            boolean match = false;
            Class<?>[] exceptions = methods[i].getExceptionTypes();
            for (int j = 0; j < exceptions.length && !match; j++) {
                Class<?> e = exceptions[j];
                // Only these exact four types match, RemoteException and its superclasses; a
                // method throwing only a subclass of RemoteException makes the interface not
                // abstract.
                match = e == RemoteException.class || e == IOException.class
                        || e == Exception.class || e == Throwable.class;
            }
            if (!match)
                return false;
        }
        return true;
    }

    /**
     * The TypeCode an any carries for the given (non-null, non-String) object: an object
     * reference, a value or a value box. The stream tells the repository id form of its partner.
     */
    public static TypeCode getTypeCode(ORB orb, Object obj, CDROutputStream out) {
        if (obj instanceof ObjectImpl) {
            String[] ids = ((ObjectImpl) obj)._ids();
            // The first repository id the object reports is used, or an empty id when it reports
            // none; the name is always empty.
            return new TypeCodeImpl(orb, TCKind._tk_objref, ids.length > 0 ? ids[0] : "", "");
        }
        if (obj instanceof org.omg.CORBA.Object)
            return new TypeCodeImpl(orb, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object");
        // A null stream, as from Util.writeAny, selects the current SUID form of repository ids.
        return createTypeCode(orb, obj.getClass(), out != null && out.getOldSUID());
    }

    /**
     * The TypeCode of a Java class under the Java-to-IDL mapping.
     */
    static TypeCode createTypeCode(ORB orb, Class<?> cl, boolean oldSUID) {
        // Each top-level call starts with an empty map of classes being built.
        return typeCode(orb, cl, oldSUID, new HashMap<Class<?>, String>());
    }

    /** open: value classes whose TypeCode is being built, for recursive references. */
    private static TypeCode typeCode(ORB orb, Class<?> cl, boolean oldSUID, Map<Class<?>, String> open) {
        if (cl.isPrimitive())
            return TypeCodeImpl.get_primitive_tc(primitiveKind(cl));
        if (cl == String.class)
            return CDROutputStream.boxStringTC;
        // Primitives are already handled above, so the kinds that need no recursion return here
        // before the recursion map is consulted.
        switch (kindOf(cl)) {
            case KIND_ANY:
                return TypeCodeImpl.get_primitive_tc(TCKind.tk_any);
            case KIND_OBJREF:
                return new TypeCodeImpl(orb, TCKind._tk_objref, RepositoryId.createForAnyType(cl), simpleName(cl));
            case KIND_ABSTRACT:
                return new TypeCodeImpl(orb, TCKind._tk_abstract_interface, RepositoryId.createForAnyType(cl),
                                        simpleName(cl));
            default:
        }
        // When cl is already being built further up the stack, a recursive TypeCode naming its id
        // is returned. Example: for a class Node with a field Node next, building Node records its
        // id, and the field's call lands here.
        String openId = open.get(cl);
        if (openId != null)
            return new TypeCodeImpl(orb, openId);
        // Class objects are marshaled as the ClassDesc value with two private boxed-string
        // members, codebase and repid.
        if (cl == Class.class) {
            ValueMember[] members = {
                new ValueMember("codebase", "", RepositoryId.kClassDescValueRepID, "1.0",
                                CDROutputStream.boxStringTC, null, PRIVATE_MEMBER.value),
                new ValueMember("repid", "", RepositoryId.kClassDescValueRepID, "1.0",
                                CDROutputStream.boxStringTC, null, PRIVATE_MEMBER.value) };
            return new TypeCodeImpl(orb, TCKind._tk_value, RepositoryId.kClassDescValueRepID, "ClassDesc",
                                    VM_NONE.value, TypeCodeImpl.get_primitive_tc(TCKind.tk_null), members);
        }
        // An array is a value box around an unbounded sequence (bound 0) of its component
        // TypeCode. Example: int[][] gives a box named seq2_long whose sequence holds the box of
        // int[], which is a sequence of long.
        if (cl.isArray()) {
            TypeCode content = new TypeCodeImpl(orb, TCKind._tk_sequence, 0,
                                                typeCode(orb, cl.getComponentType(), oldSUID, open));
            return new TypeCodeImpl(orb, TCKind._tk_value_box, RepositoryId.createSequenceRepID(cl, oldSUID),
                                    sequenceName(cl), content);
        }
        // An IDL entity uses the TypeCode from its helper: value types take it as is, and other
        // entities wrap it in a value box. Without a helper, the class falls through and is
        // described as a value.
        if (IDLEntity.class.isAssignableFrom(cl)) {
            TypeCode helperType = helperType(cl);
            if (helperType != null)
                return ValueBase.class.isAssignableFrom(cl) ? helperType
                    : new TypeCodeImpl(orb, TCKind._tk_value_box, RepositoryId.createForJavaType(cl),
                                       simpleName(cl), helperType);
        }
        String id = RepositoryId.createForJavaType(cl, oldSUID);
        // The id is recorded before recursing into the superclass and fields, so self-references
        // find it. The finally block removes it even on failure, so a later field of the same type
        // that is not nested inside it gets the full TypeCode again.
        open.put(cl, id);
        try {
            ObjectStreamClass desc = ObjectStreamClass.lookup(cl);
            ObjectStreamClass sup = desc.getSuperclass();
            TypeCode base = sup == null ? TypeCodeImpl.get_primitive_tc(TCKind.tk_null)
                                        : typeCode(orb, sup.forClass(), oldSUID, open);
            short modifier = desc.isCustomMarshaled() ? VM_CUSTOM.value : VM_NONE.value;
            return new TypeCodeImpl(orb, TCKind._tk_value, id, simpleName(cl), modifier, base,
                                    members(orb, desc, id, oldSUID, open));
        } finally {
            open.remove(cl);
        }
    }

    /**
     * Members follow the descriptor's field order. Primitive fields get an empty id, and every
     * member is marked as defined in the containing value's id.
     */
    private static ValueMember[] members(ORB orb, ObjectStreamClass desc, String definedIn, boolean oldSUID,
                                         Map<Class<?>, String> open) {
        ObjectStreamClass.FieldDesc[] fields = desc.getFields();
        ValueMember[] members = new ValueMember[fields.length];
        for (int i = 0; i < fields.length; i++) {
            ObjectStreamClass.FieldDesc f = fields[i];
            members[i] = new ValueMember(f.name, f.isPrimitive() ? "" : RepositoryId.createForAnyType(f.type),
                                         definedIn, "1.0", typeCode(orb, f.type, oldSUID, open), null,
                                         f.isPublic ? PUBLIC_MEMBER.value : PRIVATE_MEMBER.value);
        }
        return members;
    }

    /**
     * The full description of a value class, as the code base hands it out: its own members in
     * marshaling order, its base value and whether it writes custom data.
     */
    public static FullValueDescription translate(ORB orb, Class<?> cl, boolean oldSUID) {
        ObjectStreamClass desc = ObjectStreamClass.lookup(cl);
        String id = RepositoryId.createForJavaType(cl, oldSUID);
        ObjectStreamClass sup = desc.getSuperclass();
        ArrayList<String> interfaces = new ArrayList<String>();
        Class<?>[] ifaces = cl.getInterfaces();
        for (int i = 0; i < ifaces.length; i++) {
            // Serializable and Externalizable are left out of the list of supported interfaces.
            if (ifaces[i] != Serializable.class && ifaces[i] != Externalizable.class)
                interfaces.add(RepositoryId.createForAnyType(ifaces[i]));
        }
        // Custom data is flagged when the class has writeObject or is Externalizable. The base
        // value id is empty when the descriptor has no superclass.
        return new FullValueDescription(simpleName(cl), id, false,
                                        desc.hasWriteObject() || desc.isExternalizable(), "", "1.0",
                                        new OperationDescription[0], new AttributeDescription[0],
                                        members(orb, desc, id, oldSUID, new HashMap<Class<?>, String>()),
                                        new Initializer[0], interfaces.toArray(new String[interfaces.size()]),
                                        new String[0], false,
                                        sup == null ? "" : RepositoryId.createForJavaType(sup.forClass(), oldSUID),
                                        createTypeCode(orb, cl, oldSUID));
    }

    /**
     * The Java class name inside an RMI repository id ("RMI:name:hash:suid"), or the id itself.
     */
    static String javaName(String repId) {
        if (!repId.startsWith("RMI:"))
            return repId;
        // The search starts after the "RMI:" prefix. Example: "RMI:a.B:12:34" gives "a.B",
        // "RMI:a.B" with no second colon gives "a.B", and an "IDL:" id comes back unchanged.
        int end = repId.indexOf(':', 4);
        return end < 0 ? repId.substring(4) : repId.substring(4, end);
    }

    private static TypeCode helperType(Class<?> cl) {
        try {
            // The helper is found by the name-plus-"Helper" convention through the class's own
            // loader, and its static type() is invoked. Any failure, such as no such class or
            // method, yields null.
            Class<?> helper = Class.forName(cl.getName() + "Helper", true, cl.getClassLoader());
            return (TypeCode) helper.getMethod("type").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static TCKind primitiveKind(Class<?> cl) {
        // Java-to-IDL mapping: byte is octet, char is wchar, int is long and long is longlong.
        // Anything else, such as void, gives tk_void.
        if (cl == boolean.class) return TCKind.tk_boolean;
        if (cl == byte.class) return TCKind.tk_octet;
        if (cl == char.class) return TCKind.tk_wchar;
        if (cl == short.class) return TCKind.tk_short;
        if (cl == int.class) return TCKind.tk_long;
        if (cl == long.class) return TCKind.tk_longlong;
        if (cl == float.class) return TCKind.tk_float;
        if (cl == double.class) return TCKind.tk_double;
        return TCKind.tk_void;
    }

    /** IDL name of a boxed sequence, e.g. seq2_long for int[][]. */
    private static String sequenceName(Class<?> cl) {
        int dims = 0;
        while (cl.isArray()) {
            dims++;
            cl = cl.getComponentType();
        }
        // Other primitives keep their Java names (boolean, short, float, double), and reference
        // elements use simpleName. Example: String[] gives seq1_String.
        String element = cl == int.class ? "long" : cl == long.class ? "long_long"
                         : cl == byte.class ? "octet" : cl == char.class ? "wchar"
                         : cl.isPrimitive() ? cl.getName() : simpleName(cl);
        return "seq" + dims + "_" + element;
    }

    private static String simpleName(Class<?> cl) {
        String name = cl.getName();
        // Only the package is stripped, so a nested class keeps its binary name, such as
        // Outer$Inner.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
