/*
 * Installs request and IOR interceptors in a server ORB and a client ORB, and records in the
 * shared log each interception point that a remote call passes through. A string placed in the
 * client thread's PICurrent slot is encoded by the client interceptor into a service context. The
 * server interceptor decodes it into the request's slot with "!" appended, where the servant reads
 * it, and it travels back in a reply context. Forwards are armed by setting serverForward or
 * clientForward before a call; the interceptor that uses one clears it, so each fires once. Tests
 * read and empty the log through taken.
 */
package com.ibm.rmi.pi;

import static org.junit.Assert.assertEquals;

import com.ibm.CORBA.iiop.Loopback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Interceptors installed through the ORBInitializerClass property in a server and a client ORB on
 * loopback: the interception points of a remote call, service contexts encoded with a Codec,
 * PICurrent slots, an IOR component, ForwardRequest from either side, and the request data.
 */
public class PortableInterceptorTest {
    static final String ID = "IDL:Test:1.0";
    /**
     * The service context id and the tagged component id that the interceptors write and look up;
     * both sides must use the same ones.
     */
    static final int CONTEXT = 0x54455354, COMPONENT = 0x54455355;
    /**
     * Synchronized because interceptors of both ORBs add to it from their request threads while
     * the test thread reads it.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    static ORB server, client;
    static org.omg.CORBA.Object one, two;
    /**
     * Set by Init.pre_init of each ORB that start creates; the later ORB's values overwrite the
     * earlier one's, and all interceptors and the servant use whatever these fields hold.
     */
    static int slot;
    static Codec codec;
    // taken by the server interceptor for op "forward", by the client one for op "redirect"
    static org.omg.CORBA.Object serverForward, clientForward;

    public static class Init extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            try {
                slot = info.allocate_slot_id();
                // CDR encapsulation, version 1.2; encode and decode both use this one codec.
                codec = info.codec_factory().create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
                info.add_client_request_interceptor(new Client());
                info.add_server_request_interceptor(new Server());
                info.add_ior_interceptor(new Component());
            } catch (Exception e) {
                // pre_init declares no checked exceptions, so a failure to set up the slot, codec
                // or interceptors is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }

        public void post_init(ORBInitInfo info) {
        }
    }

    static byte[] encode(ORB orb, String s) throws Exception {
        Any any = orb.create_any();
        any.insert_string(s);
        // encode_value writes the string without its TypeCode, so decode has to supply the string
        // TypeCode itself.
        return codec.encode_value(any);
    }

    static String decode(ORB orb, byte[] data) throws Exception {
        return codec.decode_value(data, orb.get_primitive_tc(TCKind.tk_string)).extract_string();
    }

    static String modes(Parameter[] params) {
        StringBuilder b = new StringBuilder();
        // Appends each mode's integer value with no separator, so an in argument followed by an
        // inout one gives the digits of _PARAM_IN then _PARAM_INOUT.
        for (Parameter p : params)
            b.append(p.mode.value());
        return b.toString();
    }

    static class Client extends LocalObject implements ClientRequestInterceptor {
        public String name() {
            return "client";
        }

        public void destroy() {
        }

        public void send_request(ClientRequestInfo ri) throws ForwardRequest {
            try {
                // Reads the component that the server's IOR interceptor put in the target's
                // reference, logging "send_request tagged".
                log.add("send_request " + new String(ri.get_effective_component(COMPONENT).component_data));
                // The slot value set on the client thread, "abc" in the test.
                String value = ri.get_slot(slot).extract_string();
                ri.add_request_service_context(new ServiceContext(CONTEXT, encode(client, value)), false);
                if (ri.operation().equals("add"))
                    log.add("arguments " + modes(ri.arguments()));
            } catch (Exception e) {
                // Failures are logged, not thrown, so a broken step shows up in the log the test
                // compares instead of aborting the call.
                log.add("send_request " + e);
            }
            // "redirect" is forwarded at once, "forward" only once the server has forwarded it
            if ((ri.operation().equals("redirect") || ri.operation().equals("forward") && serverForward == null)
                    && clientForward != null) {
                // Cleared before throwing, so the resend this forward causes passes through
                // send_request again without being forwarded a second time.
                org.omg.CORBA.Object target = clientForward;
                clientForward = null;
                // The ORB resends the request to target, which is why the expected logs show
                // send_request twice in a row for a client forward.
                throw new ForwardRequest(target);
            }
        }

        public void send_poll(ClientRequestInfo ri) {
        }

        public void receive_reply(ClientRequestInfo ri) {
            try {
                // The server's send_reply put the request slot in this context, so "abc!" is
                // logged here.
                log.add("receive_reply " + decode(client, ri.get_reply_service_context(CONTEXT).context_data));
            } catch (Exception e) {
                log.add("receive_reply " + e);
            }
        }

        public void receive_exception(ClientRequestInfo ri) {
            // For op "user" this is the repository id the servant wrote.
            log.add("receive_exception " + ri.received_exception_id());
        }

        public void receive_other(ClientRequestInfo ri) {
            log.add("receive_other " + ri.reply_status());
        }
    }

    static class Server extends LocalObject implements ServerRequestInterceptor {
        public String name() {
            return "server";
        }

        public void destroy() {
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            try {
                // Decodes the client's context and stores value + "!" in the request's slot, so
                // "abc" becomes "abc!", which the servant and send_reply then read.
                String value = decode(server, ri.get_request_service_context(CONTEXT).context_data);
                log.add("receive_request_service_contexts " + value);
                Any any = server.create_any();
                any.insert_string(value + "!");
                ri.set_slot(slot, any);
            } catch (Exception e) {
                log.add("receive_request_service_contexts " + e);
            }
        }

        public void receive_request(ServerRequestInfo ri) throws ForwardRequest {
            // Logs the interface the servant reports for the target and the object id, "one" or
            // "two".
            log.add("receive_request " + ri.target_most_derived_interface() + " " + new String(ri.object_id()));
            // Consumed here, so the forwarded resend is served normally; while serverForward is
            // still set, the client interceptor leaves "forward" alone.
            if (ri.operation().equals("forward") && serverForward != null) {
                org.omg.CORBA.Object target = serverForward;
                serverForward = null;
                throw new ForwardRequest(target);
            }
        }

        public void send_reply(ServerRequestInfo ri) {
            try {
                String value = ri.get_slot(slot).extract_string();
                // Sends the request slot, set in receive_request_service_contexts, back to the
                // client in a reply context.
                ri.add_reply_service_context(new ServiceContext(CONTEXT, encode(server, value)), false);
                log.add("send_reply");
            } catch (Exception e) {
                log.add("send_reply " + e);
            }
        }

        public void send_exception(ServerRequestInfo ri) {
            log.add("send_exception");
        }

        public void send_other(ServerRequestInfo ri) {
            log.add("send_other " + ri.reply_status());
        }
    }

    static class Component extends LocalObject implements IORInterceptor_3_0 {
        public String name() {
            return "component";
        }

        public void destroy() {
        }

        public void establish_components(IORInfo info) {
            // Added to references made by the POAs of an ORB running Init, so the client's
            // send_request finds "tagged" in the target's reference.
            info.add_ior_component(new TaggedComponent(COMPONENT, "tagged".getBytes()));
        }

        public void components_established(IORInfo info) {
        }

        public void adapter_manager_state_changed(int id, short state) {
        }

        public void adapter_state_changed(ObjectReferenceTemplate[] templates, short state) {
        }
    }

    /** Replies its name, the op and its PICurrent slot; "user" raises a user exception, "add" adds. */
    static class Target extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (op.equals("user")) {
                // Only the exception's repository id is written; the client gets it as an
                // ApplicationException, and call returns its id.
                OutputStream out = rh.createExceptionReply();
                out.write_string("IDL:Test/Failure:1.0");
                return out;
            }
            OutputStream out = rh.createReply();
            if (op.equals("add")) {
                int a = in.read_long(), b = in.read_long();
                // The return value, then the inout argument's new value: for 3 and 5 that is 8 and
                // 10.
                out.write_long(a + b);
                out.write_long(b * 2);
                return out;
            }
            try {
                // The request slot reaches the servant through PICurrent, so the reply reads like
                // "one echo abc!".
                org.omg.PortableInterceptor.Current current = (org.omg.PortableInterceptor.Current) server
                        .resolve_initial_references("PICurrent");
                out.write_string(new String(_object_id()) + " " + op + " " + current.get_slot(slot).extract_string());
            } catch (Exception e) {
                out.write_string(e.toString());
            }
            return out;
        }
    }

    static ORB start() {
        // Under the ORBInitializerClass convention the initializer's class name is part of the
        // property name; the value is not used, so it is empty.
        return Loopback.start("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "");
    }

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        server = start();
        POA root = Loopback.rootPOA(server);
        // USER_ID lets the servants be activated under the readable ids "one" and "two" that the
        // log shows.
        POA poa = root.create_POA("named", root.the_POAManager(),
                new org.omg.CORBA.Policy[] { root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
        poa.activate_object_with_id("one".getBytes(), new Target());
        poa.activate_object_with_id("two".getBytes(), new Target());
        one = poa.id_to_reference("one".getBytes());
        two = poa.id_to_reference("two".getBytes());
        client = start();
    }

    @AfterClass
    public static void stop() {
        Loopback.stop(client, server);
    }

    static String call(String op) throws Exception {
        // A fresh stub each time, so every call begins at object one, whatever an earlier call was
        // forwarded to.
        ObjectImpl stub = (ObjectImpl) client.string_to_object(server.object_to_string(one));
        while (true) {
            try {
                // A RemarshalException asks for the request to be marshalled and sent again, so
                // the loop builds a new request on the same stub.
                return stub._invoke(stub._request(op, true)).read_string();
            } catch (RemarshalException e) {
                // again
            } catch (ApplicationException e) {
                // A user exception yields its repository id in place of a reply string.
                return e.getId();
            }
        }
    }

    static String taken() {
        synchronized (log) {
            // Reading and clearing under the list's own lock keeps an entry added between the two
            // steps from being lost.
            String text = log.toString();
            log.clear();
            return text;
        }
    }

    @Test(timeout = 10000) // a forward kept from an earlier pass of the invoke loop would resend forever
    public void interceptorsSeeEveryPointOfARemoteCall() throws Exception {
        // Sets the client thread's slot; every call below carries "abc" from here on.
        Any abc = client.create_any();
        abc.insert_string("abc");
        ((org.omg.PortableInterceptor.Current) client.resolve_initial_references("PICurrent")).set_slot(slot, abc);
        // Empties the log of anything setup logged, so the first comparison starts clean.
        taken();

        // the thread's slot travels in a service context, becomes the servant's slot, and comes back
        assertEquals("one echo abc!", call("echo"));
        assertEquals("[send_request tagged, receive_request_service_contexts abc, receive_request IDL:Test:1.0 one,"
                + " send_reply, receive_reply abc!]", taken());

        assertEquals("IDL:Test/Failure:1.0", call("user"));
        assertEquals("[send_request tagged, receive_request_service_contexts abc, receive_request IDL:Test:1.0 one,"
                + " send_exception, receive_exception IDL:Test/Failure:1.0]", taken());

        // a server interceptor forwards (LOCATION_FORWARD is 3) and the call is made again there
        serverForward = server.string_to_object(server.object_to_string(two));
        assertEquals("two forward abc!", call("forward"));
        assertEquals("[send_request tagged, receive_request_service_contexts abc, receive_request IDL:Test:1.0 one,"
                + " send_other 3, receive_other 3, send_request tagged, receive_request_service_contexts abc,"
                + " receive_request IDL:Test:1.0 two, send_reply, receive_reply abc!]", taken());

        // a client interceptor forwards before anything is sent
        clientForward = client.string_to_object(server.object_to_string(two));
        // serverForward is already null before this call, so only clientForward is set, and
        // send_request forwards at once without contacting one.
        assertEquals("two redirect abc!", call("redirect"));
        assertEquals("[send_request tagged, send_request tagged, receive_request_service_contexts abc,"
                + " receive_request IDL:Test:1.0 two, send_reply, receive_reply abc!]", taken());

        // the server forwards to two, then the client interceptor forwards that resend back to one
        serverForward = server.string_to_object(server.object_to_string(two));
        clientForward = client.string_to_object(server.object_to_string(one));
        // The server uses its forward on the first pass; on the resend serverForward is null, so
        // the client interceptor forwards to one, where the server no longer forwards.
        assertEquals("one forward abc!", call("forward"));
        assertEquals("[send_request tagged, receive_request_service_contexts abc, receive_request IDL:Test:1.0 one,"
                + " send_other 3, receive_other 3, send_request tagged, send_request tagged,"
                + " receive_request_service_contexts abc, receive_request IDL:Test:1.0 one, send_reply, receive_reply abc!]",
                taken());

        // DII: the argument modes are those the request gives
        org.omg.CORBA.Request request = client.string_to_object(server.object_to_string(one))._request("add");
        // An in argument of 3 and an inout argument of 5, so the servant returns 8 and sets the
        // inout to 10.
        request.add_in_arg().insert_long(3);
        request.add_inout_arg().insert_long(5);
        request.set_return_type(client.get_primitive_tc(TCKind.tk_long));
        request.invoke();
        assertEquals(8, request.return_value().extract_long());
        assertEquals(10, request.arguments().item(1).value().extract_long());
        // After the last taken, the DII call logs send_request first, so its arguments entry is at
        // index 1.
        assertEquals("arguments " + ParameterMode._PARAM_IN + ParameterMode._PARAM_INOUT, log.get(1));
    }
}
