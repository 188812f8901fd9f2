/*
 * Round-trips CDR data two ways: through an output stream made by the client ORB and read back
 * from its own input stream, and through an "echo" request whose arguments a servant reads and
 * writes back unchanged. Server and client ORBs are started once for the class, and each registers
 * VAL_FACTORY for CdrVal's repository id. CDR carries no field names, so every reader here,
 * whether the test, Echo or a Helper, must take values in exactly the order they were written. The
 * Helper classes after the test build TypeCodes through ORB.init() and marshal a recursive struct,
 * a self-referencing valuetype and a boxed string. A second test expects a BAD_PARAM from a Helper
 * to reach the caller as the cause of a MARSHAL.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.Loopback;

import java.io.Serializable;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * CDR marshalling as applications use it: the ORB's own streams, and a request whose arguments are
 * IDL types written as an IDL compiler's Helpers write them (their TypeCodes built through the
 * ORB.init() singleton), echoed by a servant.
 */
public class CdrMarshallingTest {
    /**
     * Shared by both tests and set once in startServerAndClient; the server ORB hosts Echo and the
     * client ORB makes every call.
     */
    static ORB server, client;
    /**
     * Client-side reference to the Echo servant, made from the server's IOR string, so calls on it
     * cross from the client ORB to the server ORB.
     */
    static org.omg.CORBA.Object target;

    /**
     * Unmarshals a CdrVal by giving read_value a new, empty instance, which the stream fills
     * through CdrVal._read.
     */
    static final ValueFactory VAL_FACTORY = in -> ((InputStream) in).read_value(new CdrVal());

    /** The servant reads each argument with its Helper and writes it back. */
    static class Echo extends Servant implements InvokeHandler {
        /**
         * The one repository id; the _is_a check on the echoed abstract interface in the test is
         * answered from it.
         */
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Echo:1.0" };
        }

        /**
         * Reads the seven arguments in the order the test writes them and writes them back in the
         * same order. Reordering either side would misread every later argument.
         */
        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream is,
                                                           ResponseHandler rh) {
            InputStream in = (InputStream) is;
            Any any = in.read_any();
            Any javaValue = in.read_any();
            CdrVal val = CdrValHelper.read(in);
            CdrBox box = CdrBoxHelper.read(in);
            // An abstract interface carries either a reference or a value on the wire, so it comes
            // back typed as Object; the first holds the target reference and the second the
            // CdrVal.
            Object absObject = in.read_abstract_interface();
            Object absValue = in.read_abstract_interface();
            org.omg.CORBA.Object ref = in.read_Object();
            // The reply stream comes from the ResponseHandler, and every echoed argument goes into
            // it.
            OutputStream out = (OutputStream) rh.createReply();
            out.write_any(any);
            out.write_any(javaValue);
            CdrValHelper.write(out, val);
            CdrBoxHelper.write(out, box);
            out.write_abstract_interface(absObject);
            out.write_abstract_interface(absValue);
            out.write_Object(ref);
            return out;
        }
    }

    /**
     * Both ORBs register the factory, since the server unmarshals CdrVal from requests and the
     * client unmarshals it from replies and from its own streams.
     */
    static ORB start() {
        ORB orb = Loopback.start();
        ((org.omg.CORBA_2_3.ORB) orb).register_value_factory(CdrValHelper.ID, VAL_FACTORY);
        return orb;
    }

    /**
     * The servant's reference is turned into an IOR string before run() starts, and the client
     * rebuilds it from that string, which is how the reference passes between the two ORBs.
     */
    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = start();
        POA root = Loopback.rootPOA(server);
        String ior = server.object_to_string(root.servant_to_reference(new Echo()));
        // run() blocks its caller, so it gets a thread of its own.
        new Thread(() -> server.run()).start();
        client = start();
        target = client.string_to_object(ior);
    }

    @AfterClass
    public static void stop() {
        // Stops both ORBs once all tests in the class have run.
        Loopback.stop(client, server);
    }

    @Test
    public void streamsAndRequestsCarryEveryKind() throws Exception {
        // The stream is never sent; create_input_stream on it reads back exactly the bytes written
        // here.
        OutputStream out = (OutputStream) client.create_output_stream();
        out.write_boolean(true);
        out.write_char('c');
        out.write_wchar('\u20ac');
        out.write_octet((byte) -1);
        out.write_short((short) -2);
        // 0xfffe as a short is -2, so the unsigned value 65534 travels as the same 16 bits and
        // compares equal as a short.
        out.write_ushort((short) 0xfffe);
        out.write_long(-3);
        // 0xfffffffd is the int -3, the bit pattern of the unsigned 4294967293.
        out.write_ulong(0xfffffffd);
        out.write_longlong(-4L);
        out.write_ulonglong(0xfffffffffffffffbL);
        out.write_float(1.5f);
        out.write_double(-2.25);
        out.write_string("text");
        out.write_wstring("w\u20ac");
        // Offset 1 and length 3 write only the elements 1, 2 and 3, which is why the read at
        // offset 0 expects {1, 2, 3}.
        out.write_long_array(new int[] { 0, 1, 2, 3 }, 1, 3);
        out.write_double_array(new double[] { 0.5, -0.5 }, 0, 2);
        out.write_wchar_array(new char[] { 'a', '\u20ac' }, 0, 2);
        out.write_TypeCode(StringSeqHelper.type());
        out.write_Object(target);
        CdrVal self = new CdrVal();
        self.x = 9;
        // A value that refers to itself: marshalling has to emit an indirection back to the value
        // instead of following next endlessly.
        self.next = self;
        out.write_value(self, CdrValHelper.ID);
        // The same instance written a second time, read back below as the very same object.
        out.write_value(self, CdrValHelper.ID);
        InputStream in = (InputStream) out.create_input_stream();
        assertEquals(true, in.read_boolean());
        assertEquals('c', in.read_char());
        assertEquals('\u20ac', in.read_wchar());
        assertEquals(-1, in.read_octet());
        assertEquals(-2, in.read_short());
        assertEquals((short) 0xfffe, in.read_ushort());
        assertEquals(-3, in.read_long());
        assertEquals(0xfffffffd, in.read_ulong());
        assertEquals(-4L, in.read_longlong());
        assertEquals(0xfffffffffffffffbL, in.read_ulonglong());
        assertEquals(1.5f, in.read_float(), 0);
        assertEquals(-2.25, in.read_double(), 0);
        assertEquals("text", in.read_string());
        assertEquals("w\u20ac", in.read_wstring());
        int[] longs = new int[3];
        in.read_long_array(longs, 0, 3);
        assertArrayEquals(new int[] { 1, 2, 3 }, longs);
        double[] doubles = new double[2];
        in.read_double_array(doubles, 0, 2);
        assertArrayEquals(new double[] { 0.5, -0.5 }, doubles, 0);
        char[] wchars = new char[2];
        in.read_wchar_array(wchars, 0, 2);
        assertArrayEquals(new char[] { 'a', '\u20ac' }, wchars);
        assertTrue(in.read_TypeCode().equal(StringSeqHelper.type()));
        assertTrue(in.read_Object()._is_equivalent(target));
        CdrVal selfBack = (CdrVal) in.read_value((Class) null); // no class given: read by the registered factory
        assertEquals(9, selfBack.x);
        // The cycle survives: next is the object just read, not a copy.
        assertSame(selfBack, selfBack.next);
        assertSame(selfBack, in.read_value((Class) null)); // an indirection to it

        // A request: an Any holding a recursive struct, one holding a Java value, an IDL value pointing to
        // itself, a boxed string, an abstract interface holding a reference and one holding a value, and a
        // reference.
        Any any = client.create_any();
        // A root with v = 1 and one child with v = 2 and no kids, so the struct's recursive
        // TypeCode is used at two levels.
        CdrTreeHelper.insert(any, new CdrTree(1, new CdrTree[] { new CdrTree(2, new CdrTree[0]) }));
        Any javaValue = client.create_any();
        // Date is a plain Serializable rather than an IDL type, so this Any holds a Java value
        // with a value TypeCode.
        javaValue.insert_Value(new Date(1234));
        CdrVal val = new CdrVal();
        val.x = 5;
        val.next = val;
        // true asks for a reply; the stream returned is where the arguments go, in Echo's read
        // order.
        ObjectImpl stub = (ObjectImpl) target;
        out = (OutputStream) stub._request("echo", true);
        out.write_any(any);
        out.write_any(javaValue);
        CdrValHelper.write(out, val);
        CdrBoxHelper.write(out, new CdrBox("boxed"));
        out.write_abstract_interface(target);
        out.write_abstract_interface(val);
        out.write_Object(target);
        in = (InputStream) stub._invoke(out);

        // The reply is read in the same order Echo writes it.
        Any anyBack = in.read_any();
        // TypeCode equality compares structure, so the recursive kids member has to match too.
        assertTrue(anyBack.type().equal(CdrTreeHelper.type()));
        CdrTree tree = CdrTreeHelper.extract(anyBack);
        assertEquals(2, tree.kids[0].v);
        assertEquals(new Date(1234), in.read_any().extract_Value());
        CdrVal valBack = CdrValHelper.read(in);
        assertEquals(5, valBack.x);
        assertSame(valBack, valBack.next);
        assertEquals("boxed", CdrBoxHelper.read(in).value);
        // The first abstract interface must come back as a reference that still answers to Echo's
        // id.
        assertTrue(((org.omg.CORBA.Object) in.read_abstract_interface())._is_a("IDL:Echo:1.0"));
        assertEquals(5, ((CdrVal) in.read_abstract_interface()).x);
        assertTrue(in.read_Object()._is_equivalent(target));
    }

    @Test
    public void aValueWhoseHelperCannotWriteItFailsTheWrite() {
        OutputStream out = (OutputStream) client.create_output_stream();
        try {
            out.write_value(new CdrBroken());
            fail();
        } catch (MARSHAL e) {
            assertTrue(e.getCause() instanceof BAD_PARAM);
        }
    }
}

// An IDL struct that its Helper fails to write
class CdrBroken implements IDLEntity {
}

/**
 * Its write always throws BAD_PARAM, whatever the argument.
 */
class CdrBrokenHelper {
    public static void write(org.omg.CORBA.portable.OutputStream out, CdrBroken b) {
        throw new BAD_PARAM("a member is null");
    }
}

// What an IDL compiler makes of: struct CdrTree { long v; sequence<CdrTree> kids; };
class CdrTree implements IDLEntity {
    int v;
    CdrTree[] kids;

    CdrTree(int v, CdrTree[] kids) {
        this.v = v;
        this.kids = kids;
    }
}

/**
 * Builds the recursive struct TypeCode lazily and marshals CdrTree depth-first.
 */
class CdrTreeHelper {
    static final String ID = "IDL:com/ibm/rmi/iiop/CdrTree:1.0";
    /**
     * Cached TypeCode, built at most once and guarded by the class lock.
     */
    private static TypeCode type;
    /**
     * True only while the struct TypeCode is being built, to catch the nested call that the kids
     * member makes.
     */
    private static boolean active;

    /**
     * The call is re-entered on the same thread, and Java monitors are re-entrant, so synchronized
     * does not deadlock. Trace: the first call finds type null and active false, sets active and
     * builds the kids sequence, whose type() call sees active true and returns a recursive
     * TypeCode for ID; the struct is then built, cached, and active cleared.
     */
    static synchronized TypeCode type() {
        if (type == null) {
            if (active)
                return ORB.init().create_recursive_tc(ID);
            active = true;
            StructMember[] members = {
                    new StructMember("v", ORB.init().get_primitive_tc(TCKind.tk_long), null),
                    new StructMember("kids", ORB.init().create_sequence_tc(0, type()), null) };
            type = ORB.init().create_struct_tc(ID, "CdrTree", members);
            active = false;
        }
        return type;
    }

    /**
     * Marshals the tree into a stream the Any created, then loads those bytes back into the Any
     * under the struct TypeCode.
     */
    static void insert(Any a, CdrTree t) {
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, t);
        a.read_value(out.create_input_stream(), type());
    }

    /**
     * Decodes the Any's content as a CdrTree without checking its TypeCode first.
     */
    static CdrTree extract(Any a) {
        return read(a.create_input_stream());
    }

    /**
     * Reads v, then the kid count, then each kid recursively, the same order write uses. The
     * test's tree goes on the wire as 1, 1, 2, 0.
     */
    static CdrTree read(org.omg.CORBA.portable.InputStream in) {
        int v = in.read_long();
        CdrTree[] kids = new CdrTree[in.read_ulong()];
        for (int i = 0; i < kids.length; i++)
            kids[i] = read(in);
        return new CdrTree(v, kids);
    }

    /**
     * Mirrors read: v, the number of kids, then each kid depth-first.
     */
    static void write(org.omg.CORBA.portable.OutputStream out, CdrTree t) {
        out.write_long(t.v);
        out.write_ulong(t.kids.length);
        for (int i = 0; i < t.kids.length; i++)
            write(out, t.kids[i]);
    }
}

// valuetype CdrVal { public long x; public CdrVal next; };
class CdrVal implements StreamableValue {
    public int x;
    public CdrVal next;

    /**
     * Only its own id is listed.
     */
    public String[] _truncatable_ids() {
        return new String[] { CdrValHelper.ID };
    }

    /**
     * Fields are read in the order _write writes them; next goes through read_value, so a
     * reference back to this value or to an earlier one comes back as that object.
     */
    public void _read(org.omg.CORBA.portable.InputStream in) {
        x = in.read_long();
        next = CdrValHelper.read(in);
    }

    public void _write(org.omg.CORBA.portable.OutputStream out) {
        out.write_long(x);
        CdrValHelper.write(out, next);
    }

    /**
     * Reports the lazily built value TypeCode from CdrValHelper.
     */
    public TypeCode _type() {
        return CdrValHelper.type();
    }
}

class CdrValHelper {
    static final String ID = "IDL:com/ibm/rmi/iiop/CdrVal:1.0";
    private static TypeCode type;

    /**
     * The next member refers to CdrVal itself, so it uses create_recursive_tc(ID) directly; no
     * re-entry guard is needed because type() is never called while building. The 1 on each member
     * marks it public, and 0 with a null base gives a plain value with no concrete base.
     */
    static synchronized TypeCode type() {
        if (type == null) {
            ORB orb = ORB.init();
            ValueMember[] members = {
                    new ValueMember("x", "", ID, "", orb.get_primitive_tc(TCKind.tk_long), null, (short) 1),
                    new ValueMember("next", "", ID, "", orb.create_recursive_tc(ID), null, (short) 1) };
            type = orb.create_value_tc(ID, "CdrVal", (short) 0, null, members);
        }
        return type;
    }

    /**
     * Read by repository id, so the ORB uses the factory registered for ID in start().
     */
    static CdrVal read(org.omg.CORBA.portable.InputStream in) {
        return (CdrVal) ((InputStream) in).read_value(ID);
    }

    /**
     * Written with its repository id, which the reader uses to find the factory.
     */
    static void write(org.omg.CORBA.portable.OutputStream out, CdrVal v) {
        ((OutputStream) out).write_value(v, ID);
    }
}

// valuetype CdrBox string;
class CdrBox implements Serializable {
    final String value;

    CdrBox(String value) {
        this.value = value;
    }
}

/**
 * Boxed-string Helper; its static read and write pass INSTANCE to the stream, which calls back
 * into read_value and write_value for the boxed content.
 */
class CdrBoxHelper implements BoxedValueHelper {
    static final CdrBoxHelper INSTANCE = new CdrBoxHelper();

    static CdrBox read(org.omg.CORBA.portable.InputStream in) {
        return (CdrBox) ((InputStream) in).read_value(INSTANCE);
    }

    static void write(org.omg.CORBA.portable.OutputStream out, CdrBox b) {
        ((OutputStream) out).write_value(b, INSTANCE);
    }

    /**
     * The box holds only a string, so the content is one CDR string.
     */
    public Serializable read_value(org.omg.CORBA.portable.InputStream in) {
        return new CdrBox(in.read_string());
    }

    public void write_value(org.omg.CORBA.portable.OutputStream out, Serializable v) {
        out.write_string(((CdrBox) v).value);
    }

    /**
     * Repository id under which the box is marshalled.
     */
    public String get_id() {
        return "IDL:com/ibm/rmi/iiop/CdrBox:1.0";
    }
}
