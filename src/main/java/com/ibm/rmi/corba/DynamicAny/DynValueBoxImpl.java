/*
 * Represents a value box either as null, with no components, or as one content component of the
 * content TypeCode. Conversions go through a CDR stream and the box's BoxedValueHelper: setObject
 * writes the object with the helper and decodes the bytes into a new content DynAny, and object()
 * encodes the content and reads a new box object back. readValue and load go through setObject;
 * writeValue and to_any go through object().
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynValueBox;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynValueBox: the boxed content as the one component of a non-null box. The box object and its
 * content are converted through the box's helper.
 */
class DynValueBoxImpl extends DynAnyImpl implements DynValueBox
{
    private final TypeCodeImpl contentType;

    /**
     * Looked up on first conversion and cached. Only helper() reads it.
     */
    private BoxedValueHelper helper;

    DynValueBoxImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
        contentType = real.contentType();
    }

    boolean constructed()
    {
        return true;
    }

    private BoxedValueHelper helper()
    {
        if (helper == null)
            helper = TypeCodeImpl.boxHelper(real);
        return helper;
    }

    private void setContent(DynAnyImpl content)
    {
        // A new one-element array replaces the old components, including NONE for a null box.
        components = new DynAnyImpl[] { content };
        current = 0;
    }

    void readValue(InputStream in)
    {
        setObject(TypeCodeImpl.readValue(in, real));
    }

    void writeValue(OutputStream out)
    {
        TypeCodeImpl.writeValue(out, real, object());
    }

    void load(Any a) throws InvalidValue
    {
        try
        {
            setObject(a.extract_Value());
        }
        catch (BAD_OPERATION e)
        {
            // An Any that holds no value type is reported as the DynAny InvalidValue instead of
            // the CORBA system exception.
            throw new InvalidValue(e.getMessage());
        }
    }

    public Any to_any()
    {
        check();
        AnyImpl a = new AnyImpl(orb);
        a.insert_Value(object(), type);
        return a;
    }

    void setObject(Serializable v)
    {
        if (v == null)
        {
            set_to_null();
            return;
        }
        CDROutputStream out = new CDROutputStream(orb);
        helper().write_value(out, v);
        DynAnyImpl content = factory.make(contentType);
        content.readValue(out.create_input_stream());
        // Rewinds the decoded content so that its own current position starts at the beginning.
        content.rewind();
        setContent(content);
    }

    Serializable object()
    {
        if (components.length == 0)
            return null;
        CDROutputStream out = new CDROutputStream(orb);
        components[0].writeValue(out);
        return helper().read_value(out.create_input_stream());
    }

    public boolean is_null()
    {
        check();
        return components.length == 0;
    }

    public void set_to_null()
    {
        check();
        components = NONE;
        current = -1;
    }

    public void set_to_value()
    {
        check();
        // Only a null box gets default content. An existing value is left as it is.
        if (components.length == 0)
            setContent(factory.make(contentType));
    }

    public Any get_boxed_value() throws InvalidValue
    {
        check();
        if (components.length == 0)
            throw new InvalidValue("The box is null");
        return components[0].to_any();
    }

    public void set_boxed_value(Any value) throws TypeMismatch
    {
        check();
        // TypeCode equivalence is checked first. A later InvalidValue from the factory is reported
        // as TypeMismatch, the only exception this method declares.
        if (!contentType.equivalent(value.type()))
            throw new TypeMismatch();
        try
        {
            setContent(factory.make(contentType, value));
        }
        catch (InvalidValue e)
        {
            throw new TypeMismatch(e.getMessage());
        }
    }

    public DynAny get_boxed_value_as_dyn_any() throws InvalidValue
    {
        check();
        if (components.length == 0)
            throw new InvalidValue("The box is null");
        return components[0];
    }

    public void set_boxed_value_as_dyn_any(DynAny value) throws TypeMismatch
    {
        // Goes through to_any, so the box holds a component made from the given DynAny's value,
        // not the given object.
        set_boxed_value(value.to_any());
    }
}
