/*
 * Builds DynAnys through the DynAnyFactory initial reference, one for each constructed kind: a
 * struct, a bounded sequence, an enum, a union and a valuetype. Each one is filled through its
 * components and then encoded with to_any. The encoded stream is read back field by field, or a
 * new DynAny is made from the Any and compared with the first. The valuetype needs the DynV
 * factory registered with the ORB first, so that its Any can be decoded into a DynV object.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.Loopback;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryHelper;
import org.omg.DynamicAny.DynEnum;
import org.omg.DynamicAny.DynSequence;
import org.omg.DynamicAny.DynStruct;
import org.omg.DynamicAny.DynUnion;
import org.omg.DynamicAny.DynValue;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/** The DynAnyFactory initial reference, and DynAnys of the constructed kinds built and read through it. */
public class DynAnyTest {

    @Test
    public void dynAnysComposeAndDecomposeValues() throws Exception {
        ORB orb = Loopback.start();
        try {
            DynAnyFactory factory = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
            TypeCode longType = orb.get_primitive_tc(TCKind.tk_long);

            // struct Point { long x; string name; }: filled through its components, read as an Any.
            TypeCode point = orb.create_struct_tc("IDL:Point:1.0", "Point", new StructMember[] {
                    new StructMember("x", longType, null), new StructMember("name", orb.create_string_tc(0), null) });
            // A DynStruct made from a type code starts with its cursor on the first member, x.
            DynStruct ds = (DynStruct) factory.create_dyn_any_from_type_code(point);
            assertEquals(2, ds.component_count());
            assertEquals("x", ds.current_member_name());
            DynAny x = ds.current_component();
            // Destroying a component does nothing, so x can still be written afterwards.
            x.destroy(); // no effect on a component
            x.insert_long(3);
            try {
                // An insert on the struct goes to its current component, the long x, so a string
                // is a type mismatch.
                ds.insert_string("not a long");
                fail();
            } catch (TypeMismatch e) {
                // the current member is x
            }
            ds.next();
            ds.insert_string("three");
            Any a = ds.to_any();
            InputStream in = a.create_input_stream();
            // The Any encodes the members in declaration order: the long 3, then the string.
            assertEquals(3, in.read_long());
            assertEquals("three", in.read_string());
            DynStruct fromAny = (DynStruct) factory.create_dyn_any(a);
            assertTrue(fromAny.equal(ds));
            assertEquals("three", fromAny.get_members()[1].value.extract_string());
            // The copy is independent, so it still equals ds after the original is destroyed.
            DynAny copy = fromAny.copy();
            fromAny.destroy();
            try {
                fromAny.component_count();
                fail();
            } catch (OBJECT_NOT_EXIST e) {
                // destroyed
            }
            assertTrue(copy.equal(ds));

            // sequence<long, 2>: its length bounded.
            DynSequence seq = (DynSequence) factory.create_dyn_any_from_type_code(orb.create_sequence_tc(2, longType));
            seq.set_length(2);
            // After set_length(2), seek(1) puts the cursor on the second element.
            seq.seek(1);
            seq.insert_long(9);
            assertEquals(9, seq.get_elements()[1].extract_long());
            try {
                // The bound is 2, so a length of 3 is rejected.
                seq.set_length(3);
                fail();
            } catch (InvalidValue e) {
                // over the bound
            }

            // enum Color { red, green }
            DynEnum color = (DynEnum) factory.create_dyn_any_from_type_code(
                    orb.create_enum_tc("IDL:Color:1.0", "Color", new String[] { "red", "green" }));
            color.set_as_string("green");
            // green is the second label, index 1, and the enum is encoded as that ulong.
            assertEquals(1, color.get_as_ulong());
            assertEquals(1, color.to_any().create_input_stream().read_ulong());

            // union U switch (long) { case 0: long a; case 1: string b; }
            Any zero = orb.create_any(), one = orb.create_any();
            zero.insert_long(0);
            one.insert_long(1);
            DynUnion union = (DynUnion) factory.create_dyn_any_from_type_code(orb.create_union_tc("IDL:U:1.0", "U",
                    longType, new UnionMember[] { new UnionMember("a", zero, longType, null),
                            new UnionMember("b", one, orb.create_string_tc(0), null) }));
            // A new union starts on its first member, a.
            assertEquals("a", union.member_name());
            DynAny discriminator = factory.create_dyn_any(one);
            // A discriminator of 1 selects the case label 1, member b.
            union.set_discriminator(discriminator);
            assertEquals("b", union.member_name());
            union.member().insert_string("bee");
            in = union.to_any().create_input_stream();
            // The union is encoded as its discriminator followed by the active member.
            assertEquals(1, in.read_long());
            assertEquals("bee", in.read_string());

            // valuetype DynV { public long v; }: null until given a value; a value is built by its factory.
            ((org.omg.CORBA_2_3.ORB) orb).register_value_factory(DynV.ID, DynV.FACTORY);
            DynValue value = (DynValue) factory.create_dyn_any_from_type_code(orb.create_value_tc(DynV.ID, "DynV",
                    (short) 0, null, new ValueMember[] { new ValueMember("v", "", DynV.ID, "", longType, null, (short) 1) }));
            assertTrue(value.is_null());
            // set_to_value turns the null value into one with members, which the insert below then
            // fills.
            value.set_to_value();
            assertFalse(value.is_null());
            // The insert goes to the current component, the member v.
            value.insert_long(4);
            Any valueAny = value.to_any();
            // extract_Value builds the DynV through the registered factory, so its field holds 4.
            assertEquals(4, ((DynV) valueAny.extract_Value()).v);
            assertEquals(4, ((DynValue) factory.create_dyn_any(valueAny)).get_members()[0].value.extract_long());
        } finally {
            Loopback.stop(orb);
        }
    }
}

/** valuetype DynV { public long v; } as an IDL compiler maps it. */
class DynV implements StreamableValue {
    static final String ID = "IDL:com/ibm/rmi/corba/DynamicAny/DynV:1.0";
    /**
     * The lambda hands a fresh DynV to read_value, which fills it from the stream.
     */
    static final ValueFactory FACTORY = in -> ((org.omg.CORBA_2_3.portable.InputStream) in).read_value(new DynV());
    int v;

    public String[] _truncatable_ids() {
        return new String[] { ID };
    }

    public void _read(org.omg.CORBA.portable.InputStream in) {
        // Reads and writes only v, matching the single long member in the value type code.
        v = in.read_long();
    }

    public void _write(org.omg.CORBA.portable.OutputStream out) {
        out.write_long(v);
    }

    public TypeCode _type() {
        return null;
    }
}
