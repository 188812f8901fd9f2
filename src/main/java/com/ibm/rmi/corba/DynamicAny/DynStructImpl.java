/*
 * Builds a struct or exception DynAny by copying the TypeCode's member names and types into the
 * shared arrays, then defaulting every member. In the encoding, an exception's members follow its
 * repository id string, which is written from the TypeCode and skipped on read. The public getters
 * and setters call check() and then delegate to the shared member logic.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynStruct of a struct or an exception (whose encoding starts with its repository id).
 */
class DynStructImpl extends DynMembersImpl implements DynStruct
{
    DynStructImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
        int n = real.memberCount();
        names = new String[n];
        types = new TypeCodeImpl[n];
        for (int i = 0; i < n; i++)
        {
            names[i] = real.memberName(i);
            types[i] = real.memberType(i);
        }
        // Must come after names and types are filled, because defaultMembers sizes components from
        // types.
        defaultMembers();
    }

    private boolean isException()
    {
        return real.kindValue() == TCKind._tk_except;
    }

    void readValue(InputStream in)
    {
        // The incoming id is read only to move the stream to the first member.
        if (isException())
            in.read_string();
        readMembers(in);
    }

    void writeValue(OutputStream out)
    {
        if (isException())
            out.write_string(real.idString());
        writeMembers(out);
    }

    public NameValuePair[] get_members()
    {
        check();
        return members();
    }

    public void set_members(NameValuePair[] value) throws TypeMismatch, InvalidValue
    {
        check();
        setMembers(value);
    }

    public NameDynAnyPair[] get_members_as_dyn_any()
    {
        check();
        return membersAsDynAny();
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] value) throws TypeMismatch, InvalidValue
    {
        check();
        setMembers(value);
    }
}
