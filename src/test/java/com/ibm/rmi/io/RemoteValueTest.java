/*
 * Sends Java values through remote calls from a client ORB to a server ORB on loopback and checks
 * what comes back or what the server read. Both tests go through call, which writes one value into
 * a request for op "echo" or "evolved" on the Values servant. "echo" writes the value back into
 * the reply, while "evolved" stores what it read in the static evolved field for the test thread
 * to inspect. ReceiverVersion gives the server a differing class of the same name, so the second
 * test sees a value read by the sender's class description instead of by matching classes.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.ibm.CORBA.iiop.Loopback;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA_2_3.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Java values (RMI-IIOP value format, through the value handler) in remote calls between two ORBs,
 * and the sender's code base that a receiver asks when its class of a value differs.
 */
public class RemoteValueTest {
    /**
     * Set once by startServerAndClient before any test runs and shared by both tests; target is
     * the client-side stub of the one Values servant.
     */
    static ORB server, client;
    static ObjectImpl target;
    /**
     * Written by the ORB thread serving "evolved" and read by the test thread after call returns,
     * hence volatile.
     */
    static volatile Object evolved;

    /** echo: writes the value back; evolved: reads it with the receiver's version of its class. */
    static class Values extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Values:1.0" };
        }

        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in,
                                                           ResponseHandler rh) {
            org.omg.CORBA_2_3.portable.InputStream is = (org.omg.CORBA_2_3.portable.InputStream) in;
            if (op.equals("evolved")) {
                Thread thread = Thread.currentThread();
                ClassLoader loader = thread.getContextClassLoader();
                // The context loader is swapped only around this read so that CodeBaseOld resolves
                // to ReceiverVersion's class; the test checks that the received object's class
                // came from that loader. The finally restores the old loader so the ORB's thread
                // does not keep the test loader for later requests.
                thread.setContextClassLoader(new ReceiverVersion());
                try {
                    evolved = is.read_value();
                } finally {
                    thread.setContextClassLoader(loader);
                }
                // An empty reply: the client only needs the call to have completed, and evolved is
                // set before it does.
                return rh.createReply();
            }
            OutputStream out = (OutputStream) rh.createReply();
            // The value is read and written back in the same call, so on "echo" each value crosses
            // the wire twice, once each way.
            out.write_value(is.read_value());
            return out;
        }
    }

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = Loopback.start();
        POA root = Loopback.rootPOA(server);
        String ior = server.object_to_string(root.servant_to_reference(new Values()));
        // ORB.run blocks until the ORB shuts down, so it gets its own thread while setup goes on
        // to start the client.
        new Thread(() -> server.run()).start();
        client = Loopback.start();
        target = (ObjectImpl) client.string_to_object(ior);
    }

    @AfterClass
    public static void stop() {
        Loopback.stop(client, server);
    }

    static org.omg.CORBA_2_3.portable.InputStream call(String op, Serializable value) throws Exception {
        // true asks for a response, so _invoke waits and returns the reply stream, which the
        // caller reads for "echo" and ignores for "evolved".
        OutputStream out = (OutputStream) target._request(op, true);
        out.write_value(value);
        return (org.omg.CORBA_2_3.portable.InputStream) target._invoke(out);
    }

    static class Node implements Serializable {
        String name;
        Node next;
        /**
         * Holds mixed values, including references back to nodes, so the graph test can check that
         * shared and cyclic references survive.
         */
        List<Object> items = new ArrayList<Object>();

        Node(String name) {
            this.name = name;
        }
    }

    /** Custom state: a transient field written by writeObject, with data after the default fields. */
    static class Custom implements Serializable {
        transient int count;
        String note;

        /**
         * count is transient, so only these extra writes carry it: an int of count + 1 followed by
         * an array object holding count.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeInt(count + 1);
            out.writeObject(new int[] { count });
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // The reader adds both parts, so a count of c arrives as (c + 1) + c, that is 2c + 1.
            count = in.readInt() + ((int[]) in.readObject())[0];
        }
    }

    static class Failure extends Exception {
        final int code;

        Failure(String message, int code, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    @Test
    public void serializableGraphsAndExceptionsRoundTrip() throws Exception {
        Node a = new Node("a"), b = new Node("b");
        a.next = b;
        // a and b point at each other, and a.items holds b, a string and a itself, so a copy that
        // broke identity would give separate objects where assertSame expects one.
        b.next = a;
        a.items.add(b);
        a.items.add("text");
        a.items.add(a);
        Node a2 = (Node) call("echo", a).read_value();
        assertNotSame(a, a2);
        assertEquals("a", a2.name);
        assertEquals("b", a2.next.name);
        assertSame(a2, a2.next.next);
        assertSame(a2.next, a2.items.get(0));
        assertEquals("text", a2.items.get(1));
        assertSame(a2, a2.items.get(2));

        Custom c = new Custom();
        c.count = 20;
        c.note = "n";
        Custom c2 = (Custom) call("echo", c).read_value();
        // Tracing 20: the client writes 21 and [20] and the server reads 41; the reply writes 42
        // and [41] and the client reads 83, which is 2 * 41 + 1.
        assertEquals(2 * (2 * 20 + 1) + 1, c2.count); // written and read on each way
        assertEquals("n", c2.note);

        Failure f = new Failure("failed", 7, new IllegalStateException("cause"));
        Failure f2 = (Failure) call("echo", f).read_value();
        assertEquals("failed", f2.getMessage());
        assertEquals(7, f2.code);
        assertEquals(IllegalStateException.class, f2.getCause().getClass());
        assertEquals("cause", f2.getCause().getMessage());
        // The first frame equals the sender's only if the stack trace travelled with the exception
        // instead of being filled in anew on the receiving side.
        assertEquals(f.getStackTrace()[0], f2.getStackTrace()[0]);
    }

    /** Defines CodeBaseOld from the bytes of CodeBaseNew: the receiver's version of the class. */
    static class ReceiverVersion extends ClassLoader {
        ReceiverVersion() {
            super(RemoteValueTest.class.getClassLoader());
        }

        /**
         * Every other name goes to the parent as usual; for CodeBaseOld, findLoadedClass returns
         * the class this loader already defined, so repeated lookups in one loader get the same
         * Class.
         */
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(CodeBaseOld.class.getName()))
                return super.loadClass(name, resolve);
            Class<?> c = findLoadedClass(name);
            if (c != null)
                return c;
            try (InputStream in = getParent().getResourceAsStream(CodeBaseNew.class.getName().replace('.', '/') + ".class")) {
                // The two names have the same length, so swapping them leaves every constant-pool
                // string the same size. ISO-8859-1 maps each byte to one char and back, so all
                // other bytes come out unchanged.
                byte[] b = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replace("CodeBaseNew", "CodeBaseOld")
                        .getBytes(StandardCharsets.ISO_8859_1);
                return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
                // A missing or unreadable resource is reported as the class not being found.
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    @Test
    public void receiverReadsAChangedClassByTheSendersCodeBase() throws Exception {
        CodeBaseOld sent = new CodeBaseOld();
        sent.kept = 7;
        // dropped exists only in the sender's class, and the receiver's added has no counterpart
        // here.
        sent.dropped = "dropped";
        call("evolved", sent);
        // The sender's fields (kept, dropped) differ from the receiver's (kept, added): its repository id
        // differs, and the receiver reads the value by the description the client's code base gives.
        Object received = evolved;
        // Shows that the server read the value with ReceiverVersion's class, not with the client's
        // CodeBaseOld.
        assertEquals(ReceiverVersion.class, received.getClass().getClassLoader().getClass());
        java.lang.reflect.Field kept = received.getClass().getDeclaredField("kept");
        java.lang.reflect.Field added = received.getClass().getDeclaredField("added");
        kept.setAccessible(true); // a class of another loader: another run-time package
        added.setAccessible(true);
        assertEquals(7, kept.getInt(received));
        assertEquals(0L, added.getLong(received)); // not sent, and no constructor runs
    }
}

/** The sender's version of a class. */
class CodeBaseOld implements Serializable {
    private static final long serialVersionUID = 1L;
    int kept;
    String dropped;
}

/** The receiver's version of the same class, under another name until ReceiverVersion loads it. */
class CodeBaseNew implements Serializable {
    private static final long serialVersionUID = 1L;
    int kept;
    /**
     * A constructed object would hold 5 here, while the received object is expected to hold 0.
     */
    long added = 5;
}
