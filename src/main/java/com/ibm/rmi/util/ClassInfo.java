package com.ibm.rmi.util;

/**
 * A class found for a type (stub class for an interface and type id), with the context it was
 * found in: expected class, codebase, type id and class loader. Entries for the same key are
 * chained through next().
 */
public class ClassInfo
{
    private final Class actualClass;
    private final Class expectedClass;
    private final String codebase;
    private final String typeId;
    private final ClassLoader loader;
    /**
     * Volatile, so a link set by one thread is seen by threads walking the chain without a lock.
     */
    private volatile ClassInfo next;

    public ClassInfo(Class actualClass, Class expectedClass, String codebase, String typeId, ClassLoader loader)
    {
        this.actualClass = actualClass;
        this.expectedClass = expectedClass;
        this.codebase = codebase;
        this.typeId = typeId;
        this.loader = loader;
    }

    public Class getActualClass()
    {
        return actualClass;
    }

    /** True if this entry was found in the same context. */
    public boolean matches(Class expected, String codebase, String typeId, ClassLoader loader)
    {
        // Class and loader are compared by identity, since the same name from another loader is
        // another class. Codebase and type id may be null.
        return expectedClass == expected && this.loader == loader && equal(this.codebase, codebase)
                && equal(this.typeId, typeId);
    }

    public ClassInfo next()
    {
        return next;
    }

    public void next(ClassInfo info)
    {
        next = info;
    }

    /**
     * True if an instance of localClass can stand where hint is expected by code whose classes come
     * from loader: it is assignable to hint, and loader resolves its name to the same class.
     */
    public static boolean isCompatible(Class localClass, Class hint, ClassLoader loader)
    {
        if (hint != null && !hint.isAssignableFrom(localClass))
            return false;
        // With no loader to check against, or a class that came from that loader, nothing more
        // needs proving.
        if (loader == null || localClass.getClassLoader() == loader)
            return true;
        try
        {
            // The class is looked up without initializing it, so no static initializer runs for
            // the check.
            return Class.forName(localClass.getName(), false, loader) == localClass;
        }
        catch (ClassNotFoundException e)
        {
            // A loader that cannot find the class cannot use it.
            return false;
        }
        catch (LinkageError e)
        {
            // The same holds for a loader that fails to link the class.
            return false;
        }
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
