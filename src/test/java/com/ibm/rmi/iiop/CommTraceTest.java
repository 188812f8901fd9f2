/*
 * Starts a server and a client ORB that both send their debug trace and a split dump of each GIOP
 * message to one temporary file, makes one echo call, then reads the file back. It checks for an
 * ORB trace entry, for the four messages of that call sharing one request id, and for a dump that
 * shows the GIOP 1.2 header apart from the body. The trace loggers and Trace.split are static, so
 * after each test the ORBs are stopped and both are reset to the setup of an ORB started without
 * Debug.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.CORBA.iiop.Loopback;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Trace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/** com.ibm.CORBA.Debug with Debug.Output and CommTrace: the ORB trace and each GIOP message go to the file. */
public class CommTraceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in the test and stopped in stop().
     */
    private org.omg.CORBA.ORB server, client;

    /**
     * Echoes back the single string argument.
     */
    static class Echo extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Echo:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            OutputStream out = rh.createReply();
            out.write_string(in.read_string());
            return out;
        }
    }

    /**
     * Both ORBs are given the same log path, so one file holds both sides of the call.
     */
    private static org.omg.CORBA.ORB start(File log) {
        return Loopback.start("com.ibm.CORBA.Debug", "true", "com.ibm.CORBA.Debug.Output", log.getPath(),
                              "com.ibm.CORBA.CommTrace", "true", "com.ibm.CORBA.CommTraceSplit", "true");
    }

    @After
    public void stop() {
        Loopback.stop(client, server);
        // back to the loggers of an ORB started without Debug
        Trc.logger().setLogging(false);
        Trc.msgLogger().setLogging(false);
        // A fresh manager builds the default trace and message loggers, replacing the debug ones
        // the test's ORBs installed.
        DefaultORBRasManager ras = new DefaultORBRasManager();
        Trc.logger(ras.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));
        Trc.msgLogger(ras.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
        // Split dumps were turned on by CommTraceSplit and stay on unless reset here.
        Trace.split = false;
    }

    @Test
    public void debugOutputHoldsTheTraceAndADumpOfEachMessage() throws Exception {
        // Inside the TemporaryFolder, which is removed after the test.
        File log = new File(tmp.getRoot(), "orb.trc");
        server = start(log);
        POA root = Loopback.rootPOA(server);
        String ior = server.object_to_string(root.servant_to_reference(new Echo()));
        new Thread(() -> server.run()).start();
        client = start(log);

        ObjectImpl stub = (ObjectImpl) client.string_to_object(ior);
        OutputStream out = stub._request("echo", true);
        out.write_string("comm-trace");
        assertEquals("comm-trace", stub._invoke(out).read_string());

        // ISO-8859-1 maps every byte to one char, so hex dumps and any binary bytes decode without
        // error.
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("parseProperties")); // the ORB trace itself
        // Captures the id of the request the client sent so the other three messages of the call
        // can be matched to it.
        Matcher sent = Pattern.compile("GIOP Request sent 1\\.2 requestId=(\\d+)").matcher(text);
        assertTrue(sent.find());
        String id = sent.group(1);
        // The space after the id keeps an id such as 1 from matching 12. The dump checked next
        // must open with the bytes of a big-endian GIOP 1.2 Request header, four size bytes of any
        // value, the same 12 bytes as text, then a separate body dump.
        for (String kind : new String[] { "Request received", "Reply sent", "Reply received" })
            assertTrue(kind, text.contains("GIOP " + kind + " 1.2 requestId=" + id + " "));
        // split: the 12-byte GIOP header, then the body, each in hex and ASCII
        assertTrue(Pattern.compile("header:\\s+0000: 47 49 4f 50 01 02 00 00 ([0-9a-f]{2} ){4}\\s+GIOP\\S{8}\\s+body:\\s+0000: ")
                          .matcher(text).find());
    }
}
