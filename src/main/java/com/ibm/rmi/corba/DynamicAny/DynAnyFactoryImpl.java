/*
 * Turns a TypeCode, or an Any's type and value, into a DynAny. make picks the implementation class
 * from the kind once aliases are removed, and the two-argument make loads the value into it. top
 * marks the result top-level, so destroy on it takes effect. Failures become InconsistentTypeCode
 * at the public entry points.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.CORBA.MinorCodes;
import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;

/**
 * The "DynAnyFactory" initial reference: creates the DynAny of a TypeCode's kind.
 */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory
{

    private final org.omg.CORBA.ORB orb;

    public DynAnyFactoryImpl(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode
    {
        try
        {
            // A kind with no DynAny (BAD_TYPECODE) and an Any with no value or unreadable contents
            // (InvalidValue) both report InconsistentTypeCode.
            return top(make(value.type(), value));
        }
        catch (BAD_TYPECODE e)
        {
            throw new InconsistentTypeCode(e.getMessage());
        }
        catch (InvalidValue e)
        {
            throw new InconsistentTypeCode(e.getMessage());
        }
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode
    {
        try
        {
            // No value is loaded here, so the DynAny holds the type's default and only
            // BAD_TYPECODE can arise.
            return top(make(type));
        }
        catch (BAD_TYPECODE e)
        {
            throw new InconsistentTypeCode(e.getMessage());
        }
    }

    org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    DynAnyImpl top(DynAnyImpl d)
    {
        // Only DynAnys passed through here can be destroyed; components built by make alone stay
        // non-top-level.
        d.topLevel = true;
        return d;
    }

    /** A DynAny of the type holding its default value; BAD_TYPECODE for kinds a DynAny cannot hold. */
    DynAnyImpl make(TypeCode type)
    {
        TypeCodeImpl tc = TypeCodeImpl.convert(orb, type);
        // The kind comes from the real type, so an alias of a struct still gets a DynStructImpl,
        // while tc, alias included, is what the DynAny keeps as its type.
        int kind = tc.realType().kindValue();
        switch (kind)
        {
            case TCKind._tk_struct:
            case TCKind._tk_except:
                return new DynStructImpl(this, tc);
            case TCKind._tk_union:
                return new DynUnionImpl(this, tc);
            case TCKind._tk_enum:
                return new DynEnumImpl(this, tc);
            case TCKind._tk_sequence:
                return new DynSequenceImpl(this, tc);
            case TCKind._tk_array:
                return new DynArrayImpl(this, tc);
            case TCKind._tk_fixed:
                return new DynFixedImpl(this, tc);
            case TCKind._tk_value:
                return new DynValueImpl(this, tc);
            case TCKind._tk_value_box:
                return new DynValueBoxImpl(this, tc);
            case TCKind._tk_Principal:
            case TCKind._tk_native:
            case TCKind._tk_longdouble:
                throw new BAD_TYPECODE("No DynAny for TypeCode kind " + kind,
                                       MinorCodes.TYPECODEIMPL_KIND_INVALID_1, CompletionStatus.COMPLETED_NO);
            default:
                // All remaining kinds are basic and keep their value in an Any.
                return new DynAnyImpl(this, tc, true);
        }
    }

    /** A DynAny of the type holding the Any's value; InvalidValue if the Any has none. */
    DynAnyImpl make(TypeCode type, Any value) throws InvalidValue
    {
        DynAnyImpl d = make(type);
        d.load(value);
        return d;
    }
}
