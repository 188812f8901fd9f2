/*
 * Backs every DynAny the factory builds. The factory picks the class, and the constructor fixes
 * the type, the alias-free real type and, for basic kinds, a default value. Subclasses share the
 * component array and the current index, which load resets through rewind after each value is
 * read. Each public operation in this class first calls check, so once a top-level DynAny is
 * destroyed, it and all its components throw OBJECT_NOT_EXIST. Typed insert and get calls go
 * through basic, which resolves the target and compares its real kind with the one requested.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.CORBA.MinorCodes;
import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * The DynAny of a basic kind (numbers, chars, strings, any, TypeCode, object reference), and the
 * base of the constructed DynAnys: a basic DynAny holds its value in an Any, a constructed one
 * holds its components and a current position. Insert and get operations apply to a basic
 * DynAny itself or to the current component of a constructed one. Values move between DynAnys
 * and Anys in CDR form (readValue / writeValue).
 */
public class DynAnyImpl extends LocalObject implements DynAny
{

    /**
     * Shared empty array for kinds without components, so component_count is 0, seek always fails
     * and kill has nothing to recurse into.
     */
    protected static final DynAnyImpl[] NONE = new DynAnyImpl[0];

    protected final DynAnyFactoryImpl factory;

    protected final org.omg.CORBA.ORB orb;

    /** The type as given; real is the type without aliases. */
    protected final TypeCodeImpl type;

    protected final TypeCodeImpl real;

    /**
     * Filled by the constructed subclasses; a basic DynAny keeps NONE.
     */
    protected DynAnyImpl[] components = NONE;

    /**
     * Index of the current component, or -1 when there is none; always -1 for a basic DynAny.
     */
    protected int current = -1;

    /** The value of a basic DynAny; null for the other kinds. */
    private final AnyImpl value;

    /**
     * Set by kill and tested by check at the start of each public operation.
     */
    private boolean destroyed;

    /** Set on the DynAnys handed out as such (not as components); destroy has no effect on a component. */
    boolean topLevel;

    /**
     * basic decides whether a default value Any is built; the factory passes true only for kinds
     * it does not hand to a subclass.
     */
    DynAnyImpl(DynAnyFactoryImpl factory, TypeCodeImpl type, boolean basic)
    {
        this.factory = factory;
        this.orb = factory.orb();
        this.type = type;
        this.real = type.realType();
        this.value = basic ? defaultValue() : null;
    }

    DynAnyImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        this(factory, type, false);
    }

    private AnyImpl defaultValue()
    {
        AnyImpl a = new AnyImpl(orb);
        // Switches on the real kind, so an alias of long gets a long zero.
        switch (real.kindValue())
        {
            case TCKind._tk_short:
                a.insert_short((short) 0);
                break;
            case TCKind._tk_ushort:
                a.insert_ushort((short) 0);
                break;
            case TCKind._tk_long:
                a.insert_long(0);
                break;
            case TCKind._tk_ulong:
                a.insert_ulong(0);
                break;
            case TCKind._tk_longlong:
                a.insert_longlong(0);
                break;
            case TCKind._tk_ulonglong:
                a.insert_ulonglong(0);
                break;
            case TCKind._tk_float:
                a.insert_float(0);
                break;
            case TCKind._tk_double:
                a.insert_double(0);
                break;
            case TCKind._tk_boolean:
                a.insert_boolean(false);
                break;
            case TCKind._tk_char:
                a.insert_char((char) 0);
                break;
            case TCKind._tk_wchar:
                a.insert_wchar((char) 0);
                break;
            case TCKind._tk_octet:
                a.insert_octet((byte) 0);
                break;
            case TCKind._tk_string:
                a.insert_string("");
                break;
            case TCKind._tk_wstring:
                a.insert_wstring("");
                break;
            case TCKind._tk_any:
                a.insert_any(new AnyImpl(orb));
                break;
            case TCKind._tk_TypeCode:
                a.insert_TypeCode(TypeCodeImpl.get_primitive_tc(TCKind._tk_null));
                break;
            case TCKind._tk_objref:
                // The null reference is inserted with the real interface TypeCode, so the Any
                // keeps the declared objref type.
                a.insert_Object(null, real);
                break;
            case TCKind._tk_abstract_interface:
                a.insert_Value(null, real);
                break;
            default:
                // Other kinds, such as tk_null or tk_void, only get their type and no content.
                a.type(real);
                break;
        }
        return a;
    }

    //------------------------------------------------------------------
    // Hooks of the constructed kinds
    //------------------------------------------------------------------

    /** Sets the value from its CDR encoding. */
    void readValue(InputStream in)
    {
        // Decodes with real, so aliases play no part in the read.
        value.read_value(in, real);
    }

    /** Writes the value's CDR encoding. */
    void writeValue(OutputStream out)
    {
        value.write_value(out);
    }

    /** Takes the value of an Any of this type. */
    void load(Any a) throws InvalidValue
    {
        InputStream in;
        try
        {
            in = a.create_input_stream();
        }
        catch (BAD_OPERATION e)
        {
            // An Any with no value cannot give a stream, so that case is reported as InvalidValue,
            // as are decoding failures below.
            throw new InvalidValue(e.getMessage());
        }
        try
        {
            readValue(in);
        }
        catch (MARSHAL e)
        {
            throw new InvalidValue(e.getMessage());
        }
        // Once a value is loaded the position moves to the first component, or to -1 when there
        // are no components.
        rewind();
    }

    /** True for the kinds that have components (and a current position). */
    boolean constructed()
    {
        return false;
    }

    /** insert_val of the value kinds. */
    void setObject(Serializable v) throws TypeMismatch, InvalidValue
    {
        throw new TypeMismatch();
    }

    /** get_val of the value kinds. */
    Serializable object() throws TypeMismatch, InvalidValue
    {
        throw new TypeMismatch();
    }

    /**
     * Round-trips the value through CDR: writeValue encodes it into a fresh buffer, which is
     * returned for reading, and to_any builds its Any from this stream.
     */
    InputStream valueStream()
    {
        CDROutputStream out = new CDROutputStream(orb);
        writeValue(out);
        return out.create_input_stream();
    }

    void check()
    {
        if (destroyed)
            throw new OBJECT_NOT_EXIST("DynAny was destroyed", MinorCodes.DYNANY_DESTROYED,
                                       CompletionStatus.COMPLETED_NO);
    }

    /** The DynAny an insert or get applies to: this one, or the current component. */
    private DynAnyImpl target() throws InvalidValue
    {
        check();
        if (!constructed())
            return this;
        // A constructed DynAny with no current component, such as an empty sequence, cannot take
        // an insert or get.
        if (current < 0)
            throw new InvalidValue("No current component");
        return components[current];
    }

    private DynAnyImpl basic(int kind) throws TypeMismatch, InvalidValue
    {
        DynAnyImpl t = target();
        // TypeMismatch when the target is constructed (no value) or its real kind differs;
        // comparing real kinds lets an alias of long take insert_long.
        if (t.value == null || t.real.kindValue() != kind)
            throw new TypeMismatch();
        return t;
    }

    private DynAnyImpl valueTarget() throws InvalidValue
    {
        int k = real.kindValue();
        // Value and value-box DynAnys handle insert_val and get_val themselves and never pass them
        // to a current component.
        if (k == TCKind._tk_value || k == TCKind._tk_value_box)
        {
            check();
            return this;
        }
        return target();
    }

    //------------------------------------------------------------------
    // DynAny
    //------------------------------------------------------------------

    public TypeCode type()
    {
        check();
        return type;
    }

    public void assign(DynAny d) throws TypeMismatch
    {
        check();
        if (!type.equivalent(d.type()))
            throw new TypeMismatch();
        try
        {
            // The value is copied through an Any from d.to_any(), and a load failure is reported
            // as TypeMismatch, the only exception assign declares.
            load(d.to_any());
        }
        catch (InvalidValue e)
        {
            throw new TypeMismatch(e.getMessage());
        }
    }

    public void from_any(Any a) throws TypeMismatch, InvalidValue
    {
        check();
        // Only the type is checked here; an Any of the right type with no value passes this test
        // and then fails in load with InvalidValue.
        if (!type.equivalent(a.type()))
            throw new TypeMismatch();
        load(a);
    }

    public Any to_any()
    {
        check();
        AnyImpl a = new AnyImpl(orb);
        // The Any is read with type, not real, so the alias TypeCode is kept in the result.
        a.read_value(valueStream(), type);
        return a;
    }

    public boolean equal(DynAny d)
    {
        check();
        // Once the types are equivalent, both sides are turned into Anys and compared as Anys.
        return type.equivalent(d.type()) && to_any().equal(d.to_any());
    }

    public void destroy()
    {
        check();
        // On a component this only checks that it is alive; its lifetime follows the top-level
        // DynAny.
        if (topLevel)
            kill();
    }

    private void kill()
    {
        destroyed = true;
        // Destruction recurses so that components obtained earlier also fail after their owner is
        // destroyed.
        for (int i = 0; i < components.length; i++)
            components[i].kill();
    }

    public DynAny copy()
    {
        check();
        try
        {
            // The copy is built from an Any of this value and is top-level, so destroying it does
            // not touch this DynAny.
            return factory.top(factory.make(type, to_any()));
        }
        catch (InvalidValue e)
        {
            // to_any always carries a value
            throw new INTERNAL(e.toString(), MinorCodes.REACHED_UNREACHABLE_PATH, CompletionStatus.COMPLETED_NO);
        }
    }

    public void insert_boolean(boolean v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_boolean).value.insert_boolean(v);
    }

    public void insert_octet(byte v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_octet).value.insert_octet(v);
    }

    public void insert_char(char v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_char).value.insert_char(v);
    }

    public void insert_short(short v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_short).value.insert_short(v);
    }

    public void insert_ushort(short v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_ushort).value.insert_ushort(v);
    }

    public void insert_long(int v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_long).value.insert_long(v);
    }

    public void insert_ulong(int v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_ulong).value.insert_ulong(v);
    }

    public void insert_float(float v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_float).value.insert_float(v);
    }

    public void insert_double(double v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_double).value.insert_double(v);
    }

    public void insert_string(String v) throws TypeMismatch, InvalidValue
    {
        DynAnyImpl t = basic(TCKind._tk_string);
        // A bound of 0 means unbounded; with bound 5, "abcdef" (6 chars) gives InvalidValue and
        // the old value stays.
        if (t.real.bound() > 0 && v.length() > t.real.bound())
            throw new InvalidValue("String longer than bound " + t.real.bound());
        t.value.insert_string(v);
    }

    public void insert_reference(org.omg.CORBA.Object v) throws TypeMismatch, InvalidValue
    {
        DynAnyImpl t = basic(TCKind._tk_objref);
        // The target's real objref TypeCode is passed, so the stored reference keeps the declared
        // interface type.
        t.value.insert_Object(v, t.real);
    }

    public void insert_typecode(TypeCode v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_TypeCode).value.insert_TypeCode(v);
    }

    public void insert_longlong(long v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_longlong).value.insert_longlong(v);
    }

    public void insert_ulonglong(long v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_ulonglong).value.insert_ulonglong(v);
    }

    public void insert_wchar(char v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_wchar).value.insert_wchar(v);
    }

    public void insert_wstring(String v) throws TypeMismatch, InvalidValue
    {
        DynAnyImpl t = basic(TCKind._tk_wstring);
        if (t.real.bound() > 0 && v.length() > t.real.bound())
            throw new InvalidValue("String longer than bound " + t.real.bound());
        t.value.insert_wstring(v);
    }

    public void insert_any(Any v) throws TypeMismatch, InvalidValue
    {
        basic(TCKind._tk_any).value.insert_any(v);
    }

    public void insert_dyn_any(DynAny v) throws TypeMismatch, InvalidValue
    {
        // The DynAny is flattened to a new Any through CDR, so later changes to v do not reach
        // this value.
        insert_any(v.to_any());
    }

    public void insert_val(Serializable v) throws TypeMismatch, InvalidValue
    {
        valueTarget().setObject(v);
    }

    public boolean get_boolean() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_boolean).value.extract_boolean();
    }

    public byte get_octet() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_octet).value.extract_octet();
    }

    public char get_char() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_char).value.extract_char();
    }

    public short get_short() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_short).value.extract_short();
    }

    public short get_ushort() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_ushort).value.extract_ushort();
    }

    public int get_long() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_long).value.extract_long();
    }

    public int get_ulong() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_ulong).value.extract_ulong();
    }

    public float get_float() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_float).value.extract_float();
    }

    public double get_double() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_double).value.extract_double();
    }

    public String get_string() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_string).value.extract_string();
    }

    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_objref).value.extract_Object();
    }

    public TypeCode get_typecode() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_TypeCode).value.extract_TypeCode();
    }

    public long get_longlong() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_longlong).value.extract_longlong();
    }

    public long get_ulonglong() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_ulonglong).value.extract_ulonglong();
    }

    public char get_wchar() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_wchar).value.extract_wchar();
    }

    public String get_wstring() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_wstring).value.extract_wstring();
    }

    public Any get_any() throws TypeMismatch, InvalidValue
    {
        return basic(TCKind._tk_any).value.extract_any();
    }

    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue
    {
        Any a = get_any();
        try
        {
            // A new top-level DynAny is made from the contained Any, and a kind the factory cannot
            // handle becomes TypeMismatch.
            return factory.top(factory.make(a.type(), a));
        }
        catch (BAD_TYPECODE e)
        {
            throw new TypeMismatch(e.getMessage());
        }
    }

    public Serializable get_val() throws TypeMismatch, InvalidValue
    {
        return valueTarget().object();
    }

    public boolean seek(int index)
    {
        check();
        // Any index out of range, including every index on a basic DynAny, clears the position and
        // returns false.
        if (index < 0 || index >= components.length)
        {
            current = -1;
            return false;
        }
        current = index;
        return true;
    }

    public void rewind()
    {
        seek(0);
    }

    public boolean next()
    {
        // From -1 this moves to 0; with 3 components and current 2, seek(3) fails and leaves
        // current at -1.
        return seek(current + 1);
    }

    public int component_count()
    {
        check();
        return components.length;
    }

    public DynAny current_component() throws TypeMismatch
    {
        check();
        // A basic DynAny has no components, so asking for one is a TypeMismatch rather than null.
        if (!constructed())
            throw new TypeMismatch();
        // null means a constructed DynAny without a current position, for example one with no
        // components.
        return current < 0 ? null : components[current];
    }
}
