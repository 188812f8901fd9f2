/*
 * Fixes the element count of the shared element logic to the TypeCode's bound: construction fills
 * that many default elements, set_elements rejects any other length, and decoding reads exactly
 * that many, because an array's encoding carries no length.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynArray;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * DynArray: always the TypeCode's number of elements.
 */
class DynArrayImpl extends DynElementsImpl implements DynArray
{
    DynArrayImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
        resize(real.bound());
        // A zero-length array has no current position.
        current = components.length > 0 ? 0 : -1;
    }

    void checkLength(int n) throws InvalidValue
    {
        if (n != real.bound())
            throw new InvalidValue("The array has " + real.bound() + " elements, not " + n);
    }

    void readValue(InputStream in)
    {
        readElements(in, real.bound());
    }

    void writeValue(OutputStream out)
    {
        writeElements(out);
    }
}
