package com.ibm.rmi.util;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.TypeCodeImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClassLoader;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableServer.Servant;

/**
 * Helpers shared by the ORB's streams, adapters and requests.
 */
public final class Utility {
    private static final String CLASS = Utility.class.getName();

    public static final String LINE_SEP = System.getProperty("line.separator");

    private static final String SYSEX_PREFIX = "IDL:omg.org/CORBA/";
    private static final String SYSEX_PACKAGE = "org.omg.CORBA.";

    /** Object references handed out for exported ties, by tie. */
    private static final Map tieToStub = Collections.synchronizedMap(new WeakHashMap());

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Utility() {
    }

    // ------------------------------------------------------------ system exceptions

    /**
     * The repository id of a system exception: that of its nearest class in org.omg.CORBA, UNKNOWN
     * for one outside the standard exceptions.
     */
    public static String systemExceptionId(SystemException ex) {
        Class c = ex.getClass();
        // Climbs to the nearest class directly in org.omg.CORBA, stopping at a direct subclass of
        // SystemException. A subclass of MARSHAL elsewhere gives "IDL:omg.org/CORBA/MARSHAL:1.0";
        // a class that extends SystemException directly from another package gives UNKNOWN.
        while (!isStandard(c) && c.getSuperclass() != SystemException.class)
            c = c.getSuperclass();
        String name = isStandard(c) ? c.getName().substring(SYSEX_PACKAGE.length()) : "UNKNOWN";
        return SYSEX_PREFIX + name + ":1.0";
    }

    private static boolean isStandard(Class c) {
        // Only classes directly in the package count, so org.omg.CORBA.portable classes do not.
        return c.getName().startsWith(SYSEX_PACKAGE) && c.getName().indexOf('.', SYSEX_PACKAGE.length()) < 0;
    }

    /** Writes a system exception as GIOP does: repository id, minor code, completion status. */
    public static void writeSystemException(SystemException ex, OutputStream out) {
        out.write_string(systemExceptionId(ex));
        out.write_ulong(ex.minor);
        out.write_ulong(ex.completed.value());
    }

    /**
     * Reads a system exception written by writeSystemException. An id that names no CORBA
     * system exception gives UNKNOWN with the minor code and completion status read.
     */
    public static SystemException readSystemException(InputStream in) {
        String id = in.read_string();
        // All three fields are read before the id is resolved, so the stream is past the exception
        // whatever the id names.
        int minor = in.read_ulong();
        CompletionStatus completed;
        try {
            // A completion value outside 0 to 2 becomes COMPLETED_MAYBE instead of failing the
            // read.
            completed = CompletionStatus.from_int(in.read_ulong());
        } catch (BAD_PARAM e) {
            completed = CompletionStatus.COMPLETED_MAYBE;
        }
        Class c = systemExceptionClass(id);
        if (c == null) {
            if (ORBRas.isTrcLogging)
                Trc.info("unknown system exception id " + id, CLASS, "readSystemException:98");
            return new UNKNOWN(id, minor, completed);
        }
        try {
            Constructor ctor = c.getConstructor(new Class[] { String.class, int.class, CompletionStatus.class });
            // The message is empty because only the id, minor code and completion status travel on
            // the wire.
            return (SystemException) ctor.newInstance(new Object[] { "", Integer.valueOf(minor), completed });
        } catch (Exception e) {
            INTERNAL internal = new INTERNAL("Cannot create system exception " + id,
                    MinorCodes.BAD_SYSTEMEXCEPTION, CompletionStatus.COMPLETED_MAYBE);
            internal.initCause(e);
            throw internal;
        }
    }

    /** True if the repository id names a CORBA system exception. */
    public static boolean isSystemException(String repId) {
        return systemExceptionClass(repId) != null;
    }

    private static Class systemExceptionClass(String repId) {
        if (repId == null || !repId.startsWith(SYSEX_PREFIX))
            return null;
        // The last colon starts the version. "IDL:omg.org/CORBA/MARSHAL:1.0" gives
        // org.omg.CORBA.MARSHAL; "IDL:omg.org/CORBA/:1.0" has no name and gives null.
        int end = repId.lastIndexOf(':');
        if (end <= SYSEX_PREFIX.length())
            return null;
        try {
            Class c = Class.forName(SYSEX_PACKAGE + repId.substring(SYSEX_PREFIX.length(), end));
            // An id naming some other class in the package, such as Any, is not a system
            // exception.
            return SystemException.class.isAssignableFrom(c) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The TypeCode of a system exception: tk_except with members minor and completed. */
    public static TypeCode typeSystemException(SystemException ex) {
        String id = systemExceptionId(ex);
        // The short name between the prefix and the version, e.g. "MARSHAL".
        String name = id.substring(SYSEX_PREFIX.length(), id.lastIndexOf(':'));
        TypeCode completionTC = new TypeCodeImpl(null, TCKind._tk_enum, "IDL:omg.org/CORBA/CompletionStatus:1.0",
                "CompletionStatus", new String[] { "COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE" });
        // Members in the same order writeSystemException writes them: minor, then completed.
        StructMember[] members = {
            new StructMember("minor", TypeCodeImpl.get_primitive_tc(TCKind._tk_ulong), null),
            new StructMember("completed", completionTC, null) };
        return new TypeCodeImpl(null, TCKind._tk_except, id, name, members);
    }

    // ------------------------------------------------------------ class loading

    /**
     * Loads a class by name: through the given loader, the thread context loader, this class's
     * loader, and last from the codebase.
     */
    public static Class loadClass(String className, String codebase, ClassLoader loader)
            throws ClassNotFoundException {
        // Primitive names come first because Class.forName cannot load "int" and the like.
        Class c = primitiveClass(className);
        if (c != null)
            return c;
        if (loader != null) {
            try {
                return Class.forName(className, false, loader);
            } catch (ClassNotFoundException e) {
                // try the other loaders
            }
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The context loader is skipped when it is the loader that already failed.
        if (context != null && context != loader) {
            try {
                return Class.forName(className, false, context);
            } catch (ClassNotFoundException e) {
                // try the other loaders
            }
        }
        try {
            return Class.forName(className, false, Utility.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // With no codebase the failure from this class's loader is the one thrown.
            if (codebase == null)
                throw e;
        }
        try {
            // The given loader, possibly null, is passed on to RMIClassLoader; a malformed
            // codebase is reported as ClassNotFoundException.
            return RMIClassLoader.loadClass(codebase, className, loader);
        } catch (java.net.MalformedURLException e) {
            throw new ClassNotFoundException(className + " (codebase " + codebase + ")", e);
        }
    }

    /**
     * Loads a class that goes with relatedType (its helper, factory or stub): through the loader of
     * relatedType first, then as loadClass.
     */
    public static Class loadClassForClass(String className, String codebase, ClassLoader loader, Class relatedType,
            ClassLoader relatedTypeLoader) throws ClassNotFoundException {
        // The related type's loader is tried first only when it differs from the given loader,
        // which loadClass tries anyway.
        if (relatedType != null && relatedTypeLoader != null && relatedTypeLoader != loader) {
            try {
                return Class.forName(className, false, relatedTypeLoader);
            } catch (ClassNotFoundException e) {
                // fall back to the general search
            }
        }
        // Without a given loader the related type's loader is used for the general search.
        return loadClass(className, codebase, loader != null ? loader : relatedTypeLoader);
    }

    private static Class primitiveClass(String name) {
        // "boolean" is the longest primitive name at 7 characters, so longer names or names with a
        // dot are rejected without a search.
        if (name.indexOf('.') >= 0 || name.length() > 7)
            return null;
        Class[] p = { boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class,
                double.class, void.class };
        for (int i = 0; i < p.length; i++)
            if (p[i].getName().equals(name))
                return p[i];
        return null;
    }

    // ------------------------------------------------------------ value helpers and factories

    /**
     * The helper of an IDL value or boxed value type, found by class or repository id. A helper
     * that is not a BoxedValueHelper (the helper of a valuetype) is called through its static
     * read, write and id methods.
     */
    public static BoxedValueHelper getHelper(Class clazz, String codebase, String repId) {
        // Without a class the type name comes from the repository id.
        String typeName = clazz != null ? clazz.getName() : RepositoryId.cache.getId(repId).getClassName();
        if (typeName == null)
            throw new MARSHAL("No helper for repository id " + repId, MinorCodes.UNSPECIFIED_MARSHAL_21,
                    CompletionStatus.COMPLETED_MAYBE);
        String helperName = typeName + "Helper";
        try {
            ClassLoader loader = clazz == null ? null : clazz.getClassLoader();
            Class helperClass = loadClassForClass(helperName, codebase, loader, clazz, loader);
            // A BoxedValueHelper needs a public no-argument constructor; any failure here,
            // including a missing static method, is reported as MARSHAL.
            if (BoxedValueHelper.class.isAssignableFrom(helperClass))
                return (BoxedValueHelper) helperClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
            return new StaticHelper(helperClass);
        } catch (Exception e) {
            MARSHAL m = new MARSHAL("Cannot get helper " + helperName + ": " + e, MinorCodes.UNSPECIFIED_MARSHAL_21,
                    CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    /** A valuetype helper's static read/write/id seen as a BoxedValueHelper. */
    private static final class StaticHelper implements BoxedValueHelper {
        private final Method read;
        private final Method write;
        private final Method id;

        StaticHelper(Class helperClass) throws NoSuchMethodException {
            read = helperClass.getMethod("read", new Class[] { InputStream.class });
            id = helperClass.getMethod("id", new Class[0]);
            Method w = null;
            // write is matched by name and first parameter only, because its second parameter is
            // the value type, which is not known here. If several match, the last one listed is
            // used.
            Method[] methods = helperClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Class[] params = methods[i].getParameterTypes();
                if (methods[i].getName().equals("write") && params.length == 2 && params[0] == OutputStream.class)
                    w = methods[i];
            }
            if (w == null)
                throw new NoSuchMethodException(helperClass.getName() + ".write");
            write = w;
        }

        public java.io.Serializable read_value(InputStream is) {
            return (java.io.Serializable) call(read, new Object[] { is });
        }

        public void write_value(OutputStream os, java.io.Serializable value) {
            call(write, new Object[] { os, value });
        }

        public String get_id() {
            return (String) call(id, new Object[0]);
        }

        private static Object call(Method m, Object[] args) {
            try {
                // Static methods, so there is no target object.
                return m.invoke(null, args);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                // Unchecked exceptions and errors from the helper pass through unchanged; checked
                // ones become MARSHAL with the original as cause.
                if (t instanceof RuntimeException)
                    throw (RuntimeException) t;
                if (t instanceof Error)
                    throw (Error) t;
                MARSHAL m2 = new MARSHAL(t.toString(), MinorCodes.UNSPECIFIED_MARSHAL_21,
                        CompletionStatus.COMPLETED_MAYBE);
                m2.initCause(t);
                throw m2;
            } catch (IllegalAccessException e) {
                MARSHAL m2 = new MARSHAL(e.toString(), MinorCodes.UNSPECIFIED_MARSHAL_21,
                        CompletionStatus.COMPLETED_MAYBE);
                m2.initCause(e);
                throw m2;
            }
        }
    }

    /**
     * The value factory for a repository id: the one registered with the ORB, else the
     * DefaultFactory class of the value type.
     */
    public static ValueFactory getFactory(Class clazz, String codebase, ORB orb, String repId) {
        // A factory registered with the ORB wins; a system exception from the lookup counts as
        // none registered.
        if (orb instanceof org.omg.CORBA_2_3.ORB && repId != null) {
            try {
                ValueFactory registered = ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(repId);
                if (registered != null)
                    return registered;
            } catch (SystemException e) {
                // none registered: use the default factory
            }
        }
        String typeName = clazz != null ? clazz.getName()
                : repId == null ? null : RepositoryId.cache.getId(repId).getClassName();
        // Built before the null check so the message in the catch can name it.
        String factoryName = typeName + "DefaultFactory";
        try {
            if (typeName == null)
                throw new ClassNotFoundException("no type for repository id " + repId);
            ClassLoader loader = clazz == null ? null : clazz.getClassLoader();
            Class factoryClass = loadClassForClass(factoryName, codebase, loader, clazz, loader);
            // Needs a public no-argument constructor; every failure, including a null type name,
            // is reported as UNABLE_TO_LOCATE_VALUE_FACTORY.
            return (ValueFactory) factoryClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            MARSHAL m = new MARSHAL("Unable to locate value factory " + factoryName + " for " + repId,
                    MinorCodes.UNABLE_TO_LOCATE_VALUE_FACTORY, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    // ------------------------------------------------------------ java.lang.Class values

    /** Writes the body of a ClassDesc value: codebase, then repository id, both as values. */
    public static void writeClassValue(org.omg.CORBA_2_3.portable.OutputStream out, Class clz) {
        // The annotation may be null, which is then written as a null value.
        out.write_value(RMIClassLoader.getClassAnnotation(clz), String.class);
        out.write_value(RepositoryId.createForAnyType(clz), String.class);
    }

    /** Reads the body of a ClassDesc value and loads the class it names. */
    public static Class readClassValue(org.omg.CORBA_2_3.portable.InputStream in) {
        String codebase = (String) in.read_value(String.class);
        String repId = (String) in.read_value(String.class);
        // Only the IBM CDR stream carries a class loader; other streams resolve with none.
        ClassLoader loader = in instanceof com.ibm.CORBA.iiop.CDRInputStream
                ? ((com.ibm.CORBA.iiop.CDRInputStream) in).getClassLoader() : null;
        try {
            return RepositoryId.cache.getId(repId).getClassFromType(codebase, loader);
        } catch (ClassNotFoundException e) {
            MARSHAL m = new MARSHAL("Cannot load class for " + repId, MinorCodes.UNSPECIFIED_MARSHAL_21,
                    CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    // ------------------------------------------------------------ stubs and ties

    /**
     * The stub class for a repository id: _Name_Stub (RMI-IIOP, also under org.omg.stub) or
     * _NameStub (IDL) beside the interface the id names.
     */
    public static Class loadStubClass(String repId, String codebase, Class expectedType, ClassLoader loader)
            throws ClassNotFoundException {
        RepositoryId id = RepositoryId.cache.getId(repId);
        String name = id.getClassName();
        if (name == null || name.length() == 0)
            throw new ClassNotFoundException("No stub class for repository id " + repId);
        int dot = name.lastIndexOf('.');
        // For "a.b.Foo": RMI stub "a.b._Foo_Stub", IDL stub "a.b._FooStub"; RMI types also try
        // "org.omg.stub.a.b._Foo_Stub".
        String pkg = dot < 0 ? "" : name.substring(0, dot + 1);
        String simple = name.substring(dot + 1);
        String rmiStub = pkg + "_" + simple + "_Stub";
        String idlStub = pkg + "_" + simple + "Stub";
        String[] names = id.isIDLType() ? new String[] { idlStub, rmiStub }
                : new String[] { rmiStub, "org.omg.stub." + rmiStub };
        ClassLoader expectedLoader = expectedType == null ? null : expectedType.getClassLoader();
        ClassNotFoundException last = null;
        for (int i = 0; i < names.length; i++) {
            try {
                return loadClassForClass(names[i], codebase, loader, expectedType, expectedLoader);
            } catch (ClassNotFoundException e) {
                last = e;
            }
        }
        // names always has two entries, so last holds the failure of the final name tried.
        throw last;
    }

    /**
     * A stub for a local object (a tie or a connected servant object) sharing its delegate: of
     * stubClass, or of the stub class found for its most derived type id that loads (only the
     * first id if onlyMostDerived). Null if none.
     */
    public static org.omg.CORBA.Object loadStub(Object obj, Class stubClass, Class hint,
            String codebase, boolean onlyMostDerived) {
        try {
            ObjectImpl ref;
            if (obj instanceof Tie)
                ref = (ObjectImpl) ((Tie) obj).thisObject();
            else if (obj instanceof ObjectImpl)
                ref = (ObjectImpl) obj;
            else
                return null;
            Delegate delegate = ref._get_delegate();
            Class cls = stubClass;
            if (cls == null) {
                String[] ids = ref._ids();
                ClassLoader loader = hint != null ? hint.getClassLoader() : obj.getClass().getClassLoader();
                // Ids are tried in the order _ids returns them until one yields a stub class.
                for (int i = 0; i < ids.length && cls == null; i++) {
                    try {
                        cls = loadStubClass(ids[i], codebase, hint, loader);
                    } catch (ClassNotFoundException e) {
                        if (onlyMostDerived)
                            break;
                    }
                }
            }
            if (cls == null)
                return null;
            ObjectImpl stub = (ObjectImpl) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
            // The stub shares the object's delegate, so calls through it reach the same object.
            stub._set_delegate(delegate);
            return stub;
        } catch (Exception e) {
            if (ORBRas.isTrcLogging)
                Trc.info(e, CLASS, "loadStub:398");
            return null;
        }
    }

    /**
     * Prepares an object for marshalling into a stream of the ORB: an unconnected stub is connected
     * to it; an exported RMI implementation is replaced by the object reference of its tie (a typed
     * stub if convertToStub); anything else is returned as is.
     */
    public static Object autoConnect(Object obj, ORB orb, boolean convertToStub) {
        if (obj == null)
            return null;
        if (obj instanceof ObjectImpl) {
            // ObjectImpl throws BAD_OPERATION when no delegate is set, that is, when the object is
            // not connected.
            try {
                ((ObjectImpl) obj)._get_delegate();
            } catch (BAD_OPERATION notConnected) {
                if (obj instanceof Stub) {
                    try {
                        ((Stub) obj).connect(orb);
                    } catch (RemoteException e) {
                        MARSHAL m = new MARSHAL(obj.getClass().getName() + " cannot be connected",
                                MinorCodes.UNSPECIFIED_MARSHAL_21, CompletionStatus.COMPLETED_MAYBE);
                        m.initCause(e);
                        throw m;
                    }
                } else {
                    orb.connect((ObjectImpl) obj);
                }
            }
            return obj;
        }
        if (obj instanceof Remote) {
            Tie tie = Util.getTie((Remote) obj);
            if (tie == null)
                throw new MARSHAL(obj.getClass().getName() + " is a Remote object not exported to IIOP",
                        MinorCodes.UNSPECIFIED_MARSHAL_21, CompletionStatus.COMPLETED_MAYBE);
            try {
                // Sets the ORB only when the tie has none, so a tie already bound keeps its own
                // ORB.
                tie.orb();
            } catch (SystemException notSet) {
                tie.orb(orb);
            }
            Object ref = tieToStub.get(tie);
            // A cached reference is reused, except that one which is not a Stub is replaced when a
            // typed stub is asked for; the new one then replaces the cache entry.
            if (ref == null || (convertToStub && !(ref instanceof Stub))) {
                if (convertToStub) {
                    // Only the most derived id is tried.
                    ref = loadStub(tie, null, null, null, true);
                    if (ref == null)
                        throw new MARSHAL("No stub for " + obj.getClass().getName(), MinorCodes.UNSPECIFIED_MARSHAL_21,
                                CompletionStatus.COMPLETED_MAYBE);
                } else if (tie instanceof Servant) {
                    ref = ((Servant) tie)._this_object(orb);
                } else {
                    ref = tie.thisObject();
                }
                tieToStub.put(tie, ref);
            }
            return ref;
        }
        return obj;
    }

    /** Forgets the object reference handed out for a tie (or servant) being deactivated. */
    public static void purgeStubForTie(Object tie) {
        if (tie != null)
            tieToStub.remove(tie);
    }

    /** An object that is neither a CORBA object nor serializable was given as abstract interface. */
    public static void throwNotSerializableForCorba(String className) {
        throw new BAD_PARAM(className + " is neither a CORBA object nor serializable",
                MinorCodes.INCORRECT_TYPE_FOR_ABSTRACT_INTERFACE, CompletionStatus.COMPLETED_MAYBE);
    }

    // ------------------------------------------------------------ bytes

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return "null";
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension from the shift: byte -1 gives "ff".
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /** Big-endian int at index. */
    public static int bytesToInt(byte[] b, int index) {
        // Masking with 0xff keeps negative bytes from spreading sign bits. Bytes 00 00 01 02 give
        // 258. Four bytes from index must exist.
        return ((b[index] & 0xff) << 24) | ((b[index + 1] & 0xff) << 16) | ((b[index + 2] & 0xff) << 8)
                | (b[index + 3] & 0xff);
    }

    public static void intToBytes(int value, byte[] b, int index) {
        // Unsigned shifts; each cast keeps the low 8 bits, so 258 is stored as 00 00 01 02.
        b[index] = (byte) (value >>> 24);
        b[index + 1] = (byte) (value >>> 16);
        b[index + 2] = (byte) (value >>> 8);
        b[index + 3] = (byte) value;
    }

    /** Big-endian short at index. */
    public static short bytesToShort(byte[] b, int index) {
        // The cast restores the sign: bytes ff fe give -2.
        return (short) (((b[index] & 0xff) << 8) | (b[index + 1] & 0xff));
    }

    public static void shortToBytes(short value, byte[] b, int index) {
        b[index] = (byte) (value >>> 8);
        b[index + 1] = (byte) value;
    }
}
