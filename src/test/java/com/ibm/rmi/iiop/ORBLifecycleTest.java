/*
 * Takes a server ORB through its life: serving a connected ObjectImpl until it is disconnected,
 * two threads in run(), shutdown(true) refused inside a request, shutdown(false) ending every
 * run(), refusal after shutdown, and run() after destroy. A second test repeats, in two transport
 * modes, a call whose servant starts shutdown(true) before replying, and expects the reply to
 * arrive and the servant to run once. The static server field is shared with the servants, which
 * call shutdown on it from inside requests. Every test destroys its server in finally.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.Loopback;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/** An ORB's life as a server: connect/disconnect, run, shutdown (also from a request), destroy. */
public class ORBLifecycleTest {
    static final String ID = "IDL:Test:1.0";
    /**
     * Set by each test before any servant runs, since the servants call shutdown on it.
     */
    static ORB server;

    /** Replies what shutdown(true) did when called from inside the request. */
    static String shutdownInside() {
        try {
            server.shutdown(true);
            return "shut down";
        } catch (SystemException e) {
            return e.getClass().getSimpleName() + " " + (e.minor & 0xFFF);
        }
    }

    /**
     * An old-style ObjectImpl registered with ORB.connect rather than a POA; it replies "connected
     * " followed by the operation name.
     */
    static class Connected extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] { ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            out.write_string("connected " + op);
            return out;
        }
    }

    /**
     * Its reply is the outcome of calling shutdown(true) from inside this request.
     */
    static class Served extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            out.write_string(shutdownInside());
            return out;
        }
    }

    /** Counts its calls; each starts shutdown(true) and is served once shutdown waits for it. */
    static class ServedDuringShutdown extends Servant implements InvokeHandler {
        final AtomicInteger runs = new AtomicInteger();

        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { ID };
        }

        /**
         * The stopper thread calls shutdown(true); the loop yields until that thread is WAITING,
         * which is when shutdown is waiting for this request, so the reply is written while
         * shutdown is under way.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            runs.incrementAndGet();
            Thread stopper = new Thread(() -> server.shutdown(true));
            stopper.start();
            while (stopper.getState() != Thread.State.WAITING)
                Thread.yield();
            OutputStream out = rh.createReply();
            out.write_string("served");
            return out;
        }
    }

    /**
     * The tests compare the result with a reply string or with the name of the exception a call
     * raised.
     */
    static String call(ORB client, String ior, String op) {
        return Loopback.ask(client.string_to_object(ior), op);
    }

    @Test(timeout = 30000)
    public void serverRunsUntilShutdownAndEndsWithDestroy() throws Exception {
        server = Loopback.start();
        ORB client = Loopback.start();
        try {
            POA root = Loopback.rootPOA(server);
            // Two threads in run() show that shutdown ends each of them, not only one.
            Thread[] runners = { new Thread(() -> server.run()), new Thread(() -> server.run()) };
            for (Thread t : runners)
                t.start();

            // a connected object serves until it is disconnected
            Connected connected = new Connected();
            server.connect(connected);
            String ior = server.object_to_string(connected);
            assertEquals("connected hello", call(client, ior, "hello"));
            server.disconnect(connected);
            // After disconnect the same IOR reaches no object.
            assertEquals("OBJECT_NOT_EXIST", call(client, ior, "hello"));

            // shutdown(true) from inside a request is refused (OMG minor 3) and leaves the ORB running
            String served = server.object_to_string(root.servant_to_reference(new Served()));
            assertEquals("BAD_INV_ORDER 3", call(client, served, "stop"));
            // Gives a shutdown that wrongly went ahead time to end the runners; both must still be
            // WAITING inside run().
            Thread.sleep(100);
            for (Thread t : runners)
                assertEquals(Thread.State.WAITING, t.getState());

            // shutdown ends every run(); afterwards the ORB refuses work (minor 4) until destroyed
            server.shutdown(false);
            // Each runner gets up to ten seconds to leave run().
            for (Thread t : runners) {
                t.join(10000);
                assertFalse(t.isAlive());
            }
            try {
                server.object_to_string(connected);
                fail();
            } catch (BAD_INV_ORDER e) {
                // OMG minor 4 is expected for work asked of an ORB that has shut down.
                assertEquals(4, e.minor & 0xFFF);
            }
            server.destroy();
            try {
                // Once destroyed, run() raises OBJECT_NOT_EXIST.
                server.run();
                fail();
            } catch (OBJECT_NOT_EXIST e) {
                // destroyed
            }
        } finally {
            Loopback.stop(client);
            // In finally, so the server is destroyed even when an assertion fails.
            server.destroy();
        }
    }

    @Test(timeout = 60000)
    public void aCallInProgressAtShutdownGetsItsReply() throws Exception {
        // Both transport modes must deliver the reply of a call that is in progress when shutdown
        // begins.
        for (String mode : new String[] { "Pluggable", "CFW" }) {
            // rounds, since the client side of the race (a reply read just before CloseConnection) is not forced
            for (int round = 0; round < 40; round++) {
                server = Loopback.start("com.ibm.CORBA.TransportMode", mode);
                ORB client = Loopback.start("com.ibm.CORBA.TransportMode", mode);
                try {
                    ServedDuringShutdown servant = new ServedDuringShutdown();
                    String ior = server.object_to_string(Loopback.rootPOA(server).servant_to_reference(servant));
                    // The mode is the assertion message, so a failure names the transport.
                    assertEquals(mode, "served", call(client, ior, "stop"));
                    // One run shows the call was neither retried nor served twice.
                    assertEquals(1, servant.runs.get());
                } finally {
                    Loopback.stop(client);
                    // New ORBs each round, so each round starts without state left by the last
                    // one.
                    server.destroy();
                }
            }
        }
    }
}
