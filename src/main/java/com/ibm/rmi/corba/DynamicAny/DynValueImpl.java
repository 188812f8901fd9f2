/*
 * Three states are tracked: null (isNull), a whole non-IDL object (whole), or member components.
 * Member names and types are collected once in the constructor, but components are built only when
 * a value is set. setObject runs an object's marshaling code into a CDR stream and decodes the
 * members from it, and object() encodes the members and hands them to the value factory. The codec
 * methods and to_any cannot declare InvalidValue, so they rethrow it as MARSHAL.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.CORBA.MinorCodes;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;
import java.util.ArrayList;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.DynamicAny.DynValue;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynValue: the state members (those of the concrete base types first) of an IDL value. A
 * value's members are taken from its own marshaling code (StreamableValue._write,
 * CustomValue.marshal) and a value is built back through the ORB's value factory for its
 * repository id. Values that are not IDL values (RMI-IIOP Java objects) are kept whole and have
 * no member components.
 */
class DynValueImpl extends DynMembersImpl implements DynValue
{
    /**
     * Starts true, and the constructor builds no components, so a new DynValue is null until
     * set_to_value, set_members or a decoded value fills it.
     */
    private boolean isNull = true;

    /** A non-IDL value, kept as it is. */
    private Serializable whole;

    DynValueImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
        ArrayList<String> n = new ArrayList<String>();
        ArrayList<TypeCodeImpl> t = new ArrayList<TypeCodeImpl>();
        collect(real, n, t);
        names = n.toArray(new String[n.size()]);
        types = t.toArray(new TypeCodeImpl[t.size()]);
    }

    private static void collect(TypeCodeImpl value, ArrayList<String> n, ArrayList<TypeCodeImpl> t)
    {
        // Recurses into the base first, so for B derived from A the order is A's members, then
        // B's. A base whose real kind is not tk_value contributes nothing.
        TypeCodeImpl base = value.baseType();
        if (base != null && base.realType().kindValue() == TCKind._tk_value)
            collect(base.realType(), n, t);
        for (int i = 0; i < value.memberCount(); i++)
        {
            n.add(value.memberName(i));
            t.add(value.memberType(i));
        }
    }

    void readValue(InputStream in)
    {
        try
        {
            setObject(TypeCodeImpl.readValue(in, real));
        }
        catch (InvalidValue e)
        {
            // The InvalidValue message is kept in a MARSHAL with completion status COMPLETED_NO.
            throw new MARSHAL(e.getMessage(), MinorCodes.UNSPECIFIED_MARSHAL_1, CompletionStatus.COMPLETED_NO);
        }
    }

    void writeValue(OutputStream out)
    {
        try
        {
            TypeCodeImpl.writeValue(out, real, object());
        }
        catch (InvalidValue e)
        {
            throw new MARSHAL(e.getMessage(), MinorCodes.UNSPECIFIED_MARSHAL_2, CompletionStatus.COMPLETED_NO);
        }
    }

    void load(Any a) throws InvalidValue
    {
        try
        {
            setObject(a.extract_Value());
        }
        catch (BAD_OPERATION e)
        {
            throw new InvalidValue(e.getMessage());
        }
    }

    public Any to_any()
    {
        check();
        AnyImpl a = new AnyImpl(orb);
        try
        {
            a.insert_Value(object(), type);
        }
        catch (InvalidValue e)
        {
            throw new MARSHAL(e.getMessage(), MinorCodes.UNSPECIFIED_MARSHAL_3, CompletionStatus.COMPLETED_NO);
        }
        return a;
    }

    void setObject(Serializable v) throws InvalidValue
    {
        // Cleared first so that a previous non-IDL object does not survive when a new value is
        // set.
        whole = null;
        if (v == null)
        {
            set_to_null();
            return;
        }
        isNull = false;
        CDROutputStream out = new CDROutputStream(orb);
        if (v instanceof StreamableValue)
            ((StreamableValue) v)._write(out);
        else if (v instanceof CustomValue)
            ((CustomValue) v).marshal(out);
        else
        {
            // Not a StreamableValue or a CustomValue, so there is no marshaling code to split into
            // members. The object is stored as it is and components stay empty.
            whole = v;
            components = NONE;
            current = -1;
            return;
        }
        // Members are decoded in collect's order, which must match the order in which the value's
        // own _write or marshal emitted them.
        defaultMembers();
        readMembers(out.create_input_stream());
    }

    /** The value: built by the value factory from the members' encoding. */
    Serializable object() throws InvalidValue
    {
        if (isNull)
            return null;
        if (whole != null)
            return whole;
        CDROutputStream out = new CDROutputStream(orb);
        writeMembers(out);
        // The factory registered for the repository id reads the members' encoding back into a new
        // object. With no factory registered, no object can be built.
        ValueFactory vf = ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(real.idString());
        if (vf == null)
            throw new InvalidValue("No value factory for " + real.idString());
        return vf.read_value((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream());
    }

    public boolean is_null()
    {
        check();
        return isNull;
    }

    public void set_to_null()
    {
        check();
        isNull = true;
        whole = null;
        components = NONE;
        current = -1;
    }

    public void set_to_value()
    {
        check();
        // Only a null value gets default members. An existing value, including a whole object, is
        // left unchanged.
        if (isNull)
        {
            isNull = false;
            defaultMembers();
        }
    }

    private void needMembers() throws InvalidValue
    {
        // Members exist only for a non-null IDL value. A whole object has no components to
        // describe.
        if (isNull)
            throw new InvalidValue("The value is null");
        if (whole != null)
            throw new InvalidValue("The value " + whole.getClass().getName() + " is not an IDL value");
    }

    public NameValuePair[] get_members() throws InvalidValue
    {
        check();
        needMembers();
        return members();
    }

    public void set_members(NameValuePair[] value) throws TypeMismatch, InvalidValue
    {
        check();
        // setMembers can throw before the flags change, so a failed call keeps the value's null or
        // whole state.
        setMembers(value);
        isNull = false;
        whole = null;
    }

    public NameDynAnyPair[] get_members_as_dyn_any() throws InvalidValue
    {
        check();
        needMembers();
        return membersAsDynAny();
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] value) throws TypeMismatch, InvalidValue
    {
        check();
        setMembers(value);
        isNull = false;
        whole = null;
    }
}
