/*
 * Runs one Hello object over CORBA. Server mode activates the root POA, registers a Servant,
 * writes its stringified reference to a file and blocks in orb.run(). Client mode reads that
 * reference, moves its delegate onto a Stub and calls hello, fail and note in turn. Each Stub call
 * marshals the operation name and one string. The Servant reads that string and switches on the
 * name to build a normal or exception reply, so both sides must agree on operation names and on
 * the Failure id written ahead of its field.
 */
import java.io.FileReader;
import java.io.FileWriter;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The example: one interface with a hand-written stub and skeleton, as an IDL compiler would make
 * them for
 *
 * <pre>
 * interface Hello {
 *     exception Failure { string why; };
 *     string hello(in string text);
 *     void fail(in string why) raises (Failure);
 *     oneway void note(in string text);
 * };
 * </pre>
 *
 * java Hello server ior-file       serves one Hello object and writes its IOR to the file
 * java Hello client ior-file text  calls it
 */
public class Hello {
    /**
     * Returned by both _ids and _all_interfaces, so client and server claim the same type.
     */
    static final String ID = "IDL:Hello:1.0";

    public static class Failure extends UserException {
        /**
         * The servant writes this id as the first string of the exception reply body, and
         * Stub.fail compares against it.
         */
        static final String ID = "IDL:Hello/Failure:1.0";
        public final String why;

        Failure(String why) {
            super(ID);
            this.why = why;
        }
    }

    /** The client side: marshals each call through the ORB's delegate. */
    public static class Stub extends ObjectImpl {
        public String[] _ids() {
            return new String[] { ID };
        }

        public String hello(String text) {
            // Loops only on RemarshalException, rebuilding the whole request on each turn.
            for (;;) {
                InputStream in = null;
                try {
                    // The flag says a reply is expected; note passes false for its oneway call.
                    OutputStream out = _request("hello", true);
                    out.write_string(text);
                    in = _invoke(out);
                    return in.read_string();
                } catch (RemarshalException e) {
                    // send again
                } catch (ApplicationException e) {
                    // hello raises no user exceptions, so any exception reply becomes UNKNOWN
                    // carrying the reply's id.
                    throw new org.omg.CORBA.UNKNOWN(e.getId());
                } finally {
                    // Runs on every exit, including a remarshal; in is still null if _invoke
                    // threw.
                    _releaseReply(in);
                }
            }
        }

        public void fail(String why) throws Failure {
            for (;;) {
                InputStream in = null;
                try {
                    OutputStream out = _request("fail", true);
                    out.write_string(why);
                    in = _invoke(out);
                    return;
                } catch (RemarshalException e) {
                    // send again
                } catch (ApplicationException e) {
                    InputStream ex = e.getInputStream();
                    // The body starts with the repository id; only Failure's id is read on into
                    // its why string.
                    if (!Failure.ID.equals(ex.read_string()))
                        throw new org.omg.CORBA.UNKNOWN(e.getId());
                    throw new Failure(ex.read_string());
                } finally {
                    _releaseReply(in);
                }
            }
        }

        public void note(String text) {
            for (;;) {
                try {
                    OutputStream out = _request("note", false);
                    out.write_string(text);
                    // A oneway call returns no reply to read, so no reply stream is released here.
                    _invoke(out);
                    return;
                } catch (RemarshalException e) {
                    // send again
                } catch (ApplicationException e) {
                    throw new org.omg.CORBA.UNKNOWN(e.getId());
                }
            }
        }
    }

    /** The server side: a servant whose skeleton unmarshals each call. */
    public static class Servant extends org.omg.PortableServer.Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] objectId) {
            return new String[] { ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Read before the switch, so the argument is consumed even for an unknown operation.
            String text = in.read_string();
            switch (op) {
                case "hello": {
                    OutputStream out = rh.createReply();
                    out.write_string("Hello, " + text);
                    return out;
                }
                case "fail": {
                    // The body must match what Stub.fail reads: id, then why. A call fail("x")
                    // thus reaches the client as Failure("x").
                    OutputStream out = rh.createExceptionReply();
                    out.write_string(Failure.ID);
                    out.write_string(text);
                    return out;
                }
                case "note":
                    // a oneway call still takes a reply stream, which the ORB does not send
                    System.out.println("note: " + text);
                    // The call still needs a reply stream, but the ORB does not send it.
                    return rh.createReply();
                default:
                    throw new org.omg.CORBA.BAD_OPERATION(op);
            }
        }
    }

    static ORB init(String[] args) {
        Properties props = new Properties();
        // Picks the ORB class; LocalHost falls back to "localhost" unless that system property is
        // set.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.LocalHost", System.getProperty("com.ibm.CORBA.LocalHost", "localhost"));
        return ORB.init(args, props);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("server")) {
            // Passes an empty array, so the command-line arguments are never parsed as ORB
            // options.
            ORB orb = init(new String[0]);
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            // Requests are dispatched only once the POA manager is active.
            root.the_POAManager().activate();
            org.omg.CORBA.Object ref = root.servant_to_reference(new Servant());
            // Writes the reference as a single line, which the client reads back with readLine.
            try (PrintWriter w = new PrintWriter(new FileWriter(args[1]))) {
                w.println(orb.object_to_string(ref));
            }
            System.out.println("server ready, IOR in " + args[1]);
            orb.run();
        } else if (args.length == 3 && args[0].equals("client")) {
            ORB orb = init(new String[0]);
            String ior;
            try (BufferedReader r = new BufferedReader(new FileReader(args[1]))) {
                ior = r.readLine();
            }
            Stub hello = new Stub();
            // The narrowed reference is cast to ObjectImpl only to borrow its delegate, so the
            // Stub's calls travel through it.
            hello._set_delegate(((ObjectImpl) orb.string_to_object(ior))._get_delegate());
            System.out.println("hello: " + hello.hello(args[2]));
            try {
                // The servant answers every fail call with a Failure reply, so this prints the
                // text sent.
                hello.fail(args[2]);
            } catch (Failure f) {
                System.out.println("fail: Failure(" + f.why + ")");
            }
            hello.note(args[2]);
            System.out.println("note: sent");
            // With true, shutdown waits for work in progress before destroy releases the ORB.
            orb.shutdown(true);
            orb.destroy();
        } else {
            System.err.println("usage: Hello server <ior-file> | Hello client <ior-file> <text>");
            // Exits with status 2 on a wrong mode or argument count.
            System.exit(2);
        }
    }
}
