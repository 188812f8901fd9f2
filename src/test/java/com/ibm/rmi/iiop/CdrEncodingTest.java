package com.ibm.rmi.iiop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.Loopback;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * CDR encodings that CORBA fixes byte for byte (padding octets aside, their value is free): IORs and
 * their profiles, TypeCodes with recursion, GIOP request headers and their service contexts, and
 * char/wchar data in the negotiated code sets. The expected bytes are built here by hand; a raw
 * socket plays the server to see what the ORB sends and to answer as another ORB would.
 */
public class CdrEncodingTest {
    /**
     * Code set ids from the OSF code set registry, as carried in CodeSets components and service
     * contexts.
     */
    static final int UTF_8 = 0x05010001, UTF_16 = 0x00010109, ISO_8859_1 = 0x00010001;
    static ORB orb;
    /**
     * Daemon threads, so a peer stuck in accept or read never keeps the JVM alive; shutdownNow
     * interrupts them.
     */
    static ExecutorService peers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "raw GIOP peer");
        t.setDaemon(true);
        return t;
    });

    @BeforeClass
    public static void start() {
        orb = Loopback.start();
    }

    @AfterClass
    public static void stop() {
        peers.shutdownNow();
        Loopback.stop(orb);
    }

    /** A CDR writer independent of the ORB's; it remembers where it padded. */
    static final class Enc {
        final ByteBuffer buf;
        final BitSet pads = new BitSet();

        Enc(boolean little) {
            // Fixed at 1024 bytes; a longer encoding overflows the buffer.
            buf = ByteBuffer.allocate(1024).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        }

        /** An encapsulation: its endian octet first. */
        static Enc encaps(boolean little) {
            // Alignment in an encapsulation counts from its endian octet. A fresh Enc also counts
            // from 0, so its pads stay right once seq copies it in.
            return new Enc(little).octet(little ? 1 : 0);
        }

        /**
         * Pads count from this Enc's start and are recorded so assertSame ignores their value.
         */
        Enc align(int n) {
            while (buf.position() % n != 0) {
                pads.set(buf.position());
                buf.put((byte) 0);
            }
            return this;
        }

        Enc octet(int v) {
            buf.put((byte) v);
            return this;
        }

        Enc octets(byte... v) {
            buf.put(v);
            return this;
        }

        Enc ushort(int v) {
            align(2).buf.putShort((short) v);
            return this;
        }

        Enc ulong(int v) {
            align(4).buf.putInt(v);
            return this;
        }

        Enc string(String s) {
            // The length includes the NUL, and each char becomes one byte. "Tree", for example, is
            // 5 then T, r, e, e, 0.
            ulong(s.length() + 1);
            for (int i = 0; i < s.length(); i++)
                buf.put((byte) s.charAt(i));
            return octet(0);
        }

        /** ulong length, then the other's bytes (its pads carried along). */
        Enc seq(Enc e) {
            ulong(e.buf.position());
            // The other's pad positions shift by where its bytes land, just after the length.
            for (int i = e.pads.nextSetBit(0); i >= 0; i = e.pads.nextSetBit(i + 1))
                pads.set(buf.position() + i);
            return octets(e.bytes());
        }

        byte[] bytes() {
            byte[] b = new byte[buf.position()];
            System.arraycopy(buf.array(), 0, b, 0, b.length);
            return b;
        }

        /** Equal to the bytes, ignoring the padding octets. */
        void assertSame(byte[] actual) {
            byte[] b = bytes();
            // Lengths must match exactly; only pad values may differ.
            assertEquals(b.length, actual.length);
            for (int i = 0; i < b.length; i++)
                if (!pads.get(i) && b[i] != actual[i])
                    fail("byte " + i + ": expected " + b[i] + " but was " + actual[i]);
        }
    }

    static byte[] bytesOf(OutputStream out) {
        // toByteArray is on the vendor stream class, so the ORB's streams must be of that type.
        return ((com.ibm.CORBA.iiop.CDROutputStream) out).toByteArray();
    }

    /** An input stream over bytes another ORB wrote. */
    static InputStream inputOf(byte[] b) {
        // An octet array adds no padding, so the bytes start at offset 0 of the ORB's own stream
        // and are read back with its alignment.
        OutputStream out = orb.create_output_stream();
        out.write_octet_array(b, 0, b.length);
        return out.create_input_stream();
    }

    static String stringified(byte[] b) {
        StringBuilder s = new StringBuilder("IOR:");
        for (int i = 0; i < b.length; i++)
            s.append(String.format("%02x", b[i] & 0xff));
        return s.toString();
    }

    static byte[] unstringified(String ior) {
        // Skips "IOR:" and takes two hex digits per byte.
        byte[] b = new byte[(ior.length() - 4) / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(ior.substring(4 + 2 * i, 6 + 2 * i), 16);
        return b;
    }

    /** An IIOP profile body: version 1.minor, host, port, key, and for minor > 0 the given (tag, data) components. */
    static Enc profile(boolean little, int minor, int port, Enc... components) {
        Enc p = Enc.encaps(little).octet(1).octet(minor).string("localhost").ushort(port).seq(new Enc(little).octets("key".getBytes()));
        // A 1.0 profile has no component list, so for minor 0 the components are dropped.
        if (minor > 0) {
            p.ulong(components.length / 2);
            for (int i = 0; i < components.length; i += 2)
                p.ulong(components[i].buf.getInt(0)).seq(components[i + 1]);
        }
        return p;
    }

    static Enc tag(int t) {
        return new Enc(false).ulong(t);
    }

    /** CONV_FRAME::CodeSetComponentInfo with native code sets only. */
    static Enc codeSets(int charSet, int wcharSet) {
        // Each native code set is followed by an empty list of conversion code sets.
        return Enc.encaps(false).ulong(charSet).ulong(0).ulong(wcharSet).ulong(0);
    }

    static Enc ior(boolean little, Enc profile, boolean extraProfile) {
        // Type id, profile count, then the IIOP profile under tag 0. The optional second profile,
        // under another tag, holds three opaque octets that must come back byte for byte.
        Enc ior = Enc.encaps(little).string("IDL:Echo:1.0").ulong(extraProfile ? 2 : 1).ulong(0).seq(profile);
        if (extraProfile)
            ior.ulong(0x4f4f4f01).seq(new Enc(little).octets((byte) 0xaa, (byte) 0xbb, (byte) 0xcc));
        return ior;
    }

    @Test
    public void iorsAndProfilesKeepTheirEncoding() {
        Enc unknown = new Enc(false).octets((byte) 1, (byte) 2, (byte) 3);
        // The component under another tag carries opaque data that must survive the round trip
        // too.
        Enc big = ior(false, profile(false, 2, 2809, tag(1), codeSets(UTF_8, UTF_16), tag(0x4f4f4f02), unknown), true);
        org.omg.CORBA.Object ref = orb.string_to_object(stringified(big.bytes()));
        big.assertSame(unstringified(orb.object_to_string(ref)));

        // An IOR as a little-endian ORB writes it: re-encoded big-endian, the profile encapsulation kept as it was.
        Enc littleProfile = profile(true, 1, 2809, tag(1), codeSets(UTF_8, UTF_16));
        // Restringified, the outer IOR is big-endian while the little-endian profile encapsulation
        // is copied untouched.
        org.omg.CORBA.Object fromLittle = orb.string_to_object(stringified(ior(true, littleProfile, false).bytes()));
        ior(false, littleProfile, false).assertSame(unstringified(orb.object_to_string(fromLittle)));

        // A reference in a stream is the IOR without the endian octet; read back, it is the same object.
        OutputStream out = orb.create_output_stream();
        out.write_Object(ref);
        byte[] written = bytesOf(out);
        // With no endian octet, the type id's length sits at offset 0.
        Enc inStream = new Enc(false).string("IDL:Echo:1.0").ulong(2).ulong(0)
                .seq(profile(false, 2, 2809, tag(1), codeSets(UTF_8, UTF_16), tag(0x4f4f4f02), unknown))
                .ulong(0x4f4f4f01).seq(new Enc(false).octets((byte) 0xaa, (byte) 0xbb, (byte) 0xcc));
        inStream.assertSame(written);
        assertEquals(orb.object_to_string(ref), orb.object_to_string(inputOf(written).read_Object()));

        // The nil reference: empty type id, no profiles.
        out = orb.create_output_stream();
        out.write_Object(null);
        // The type id is just the NUL (length 1), then a profile count of 0.
        new Enc(false).string("").ulong(0).assertSame(bytesOf(out));
    }

    /** struct Tree { long v; sequence<Tree> kids; } as CDR: the recursion is an indirection to offset 0. */
    static Enc tree(boolean little) {
        // The indirection's offset field sits at 88 and points back to the struct's kind at 0.
        Enc kids = Enc.encaps(little).ulong(-1).ulong(-88).ulong(0);
        Enc body = Enc.encaps(little).string("IDL:Tree:1.0").string("Tree").ulong(2).string("v").ulong(TCKind._tk_long)
                .string("kids").ulong(TCKind._tk_sequence).seq(kids);
        // Kind at 0-3 and body length at 4-7, so the body starts at 8. Inside it, kids' length is
        // at 68 and kids at 72, so absolute 80. After endian octet, pads and -1, the offset sits
        // at kids 8, absolute 88, and 88 - 88 = 0.
        return new Enc(false).ulong(TCKind._tk_struct).seq(body);
    }

    @Test
    public void typeCodesWithRecursionAndIndirection() throws Exception {
        TypeCode tree = orb.create_struct_tc("IDL:Tree:1.0", "Tree", new StructMember[] {
                new StructMember("v", orb.get_primitive_tc(TCKind.tk_long), null),
                new StructMember("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Tree:1.0")), null) });
        OutputStream out = orb.create_output_stream();
        out.write_TypeCode(tree);
        tree(false).assertSame(bytesOf(out));
        TypeCode read = out.create_input_stream().read_TypeCode();
        // equal compares structure, so the read-back TypeCode, recursion included, matches the one
        // built.
        assertTrue(read.equal(tree));
        assertTrue(inputOf(tree(false).bytes()).read_TypeCode().equal(tree));
        // Only the encapsulations are little-endian; the outer kind and length stay big-endian
        // like the stream.
        assertTrue(inputOf(tree(true).bytes()).read_TypeCode().equal(tree));

        // struct Pair { Point a; Point b; } where b's TypeCode is an indirection to a's (at 56, from 128).
        Enc point = Enc.encaps(false).string("IDL:Point:1.0").string("Point").ulong(1).string("x").ulong(TCKind._tk_long);
        // a's kind is at pair 48, absolute 56. b's offset field is at pair 120, absolute 128, and
        // 128 - 72 = 56.
        Enc pair = Enc.encaps(false).string("IDL:Pair:1.0").string("Pair").ulong(2)
                .string("a").ulong(TCKind._tk_struct).seq(point)
                .string("b").ulong(-1).ulong(-72);
        TypeCode p = inputOf(new Enc(false).ulong(TCKind._tk_struct).seq(pair).bytes()).read_TypeCode();
        assertEquals(TCKind.tk_struct, p.member_type(1).kind());
        assertTrue(p.member_type(1).equal(p.member_type(0)));
        assertEquals("IDL:Point:1.0", p.member_type(1).id());
        assertEquals("x", p.member_type(1).member_name(0));
        assertEquals("IDL:Tree:1.0", read.member_type(1).content_type().id());
    }

    /** A GIOP request as the raw peer received it. */
    static final class Request {
        final byte[] bytes;
        final ByteBuffer buf;
        final int minor, requestId, responseFlags, bodyStart;
        final byte[] key;
        final String operation;
        final List<Integer> contextIds = new ArrayList<Integer>();
        final List<byte[]> contextData = new ArrayList<byte[]>();

        Request(byte[] b) {
            bytes = b;
            // Bit 0 of the flags octet at 6 is the byte order; octet 5 is the minor version.
            buf = ByteBuffer.wrap(b).order((b[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            minor = b[5];
            // Past the 12-octet header. Alignment counts from the message start.
            buf.position(12);
            // In 1.0 and 1.1 the service contexts lead the header; in 1.2 they follow the
            // operation.
            if (minor < 2)
                contexts();
            requestId = ulong();
            // response_expected before 1.2, response_flags in 1.2.
            responseFlags = buf.get();
            if (minor > 0)
                buf.position(buf.position() + 3); // reserved
            if (minor == 2)
                assertEquals(0, ushort()); // target address: KeyAddr
            key = octets();
            byte[] op = octets();
            // Drops the NUL that ends the operation name.
            operation = new String(op, 0, op.length - 1);
            if (minor < 2)
                assertEquals(0, octets().length); // principal
            else
                contexts();
            // A 1.2 body starts 8-aligned; earlier versions start it right after the header.
            if (minor == 2)
                align(8);
            bodyStart = buf.position();
        }

        void align(int n) {
            // Rounds up to a multiple of n: for n = 4, position 13 becomes 16.
            buf.position((buf.position() + n - 1) / n * n);
        }

        int ulong() {
            align(4);
            return buf.getInt();
        }

        int ushort() {
            align(2);
            return buf.getShort();
        }

        byte[] octets() {
            byte[] o = new byte[ulong()];
            buf.get(o);
            return o;
        }

        private void contexts() {
            for (int n = ulong(); n > 0; n--) {
                contextIds.add(ulong());
                contextData.add(octets());
            }
        }

        byte[] context(int id) {
            int i = contextIds.indexOf(id);
            return i < 0 ? null : contextData.get(i);
        }

        /** An Enc whose position matches the body start's alignment in the message; its first bytes are padding. */
        Enc expectedBody() {
            Enc e = new Enc(false);
            while (e.buf.position() < bodyStart % 8)
                e.align(8);
            return e;
        }

        /** The body bytes from the position expectedBody() starts at. */
        byte[] body() {
            int from = bodyStart - bodyStart % 8;
            byte[] b = new byte[bytes.length - from];
            System.arraycopy(bytes, from, b, 0, b.length);
            return b;
        }
    }

    /** A raw server socket that takes one request and answers it with a reply of the request's version. */
    static final class Peer implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final Future<Request> request;

        /** The reply is in the given byte order; body writes its body (at a position aligned as in the message). */
        Peer(final boolean little, final java.util.function.Consumer<Enc> body) throws Exception {
            // The accept runs on a pooled thread, so the test thread can make the call that
            // connects.
            request = peers.submit(new Callable<Request>() {
                public Request call() throws Exception {
                    try (Socket s = server.accept()) {
                        // A read that never gets its bytes fails after 10 seconds instead of
                        // hanging.
                        s.setSoTimeout(10000);
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] head = new byte[12];
                        in.readFully(head);
                        assertEquals("GIOP", new String(head, 0, 4));
                        assertEquals(1, head[4]);
                        assertEquals(0, head[7]); // Request
                        // The size at 8 is in the sender's byte order and counts what follows the
                        // 12-octet header.
                        int size = ByteBuffer.wrap(head).order((head[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN
                                : ByteOrder.BIG_ENDIAN).getInt(8);
                        byte[] whole = new byte[12 + size];
                        System.arraycopy(head, 0, whole, 0, 12);
                        in.readFully(whole, 12, size);
                        Request req = new Request(whole);
                        // Message type 1 is Reply. Size 0 is a placeholder, patched once the body
                        // is written.
                        Enc r = new Enc(little).octets("GIOP".getBytes()).octet(1).octet(req.minor).octet(little ? 1 : 0)
                                .octet(1).ulong(0);
                        // 1.0 and 1.1: empty contexts, request id, status NO_EXCEPTION. 1.2: id,
                        // status, empty contexts, then the body aligned to 8.
                        if (req.minor < 2)
                            r.ulong(0).ulong(req.requestId).ulong(0); // no contexts, id, NO_EXCEPTION
                        else
                            r.ulong(req.requestId).ulong(0).ulong(0).align(8);
                        body.accept(r);
                        // Everything after the header, written at 8 in the reply's byte order.
                        r.buf.putInt(8, r.buf.position() - 12);
                        s.getOutputStream().write(r.bytes());
                        s.getOutputStream().flush();
                        return req;
                    }
                }
            });
        }

        /** A reference to this peer's object, key "key", in one IIOP 1.minor profile with the given components. */
        ObjectImpl reference(int minor, Enc... components) {
            return (ObjectImpl) orb.string_to_object(
                    stringified(ior(false, profile(false, minor, server.getLocalPort(), components), false).bytes()));
        }

        Request request() throws Exception {
            // An assertion failing in the peer surfaces here wrapped in ExecutionException.
            return request.get(10, TimeUnit.SECONDS);
        }

        public void close() throws Exception {
            server.close();
        }
    }

    @Test
    public void requestHeadersAndServiceContexts() throws Exception {
        for (int minor = 0; minor <= 2; minor++) {
            // 1.0 replies big-endian, 1.1 and 1.2 little-endian, so the client reads replies in
            // both orders.
            final boolean little = minor > 0;
            try (Peer peer = new Peer(little, r -> r.ulong(8))) {
                ObjectImpl stub = peer.reference(minor, tag(1), codeSets(ISO_8859_1, UTF_16));
                OutputStream out = stub._request("op", true);
                out.write_long(7);
                assertEquals(8, stub._invoke(out).read_long()); // a reply in either byte order

                Request req = peer.request();
                assertEquals(minor, req.bytes[5]);
                assertEquals(0, req.bytes[6]); // big-endian, no more fragments
                // A two-way request: response_expected 1 before 1.2, response_flags 3 in 1.2.
                assertEquals(minor == 2 ? 3 : 1, req.responseFlags);
                assertArrayEquals("key".getBytes(), req.key);
                assertEquals("op", req.operation);
                // The body is only the big-endian long 7, which ends the message.
                assertEquals(7, ByteBuffer.wrap(req.bytes).getInt(req.bodyStart));
                assertEquals(req.bytes.length, req.bodyStart + 4);

                // CodeSets: not in GIOP 1.0; else the negotiated code sets in an encapsulation.
                if (minor == 0)
                    assertEquals(null, req.context(1));
                else
                    Enc.encaps(false).ulong(ISO_8859_1).ulong(UTF_16).assertSame(req.context(1));
                // SendingContextRunTime: the encapsulated IOR of the client's code base.
                ByteBuffer codeBase = ByteBuffer.wrap(req.context(6));
                assertEquals(0, codeBase.get(0));
                // Encapsulated IOR: endian octet 0, three pads, then the type id's length at 4
                // (NUL counted) and its chars from 8.
                byte[] id = new byte[codeBase.getInt(4) - 1];
                codeBase.position(8);
                codeBase.get(id);
                assertEquals("IDL:omg.org/SendingContext/CodeBase:1.0", new String(id));
            }
        }
    }

    /**
     * é is c3 a9 and € is e2 82 ac in UTF-8; with the NUL, the string length is 6.
     */
    static final byte[] E_ACUTE_EURO_UTF8 = { (byte) 0xc3, (byte) 0xa9, (byte) 0xe2, (byte) 0x82, (byte) 0xac, 0 };

    @Test
    public void charsAndWideCharsInTheNegotiatedCodeSets() throws Exception {
        for (int minor = 0; minor <= 2; minor++) {
            final int m = minor;
            // The peer's little-endian reply: the string in the negotiated char code set (GIOP 1.0: ISO 8859-1),
            // then for 1.1 a wchar and a wstring in UTF-16 units in the stream's byte order (wstring length in
            // chars, with a NUL), for 1.2 with an octet / octet length, here with a byte order mark.
            try (Peer peer = new Peer(true, r -> {
                if (m == 0) {
                    // In ISO 8859-1, é is the single octet e9.
                    r.ulong(2).octets((byte) 0xe9, (byte) 0);
                } else {
                    r.ulong(6).octets(E_ACUTE_EURO_UTF8);
                    if (m == 1)
                        r.ushort(0x20ac).ulong(3).ushort('h').ushort(0x20ac).ushort(0);
                    else
                        r.octet(4).octets((byte) 0xff, (byte) 0xfe, (byte) 0xac, (byte) 0x20)
                                .ulong(6).octets((byte) 0xff, (byte) 0xfe, (byte) 'h', (byte) 0, (byte) 0xac, (byte) 0x20);
                }
            })) {
                // The peer takes char data in UTF-8 only and wchar data in UTF-16 only: the client's native ISO
                // 8859-1 and UCS-2 are not among them, so it sends in those (a GIOP 1.0 profile has no components).
                ObjectImpl stub = peer.reference(m, tag(1), codeSets(UTF_8, UTF_16));
                if (m > 0) {
                    // An IDL char that takes two octets in UTF-8 fails the request (raised when it is sent).
                    OutputStream bad = stub._request("op", true);
                    bad.write_char('\u00e9');
                    try {
                        stub._invoke(bad);
                        fail("a char of two UTF-8 octets");
                    } catch (DATA_CONVERSION e) {
                        // expected
                    }
                }
                OutputStream out = stub._request("op", true);
                out.write_char('a');
                if (m == 0) {
                    out.write_string("\u00e9");
                    try {
                        // write_wchar fails as soon as it is called, before the request is sent.
                        out.write_wchar('h');
                        fail("no wchar in GIOP 1.0");
                    } catch (MARSHAL e) {
                        // expected
                    }
                } else {
                    out.write_string("\u00e9\u20ac");
                    out.write_wchar('\u20ac');
                    out.write_wstring("h\u20ac");
                    // An empty wstring: length 1 and a NUL unit in 1.1, length 0 in 1.2.
                    out.write_wstring("");
                }
                InputStream in = stub._invoke(out);
                Request req = peer.request();
                // The char 'a' is one octet and needs no alignment.
                Enc body = req.expectedBody().octet('a');
                if (m == 0) {
                    assertEquals(null, req.context(1));
                    body.ulong(2).octets((byte) 0xe9, (byte) 0);
                    assertEquals("\u00e9", in.read_string());
                } else {
                    Enc.encaps(false).ulong(UTF_8).ulong(UTF_16).assertSame(req.context(1));
                    body.ulong(6).octets(E_ACUTE_EURO_UTF8);
                    if (m == 1) // fixed 2-octet units; wstring length in chars including the NUL
                        body.ushort(0x20ac).ulong(3).ushort('h').ushort(0x20ac).ushort(0).ulong(1).ushort(0);
                    else // octet length per wchar; wstring length in octets, no NUL
                        body.octet(2).octets((byte) 0x20, (byte) 0xac).ulong(4).octets((byte) 0, (byte) 'h', (byte) 0x20,
                                (byte) 0xac).ulong(0);
                    assertEquals("\u00e9\u20ac", in.read_string());
                    assertEquals('\u20ac', in.read_wchar());
                    assertEquals("h\u20ac", in.read_wstring());
                }
                // Compared from the 8-aligned offset at or before the body start; pads are
                // ignored.
                body.assertSame(req.body());
            }
        }
    }
}
