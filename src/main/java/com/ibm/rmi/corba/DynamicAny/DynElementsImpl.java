/*
 * Holds sequence or array elements as one component per element, each made by the factory from the
 * content TypeCode. Subclasses supply the length rule through checkLength and call resize,
 * readElements and writeElements from their constructors and codec methods. The setters build a
 * new components array and assign it only at the end.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * Elements as components: the common part of DynArray and DynSequence.
 */
abstract class DynElementsImpl extends DynAnyImpl
{
    protected final TypeCodeImpl elementType;

    DynElementsImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
        elementType = real.contentType();
    }

    boolean constructed()
    {
        return true;
    }

    /** Keeps the first elements, adds default ones up to n. */
    void resize(int n)
    {
        DynAnyImpl[] c = new DynAnyImpl[n];
        // Shrinking keeps elements 0..n-1 as they are. Growing from 2 to 5 keeps 2 elements and
        // makes default ones at indices 2 to 4. The current position is not adjusted here.
        int keep = Math.min(n, components.length);
        System.arraycopy(components, 0, c, 0, keep);
        for (int i = keep; i < n; i++)
            c[i] = factory.make(elementType);
        components = c;
    }

    void readElements(InputStream in, int n)
    {
        // Replaces every element with n newly decoded ones and leaves current as it was.
        DynAnyImpl[] c = new DynAnyImpl[n];
        for (int i = 0; i < n; i++)
        {
            c[i] = factory.make(elementType);
            c[i].readValue(in);
        }
        components = c;
    }

    void writeElements(OutputStream out)
    {
        for (int i = 0; i < components.length; i++)
            components[i].writeValue(out);
    }

    /** InvalidValue if a sequence or array of this type cannot have n elements. */
    abstract void checkLength(int n) throws InvalidValue;

    public Any[] get_elements()
    {
        check();
        Any[] a = new Any[components.length];
        for (int i = 0; i < a.length; i++)
            a[i] = components[i].to_any();
        return a;
    }

    public void set_elements(Any[] value) throws TypeMismatch, InvalidValue
    {
        check();
        // Length is checked before any element, so a wrong-length input throws InvalidValue even
        // if its elements also have the wrong type. A TypeMismatch from the loop leaves the old
        // components in place.
        checkLength(value.length);
        DynAnyImpl[] c = new DynAnyImpl[value.length];
        for (int i = 0; i < c.length; i++)
        {
            if (!elementType.equivalent(value[i].type()))
                throw new TypeMismatch("Element " + i + " has another type");
            c[i] = factory.make(elementType, value[i]);
        }
        components = c;
        current = c.length > 0 ? 0 : -1;
    }

    public DynAny[] get_elements_as_dyn_any()
    {
        check();
        // The array is new, but the DynAny objects in it are the live components, so changes made
        // through them show in this value.
        return components.clone();
    }

    public void set_elements_as_dyn_any(DynAny[] value) throws TypeMismatch, InvalidValue
    {
        Any[] a = new Any[value.length];
        for (int i = 0; i < a.length; i++)
            a[i] = value[i].to_any();
        set_elements(a);
    }
}
