/*
 * Shared member handling for struct-like DynAnys: a subclass fills the parallel names and types
 * arrays, one entry per member, and components then hold one DynAny per member in that order.
 * Reading and writing walk the components in order, and the getters pair each name with its
 * component. Both pair-based setMembers overloads split their input into id and Any arrays for one
 * validating setMembers.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * Named members as components: the common part of DynStruct and DynValue.
 */
abstract class DynMembersImpl extends DynAnyImpl
{
    /**
     * Member names, index-aligned with types and components. The subclass constructor sets them
     * before any other use.
     */
    protected String[] names;

    protected TypeCodeImpl[] types;

    DynMembersImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
    }

    boolean constructed()
    {
        return true;
    }

    /** Components holding the members' default values. */
    void defaultMembers()
    {
        components = new DynAnyImpl[types.length];
        for (int i = 0; i < types.length; i++)
            components[i] = factory.make(types[i]);
        current = components.length > 0 ? 0 : -1;
    }

    void readMembers(InputStream in)
    {
        // Decodes into the existing components in order, so components must already match types,
        // as defaultMembers arranges.
        for (int i = 0; i < components.length; i++)
            components[i].readValue(in);
    }

    void writeMembers(OutputStream out)
    {
        for (int i = 0; i < components.length; i++)
            components[i].writeValue(out);
    }

    public String current_member_name() throws TypeMismatch, InvalidValue
    {
        check();
        // A type with no members gives TypeMismatch before the current position is looked at. Only
        // a type that has members, with current at -1, gives InvalidValue.
        if (types.length == 0)
            throw new TypeMismatch();
        if (current < 0)
            throw new InvalidValue();
        return names[current];
    }

    public TCKind current_member_kind() throws TypeMismatch, InvalidValue
    {
        check();
        if (types.length == 0)
            throw new TypeMismatch();
        if (current < 0)
            throw new InvalidValue();
        return types[current].kind();
    }

    NameValuePair[] members()
    {
        NameValuePair[] pairs = new NameValuePair[components.length];
        // Values go through to_any, while membersAsDynAny returns the components themselves, so
        // edits made through those pairs change this value.
        for (int i = 0; i < pairs.length; i++)
            pairs[i] = new NameValuePair(names[i], components[i].to_any());
        return pairs;
    }

    NameDynAnyPair[] membersAsDynAny()
    {
        NameDynAnyPair[] pairs = new NameDynAnyPair[components.length];
        for (int i = 0; i < pairs.length; i++)
            pairs[i] = new NameDynAnyPair(names[i], components[i]);
        return pairs;
    }

    /** A member name must be empty or the member's own; values must have the member types. */
    void setMembers(String[] ids, Any[] values) throws TypeMismatch, InvalidValue
    {
        if (values.length != types.length)
            throw new InvalidValue("Expected " + types.length + " members, got " + values.length);
        DynAnyImpl[] c = new DynAnyImpl[types.length];
        for (int i = 0; i < c.length; i++)
        {
            // A null or empty id matches any member. With names {x, y}, ids {"", "y"} pass, but
            // {"y", "x"} throw TypeMismatch at index 0.
            if (ids[i] != null && ids[i].length() > 0 && !ids[i].equals(names[i]))
                throw new TypeMismatch("Member " + i + " is " + names[i] + ", not " + ids[i]);
            if (!types[i].equivalent(values[i].type()))
                throw new TypeMismatch("Member " + names[i] + " has another type");
            c[i] = factory.make(types[i], values[i]);
        }
        // Assigned only after every member has passed, so a failure leaves the old components and
        // current untouched.
        components = c;
        current = c.length > 0 ? 0 : -1;
    }

    void setMembers(NameValuePair[] v) throws TypeMismatch, InvalidValue
    {
        String[] ids = new String[v.length];
        Any[] values = new Any[v.length];
        for (int i = 0; i < v.length; i++)
        {
            ids[i] = v[i].id;
            values[i] = v[i].value;
        }
        setMembers(ids, values);
    }

    void setMembers(NameDynAnyPair[] v) throws TypeMismatch, InvalidValue
    {
        String[] ids = new String[v.length];
        Any[] values = new Any[v.length];
        for (int i = 0; i < v.length; i++)
        {
            ids[i] = v[i].id;
            values[i] = v[i].value.to_any();
        }
        setMembers(ids, values);
    }
}
