/*
 * Runs real IIOP calls between two ORBs in one JVM: a server ORB exports a TestServant through its
 * root POA and a client ORB calls it through the stringified reference. The static fields are
 * filled once before any test and shared by all of them, so every test talks to the same server,
 * client and servant. The shared assertion method is public and static so that other transport
 * tests can run the same checks against their own target.
 */
package com.ibm.CORBA.iiop;

import static com.ibm.CORBA.iiop.Loopback.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/** Two ORBs on loopback: a server with a POA servant, a client calling it through its IOR. */
public class RemoteCallTest {
    static final String ID = "IDL:Test:1.0";
    static org.omg.CORBA.ORB server, client;
    static POA root;
    static String ior;
    /**
     * One servant for the whole class; its latch counts down once, so only the first oneway call
     * releases a waiter.
     */
    static final TestServant servant = new TestServant();

    /** Echoes, raises a user, a system or a tie's Java exception, or notes a oneway call. */
    public static class TestServant extends Servant implements InvokeHandler {
        public final CountDownLatch noted = new CountDownLatch(1);
        public volatile String note;

        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { ID };
        }

        /**
         * The argument string is read before the switch, so every operation, including an unknown
         * one, must send one string first or the read fails.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String text = in.read_string();
            switch (op) {
                case "echo": {
                    OutputStream out = rh.createReply();
                    out.write_string(text);
                    return out;
                }
                case "user": {
                    // The exception reply starts with the repository id, which the client takes as
                    // the ApplicationException id, followed by the message text.
                    OutputStream out = rh.createExceptionReply();
                    out.write_string("IDL:Test/Failure:1.0");
                    out.write_string(text);
                    return out;
                }
                case "system":
                    // The minor code 42 and COMPLETED_YES are what the client checks, so they must
                    // survive the trip unchanged.
                    throw new NO_PERMISSION(text, 42, CompletionStatus.COMPLETED_YES);
                case "java": // as an RMI-IIOP tie hands on a servant's Java exception
                    throw new UnknownException(new IllegalStateException(text));
                // Any operation not matched above, such as "note" in the oneway test, records its
                // text and releases the latch.
                default:
                    note = text;
                    noted.countDown();
                    return rh.createReply();
            }
        }
    }

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = Loopback.start();
        root = Loopback.rootPOA(server);
        // The reference is made before the server runs; servant_to_reference activates the servant
        // under the root POA.
        ior = server.object_to_string(root.servant_to_reference(servant));
        // run blocks until the ORB shuts down, so it gets its own thread.
        new Thread(() -> server.run()).start();
        client = Loopback.start();
    }

    @AfterClass
    public static void stop() {
        Loopback.stop(client, server);
    }

    @Test
    public void remoteCallCarriesResultsAndExceptions() throws Exception {
        assertCallsCarryResultsAndExceptions(client.string_to_object(ior));
    }

    /** The calls of a TestServant: result, user, system and Java exceptions, _is_a, _non_existent. */
    public static void assertCallsCarryResultsAndExceptions(org.omg.CORBA.Object target) throws Exception {
        assertEquals("hi", call(target, "echo", "hi").read_string());
        try {
            call(target, "user", "why");
            fail();
        } catch (ApplicationException e) {
            assertEquals("IDL:Test/Failure:1.0", e.getId());
            // The exception's stream is positioned at the id, so the id is read once more before
            // the text "why".
            assertEquals("IDL:Test/Failure:1.0", e.getInputStream().read_string());
            assertEquals("why", e.getInputStream().read_string());
        }
        try {
            call(target, "system", "no");
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(42, e.minor);
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        }
        try {
            call(target, "java", "boom");
            fail();
        } catch (UnknownException e) {
            assertTrue(e.originalEx instanceof IllegalStateException);
            assertEquals("boom", e.originalEx.getMessage());
        }
        // The servant lists ID in _all_interfaces, so the remote _is_a check for ID is true.
        assertTrue(target._is_a(ID));
        assertFalse(target._non_existent());
    }

    @Test
    public void unknownObjectIsReportedAsNotExisting() throws Exception {
        // create_reference_with_id makes a reference for the id "ghost" without activating any
        // servant under it.
        org.omg.CORBA.Object ghost = client.string_to_object(
                server.object_to_string(root.create_reference_with_id("ghost".getBytes(), ID)));
        try {
            call(ghost, "echo", "x");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
            // no servant has that id
        }
        try { // a reference whose one profile is not IIOP cannot be reached
            client.string_to_object("IOR:000000000000000d49444c3a546573743a312e3000000000"
                    + "0000000100000001000000080000000000000000");
            fail();
        } catch (INV_OBJREF e) {
            // Parsing the string already fails, before any call, with this minor code.
            assertEquals(com.ibm.CORBA.MinorCodes.INVALID_INDEXED_PROFILE_2, e.minor);
        }
    }

    @Test
    public void onewayCallReachesTheServant() throws Exception {
        ObjectImpl stub = (ObjectImpl) client.string_to_object(ior);
        // false asks for no response, making this a oneway request, so _invoke returns null
        // instead of a reply stream.
        OutputStream out = stub._request("note", false);
        out.write_string("one way");
        assertEquals(null, stub._invoke(out));
        // The servant runs on a server thread, so the test waits up to 10 seconds for the latch
        // rather than checking the note at once.
        assertTrue(servant.noted.await(10, TimeUnit.SECONDS));
        assertEquals("one way", servant.note);
    }
}
