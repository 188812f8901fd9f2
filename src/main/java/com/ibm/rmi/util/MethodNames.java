/*
 * Builds the IDL operation name of every public method of a remote interface and keeps a table
 * from each name back to its Method. The Mapper constructor does all the work in passes over the
 * methods, sorted into a fixed order: it gives each method a base name (an attribute name, or else
 * its own name made a legal IDL identifier). It then appends the mangled parameter types to
 * non-attribute names that occur more than once. Last, it appends upper-case positions to names
 * that collide ignoring case. The static helpers hold the identifier, property and type-name rules
 * these passes share.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.IDLMapper;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * IDL operation names of the methods of a remote interface, by the Java-to-IDL mapping rules:
 * property accessors become _get_/_set_ attribute operations; names colliding with IDL keywords
 * get a leading underscore, names starting with an underscore a leading J, characters illegal in
 * IDL become U and 4 hex digits; overloaded names get "__" and the mangled parameter types; names
 * differing only in case get "_" and the index of each upper-case letter.
 */
public final class MethodNames
{
    /**
     * Compared with equalsIgnoreCase in idlIdentifier, so "Object" collides with "object" and
     * becomes "_Object".
     */
    private static final String[] IDL_KEYWORDS = { "abstract", "any", "attribute", "boolean", "case", "char",
        "const", "context", "custom", "default", "double", "enum", "exception", "factory", "false", "fixed",
        "float", "in", "inout", "interface", "local", "long", "module", "native", "object", "octet", "oneway",
        "out", "private", "public", "raises", "readonly", "sequence", "short", "string", "struct", "supports",
        "switch", "true", "truncatable", "typedef", "union", "unsigned", "valuebase", "valuetype", "void",
        "wchar", "wstring" };

    private MethodNames()
    {
    }

    /** The mapper for the methods of a remote interface. */
    public static IDLMapper createMapper(Class remoteInterface)
    {
        // Each call builds a new Mapper and repeats all the naming passes.
        return new Mapper(remoteInterface);
    }

    /** Method to IDL name and back, for one interface. */
    public static final class Mapper implements IDLMapper
    {
        /**
         * Final IDL name to method, filled only at the end of the constructor.
         */
        private final Map nameToMethod = new HashMap();

        Mapper(Class remoteInterface)
        {
            Method[] methods = remoteInterface.getMethods();
            // getMethods returns methods in no set order, so sorting by their full signature
            // strings keeps the passes and any name collision handling the same from run to run.
            Arrays.sort(methods, new Comparator() {
                public int compare(Object a, Object b)
                {
                    return ((Method) a).toString().compareTo(((Method) b).toString());
                }
            });
            // base names: attributes or plain names
            String[] names = new String[methods.length];
            // Attribute names go first in their own pass, because a setter is only an attribute
            // when a matching getter exists among all the methods.
            for (int i = 0; i < methods.length; i++)
                names[i] = attributeName(methods[i], methods);
            for (int i = 0; i < methods.length; i++)
            {
                if (names[i] == null)
                    names[i] = idlIdentifier(methods[i].getName());
            }
            // overloads
            Map counts = new HashMap();
            // Counts how many methods share each base name, so an overload is seen even when it
            // comes later in the array.
            for (int i = 0; i < names.length; i++)
                counts.put(names[i], Integer.valueOf(count(counts, names[i]) + 1));
            for (int i = 0; i < names.length; i++)
            {
                // Attribute names are never mangled, even when shared. Example: foo(int) and
                // foo(String) become foo__long and foo__CORBA_WStringValue, and a no-argument foo
                // becomes "foo__".
                if (count(counts, names[i]) > 1 && !names[i].startsWith("_get_") && !names[i].startsWith("_set_"))
                    names[i] = names[i] + "__" + mangle(methods[i].getParameterTypes());
            }
            // names differing only in case
            Map lower = new HashMap();
            for (int i = 0; i < names.length; i++)
            {
                String key = names[i].toLowerCase(Locale.ENGLISH);
                List same = (List) lower.get(key);
                if (same == null)
                    lower.put(key, same = new ArrayList());
                // Equal names are kept once, so only different spellings of the same lower-case
                // name, such as fooBar and foobar, count as a case collision.
                if (!same.contains(names[i]))
                    same.add(names[i]);
            }
            for (int i = 0; i < names.length; i++)
            {
                // Every name in a colliding group gets the suffix, including a name with no
                // upper-case letters, which ends up with a bare "_".
                if (((List) lower.get(names[i].toLowerCase(Locale.ENGLISH))).size() > 1)
                    names[i] = caseSuffix(names[i]);
                nameToMethod.put(names[i], methods[i]);
            }
        }

        private static int count(Map counts, String name)
        {
            Integer n = (Integer) counts.get(name);
            return n == null ? 0 : n.intValue();
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer("IDLMapper[");
            for (Iterator i = nameToMethod.keySet().iterator(); i.hasNext();)
                sb.append(i.next()).append(i.hasNext() ? ", " : "");
            return sb.append(']').toString();
        }
    }

    /**
     * _get_x for a getter (getX with a result, or isX returning boolean), _set_x for a setter
     * with a matching getter; null for other methods. Accessors throw no checked exception other
     * than RemoteException.
     */
    private static String attributeName(Method m, Method[] all)
    {
        String name = m.getName();
        Class[] params = m.getParameterTypes();
        if (params.length == 0 && onlyRemoteExceptions(m))
        {
            // Example: getObject gives property "object", which idlIdentifier turns into
            // "_object", so the name is "_get__object".
            if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class)
                return "_get_" + propertyName(name.substring(3));
            if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class)
                return "_get_" + propertyName(name.substring(2));
        }
        if (params.length == 1 && name.startsWith("set") && name.length() > 3 && m.getReturnType() == void.class
                && onlyRemoteExceptions(m))
        {
            String property = name.substring(3);
            for (int i = 0; i < all.length; i++)
            {
                Method g = all[i];
                // The getter's result must be exactly the setter's parameter type, and the isX
                // form only pairs with a boolean setter.
                if (g.getParameterTypes().length == 0 && g.getReturnType() == params[0] && onlyRemoteExceptions(g)
                        && (g.getName().equals("get" + property)
                                || (params[0] == boolean.class && g.getName().equals("is" + property))))
                    return "_set_" + propertyName(property);
            }
        }
        return null;
    }

    private static boolean onlyRemoteExceptions(Method m)
    {
        Class[] exceptions = m.getExceptionTypes();
        for (int i = 0; i < exceptions.length; i++)
        {
            // Unchecked exceptions (RuntimeException, Error and their subclasses) do not stop a
            // method from being an accessor.
            if (!RemoteException.class.isAssignableFrom(exceptions[i])
                    && !RuntimeException.class.isAssignableFrom(exceptions[i])
                    && !Error.class.isAssignableFrom(exceptions[i]))
                return false;
        }
        return true;
    }

    /** JavaBeans rule: the first letter lower case unless the first two are upper case. */
    private static String propertyName(String s)
    {
        // Example: "URL" stays "URL", while "Name" becomes "name".
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1)))
            return idlIdentifier(s);
        return idlIdentifier(Character.toLowerCase(s.charAt(0)) + s.substring(1));
    }

    /** A Java identifier as an IDL identifier. */
    static String idlIdentifier(String name)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')
            {
                sb.append(c);
            }
            else
            {
                // A char is at most 0xFFFF, so hex has one to four digits and the padding
                // substring is never negative. Example: '$' becomes U0024.
                String hex = Integer.toHexString(c).toUpperCase(Locale.ENGLISH);
                sb.append('U').append("0000".substring(hex.length())).append(hex);
            }
        }
        String result = sb.toString();
        // The underscore rule is checked first and returns at once, so a name never gets both a J
        // and a keyword underscore.
        if (result.startsWith("_"))
            return "J" + result;
        for (int i = 0; i < IDL_KEYWORDS.length; i++)
        {
            if (IDL_KEYWORDS[i].equalsIgnoreCase(result))
                return "_" + result;
        }
        return result;
    }

    private static String caseSuffix(String name)
    {
        // Example: fooBar gives fooBar_3, and FooBar gives FooBar_0_3, counting from zero.
        StringBuffer sb = new StringBuffer(name).append('_');
        String sep = "";
        for (int i = 0; i < name.length(); i++)
        {
            if (Character.isUpperCase(name.charAt(i)))
            {
                sb.append(sep).append(i);
                sep = "_";
            }
        }
        return sb.toString();
    }

    /**
     * Parameter types as in overloaded names: their IDL names, "::" as "_", joined by "__"; an
     * inner class Outer$Inner is Outer__Inner.
     */
    private static String mangle(Class[] types)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < types.length; i++)
        {
            if (i > 0)
                sb.append("__");
            sb.append(idlTypeName(types[i]));
        }
        return sb.toString();
    }

    private static String idlTypeName(Class type)
    {
        if (type.isArray())
        {
            // Example: int[][] has element int, dims 2, and type name "long", so it maps to
            // org_omg_boxedRMI_seq2_long.
            int dims = 0;
            Class element = type;
            while (element.isArray())
            {
                element = element.getComponentType();
                dims++;
            }
            String name = idlTypeName(element);
            int last = name.lastIndexOf('_');
            // Splits the element's IDL name at its last underscore into module and simple name.
            // Example: String[] gives module "_CORBA" and simple name "WStringValue". Primitive
            // names are never split, so long[] keeps "long_long" whole.
            String module = element.isPrimitive() || last < 0 ? "" : "_" + name.substring(0, last);
            String simple = element.isPrimitive() || last < 0 ? name : name.substring(last + 1);
            return "org_omg_boxedRMI" + module + "_seq" + dims + "_" + simple;
        }
        if (type.isPrimitive())
        {
            if (type == boolean.class) return "boolean";
            if (type == char.class) return "wchar";
            if (type == byte.class) return "octet";
            if (type == short.class) return "short";
            if (type == int.class) return "long";
            if (type == long.class) return "long_long";
            if (type == float.class) return "float";
            return "double";
        }
        // These types map to fixed IDL names instead of their qualified Java names.
        if (type == String.class)
            return "CORBA_WStringValue";
        if (type == Class.class)
            return "javax_rmi_CORBA_ClassDesc";
        if (type == org.omg.CORBA.Object.class)
            return "Object";
        return qualified(type.getName());
    }

    private static String qualified(String className)
    {
        StringBuffer sb = new StringBuffer();
        String[] parts = className.split("\\.");
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
                sb.append('_');
            // "$" is replaced before idlIdentifier, which would otherwise escape it as U0024.
            // Example: java.util.Map$Entry becomes java_util_Map__Entry.
            sb.append(idlIdentifier(parts[i].replace("$", "__")));
        }
        return sb.toString();
    }
}
