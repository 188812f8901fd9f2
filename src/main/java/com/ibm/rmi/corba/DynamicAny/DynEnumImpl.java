/*
 * Stores an enum DynAny as one ordinal, encoded as a CDR long, and maps it to and from enumerator
 * names through the TypeCode's member list.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynEnum;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * DynEnum: the ordinal of the enumerator, initially the first.
 */
class DynEnumImpl extends DynAnyImpl implements DynEnum
{
    /**
     * Ordinal into the TypeCode's members. The default 0 is the first enumerator.
     */
    private int value;

    DynEnumImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
    }

    void readValue(InputStream in)
    {
        value = in.read_long();
    }

    void writeValue(OutputStream out)
    {
        out.write_long(value);
    }

    public String get_as_string()
    {
        check();
        return real.memberName(value);
    }

    public void set_as_string(String name) throws InvalidValue
    {
        check();
        // Linear search in declaration order with exact, case-sensitive equals. With enumerators
        // A, B, C, setting "B" stores 1.
        for (int i = 0; i < real.memberCount(); i++)
        {
            if (real.memberName(i).equals(name))
            {
                value = i;
                return;
            }
        }
        throw new InvalidValue(name + " is not an enumerator of " + real.idString());
    }

    public int get_as_ulong()
    {
        check();
        return value;
    }

    public void set_as_ulong(int ordinal) throws InvalidValue
    {
        check();
        // Valid ordinals run from 0 to memberCount-1. With three enumerators, 3 throws
        // InvalidValue and the value stays unchanged.
        if (ordinal < 0 || ordinal >= real.memberCount())
            throw new InvalidValue(ordinal + " is not an ordinal of " + real.idString());
        value = ordinal;
    }
}
