/*
 * Holds the IDL struct as public fields and converts it to and from its CDR form. read starts from
 * an instance made by the no-arg constructor and fills every field from the stream, and write
 * emits the same fields in the same fixed order, so the two methods must stay in step field for
 * field. Strings and booleans go straight through the stream; the sequence fields go through the
 * standard org.omg.CORBA sequence helpers, and the type field through the stream's TypeCode
 * methods.
 */
package com.ibm.org.omg.CORBA.ValueDefPackage;

import org.omg.CORBA.AttrDescriptionSeqHelper;
import org.omg.CORBA.AttributeDescription;
import org.omg.CORBA.Initializer;
import org.omg.CORBA.InitializerSeqHelper;
import org.omg.CORBA.OpDescriptionSeqHelper;
import org.omg.CORBA.OperationDescription;
import org.omg.CORBA.RepositoryIdSeqHelper;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.ValueMemberSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The IDL struct CORBA::ValueDef::FullValueDescription, as the SendingContext code base returns it
 * for a repository id: the description of one value class (its members in marshaling order, its
 * base value and whether it is custom marshaled).
 */
public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity {

    /**
     * The class is Serializable through IDLEntity; changing this fixed id makes previously
     * serialized instances fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -1547457620557893542L;

    /**
     * All fields start as null or false, so an instance from the no-arg constructor must have its
     * strings, arrays and type set before write is called, because write hands each field to the
     * stream or helper without a null check.
     */
    public String name = null;
    public String id = null;
    public boolean is_abstract = false;
    public boolean is_custom = false;
    public String defined_in = null;
    public String version = null;
    public OperationDescription[] operations = null;
    public AttributeDescription[] attributes = null;
    public ValueMember[] members = null;
    public Initializer[] initializers = null;
    public String[] supported_interfaces = null;
    public String[] abstract_base_values = null;
    public boolean is_truncatable = false;
    public String base_value = null;
    public TypeCode type = null;

    public FullValueDescription() {
    }

    /**
     * Each argument is assigned directly to its field, so the arrays are shared with the caller,
     * not copied.
     */
    public FullValueDescription(String name, String id, boolean is_abstract, boolean is_custom,
                                String defined_in, String version, OperationDescription[] operations,
                                AttributeDescription[] attributes, ValueMember[] members,
                                Initializer[] initializers, String[] supported_interfaces,
                                String[] abstract_base_values, boolean is_truncatable,
                                String base_value, TypeCode type) {
        this.name = name;
        this.id = id;
        this.is_abstract = is_abstract;
        this.is_custom = is_custom;
        this.defined_in = defined_in;
        this.version = version;
        this.operations = operations;
        this.attributes = attributes;
        this.members = members;
        this.initializers = initializers;
        this.supported_interfaces = supported_interfaces;
        this.abstract_base_values = abstract_base_values;
        this.is_truncatable = is_truncatable;
        this.base_value = base_value;
        this.type = type;
    }

    /**
     * Reads the struct in its CDR form.
     */
    public static FullValueDescription read(InputStream in) {
        // A fresh instance is filled in place; nothing from an earlier read is reused.
        FullValueDescription d = new FullValueDescription();
        d.name = in.read_string();
        d.id = in.read_string();
        d.is_abstract = in.read_boolean();
        d.is_custom = in.read_boolean();
        d.defined_in = in.read_string();
        d.version = in.read_string();
        // The four description sequences come in the struct's own order (operations, attributes,
        // members, initializers); reading any two of them in swapped order would misread every
        // field that follows.
        d.operations = OpDescriptionSeqHelper.read(in);
        d.attributes = AttrDescriptionSeqHelper.read(in);
        d.members = ValueMemberSeqHelper.read(in);
        d.initializers = InitializerSeqHelper.read(in);
        // Both supported_interfaces and abstract_base_values are sequences of repository ids, so
        // the same helper reads each of them.
        d.supported_interfaces = RepositoryIdSeqHelper.read(in);
        d.abstract_base_values = RepositoryIdSeqHelper.read(in);
        d.is_truncatable = in.read_boolean();
        d.base_value = in.read_string();
        // The TypeCode is the last field on the wire.
        d.type = in.read_TypeCode();
        return d;
    }

    /**
     * Writes the struct in its CDR form.
     */
    public static void write(OutputStream out, FullValueDescription d) {
        // The write order matches read exactly; a value written by this method can be read back by
        // read on the other side only while both keep it.
        out.write_string(d.name);
        out.write_string(d.id);
        out.write_boolean(d.is_abstract);
        out.write_boolean(d.is_custom);
        out.write_string(d.defined_in);
        out.write_string(d.version);
        OpDescriptionSeqHelper.write(out, d.operations);
        AttrDescriptionSeqHelper.write(out, d.attributes);
        ValueMemberSeqHelper.write(out, d.members);
        InitializerSeqHelper.write(out, d.initializers);
        RepositoryIdSeqHelper.write(out, d.supported_interfaces);
        RepositoryIdSeqHelper.write(out, d.abstract_base_values);
        out.write_boolean(d.is_truncatable);
        out.write_string(d.base_value);
        out.write_TypeCode(d.type);
    }
}
