/*
 * Creates POAs on a server ORB under various policy sets and reaches their objects from a client
 * ORB on loopback, checking which servant answers each request. Echo servants reply with their
 * tag, POA name and object id as POACurrent reports them, so one reply string shows where a
 * request landed. Servant activators and locators record their calls in the shared log, which the
 * first test compares and clears. The tests create POAs under the one root and several share its
 * manager, so the first test makes that manager active again before it ends.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.Loopback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/** POAs of a server ORB reached by remote calls from a client ORB on loopback. */
public class POATest {
    static final String ID = "IDL:Test:1.0";
    static ORB server, client;
    static POA root;
    /**
     * Synchronized because servant managers add to it from ORB request threads while the test
     * thread reads it.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    /** Replies "tag/POA name/object id" as POACurrent reports them; may wait on a latch first. */
    static class Echo extends Servant implements InvokeHandler {
        final String tag;
        /**
         * Both are null by default, so an Echo replies at once; a test sets both to hold a request
         * inside the servant until it counts release down.
         */
        CountDownLatch entered, release;

        Echo(String tag) {
            this.tag = tag;
        }

        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String text;
            try {
                if (release != null) {
                    // Tells the waiting test that the request is now running in the servant, then
                    // parks this ORB thread until release.
                    entered.countDown();
                    release.await();
                }
                Current current = (Current) server.resolve_initial_references("POACurrent");
                text = tag + "/" + current.get_POA().the_name() + "/" + new String(current.get_object_id());
            } catch (Exception e) {
                // Any failure, including an interrupted wait, becomes the reply text, so the
                // test's string comparison shows it.
                text = e.toString();
            }
            OutputStream out = rh.createReply();
            out.write_string(text);
            return out;
        }
    }

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = Loopback.start();
        root = Loopback.rootPOA(server);
        client = Loopback.start();
    }

    @AfterClass
    public static void stop() {
        Loopback.stop(client, server);
    }

    /** Calls the object through the client ORB; a system exception comes back as its class name. */
    static String call(org.omg.CORBA.Object ref) {
        // Stringifying on the server and destringifying on the client gives the client ORB its own
        // reference, so the request goes through the client.
        return Loopback.ask(client.string_to_object(server.object_to_string(ref)), "op");
    }

    static Policy[] policies(Object... values) {
        Policy[] p = new Policy[values.length];
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            // Each value picks its factory by its type, and any other type is cast to
            // RequestProcessingPolicyValue. The array keeps the argument order, so
            // InvalidPolicy.index refers to a position in the arguments.
            if (v instanceof IdAssignmentPolicyValue)
                p[i] = root.create_id_assignment_policy((IdAssignmentPolicyValue) v);
            else if (v instanceof IdUniquenessPolicyValue)
                p[i] = root.create_id_uniqueness_policy((IdUniquenessPolicyValue) v);
            else if (v instanceof ImplicitActivationPolicyValue)
                p[i] = root.create_implicit_activation_policy((ImplicitActivationPolicyValue) v);
            else if (v instanceof ServantRetentionPolicyValue)
                p[i] = root.create_servant_retention_policy((ServantRetentionPolicyValue) v);
            else
                p[i] = root.create_request_processing_policy((RequestProcessingPolicyValue) v);
        }
        return p;
    }

    @Test(timeout = 30000)
    public void requestsFindTheirServantsThroughEveryPOAWay() throws Exception {
        POAManager manager = root.the_POAManager();

        // implicit activation on the root, and the conversions between servant, id and reference
        Echo implicit = new Echo("implicit");
        org.omg.CORBA.Object ref = root.servant_to_reference(implicit);
        byte[] id = root.servant_to_id(implicit);
        // The root POA activates the servant implicitly on servant_to_reference, and servant_to_id
        // returns that same id, as the next assertions confirm.
        assertEquals("implicit/RootPOA/" + new String(id), call(ref));
        assertArrayEquals(id, root.reference_to_id(ref));
        assertSame(implicit, root.reference_to_servant(ref));
        assertSame(implicit, root.id_to_servant(id));
        // Compared as strings because two reference objects for one id need not be the same Java
        // object.
        assertEquals(server.object_to_string(ref), server.object_to_string(root.id_to_reference(id)));

        // a servant activator incarnates once and etherealizes on deactivation
        POA activated = root.create_POA("activated", manager, policies(IdAssignmentPolicyValue.USER_ID,
                RequestProcessingPolicyValue.USE_SERVANT_MANAGER));
        // Under USE_SERVANT_MANAGER with the default RETAIN, the manager is a ServantActivator,
        // which incarnates "a1" on the first request.
        activated.set_servant_manager(new Activator());
        org.omg.CORBA.Object a1 = activated.create_reference_with_id("a1".getBytes(), ID);
        assertEquals("incarnated/activated/a1", call(a1));
        // Answered from the active object map, so the log still holds a single incarnate.
        assertEquals("incarnated/activated/a1", call(a1));
        activated.deactivate_object("a1".getBytes());
        // Etherealize may come after deactivate_object returns, so the loop polls up to 100 times
        // at 20 ms, about two seconds, for the second entry.
        for (int i = 0; i < 100 && log.size() < 2; i++)
            Thread.sleep(20);
        // cleanup is false because the object was deactivated on its own, not by destroying its
        // POA.
        assertEquals("[incarnate a1, etherealize a1 false]", log.toString());

        // a servant locator is asked for every request, with its cookie handed back
        log.clear();
        POA located = root.create_POA("located", manager, policies(ServantRetentionPolicyValue.NON_RETAIN,
                RequestProcessingPolicyValue.USE_SERVANT_MANAGER, IdAssignmentPolicyValue.USER_ID));
        located.set_servant_manager(new Locator());
        // NON_RETAIN keeps no map, so preinvoke supplies a servant for this one request, and
        // postinvoke gets back the cookie preinvoke set.
        assertEquals("located/located/l1", call(located.create_reference_with_id("l1".getBytes(), ID)));
        assertEquals("[preinvoke l1, postinvoke l1 cookie]", log.toString());

        // a default servant serves every id
        POA defaulted = root.create_POA("defaulted", manager, policies(IdUniquenessPolicyValue.MULTIPLE_ID,
                RequestProcessingPolicyValue.USE_DEFAULT_SERVANT));
        // This one servant answers for any id, here "d7", which was never activated.
        defaulted.set_servant(new Echo("default"));
        assertEquals("default/defaulted/d7", call(defaulted.create_reference_with_id("d7".getBytes(), ID)));

        // an adapter activator makes the missing POA that a request names
        POA lazy = root.create_POA("lazy", manager, policies(IdAssignmentPolicyValue.USER_ID));
        org.omg.CORBA.Object late = lazy.create_reference_with_id("late".getBytes(), ID);
        // Destroying "lazy" leaves the reference "late" naming a POA that no longer exists, and
        // with no adapter activator yet the request fails.
        lazy.destroy(false, true);
        assertEquals("OBJ_ADAPTER", call(late));
        root.the_activator(new LazyActivator());
        // The activator recreates "lazy" with "late" in it, and the request is then dispatched
        // there.
        assertEquals("lazy/lazy/late", call(late));

        // POA manager states: held requests wait, discarded ones get TRANSIENT, inactive OBJ_ADAPTER
        POA managed = root.create_POA("managed", null, policies(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION));
        org.omg.CORBA.Object m1 = managed.servant_to_reference(new Echo("managed"));
        ExecutorService pool = Executors.newCachedThreadPool();
        Future<String> held = pool.submit(() -> call(m1));
        Thread.sleep(200);
        // Still queued after 200 ms, because the new manager holds requests.
        assertFalse(held.isDone());
        managed.the_POAManager().activate();
        assertEquals("managed/managed/" + new String(managed.reference_to_id(m1)), held.get());
        managed.the_POAManager().discard_requests(true);
        assertEquals("TRANSIENT", call(m1));
        // The second argument makes deactivate wait for running requests to complete before it
        // returns.
        managed.the_POAManager().deactivate(false, true);
        assertEquals("OBJ_ADAPTER", call(m1));

        // a POA being destroyed: find_POA keeps answering TRANSIENT, and a request that waited for
        // the destroy leaves the manager's count right
        POA busy = root.create_POA("busy", manager, policies(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION));
        // find_POA with activate set would consult this activator, which refuses "other"; while
        // the destroy runs, the call fails with TRANSIENT instead.
        busy.the_activator(new LazyActivator());
        POA inner = busy.create_POA("inner", manager, policies(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION));
        Echo blocker = new Echo("blocker");
        blocker.entered = new CountDownLatch(1);
        blocker.release = new CountDownLatch(1);
        org.omg.CORBA.Object b1 = inner.servant_to_reference(blocker);
        org.omg.CORBA.Object b2 = busy.servant_to_reference(new Echo("busy"));
        Future<String> blocked = pool.submit(() -> call(b1));
        // Blocks until the request is inside blocker, so the destroy below starts with a request
        // running in inner.
        blocker.entered.await();
        busy.destroy(false, false); // destroys inner first, which waits for the blocked request
        for (int i = 0; i < 2; i++) {
            try {
                busy.find_POA("other", true);
                fail();
            } catch (TRANSIENT e) {
                // refused while the destroy runs
            }
        }
        // Sent to busy while its destroy is still waiting; once the blocked request finishes, it
        // gets OBJ_ADAPTER instead of a reply.
        Future<String> waiting = pool.submit(() -> call(b2));
        // Gives that request time to reach the server before the blocked one is released.
        Thread.sleep(200);
        // Frees the first request, which lets the destruction of inner and then of busy go on.
        blocker.release.countDown();
        assertEquals("blocker/inner/" + new String(inner.reference_to_id(b1)), blocked.get());
        assertEquals("OBJ_ADAPTER", waiting.get());

        blocker.entered = new CountDownLatch(1);
        blocker.release = new CountDownLatch(1);
        // A new request on the root POA, whose manager other POAs share, held inside blocker.
        blocked = pool.submit(() -> call(root.servant_to_reference(blocker)));
        blocker.entered.await();
        Future<?> hold = pool.submit(() -> {
            // Runs on a pool thread because hold_requests with true waits for running requests and
            // would otherwise block the test thread.
            manager.hold_requests(true);
            return null;
        });
        Thread.sleep(200);
        assertFalse(hold.isDone()); // waits for the running request
        blocker.release.countDown();
        hold.get();
        // Puts the shared root manager back to active, so later calls in this and the other tests
        // are dispatched.
        manager.activate();
        blocked.get();
        pool.shutdown();
    }

    @Test
    public void policySetsAreCheckedAndSelectTheirBehaviour() throws Exception {
        // invalid sets name the offending policy by its index
        Object[][] invalid = {
            { IdAssignmentPolicyValue.USER_ID, ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION },
            { ServantRetentionPolicyValue.NON_RETAIN, RequestProcessingPolicyValue.USE_DEFAULT_SERVANT,
                IdUniquenessPolicyValue.MULTIPLE_ID, ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION },
            { RequestProcessingPolicyValue.USE_SERVANT_MANAGER, ServantRetentionPolicyValue.NON_RETAIN,
                ServantRetentionPolicyValue.RETAIN },
            { IdUniquenessPolicyValue.MULTIPLE_ID, ServantRetentionPolicyValue.NON_RETAIN },
            { RequestProcessingPolicyValue.USE_DEFAULT_SERVANT } };
        // The expected InvalidPolicy.index for each set. In set 0, implicit activation at index 1
        // conflicts with USER_ID. In set 4, USE_DEFAULT_SERVANT is rejected at index 0 because the
        // default UNIQUE_ID remains; with MULTIPLE_ID the same policy is accepted, as the
        // defaulted POA above shows.
        short[] index = { 1, 3, 2, 1, 0 };
        for (int i = 0; i < invalid.length; i++) {
            try {
                // Every set must fail, so fail reports the set's number if a POA is created.
                root.create_POA("invalid" + i, null, policies(invalid[i]));
                fail("set " + i);
            } catch (org.omg.PortableServer.POAPackage.InvalidPolicy e) {
                assertEquals("set " + i, index[i], e.index);
            }
        }

        // SYSTEM_ID, UNIQUE_ID, NO_IMPLICIT_ACTIVATION, RETAIN, USE_ACTIVE_OBJECT_MAP_ONLY
        POA defaults = root.create_POA("defaults", null, null);
        Echo servant = new Echo("x");
        byte[] id = defaults.activate_object(servant);
        try {
            // The servant is already active under id, and UNIQUE_ID allows one id per servant.
            defaults.activate_object(servant);
            fail();
        } catch (org.omg.PortableServer.POAPackage.ServantAlreadyActive e) {
            // UNIQUE_ID
        }
        try {
            // The new servant "y" is not active, and without implicit activation the POA will not
            // activate it here.
            defaults.servant_to_reference(new Echo("y"));
            fail();
        } catch (org.omg.PortableServer.POAPackage.ServantNotActive e) {
            // NO_IMPLICIT_ACTIVATION
        }
        try {
            defaults.set_servant(servant);
            fail();
        } catch (org.omg.PortableServer.POAPackage.WrongPolicy e) {
            // no default servant under USE_ACTIVE_OBJECT_MAP_ONLY
        }
        // The first activation still stands after the refused attempts.
        assertSame(servant, defaults.id_to_servant(id));

        // USER_ID, MULTIPLE_ID, IMPLICIT_ACTIVATION and NON_RETAIN each change an answer
        POA user = root.create_POA("user", null, policies(IdAssignmentPolicyValue.USER_ID));
        try {
            // activate_object asks the POA to choose the id, which USER_ID does not allow.
            user.activate_object(servant);
            fail();
        } catch (org.omg.PortableServer.POAPackage.WrongPolicy e) {
            // USER_ID
        }
        POA multiple = root.create_POA("multiple", null, policies(IdUniquenessPolicyValue.MULTIPLE_ID,
                ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION));
        // Under MULTIPLE_ID, each activation of the same servant gets a fresh id.
        assertFalse(java.util.Arrays.equals(multiple.activate_object(servant), multiple.activate_object(servant)));
        // With MULTIPLE_ID and IMPLICIT_ACTIVATION, servant_to_id activates the servant anew on
        // each call instead of finding one id.
        assertFalse(java.util.Arrays.equals(multiple.servant_to_id(servant), multiple.servant_to_id(servant)));
        POA nonRetain = root.create_POA("nonRetain", null, policies(ServantRetentionPolicyValue.NON_RETAIN,
                RequestProcessingPolicyValue.USE_SERVANT_MANAGER));
        try {
            // Without RETAIN there is no active object map to put the servant in.
            nonRetain.activate_object_with_id(id, servant);
            fail();
        } catch (org.omg.PortableServer.POAPackage.WrongPolicy e) {
            // NON_RETAIN
        }
        try {
            nonRetain.set_servant_manager(new Activator());
            fail();
        } catch (org.omg.CORBA.OBJ_ADAPTER e) {
            // NON_RETAIN takes a locator only
        }
        // A locator is accepted, so this POA ends up with a servant manager after all.
        nonRetain.set_servant_manager(new Locator());
    }

    /** An RMI-IIOP tie as a servant; each reply carries its target, written as an object reference. */
    static class Tied extends Servant implements javax.rmi.CORBA.Tie, InvokeHandler {
        /**
         * Set through setTarget by Util.registerTarget; _invoke writes it back in each reply.
         */
        java.rmi.Remote target;

        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            // writeRemoteObject finds the tie registered for target and writes the tie's object
            // reference.
            javax.rmi.CORBA.Util.writeRemoteObject(out, target);
            return out;
        }

        public org.omg.CORBA.Object thisObject() {
            return _this_object();
        }

        public void deactivate() {
        }

        public ORB orb() {
            return _orb();
        }

        public void orb(ORB orb) {
        }

        public void setTarget(java.rmi.Remote target) {
            this.target = target;
        }

        public java.rmi.Remote getTarget() {
            return target;
        }
    }

    @Test
    public void deactivatingOneIdOfATieKeepsTheReferenceItServesUnderAnother() throws Exception {
        POA multi = root.create_POA("multi", null, policies(IdAssignmentPolicyValue.USER_ID,
                IdUniquenessPolicyValue.MULTIPLE_ID));
        multi.the_POAManager().activate();
        Tied tie = new Tied();
        java.rmi.Remote target = new java.rmi.Remote() {
        };
        // Links target to the tie, so writing target writes a reference served by the tie.
        javax.rmi.CORBA.Util.registerTarget(tie, target);
        multi.activate_object_with_id("a".getBytes(), tie);
        // The same tie now serves two ids, which MULTIPLE_ID allows.
        multi.activate_object_with_id("b".getBytes(), tie);
        // One remote call through "a", so the tie has served a request on that id before "b" is
        // removed.
        Loopback.call(client.string_to_object(server.object_to_string(multi.id_to_reference("a".getBytes()))), "op", "");
        // The tie stays active under "a" after this.
        multi.deactivate_object("b".getBytes());
        // outside a request the tie's reference is the one handed out under "a"
        OutputStream out = server.create_output_stream();
        javax.rmi.CORBA.Util.writeRemoteObject(out, target);
        // Reading the written reference back and asking the POA for its id shows which id the
        // reference carries.
        assertEquals("a", new String(multi.reference_to_id(out.create_input_stream().read_Object())));
    }

    static class Activator extends LocalObject implements ServantActivator {
        public Servant incarnate(byte[] id, POA poa) {
            // Called once per id while its servant stays active; each call makes a new Echo.
            log.add("incarnate " + new String(id));
            return new Echo("incarnated");
        }

        public void etherealize(byte[] id, POA poa, Servant servant, boolean cleanup, boolean remaining) {
            // cleanup is logged so that the test can tell a single deactivation from the
            // destruction of the POA.
            log.add("etherealize " + new String(id) + " " + cleanup);
        }
    }

    static class Locator extends LocalObject implements ServantLocator {
        public Servant preinvoke(byte[] id, POA poa, String op, CookieHolder cookie) {
            log.add("preinvoke " + new String(id));
            // The ORB hands this value back to postinvoke for the same request.
            cookie.value = "cookie";
            // A new servant per request, because NON_RETAIN keeps none.
            return new Echo("located");
        }

        public void postinvoke(byte[] id, POA poa, String op, Object cookie, Servant servant) {
            log.add("postinvoke " + new String(id) + " " + cookie);
        }
    }

    /** Makes the POA "lazy" with the object "late"; refuses every other name. */
    static class LazyActivator extends LocalObject implements AdapterActivator {
        public boolean unknown_adapter(POA parent, String name) {
            // Returning false leaves the name unknown, so the request or find_POA that asked for
            // it fails.
            if (!name.equals("lazy"))
                return false;
            try {
                // Reuses the parent's manager, which is active in the test, so the request that
                // caused this is dispatched at once.
                POA poa = parent.create_POA(name, parent.the_POAManager(), policies(IdAssignmentPolicyValue.USER_ID));
                poa.activate_object_with_id("late".getBytes(), new Echo("lazy"));
                return true;
            } catch (Exception e) {
                // Any failure to build the POA is reported as an unknown name, so the request
                // fails instead of reaching a half-built POA.
                return false;
            }
        }
    }
}
