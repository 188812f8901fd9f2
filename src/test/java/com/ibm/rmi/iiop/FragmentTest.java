package com.ibm.rmi.iiop;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/** Large requests and replies with a small com.ibm.CORBA.FragmentSize. */
public class FragmentTest {

    static class Echo extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Test:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String text = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string(text);
            return out;
        }
    }

    static org.omg.CORBA.ORB start(String maxGIOPMinor) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.LocalHost", "localhost");
        props.put("com.ibm.CORBA.FragmentSize", "64");
        props.put("com.ibm.CORBA.MaxGIOPMinor", maxGIOPMinor);
        return org.omg.CORBA.ORB.init(new String[0], props);
    }

    @Test
    public void largeStringsGoBothWaysInFragmentsOnGiop12AndWholeOnGiop11() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100000; i++)
            text.append((char) ('a' + i % 26 + (i / 26) % 2 * ('A' - 'a')));
        echo("2", text.toString(), true);
        echo("1", text.toString(), false); // GIOP 1.1 messages are not fragmented by this ORB
    }

    private static void echo(String maxGIOPMinor, String text, boolean fragmented) throws Exception {
        org.omg.CORBA.ORB server = start(maxGIOPMinor);
        org.omg.CORBA.ORB client = start(maxGIOPMinor);
        try {
            POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
            root.the_POAManager().activate();
            ObjectImpl stub = (ObjectImpl) client.string_to_object(
                    server.object_to_string(root.servant_to_reference(new Echo())));
            for (;;) {
                OutputStream out = stub._request("echo", true);
                out.write_string(text);
                assertEquals(maxGIOPMinor, String.valueOf(((IIOPOutputStream) out).getMessage().getGIOPMinor()));
                assertEquals(fragmented, ((IIOPOutputStream) out).isFirstFragSent());
                try {
                    assertEquals(text, stub._invoke(out).read_string());
                    return;
                } catch (RemarshalException e) {
                    // send again
                }
            }
        } finally {
            client.shutdown(true);
            client.destroy();
            server.shutdown(true);
            server.destroy();
        }
    }
}
