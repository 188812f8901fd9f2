package com.ibm.CORBA.iiop;

import java.util.Properties;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/** What the tests share: ORBs of this package on loopback, their root POA, and calls sent again on RemarshalException. */
public final class Loopback {
    private Loopback() {
    }

    /** An ORB on localhost with these properties, given as name, value, name, value... */
    public static org.omg.CORBA.ORB start(String... nameValues) {
        return startWithArgs(new String[0], nameValues);
    }

    /** An ORB on localhost with these ORB.init arguments and properties (name, value, name, value...). */
    public static org.omg.CORBA.ORB startWithArgs(String[] args, String... nameValues) {
        Properties props = new Properties();
        // Selects this package's ORB, which tests may cast the result to.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        props.put("com.ibm.CORBA.LocalHost", "localhost");
        // Names and values come in pairs; a name without a value throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2)
            props.put(nameValues[i], nameValues[i + 1]);
        return org.omg.CORBA.ORB.init(args, props);
    }

    /** The ORB's RootPOA, its manager activated. */
    public static POA rootPOA(org.omg.CORBA.ORB orb) throws Exception {
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // Requests are only dispatched once the POA manager is active.
        root.the_POAManager().activate();
        return root;
    }

    /** Shuts down (waiting) and destroys each ORB in turn; nulls are skipped. */
    public static void stop(org.omg.CORBA.ORB... orbs) {
        for (org.omg.CORBA.ORB orb : orbs) {
            if (orb != null) {
                // shutdown(true) waits for requests in progress before the ORB is destroyed.
                orb.shutdown(true);
                orb.destroy();
            }
        }
    }

    /** Calls op with one string argument and returns the reply. */
    public static InputStream call(org.omg.CORBA.Object target, String op, String text) throws ApplicationException {
        ObjectImpl stub = (ObjectImpl) target;
        // A RemarshalException needs a new request, so the request and its argument are built
        // again each time round; there is no limit on retries.
        for (;;) {
            OutputStream out = stub._request(op, true);
            out.write_string(text);
            try {
                return stub._invoke(out);
            } catch (RemarshalException e) {
                // send again
            }
        }
    }

    /** Calls op without arguments and returns the string reply; a system exception as its class name, others as text. */
    public static String ask(org.omg.CORBA.Object target, String op) {
        ObjectImpl stub = (ObjectImpl) target;
        for (;;) {
            try {
                // RemarshalException must be caught before Exception, which would otherwise take
                // it; a system exception comes back as its simple name, e.g. "OBJECT_NOT_EXIST".
                return stub._invoke(stub._request(op, true)).read_string();
            } catch (RemarshalException e) {
                // send again
            } catch (SystemException e) {
                return e.getClass().getSimpleName();
            } catch (Exception e) {
                return e.toString();
            }
        }
    }
}
