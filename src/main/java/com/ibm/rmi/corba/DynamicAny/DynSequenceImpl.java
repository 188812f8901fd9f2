package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynSequence;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * DynSequence: initially empty, at most the TypeCode's bound (0: unbounded) elements.
 */
class DynSequenceImpl extends DynElementsImpl implements DynSequence
{
    DynSequenceImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
    }

    void checkLength(int n) throws InvalidValue
    {
        int bound = real.bound();
        // A bound of 0 means unbounded; e.g. with bound 10, lengths 0 to 10 pass and 11 or -1
        // fail.
        if (n < 0 || (bound > 0 && n > bound))
            throw new InvalidValue("Length " + n + " exceeds the bound " + bound);
    }

    void readValue(InputStream in)
    {
        readElements(in, in.read_ulong());
    }

    void writeValue(OutputStream out)
    {
        // The length comes before the elements, the order readValue expects.
        out.write_ulong(components.length);
        writeElements(out);
    }

    public int get_length()
    {
        check();
        return components.length;
    }

    /**
     * Growing adds default elements (the first new one becomes current if there was no current
     * position); shrinking below the current position leaves no current position.
     */
    public void set_length(int len) throws InvalidValue
    {
        check();
        checkLength(len);
        int old = components.length;
        resize(len);
        // E.g. length 2 without a current position grown to 5 makes element 2 current; current 4
        // shrunk to length 3 leaves no current position.
        if (len > old && current < 0)
            current = old;
        else if (current >= len)
            current = -1;
    }
}
