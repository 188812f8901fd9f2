/*
 * Starts a server ORB whose Echo servant and naming servant are registered as initial references
 * and served by a bootstrap server, then resolves Echo from client ORBs by each route: bootstrap
 * host and port, corbaloc with one or two addresses, corbaname, -ORBInitRef, -ORBDefaultInitRef,
 * corbaloc:rir, a file URL and an http URL. Each route is proved by a round trip in which the
 * reply must be the sent text prefixed with "re:". Every ORB made through start is recorded and
 * stopped in reverse order after the test, along with the HTTP server if one was started.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.iiop.Loopback;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NameHelper;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/** Initial references of a server ORB reached from client ORBs: bootstrap, INS URLs, -ORBInitRef, URL files. */
public class InitialReferencesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in start order, so stop can close the clients before the server they depend on.
     */
    private final List<org.omg.CORBA.ORB> orbs = new ArrayList<>();
    /**
     * Assigned only near the end of the test, so it is still null if the test fails earlier.
     */
    private HttpServer http;

    static class Echo extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Echo:1.0" };
        }

        /**
         * Ignores the operation name; reads one string and replies with it prefixed by "re:".
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            out.write_string("re:" + in.read_string());
            return out;
        }
    }

    /** A naming context that knows one name, Echo.obj. */
    static class Names extends Servant implements InvokeHandler {
        final org.omg.CORBA.Object echo;

        Names(org.omg.CORBA.Object echo) {
            this.echo = echo;
        }

        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { NamingContextHelper.id() };
        }

        /**
         * Answers only a resolve of Echo.obj (id Echo, kind obj), which is what the corbaname URL
         * below produces, by replying with the echo reference.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            NameComponent[] name = NameHelper.read(in);
            assertEquals("resolve", op);
            assertEquals("Echo", name[0].id);
            assertEquals("obj", name[0].kind);
            OutputStream out = rh.createReply();
            out.write_Object(echo);
            return out;
        }
    }

    /**
     * Casts to the IBM ORB for its extra methods, such as list_initial_services_remote and
     * createBootstrapServer.
     */
    private com.ibm.CORBA.iiop.ORB start(String... args) {
        org.omg.CORBA.ORB orb = Loopback.startWithArgs(args);
        orbs.add(orb);
        return (com.ibm.CORBA.iiop.ORB) orb;
    }

    @After
    public void stop() {
        if (http != null)
            http.stop(0);
        // Walks backward so that the server, started first, is stopped last.
        for (int i = orbs.size() - 1; i >= 0; i--)
            Loopback.stop(orbs.get(i));
    }

    private static String echo(org.omg.CORBA.Object target, String text) throws Exception {
        // Sends echo with the text and reads the string from the reply.
        return Loopback.call(target, "echo", text).read_string();
    }

    @Test
    public void initialReferencesAreFoundThroughEveryRoute() throws Exception {
        com.ibm.CORBA.iiop.ORB server = start();
        POA root = Loopback.rootPOA(server);
        org.omg.CORBA.Object echo = root.servant_to_reference(new Echo());
        server.register_initial_reference("Echo", echo);
        server.register_initial_reference("NameService", root.servant_to_reference(new Names(echo)));
        // RootPOA is listed alongside the two references registered above.
        assertTrue(Arrays.asList(server.list_initial_services()).containsAll(Arrays.asList("RootPOA", "Echo", "NameService")));
        Properties extra = new Properties();
        extra.put("Extra", server.object_to_string(echo));
        server.createBootstrapServer(extra); // serves Extra besides the initial references
        new Thread(() -> server.run()).start();
        // The port comes from the echo reference's IIOP profile; the bootstrap, corbaloc and
        // corbaname lookups below all go to this one port.
        int port = server.objectToIOR(echo).getProfile().getPort();
        String loc = "corbaloc:iiop:localhost:" + port;

        // the bootstrap server at ORBInitialHost:ORBInitialPort
        com.ibm.CORBA.iiop.ORB client = start("-ORBInitialHost", "localhost", "-ORBInitialPort", "" + port);
        assertEquals("re:boot", echo(client.resolve_initial_references("Echo"), "boot"));
        assertEquals("re:extra", echo(client.resolve_initial_references("Extra"), "extra"));
        assertTrue(Arrays.asList(client.list_initial_services_remote(null)).containsAll(Arrays.asList("Echo", "Extra")));
        try {
            // Nothing is neither a local nor a remote initial reference, so InvalidName must be
            // raised.
            client.resolve_initial_references("Nothing");
            fail();
        } catch (InvalidName e) {
            // neither here nor at the bootstrap server
        }
        // INS URLs
        assertEquals("re:loc", echo(client.string_to_object(loc + "/Echo"), "loc"));
        int dead;
        // The socket is closed once its port is read, leaving an address where no server should
        // answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        // several addresses: the first that answers
        assertEquals("re:alt", echo(client.string_to_object("corbaloc::localhost:" + dead + ",:localhost:" + port + "/Echo"), "alt"));
        // corbaname first reaches NameService at that address, then asks it to resolve Echo.obj,
        // which Names answers.
        assertEquals("re:name", echo(client.string_to_object("corbaname:iiop:localhost:" + port + "#Echo.obj"), "name"));

        // -ORBInitRef and -ORBDefaultInitRef
        com.ibm.CORBA.iiop.ORB other = start("-ORBInitRef", "Hello=" + loc + "/Echo", "-ORBDefaultInitRef", loc);
        assertTrue(Arrays.asList(other.list_initial_services()).contains("Hello"));
        assertEquals("re:init", echo(other.resolve_initial_references("Hello"), "init"));
        // corbaloc:rir names this ORB's own initial reference Hello.
        assertEquals("re:rir", echo(other.string_to_object("corbaloc:rir:/Hello"), "rir"));
        // Echo has no -ORBInitRef entry, so it resolves through the default base as loc + "/Echo".
        assertEquals("re:default", echo(other.resolve_initial_references("Echo"), "default"));

        // a file: or http: URL whose first line is the IOR
        File file = tmp.newFile("echo.ior");
        // The reference is written as a stringified IOR on the file's first line.
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            w.println(server.object_to_string(echo));
        }
        assertEquals("re:file", echo(other.string_to_object(file.toURI().toString()), "file"));
        // The HTTP body's first line is a corbaloc URL rather than an IOR, and the client resolves
        // that too.
        byte[] body = (loc + "/Echo\n").getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/echo", ex -> {
            // Declares the exact body length so the response is sent with a fixed length rather
            // than chunked.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        assertEquals("re:http", echo(other.string_to_object("http://localhost:" + http.getAddress().getPort() + "/echo"), "http"));
    }
}
