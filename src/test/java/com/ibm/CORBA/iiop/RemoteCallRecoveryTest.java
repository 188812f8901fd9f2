/*
 * Sends calls from client ORBs to server ORBs on localhost and checks that they still arrive
 * through location forwards, locate requests, GIOP addressing dispositions, a request timeout, a
 * server restart on the same port, and a hand-written server that first answers with
 * CloseConnection. Each ORB comes from start, which records it so stopAll can stop them newest
 * first after each test. serve puts an Echo object with a user-assigned id into a persistent POA
 * and runs the ORB on its own thread. Forwarder is a servant locator that answers every request
 * with a ForwardRequest and counts them, so a test can see how often the server was asked to
 * dispatch.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/** Remote calls that are forwarded, located first, timed out, or meet a closed connection. */
public class RemoteCallRecoveryTest {
    /**
     * Returned by Echo and used as the type of the references that create_reference_with_id makes.
     */
    static final String ID = "IDL:Test:1.0";
    final List<org.omg.CORBA.ORB> orbs = new ArrayList<>();

    /** Echoes its string argument; "sleep" first waits that many milliseconds. */
    static class Echo extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { ID };
        }

        /**
         * Any operation reads one string argument and replies with it. Only "sleep" first parses
         * the text as milliseconds and waits.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String text = in.read_string();
            if (op.equals("sleep")) {
                try {
                    Thread.sleep(Long.parseLong(text));
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and still sends the reply.
                    Thread.currentThread().interrupt();
                }
            }
            OutputStream out = rh.createReply();
            out.write_string(text);
            return out;
        }
    }

    /** Forwards every request to one target. */
    static class Forwarder extends LocalObject implements ServantLocator {
        final org.omg.CORBA.Object target;
        /**
         * Written during the server's dispatch and read by the test thread, hence atomic.
         */
        final AtomicInteger forwards = new AtomicInteger();

        Forwarder(org.omg.CORBA.Object target) {
            this.target = target;
        }

        /**
         * Never returns a servant, so every request that reaches the locator is turned into a
         * forward to target.
         */
        public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie) throws ForwardRequest {
            forwards.incrementAndGet();
            throw new ForwardRequest(target);
        }

        public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant servant) {
        }
    }

    org.omg.CORBA.ORB start(String... settings) {
        org.omg.CORBA.ORB orb = Loopback.start(settings);
        orbs.add(orb);
        return orb;
    }

    /** A server ORB with one Echo object "one" in a persistent POA; returns the object's IOR. */
    String serve(org.omg.CORBA.ORB orb) throws Exception {
        // A persistent POA with a user-assigned id gives the same reference each time it is set up
        // again with the same name and id on the same port. The restart test relies on this.
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        POA poa = root.create_POA("persistent", root.the_POAManager(), new Policy[] {
                root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
        poa.activate_object_with_id("one".getBytes(), new Echo());
        root.the_POAManager().activate();
        // run blocks until shutdown, so it gets its own thread; Loopback.stop ends it with
        // shutdown(true).
        new Thread(orb::run).start();
        return orb.object_to_string(poa.id_to_reference("one".getBytes()));
    }

    void stop(org.omg.CORBA.ORB orb) {
        // Removed first, so stopAll does not stop the same ORB again.
        orbs.remove(orb);
        Loopback.stop(orb);
    }

    @After
    public void stopAll() {
        // Stops in reverse start order, for example a client started after its server is stopped
        // before it.
        while (!orbs.isEmpty())
            stop(orbs.get(orbs.size() - 1));
    }

    static String call(org.omg.CORBA.Object target, String op, String text) throws Exception {
        // Loopback.call sends the request again on RemarshalException; this returns the echoed
        // string.
        return Loopback.call(target, op, text).read_string();
    }

    @Test
    public void locateRequestAndLocationForwardReachTheServant() throws Exception {
        org.omg.CORBA.ORB server = start();
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        // With a servant manager and NON_RETAIN, every request to this POA goes through the
        // Forwarder's preinvoke.
        POA moving = root.create_POA("moving", root.the_POAManager(), new Policy[] {
                root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN) });
        // The forward target is an Echo activated implicitly in the root POA.
        Forwarder forwarder = new Forwarder(root.servant_to_reference(new Echo()));
        moving.set_servant_manager(forwarder);
        root.the_POAManager().activate();
        new Thread(server::run).start();

        org.omg.CORBA.ORB client = start("com.ibm.CORBA.enableLocateRequest", "true");
        org.omg.CORBA.Object moved = client.string_to_object(
                server.object_to_string(moving.create_reference_with_id("x".getBytes(), ID)));
        // Two calls, one forward: the first call's locate request is forwarded and the reference
        // keeps the new target for the second call.
        assertEquals("there", call(moved, "echo", "there"));
        assertEquals("again", call(moved, "echo", "again"));
        assertEquals(1, forwarder.forwards.get()); // the reference keeps the forward

        // unlocated, a forward is resent in place; a GIOP 1.2 header addressed by profile (1) or by
        // IOR (2) must then carry the new target, here an object of another server
        POA away = root.create_POA("away", root.the_POAManager(), new Policy[] {
                root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN) });
        // The forward target lives on a third ORB, set up by serve.
        away.set_servant_manager(new Forwarder(server.string_to_object(serve(start()))));
        String far = server.object_to_string(away.create_reference_with_id("y".getBytes(), ID));
        // A fresh client for each disposition. Each echoes its own text, "1" or "2", so a mixed-up
        // reply would fail.
        for (String disposition : new String[] { "1", "2" })
            assertEquals(disposition, call(start("com.ibm.CORBA.GIOPAddressingDisposition", disposition)
                    .string_to_object(far), "echo", disposition));

        // The root POA has no object "ghost" and no servant manager, so the locate request is
        // answered as unknown.
        org.omg.CORBA.Object ghost = client.string_to_object(
                server.object_to_string(root.create_reference_with_id("ghost".getBytes(), ID)));
        try {
            call(ghost, "echo", "x");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
            assertEquals(com.ibm.CORBA.MinorCodes.LOCATE_UNKNOWN_OBJECT, e.minor); // from the LocateReply
        }
    }

    @Test
    public void requestTimeoutEndsTheWait() throws Exception {
        org.omg.CORBA.ORB server = start();
        // Timeout in seconds: 1 means about 1000 ms.
        org.omg.CORBA.ORB client = start("com.ibm.CORBA.RequestTimeout", "1");
        org.omg.CORBA.Object target = client.string_to_object(serve(server));
        long begin = System.currentTimeMillis();
        try {
            // The servant sleeps 2000 ms, longer than the 1000 ms timeout.
            call(target, "sleep", "2000");
            fail();
        } catch (NO_RESPONSE e) {
            assertEquals(com.ibm.CORBA.MinorCodes.RESPONSE_TIMED_OUT, e.minor);
            // The request was sent, so the client cannot tell whether the server ran it.
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
        long waited = System.currentTimeMillis() - begin;
        // The 900 ms lower bound allows for timer slack below the 1000 ms timeout.
        assertTrue("waited " + waited + " ms", waited >= 900); // and gave up before the 2 s reply
        // The same reference still works after the timeout.
        assertEquals("later", call(target, "echo", "later"));
    }

    @Test
    public void callsGoOnAfterTheServerClosedTheConnection() throws Exception {
        int port;
        // A free port is found by binding to port 0 and closing the socket, so both server ORBs
        // can then listen on that same known port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        org.omg.CORBA.ORB first = start("com.ibm.CORBA.ListenerPort", String.valueOf(port));
        org.omg.CORBA.ORB client = start();
        String ior = serve(first);
        org.omg.CORBA.Object target = client.string_to_object(ior);
        assertEquals("one", call(target, "echo", "one"));
        // Stopping the server closes the connection that the client holds.
        stop(first);

        // restarted on the same port
        org.omg.CORBA.ORB second = start("com.ibm.CORBA.ListenerPort", String.valueOf(port));
        // The returned IOR is not needed; the old one names the same POA, id and port.
        serve(second);
        // The old reference reaches the restarted server.
        assertEquals("two", call(target, "echo", "two"));
        // the persistent reference issued before the restart is found by a locate request too
        assertEquals("located", call(start("com.ibm.CORBA.enableLocateRequest", "true").string_to_object(ior),
                                     "echo", "located"));
        stop(second);

        // a server that answers CloseConnection: nothing was processed, so the call is sent again
        // (by a new client, whose one retry is not spent on a connection the last server closed)
        try (ServerSocket listener = new ServerSocket(port, 5, InetAddress.getByName("localhost"))) {
            Thread fake = new Thread(() -> closeThenReply(listener));
            // If the test fails while the thread waits, the daemon flag keeps it from holding the
            // JVM open.
            fake.setDaemon(true);
            fake.start();
            assertEquals("ok", call(start().string_to_object(ior), "echo", "three"));
        }
    }

    /** Answers the request on the first connection with CloseConnection, on the second with "ok". */
    static void closeThenReply(ServerSocket listener) {
        // Two connections: the first gets CloseConnection, the second gets a Reply.
        for (int n = 0; n < 2; n++) {
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // 12 bytes of GIOP header, then the 4-byte request_id of a GIOP 1.2 Request.
                byte[] header = new byte[16]; // GIOP header, then the 1.2 request_id
                in.readFully(header);
                // Bytes 8 to 11 hold the body size, read big-endian. The 4 bytes of request_id are
                // already read, so a size of 60 skips 56.
                in.skipBytes(java.nio.ByteBuffer.wrap(header, 8, 4).getInt() - 4);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBytes("GIOP");
                // Version 1.2, flags 0, then message type 5 (CloseConnection) or 1 (Reply).
                out.write(new byte[] { 1, 2, 0, (byte) (n == 0 ? 5 : 1) }); // big endian
                if (n == 0) {
                    // CloseConnection has no body.
                    out.writeInt(0);
                } else {
                    // Body size 19 = request_id 4 + reply status 4 + service context count 4 +
                    // string length 4 + "ok\0" 3.
                    out.writeInt(19);
                    out.write(header, 12, 4); // request_id
                    out.writeInt(0); // NO_EXCEPTION
                    out.writeInt(0); // no service contexts; the body starts aligned at 24
                    out.writeInt(3);
                    out.writeBytes("ok\0");
                }
                socket.getOutputStream().write(bytes.toByteArray());
                // Keeps the second connection open until the client closes it, so the client can
                // read the reply first.
                if (n == 1)
                    while (in.read() >= 0) {
                        // until the client closes
                    }
            } catch (Exception e) {
                // Any read or write failure ends the thread, including accept failing once the
                // listener is closed.
                return;
            }
        }
    }
}
