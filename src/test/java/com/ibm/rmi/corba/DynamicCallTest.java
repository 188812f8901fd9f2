/*
 * Starts a server ORB with a DSI servant and a client ORB on loopback, then sends it DII requests
 * in each style: a synchronous invoke with in, inout and out arguments, a user exception, oneway
 * calls alone and as a group, and deferred calls alone and as a group. Oneway calls get no reply,
 * so the servant passes each note's text through the shared notes queue and the test polls it. The
 * server's reference is stringified and its ORB run on its own thread before the client resolves
 * that string. Both ORBs are stopped after the test.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.CORBA.iiop.Loopback;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnknownUserException;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;

/** DII requests from a client ORB to a DSI servant in a server ORB, on loopback. */
public class DynamicCallTest {
    /**
     * Calc.invoke builds its NVLists and Anys from server, so server must be assigned before any
     * request arrives; client is started only after the server's reference has been stringified.
     */
    private org.omg.CORBA.ORB server, client;
    /**
     * Carries note texts from the server's dispatch thread to the test thread; add throws
     * IllegalStateException once four are unread, but the test sends two and polls each before
     * sending the next.
     */
    private final BlockingQueue<String> notes = new ArrayBlockingQueue<>(4);

    /**
     * Each side builds Fail's TypeCode from its own ORB: the servant uses it to encode the raised
     * exception, and the client adds it to the request's exception list.
     */
    static TypeCode failTc(org.omg.CORBA.ORB orb) {
        return orb.create_exception_tc("IDL:Calc/Fail:1.0", "Fail",
                new StructMember[] { new StructMember("why", orb.get_primitive_tc(TCKind.tk_string), null) });
    }

    /**
     * Returns an Any that has a TypeCode but no value; DSI needs the type set before r.arguments
     * fills the Any, and the client uses it to type out arguments and the result.
     */
    static Any any(org.omg.CORBA.ORB orb, TCKind kind) {
        Any a = orb.create_any();
        a.type(orb.get_primitive_tc(kind));
        return a;
    }

    /** add(in long a, inout long b, out string s) returns a + b and doubles b; wait(in long ms); oneway note(in string); fail() raises Fail. */
    class Calc extends DynamicImplementation {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Calc:1.0" };
        }

        /**
         * For each operation, declare the expected arguments in the NVList, hand them to
         * r.arguments so the ORB unmarshals into those Anys, and only then set a result or an
         * exception.
         */
        public void invoke(ServerRequest r) {
            NVList args = server.create_list(3);
            Any result = server.create_any();
            switch (r.operation()) {
                case "add": {
                    Any a = any(server, TCKind.tk_long), b = any(server, TCKind.tk_long), s = any(server, TCKind.tk_string);
                    args.add_value("a", a, ARG_IN.value);
                    args.add_value("b", b, ARG_INOUT.value);
                    args.add_value("s", s, ARG_OUT.value);
                    // The Anys a and b hold the client's values only after this call, so the reads
                    // below must follow it.
                    r.arguments(args);
                    // The sum is taken before b is doubled: a = 3, b = 4 gives the result 7, then
                    // b becomes 8, which the ORB returns as the inout value.
                    result.insert_long(a.extract_long() + b.extract_long());
                    b.insert_long(2 * b.extract_long());
                    s.insert_string("sum");
                    r.set_result(result);
                    break;
                }
                case "wait": {
                    Any ms = any(server, TCKind.tk_long);
                    args.add_value("ms", ms, ARG_IN.value);
                    r.arguments(args);
                    try {
                        // Holding the reply for the requested time keeps deferred requests
                        // outstanding while the client polls.
                        Thread.sleep(ms.extract_long());
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the reply is still sent with the requested
                        // value.
                        Thread.currentThread().interrupt();
                    }
                    result.insert_long(ms.extract_long());
                    r.set_result(result);
                    break;
                }
                case "note": {
                    Any text = any(server, TCKind.tk_string);
                    args.add_value("text", text, ARG_IN.value);
                    r.arguments(args);
                    // A oneway call has no reply, so this queue is the only sign to the test that
                    // it arrived.
                    notes.add(text.extract_string());
                    break;
                }
                // Any other operation, fail included, raises Fail.
                default: {
                    // fail takes no arguments, yet the empty list is still passed to arguments
                    // before the exception is set.
                    r.arguments(args);
                    Any ex = server.create_any();
                    // Writes Fail as CDR, repository id first and then the why member, then reads
                    // it back into the Any under Fail's TypeCode, which puts a user exception into
                    // an Any without a generated helper.
                    org.omg.CORBA.portable.OutputStream os = ex.create_output_stream();
                    os.write_string("IDL:Calc/Fail:1.0");
                    os.write_string("why not");
                    ex.read_value(os.create_input_stream(), failTc(server));
                    r.set_exception(ex);
                }
            }
        }
    }

    @After
    public void stop() {
        Loopback.stop(client, server);
    }

    /**
     * Builds the wait request but does not send it; the long return type must be set so
     * return_value can be extracted from the reply.
     */
    private Request waitFor(org.omg.CORBA.Object target, int ms) {
        Request r = target._request("wait");
        r.add_in_arg().insert_long(ms);
        r.set_return_type(client.get_primitive_tc(TCKind.tk_long));
        return r;
    }

    @Test(timeout = 30000) // a lost wake-up of get_next_response would hang
    public void dynamicRequestsReachADynamicServant() throws Exception {
        server = Loopback.start();
        POA root = Loopback.rootPOA(server);
        String ior = server.object_to_string(root.servant_to_reference(new Calc()));
        // run blocks, so it gets its own thread so that the server can dispatch while the test
        // thread acts as the client.
        new Thread(() -> server.run()).start();
        client = Loopback.start();
        org.omg.CORBA.Object target = client.string_to_object(ior);

        // create_request + invoke: in, inout and out arguments and the result
        NVList args = client.create_list(3);
        Any a = client.create_any(), b = client.create_any();
        a.insert_long(3);
        b.insert_long(4);
        args.add_value("a", a, ARG_IN.value);
        args.add_value("b", b, ARG_INOUT.value);
        args.add_value("s", any(client, TCKind.tk_string), ARG_OUT.value);
        // The result is typed as a long so the reply's return value can be read with extract_long.
        NamedValue result = client.create_named_value("", any(client, TCKind.tk_long), ARG_OUT.value);
        Request add = target._create_request(null, "add", args, result);
        add.invoke();
        assertNull(add.env().exception());
        assertEquals(7, add.return_value().extract_long());
        // item(1) is b, doubled by the servant from 4 to 8; item(2) is the out string s.
        assertEquals(8, args.item(1).value().extract_long());
        assertEquals("sum", args.item(2).value().extract_string());

        // a user exception named in the exception list comes back in the environment
        Request fail = target._request("fail");
        // Fail's TypeCode is listed so the reply can be matched to it; the exception then arrives
        // as an UnknownUserException whose Any carries Fail's type id.
        fail.exceptions().add(failTc(client));
        fail.invoke();
        UnknownUserException ue = (UnknownUserException) fail.env().exception();
        assertEquals("IDL:Calc/Fail:1.0", ue.except.type().id());

        // oneway, alone and as a group
        Request note = target._request("note");
        note.add_in_arg().insert_string("one");
        note.send_oneway();
        // send_oneway returns before the servant runs, so the poll waits up to ten seconds for the
        // note.
        assertEquals("one", notes.poll(10, TimeUnit.SECONDS));
        Request note2 = target._request("note");
        note2.add_in_arg().insert_string("two");
        client.send_multiple_requests_oneway(new Request[] { note2 });
        assertEquals("two", notes.poll(10, TimeUnit.SECONDS));

        // deferred, alone
        Request one = waitFor(target, 100);
        one.send_deferred();
        // get_response blocks until the reply is in, so poll_response must then report true.
        one.get_response();
        assertTrue(one.poll_response());
        assertEquals(100, one.return_value().extract_long());

        // deferred, as a group: the ORB hands out each request once its response is in
        client.send_multiple_requests_deferred(new Request[] { waitFor(target, 200), waitFor(target, 300) });
        // Both waits still take 200 and 300 ms, so no response is ready right after sending.
        assertFalse(client.poll_next_response());
        // Responses can come back in either order, so only the set of returned values is compared.
        Set<Integer> waited = new HashSet<>();
        waited.add(client.get_next_response().return_value().extract_long());
        waited.add(client.get_next_response().return_value().extract_long());
        assertEquals(new HashSet<>(java.util.Arrays.asList(200, 300)), waited);
    }
}
