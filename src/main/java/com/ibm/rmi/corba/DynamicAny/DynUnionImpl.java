/*
 * Models a union as a discriminator component plus, when its value selects one, a member
 * component. setDiscriminator is the only method that changes either: it builds the discriminator
 * DynAny from a long, asks the TypeCode which member that value selects, and rebuilds components.
 * Decoding, set_discriminator and the default and no-member setters all reduce their input to a
 * long and pass it there.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynUnion: the discriminator is component 0, the active member (if any) component 1.
 */
class DynUnionImpl extends DynAnyImpl implements DynUnion
{
    private final TypeCodeImpl discType;

    /** Index of the active member in the union TypeCode, or -1. */
    private int memberIndex = -1;

    DynUnionImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
        discType = real.discriminator();
        // The first member is active, with a discriminator value that selects it.
        if (real.memberCount() == 0 || real.defaultIndex() == 0)
            setDiscriminator(unusedValue());
        else
            setDiscriminator(real.labelValue(0));
    }

    boolean constructed()
    {
        return true;
    }

    /** Sets the discriminator and the member it selects (kept when it stays the same). */
    private void setDiscriminator(long v)
    {
        // Going through a stream lets one long build a discriminator of any discriminator kind
        // without code for each kind.
        CDROutputStream out = new CDROutputStream(orb);
        TypeCodeImpl.writeDiscriminator(out, discType, v);
        DynAnyImpl disc = factory.make(discType);
        disc.readValue(out.create_input_stream());

        int m = real.memberIndex(v);
        // Moving between two labels of the same member keeps that member's contents. Changing to a
        // different member, or from no member, makes a default one.
        DynAnyImpl member = m == memberIndex && components.length > 1 ? components[1] : null;
        memberIndex = m;
        if (m >= 0 && member == null)
            member = factory.make(real.memberType(m));
        components = m >= 0 ? new DynAnyImpl[] { disc, member } : new DynAnyImpl[] { disc };
        current = m >= 0 ? 1 : 0;
    }

    /** A discriminator value that matches no explicit label; -1 if there is none. */
    private long unusedValue()
    {
        int k = discType.realType().kindValue();
        // Tries 0..max in order and returns the first value with no explicit label. For a long
        // discriminator whose two members are labelled 0 and 1, max is 2 and the result is 2.
        long max = k == TCKind._tk_boolean ? 1 : k == TCKind._tk_enum ? discType.realType().memberCount() - 1
                                                                       : real.memberCount();
        for (long v = 0; v <= max; v++)
            if (real.labelIndex(v) < 0)
                return v;
        return -1;
    }

    void readValue(InputStream in)
    {
        // The member component, whether default or kept, is then overwritten from the stream,
        // following the encoding order of discriminator then member.
        setDiscriminator(TypeCodeImpl.readDiscriminator(in, discType));
        if (components.length > 1)
            components[1].readValue(in);
    }

    void writeValue(OutputStream out)
    {
        for (int i = 0; i < components.length; i++)
            components[i].writeValue(out);
    }

    public DynAny get_discriminator()
    {
        check();
        return components[0];
    }

    public void set_discriminator(DynAny d) throws TypeMismatch
    {
        check();
        if (!discType.equivalent(d.type()))
            throw new TypeMismatch();
        // The DynAny's encoding is decoded back to a long, so the change goes through
        // setDiscriminator like any other.
        setDiscriminator(TypeCodeImpl.readDiscriminator(d.to_any().create_input_stream(), discType));
    }

    public void set_to_default_member() throws TypeMismatch
    {
        check();
        if (real.defaultIndex() < 0)
            throw new TypeMismatch("The union has no default member");
        setDiscriminator(unusedValue());
        current = 0;
    }

    public void set_to_no_active_member() throws TypeMismatch
    {
        check();
        long v = unusedValue();
        // Refused when a default member exists, because any unlabelled value would select it, or
        // when no unlabelled value was found.
        if (real.defaultIndex() >= 0 || v < 0)
            throw new TypeMismatch("Every discriminator value selects a member");
        setDiscriminator(v);
        current = 0;
    }

    public boolean has_no_active_member()
    {
        check();
        return memberIndex < 0;
    }

    public TCKind discriminator_kind()
    {
        check();
        return discType.realType().kind();
    }

    public TCKind member_kind() throws InvalidValue
    {
        check();
        if (memberIndex < 0)
            throw new InvalidValue("No active member");
        return components[1].type.kind();
    }

    public DynAny member() throws InvalidValue
    {
        check();
        if (memberIndex < 0)
            throw new InvalidValue("No active member");
        return components[1];
    }

    public String member_name() throws InvalidValue
    {
        check();
        if (memberIndex < 0)
            throw new InvalidValue("No active member");
        return real.memberName(memberIndex);
    }
}
