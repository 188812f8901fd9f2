/*
 * Sends large requests and replies between ORBs limited to 64-byte fragments and to a given
 * highest GIOP minor version. One test echoes a 100000-char string and checks, on the request
 * stream, the version used and whether a first fragment went out while writing. The other shifts a
 * chunked custom-marshalled value across fragment boundaries with a growing prefix of padding
 * bytes. Each call is rebuilt and sent again when _invoke throws RemarshalException, and both ORBs
 * are stopped in finally.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.assertEquals;

import com.ibm.CORBA.iiop.Loopback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/** Large requests and replies with a small com.ibm.CORBA.FragmentSize. */
public class FragmentTest {

    /**
     * Dispatches on the operation: "value" echoes a length-prefixed pad and then a value, and any
     * other operation echoes one string.
     */
    static class Echo extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:Test:1.0" };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (op.equals("value")) {
                byte[] pad = new byte[in.read_long()];
                in.read_octet_array(pad, 0, pad.length);
                // No type is given, so the value's class comes from what is on the wire.
                Serializable value = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
                OutputStream out = rh.createReply();
                out.write_long(pad.length);
                out.write_octet_array(pad, 0, pad.length);
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(value);
                return out;
            }
            String text = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string(text);
            return out;
        }
    }

    /** Chunked on the wire (custom writeObject); its Object field goes as an Any with a TypeCode. */
    public static class Holder implements Serializable {
        Object item;

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }
    }

    /**
     * Every ORB here uses 64-byte fragments; only the highest GIOP minor version varies.
     */
    static org.omg.CORBA.ORB start(String maxGIOPMinor) {
        return Loopback.start("com.ibm.CORBA.FragmentSize", "64", "com.ibm.CORBA.MaxGIOPMinor", maxGIOPMinor);
    }

    @Test
    public void largeStringsGoBothWaysInFragmentsOnGiop12AndWholeOnGiop11() throws Exception {
        // Alternates runs of 26 lowercase and 26 uppercase letters: i = 0 gives 'a', i = 25 'z', i
        // = 26 'A' ((26 / 26) % 2 = 1 shifts into uppercase), and i = 52 'a' again.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100000; i++)
            text.append((char) ('a' + i % 26 + (i / 26) % 2 * ('A' - 'a')));
        echo("2", text.toString(), true);
        echo("1", text.toString(), false); // GIOP 1.1 messages are not fragmented by this ORB
    }

    /**
     * New ORBs for each call, so the version setting does not carry over between them.
     */
    private static void echo(String maxGIOPMinor, String text, boolean fragmented) throws Exception {
        org.omg.CORBA.ORB server = start(maxGIOPMinor);
        org.omg.CORBA.ORB client = start(maxGIOPMinor);
        try {
            POA root = Loopback.rootPOA(server);
            ObjectImpl stub = (ObjectImpl) client.string_to_object(
                    server.object_to_string(root.servant_to_reference(new Echo())));
            // A RemarshalException means the request must be sent again on a new stream; any other
            // exception ends the test.
            for (;;) {
                OutputStream out = stub._request("echo", true);
                out.write_string(text);
                // The message version must equal the configured maximum, showing that this version
                // was used.
                assertEquals(maxGIOPMinor, String.valueOf(((IIOPOutputStream) out).getMessage().getGIOPMinor()));
                // True only when the first fragment left while the string was still being written,
                // that is, before _invoke.
                assertEquals(fragmented, ((IIOPOutputStream) out).isFirstFragSent());
                try {
                    assertEquals(text, stub._invoke(out).read_string());
                    return;
                } catch (RemarshalException e) {
                    // send again
                }
            }
        } finally {
            Loopback.stop(client, server);
        }
    }

    @Test
    public void chunkedValueWithAnAnyFieldGoesBothWaysWithAFragmentBoundaryAtEachOfItsBytes() throws Exception {
        org.omg.CORBA.ORB server = start("2");
        org.omg.CORBA.ORB client = start("2");
        try {
            POA root = Loopback.rootPOA(server);
            ObjectImpl stub = (ObjectImpl) client.string_to_object(
                    server.object_to_string(root.servant_to_reference(new Echo())));
            // 64-byte fragments carry 48 body bytes: the padding moves every byte of the value,
            // among them the TypeCode's encapsulation length, onto a boundary once.
            for (int pad = 0; pad < 48; pad++) {
                Holder sent = new Holder();
                // A different item on each pass, so a reply from an earlier pass cannot pass the
                // check.
                sent.item = Integer.valueOf(pad);
                for (;;) {
                    OutputStream out = stub._request("value", true);
                    out.write_long(pad);
                    out.write_octet_array(new byte[pad], 0, pad);
                    ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(sent);
                    try {
                        InputStream in = stub._invoke(out);
                        // The reply's length field sizes the read, so the pad is consumed before
                        // read_value.
                        in.read_octet_array(new byte[pad], 0, in.read_long());
                        Holder back = (Holder) ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
                        // The message names the padding, so a failure shows which boundary offset
                        // broke.
                        assertEquals("padding " + pad, sent.item, back.item);
                        break;
                    } catch (RemarshalException e) {
                        // send again
                    }
                }
            }
        } finally {
            Loopback.stop(client, server);
        }
    }
}
