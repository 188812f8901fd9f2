package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;

/**
 * The TypeCode creation side of the ORB: every create_*_tc operation builds a TypeCodeImpl, and
 * the ORB keeps a registry of TypeCodes by repository id.
 */
public interface TypeCodeFactory
{
    TypeCode get_primitive_tc(TCKind tckind);

    TypeCode create_struct_tc(String id, String name, StructMember[] members);

    TypeCode create_union_tc(String id, String name, TypeCode discriminator_type, UnionMember[] members);

    TypeCode create_enum_tc(String id, String name, String[] members);

    TypeCode create_alias_tc(String id, String name, TypeCode original);

    TypeCode create_exception_tc(String id, String name, StructMember[] members);

    TypeCode create_interface_tc(String id, String name);

    /**
     * A bound of 0 means unbounded; the same holds for wstring and sequence.
     */
    TypeCode create_string_tc(int bound);

    TypeCode create_wstring_tc(int bound);

    TypeCode create_sequence_tc(int bound, TypeCode element_type);

    /**
     * offset counts enclosing struct, union, exception or value levels, where 1 is the nearest
     * one. The element type stays unset until that enclosing type is created.
     */
    TypeCode create_recursive_sequence_tc(int bound, int offset);

    TypeCode create_array_tc(int length, TypeCode element_type);

    TypeCode create_native_tc(String id, String name);

    TypeCode create_abstract_interface_tc(String id, String name);

    TypeCode create_fixed_tc(short digits, short scale);

    TypeCode create_value_tc(String id, String name, short type_modifier, TypeCode base,
                             ValueMember[] members);

    /**
     * This returns a placeholder that must become a member of a struct, union, exception, value or
     * value box created later with the same id. Until then most TypeCode operations on it fail
     * with BAD_TYPECODE.
     */
    TypeCode create_recursive_tc(String id);

    TypeCode create_value_box_tc(String id, String name, TypeCode content_type);

    Any create_any();

    /** Registers a TypeCode under its repository id. */
    void setTypeCode(String id, TypeCodeImpl tc);

    /** Returns the TypeCode registered for the repository id, or null. */
    TypeCodeImpl getTypeCode(String id);
}
