/*
 * Runs the same remote-call checks over the channel-framework transport and then tests how that
 * transport handles connections. The server ORB loads the channel plugin class and the client
 * selects CFW as its transport mode; both ORBs use a small fragment size and a request timeout.
 * Several tests replace one side with a raw socket that reads and writes GIOP bytes by hand. These
 * hand-written exchanges check CloseConnection, resending of requests, late replies and failed
 * writes. Other tests inspect the client's connection table, count threads still closing a
 * connection, or drive a message writer whose write callbacks are completed by hand.
 */
package com.ibm.rmi.channel;

import static com.ibm.CORBA.iiop.Loopback.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Loopback;
import com.ibm.CORBA.iiop.RemoteCallTest;
import com.ibm.CORBA.iiop.RemoteCallTest.TestServant;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.GIOPConnectionTable;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.Message;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Remote calls over the channel-framework transport: the server selects it through its plugin
 * class, the client through com.ibm.CORBA.TransportMode.
 */
public class ChannelTransportTest {
    static final String ID = "IDL:Test:1.0";
    static org.omg.CORBA.ORB server, client;
    static POA root;
    static String ior;
    /**
     * A servant separate from RemoteCallTest's, so its oneway latch is still closed when the
     * oneway call here waits on it.
     */
    static final TestServant servant = new TestServant();

    /** Small fragments, and a RequestTimeout: a lost reply fails the test instead of hanging it. */
    static org.omg.CORBA.ORB start(String... settings) {
        // Settings are key-value pairs; the fragment size and timeout pairs come first and the
        // caller's pairs follow.
        return Loopback.start(Stream.concat(Stream.of("com.ibm.CORBA.FragmentSize", "256", "com.ibm.CORBA.RequestTimeout", "20"),
                                            Arrays.stream(settings)).toArray(String[]::new));
    }

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        // The plugin class is named in the property key itself, with an empty value.
        server = start("com.ibm.CORBA.ORBPluginClass." + IIOPChannelPluginImpl.class.getName(), "");
        root = Loopback.rootPOA(server);
        ior = server.object_to_string(root.servant_to_reference(servant));
        new Thread(() -> server.run()).start();
        client = start("com.ibm.CORBA.TransportMode", "CFW");
    }

    @AfterClass
    public static void stop() {
        Loopback.stop(client, server);
    }

    @Test
    public void remoteCallsCarryResultsAndExceptions() throws Exception {
        // This guards against the tests silently running over the default transport.
        assertTrue(((com.ibm.rmi.ORB) server).useChannelFramework() && ((com.ibm.rmi.ORB) client).useChannelFramework());
        org.omg.CORBA.Object target = client.string_to_object(ior);
        RemoteCallTest.assertCallsCarryResultsAndExceptions(target);
        try {
            call(client.string_to_object(server.object_to_string(root.create_reference_with_id("ghost".getBytes(), ID))),
                 "echo", "x");
            fail();
        } catch (OBJECT_NOT_EXIST e) {
            // no servant has that id
        }
        ObjectImpl stub = (ObjectImpl) target;
        OutputStream out = stub._request("note", false);
        out.write_string("one way");
        assertEquals(null, stub._invoke(out));
        assertTrue(servant.noted.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void largeRequestsAndRepliesTravelInFragments() throws Exception {
        StringBuilder text = new StringBuilder();
        // 100000 characters is far more than the 256-byte fragment size, so both the request and
        // the echoed reply are split into many fragments.
        for (int i = 0; i < 100000; i++)
            text.append((char) ('a' + i % 26));
        assertEquals(text.toString(), call(client.string_to_object(ior), "echo", text.toString()).read_string());
    }

    /** Whether a thread is still closing a connection (it waits for the write lock). */
    static boolean closing() {
        // Every live thread's stack is searched for the method name, so any thread at all waiting
        // in that method counts.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(e -> e.getMethodName().equals("waitForPermissionToClose"));
    }

    @Test
    public void aServerDyingMidRequestGivesCommFailureAndTheConnectionCloses() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    // The peer reads the 12-byte GIOP header, then with a linger time of zero,
                    // closing the socket sends a reset instead of a normal close.
                    s.getInputStream().read(new byte[12]);
                    s.setSoLinger(true, 0); // reset while the client still writes
                } catch (Exception e) {
                    // the test sees it
                }
            }).start();
            // 4 << 20 is 4194304 characters, a message large enough that the client is still
            // writing when the reset arrives.
            char[] big = new char[4 << 20];
            Arrays.fill(big, 'x');
            try {
                call(client.string_to_object("corbaloc:iiop:1.2@localhost:" + peer.getLocalPort() + "/key"), "echo",
                     new String(big));
                fail();
            } catch (COMM_FAILURE e) {
                // the failed write
            }
        }
        // First wait up to 20 × 50 ms = 1 s for a closing thread to appear, then up to 100 × 50 ms
        // = 5 s for it to finish.
        for (int i = 0; i < 20 && !closing(); i++)
            Thread.sleep(50); // the channel's reader starts closing the connection
        for (int i = 0; i < 100 && closing(); i++)
            Thread.sleep(50);
        assertFalse(closing()); // the failed write gave the write lock back
    }

    /** Reads one GIOP message (big endian), returns its type. */
    static int readMessage(DataInputStream in) throws Exception {
        // GIOP header: bytes 8 to 11 hold the body size in big-endian order and byte 7 holds the
        // message type.
        byte[] header = new byte[12];
        in.readFully(header);
        // The body is read and thrown away so the stream is left at the next message.
        in.readFully(new byte[java.nio.ByteBuffer.wrap(header, 8, 4).getInt()]);
        return header[7];
    }

    @Test
    public void aServerGoingDownSaysCloseConnectionAndTheCallsItCutAreSentAgain() throws Exception {
        org.omg.CORBA.ORB going = start("com.ibm.CORBA.TransportMode", "CFW");
        POA goingRoot = POAHelper.narrow(going.resolve_initial_references("RootPOA"));
        // The port is taken from the IIOP profile of a reference that the going ORB itself
        // created.
        int port = ((com.ibm.rmi.corba.ClientDelegate) ((ObjectImpl) goingRoot.servant_to_reference(new TestServant()))
                ._get_delegate()).getInitialIOR().getProfile().getPort();
        try (Socket peer = new Socket("localhost", port)) {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            try {
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                out.writeBytes("GIOP");
                // Version 1.2, flags 0 for big-endian, message type 3.
                out.write(new byte[] { 1, 2, 0, 3 }); // big-endian LocateRequest
                // 13 = request id 4 + addressing disposition and padding 4 + key length 4 + key
                // byte 1.
                out.writeInt(13);
                out.writeInt(7); // request_id
                out.writeInt(0); // KeyAddr, padding
                out.writeInt(1);
                out.writeBytes("x");
                assertEquals(4, readMessage(in)); // LocateReply: the server holds the connection
            } finally {
                // Stopping the ORB, also when the assertion fails, is what makes it send
                // CloseConnection on the open socket.
                Loopback.stop(going);
            }
            assertEquals(5, readMessage(in)); // CloseConnection before the close
            // -1 shows the server closed the socket after the CloseConnection.
            assertEquals(-1, in.read());
        }

        // a request answered by CloseConnection was not processed: the channel client sends it again
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("localhost"))) {
            Thread fake = new Thread(() -> {
                // Two connections are accepted: the first request gets CloseConnection only and
                // the second gets a real reply.
                for (int n = 0; n < 2; n++) {
                    try (Socket s = listener.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        int requestId = readRequest(in);
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        if (n == 0) {
                            out.writeBytes("GIOP");
                            out.write(new byte[] { 1, 2, 0, 5 }); // CloseConnection
                            // CloseConnection carries no body, so its size is 0.
                            out.writeInt(0);
                            continue;
                        }
                        replyOk(out, requestId);
                        while (in.read() >= 0) {
                            // until the client closes
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            // Daemon, so a fake left waiting cannot keep the JVM alive.
            fake.setDaemon(true);
            fake.start();
            // "ok" can only come from the second connection, so success shows the cut request was
            // sent again.
            assertEquals("ok", call(client.string_to_object("corbaloc:iiop:1.2@localhost:" + listener.getLocalPort()
                                                            + "/key"), "echo", "again").read_string());
        }
    }

    /** Reads one GIOP 1.2 request (big endian), returns its request id. */
    static int readRequest(DataInputStream in) throws Exception {
        // 16 bytes = the 12-byte header plus the request id; the size counts the id, hence the 4
        // subtracted for the rest of the body.
        byte[] header = new byte[16];
        in.readFully(header);
        in.readFully(new byte[java.nio.ByteBuffer.wrap(header, 8, 4).getInt() - 4]);
        return java.nio.ByteBuffer.wrap(header, 12, 4).getInt();
    }

    /** Writes a GIOP 1.2 reply (big endian, NO_EXCEPTION, no service contexts) carrying "ok". */
    static void replyOk(DataOutputStream out, int requestId) throws Exception {
        out.writeBytes("GIOP");
        out.write(new byte[] { 1, 2, 0, 1 });
        // 19 = request id 4 + reply status 4 + empty service context count 4 + string length 4 +
        // "ok\0" 3.
        out.writeInt(19);
        out.writeInt(requestId);
        out.writeInt(0);
        out.writeInt(0); // the body starts aligned at 24
        // The CDR string length 3 counts the terminating NUL.
        out.writeInt(3);
        out.writeBytes("ok\0");
        out.flush();
    }

    @Test
    public void aReplyAfterItsRequestTimedOutLeavesTheConnectionOpen() throws Exception {
        // A request timeout of 1 is added after the defaults so that the first call gives up
        // quickly.
        org.omg.CORBA.ORB timed = start("com.ibm.CORBA.TransportMode", "CFW", "com.ibm.CORBA.RequestTimeout", "1");
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("localhost"))) {
            Thread fake = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // The "late" request is read but left unanswered, so the client's call times
                    // out.
                    int late = readRequest(in);
                    replyOk(out, readRequest(in)); // the timed-out request's link is swept after this reply
                    int next = readRequest(in);
                    // This reply is for a request the client has already given up on; the "next"
                    // reply that follows must still arrive over the same connection.
                    replyOk(out, late);
                    replyOk(out, next);
                    replyOk(out, readRequest(in));
                    while (in.read() >= 0) {
                        // until the client closes
                    }
                } catch (Exception e) {
                    // the test sees it
                }
            });
            fake.setDaemon(true);
            fake.start();
            org.omg.CORBA.Object target = timed.string_to_object("corbaloc:iiop:1.2@localhost:" + listener.getLocalPort() + "/key");
            try {
                call(target, "echo", "late");
                fail();
            } catch (NO_RESPONSE e) {
                // no reply within the request timeout
            }
            // Each of the three calls must reuse the connection, as the fake never accepts a
            // second one.
            for (String text : new String[] { "first", "next", "last" })
                assertEquals("ok", call(target, "echo", text).read_string()); // one connection: the fake accepts once
        } finally {
            Loopback.stop(timed);
        }
    }

    @Test
    public void aCallAfterThePeerSaidCloseConnectionGoesOverANewConnection() throws Exception {
        org.omg.CORBA.Object target = client.string_to_object(ior);
        assertEquals("first", call(target, "echo", "first").read_string());
        IOR ref = ((com.ibm.rmi.corba.ClientDelegate) ((ObjectImpl) target)._get_delegate()).getInitialIOR();
        // The key is built from the reference's host and port to find the connection the first
        // call used.
        GIOPConnectionKey key = new GIOPConnectionKey(ref.getProfile().getHost(), ref.getProfile().getPort(), 0, null);
        GIOPConnectionTable table = ((com.ibm.rmi.iiop.ORB) client).getTransportService().getConnectionTable();
        GIOPConnection open = (GIOPConnection) ((Connection) table.getConnection(key)).getGiopConnCtx();
        // Marking the connection stands in for receiving CloseConnection, so the next call must
        // not use it.
        open.markCloseConnection(new CloseConnectionMessageException("as the reader does before closing"));
        assertEquals("again", call(target, "echo", "again").read_string());
        // A different connection object under the same key shows a new connection was opened.
        assertNotSame(open, ((Connection) table.getConnection(key)).getGiopConnCtx());
    }

    @Test
    public void locateRequestFromAPluggableClientIsAnswered() throws Exception {
        // This client sends LocateRequest before its calls, waiting up to 10 for each answer.
        org.omg.CORBA.ORB pluggable = start("com.ibm.CORBA.enableLocateRequest", "true",
                                            "com.ibm.CORBA.LocateRequestTimeout", "10");
        try {
            assertEquals("found", call(pluggable.string_to_object(ior), "echo", "found").read_string());
            try {
                call(pluggable.string_to_object(server.object_to_string(
                        root.create_reference_with_id("ghost".getBytes(), ID))), "echo", "x");
                fail();
            } catch (OBJECT_NOT_EXIST e) {
                // This minor code shows the failure came from the locate reply rather than from
                // the request itself.
                assertEquals(com.ibm.CORBA.MinorCodes.LOCATE_UNKNOWN_OBJECT, e.minor);
            }
        } finally {
            Loopback.stop(pluggable);
        }
    }

    /** An asynchronous write tells its callback how it ended, also when the header of a fragmented message went out later. */
    @Test
    public void anAsynchronousWriteTellsItsCallbackHowItEnded() throws Exception {
        List<String> heard = new ArrayList<>();
        GIOPWriteCompletedCallback app = new GIOPWriteCompletedCallback() {
            public void completeWrite(VirtualConnection vc, GIOPMessageContext msg) {
                heard.add("sent");
            }

            public void errorWrite(VirtualConnection vc, GIOPMessageContext msg, IOException e) {
                heard.add(e.getMessage());
            }
        };
        List<TCPWriteCompletedCallback> pending = new ArrayList<>();
        // The writer only keeps the callback of each write, so the test decides when and how each
        // write ends.
        MessageWriter writer = new MessageWriter(null, null, null, null, null, null) {
            public VirtualConnection write(com.ibm.CORBA.iiop.Message msg, WsByteBuffer[] buffers, long size,
                                           TCPWriteCompletedCallback callback, boolean forceQueue, int timeout) {
                pending.add(callback);
                return null; // the channel ends the write later
            }
        };
        // With fragment-to-follow set, the message goes out as a header write and then a body
        // write, giving two callbacks.
        Message reply = new Message((byte) 1, (byte) 2, Message.GIOPReply, 7);
        reply.setFragmentToFollow(true);
        new GIOPMessageContextBase(reply, new WsByteBuffer[] { WsByteBufferPoolManagerImpl.getRef().allocate(8) })
                .write(writer, app, true, -1);
        pending.get(0).complete(null, null); // the header: the body follows
        // Only the body's completion reaches the application; heard gets a single "sent" for the
        // whole message.
        pending.get(1).complete(null, null);
        new GIOPMessageContextBase(new Message((byte) 1, (byte) 2, Message.GIOPCloseConnection, 0))
                .write(writer, app, true, -1);
        // A failed write hands its IOException to errorWrite, which records the message "reset".
        pending.get(2).error(null, null, new IOException("reset"));
        assertEquals(Arrays.asList("sent", "reset"), heard);
    }
}
