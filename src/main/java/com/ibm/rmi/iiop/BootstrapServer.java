package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.InitialReferenceClient;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Answers the bootstrap protocol of remote ORBs (object key "INIT"): "get" (string name ->
 * Object, nil when unknown) and "list" (-> sequence&lt;string&gt;). It serves the name=object URL
 * pairs of its properties and the initial references of this ORB that can be marshalled
 * (register_initial_reference, -ORBInitRef and the like; never a further bootstrap lookup).
 *
 * <p>The responder is published as the INS name "INIT", so it answers on every port this ORB
 * listens on. With a port an extra listener is opened on it.
 */
public class BootstrapServer
{
    private static final String CLASS = BootstrapServer.class.getName();

    private final ORB orb;

    /** name -> object URL (stringified IOR, corbaloc, ...). */
    private final Properties references;

    /**
     * Cache of name -> object. Only non-null objects that are not LocalObject are stored.
     */
    private final Hashtable resolved = new Hashtable();

    public BootstrapServer(ORB orb, Properties props)
    {
        this(orb, 0, props);
    }

    public BootstrapServer(ORB orb, int port, Properties props)
    {
        this.orb = orb;
        this.references = (props == null) ? new Properties() : props;
        // A port of 0 or less, or the port the ORB already listens on, opens no extra listener.
        if (port > 0 && port != orb.getListenerPort())
            orb.createListener(port);
        InitialReferenceClient.getInitialReferenceClient(orb).publish(InitialReferenceClient.BOOTSTRAP_KEY,
                                                                     new Responder());
        if (ORBRas.isTrcLogging)
            Trc.info("bootstrap server ready, port=", Trc.str(port), CLASS, "<init>:57");
    }

    /** The object for a name, or null. */
    private org.omg.CORBA.Object get(String name)
    {
        // A cached answer wins, so a property changed after the first lookup of that name is not
        // seen.
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) resolved.get(name);
        if (obj != null)
            return obj;
        // A property of the same name takes precedence over a local initial reference.
        String url = references.getProperty(name);
        if (url != null)
        {
            obj = orb.string_to_object(url.trim());
        } else
        {
            obj = InitialReferenceClient.getInitialReferenceClient(orb).resolveLocal(name);
        }
        // A LocalObject cannot be marshalled to a remote ORB, so it is answered as nil and is not
        // cached.
        if (obj instanceof LocalObject)
            return null;
        // Null is not cached, so a name registered later can still be found.
        if (obj != null)
            resolved.put(name, obj);
        return obj;
    }

    private String[] list()
    {
        // Property names come first, then local ones; a name in both is listed once.
        Set names = new LinkedHashSet(references.stringPropertyNames());
        String[] local = InitialReferenceClient.getInitialReferenceClient(orb).listRemotable();
        for (int i = 0; i < local.length; i++)
            names.add(local[i]);
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * The servant behind the "INIT" key.
     */
    private final class Responder extends ObjectImpl implements InvokeHandler
    {
        private final String[] ids = { "IDL:omg.org/CORBA/InitialReferences:1.0" };

        public String[] _ids()
        {
            return ids;
        }

        public OutputStream _invoke(String operation, InputStream in, ResponseHandler rh) throws SystemException
        {
            if (ORBRas.isTrcLogging)
                Trc.info("bootstrap request ", operation, CLASS, "_invoke:107");
            if ("get".equals(operation))
            {
                // An unknown name goes out as a nil object reference, not an exception.
                org.omg.CORBA.Object obj = get(in.read_string());
                OutputStream out = rh.createReply();
                out.write_Object(obj);
                return out;
            }
            if ("list".equals(operation))
            {
                String[] names = list();
                OutputStream out = rh.createReply();
                // A sequence is its ulong length followed by each element.
                out.write_ulong(names.length);
                for (int i = 0; i < names.length; i++)
                    out.write_string(names[i]);
                return out;
            }
            // COMPLETED_NO: nothing was done for the unknown operation.
            throw new BAD_OPERATION("Unknown bootstrap operation " + operation,
                                    MinorCodes.BAD_OPERATION_UNKNOWN_BOOTSTRAP_METHOD, CompletionStatus.COMPLETED_NO);
        }
    }
}
