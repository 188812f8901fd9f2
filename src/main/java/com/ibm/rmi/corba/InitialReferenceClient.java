/*
 * Resolves and lists CORBA initial references for one ORB from several local sources, with
 * bootstrap servers as the last resort. setDefaultRefs and setDefaultRefsFromProperties fill the
 * ORBInitRef table and the default URL. register_initial_reference fills the registered table and
 * passes the object to the ORB's publishINSService. resolveLocal consults the registered table,
 * the resolved cache, the ORBInitRef or default URL, then the name list loaded lazily from the
 * services URL. resolve_initial_references falls back to bootstrap servers, building an IOR for
 * key "INIT" at each host and port and sending "get" or "list" by hand through a stub.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IOR;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The ORB's initial references. resolve_initial_references looks, in order, at the references
 * registered with register_initial_reference, at -ORBInitRef name=URL, at -ORBDefaultInitRef
 * (URL + "/" + name), at the name=IOR list behind com.ibm.CORBA.InitialReferencesURL, and last
 * asks the bootstrap server at ORBInitialHost:ORBInitialPort.
 *
 * <p>Bootstrap protocol: object key "INIT", operation "get" (string name -> Object, nil when
 * unknown) and "list" (-> sequence&lt;string&gt;).
 */
public class InitialReferenceClient
{
    private static final String CLASS = InitialReferenceClient.class.getName();

    /** Object key of a bootstrap server. */
    public static final String BOOTSTRAP_KEY = "INIT";

    private final ORB orb;

    /**
     * Names registered through register_initial_reference. A name can be registered only once, and
     * this class never removes entries.
     */
    private final Map registered = Collections.synchronizedMap(new LinkedHashMap());

    /** -ORBInitRef name -> object URL. */
    private final Map initRefs = Collections.synchronizedMap(new LinkedHashMap());

    /**
     * Trimmed base URL from -ORBDefaultInitRef or the property; null when neither was given.
     * defaultURL appends the requested name to it.
     */
    private String defaultInitRef;

    private URL servicesURL;

    /**
     * Cached contents of servicesURL; null means not loaded yet. setServicesURL resets it to null
     * so the next lookup reads the new URL.
     */
    private Properties urlServices;

    /** References found through URLs or a bootstrap server. */
    private final Map resolved = Collections.synchronizedMap(new HashMap());

    public InitialReferenceClient(ORB orb)
    {
        this.orb = orb;
    }

    /** The initial reference client of the ORB (for the bootstrap server). */
    public static InitialReferenceClient getInitialReferenceClient(ORB orb)
    {
        return orb.initialReferenceClient;
    }

    /**
     * Reads -ORBInitRef name=URL and -ORBDefaultInitRef URL from the ORB.init arguments.
     */
    public void setDefaultRefs(String[] args)
    {
        // Null arguments are ignored. Each recognised flag consumes the following argument, and
        // ++i below skips past it.
        if (args == null)
            return;
        for (int i = 0; i < args.length; i++)
        {
            if ("-ORBInitRef".equals(args[i]))
            {
                if (i + 1 >= args.length || args[i + 1] == null)
                    throw new BAD_PARAM("-ORBInitRef without a value", MinorCodes.ORBINITREF_FORMAT,
                                        CompletionStatus.COMPLETED_NO);
                // replace is true, so a later -ORBInitRef for the same name overrides an earlier
                // one and any value already taken from properties.
                addInitRef(args[++i], true);
            } else if ("-ORBDefaultInitRef".equals(args[i]))
            {
                if (i + 1 >= args.length || args[i + 1] == null || args[i + 1].trim().length() == 0)
                    throw new BAD_PARAM("-ORBDefaultInitRef without a value", MinorCodes.ORBDEFAULTINITREF_FORMAT,
                                        CompletionStatus.COMPLETED_NO);
                // When the flag appears more than once, the last value wins.
                defaultInitRef = args[++i].trim();
            }
        }
    }

    /**
     * Reads org.omg.CORBA.ORBInitRef ("name=URL"), org.omg.CORBA.ORBInitRef.&lt;name&gt; (URL) and
     * org.omg.CORBA.ORBDefaultInitRef from the ORB.init properties. Arguments given to
     * setDefaultRefs take precedence.
     */
    public void setDefaultRefsFromProperties(Properties props)
    {
        if (props == null)
            return;
        // Values already present are never replaced from properties: addInitRef is called with
        // replace false, and the default URL is set only while still null. Arguments therefore win
        // whether setDefaultRefs runs before or after this method.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);
            if (value == null)
                continue;
            if (key.equals("org.omg.CORBA.ORBInitRef"))
            {
                addInitRef(value, false);
            } else if (key.startsWith("org.omg.CORBA.ORBInitRef."))
            {
                // Key "org.omg.CORBA.ORBInitRef.NameService" with value "corbaloc::h/NameService"
                // becomes "NameService=corbaloc::h/NameService", which goes through the same
                // name=URL parser.
                addInitRef(key.substring("org.omg.CORBA.ORBInitRef.".length()) + "=" + value, false);
            } else if (key.equals("org.omg.CORBA.ORBDefaultInitRef") && defaultInitRef == null)
            {
                if (value.trim().length() == 0)
                    throw new BAD_PARAM("Empty ORBDefaultInitRef", MinorCodes.ORBDEFAULTINITREF_VALUE,
                                        CompletionStatus.COMPLETED_NO);
                defaultInitRef = value.trim();
            }
        }
    }

    private void addInitRef(String spec, boolean replace)
    {
        int eq = spec.indexOf('=');
        // eq <= 0 rejects both a missing '=' and an empty name such as "=url". A name of only
        // spaces, as in " =url", passes here and trims to "".
        if (eq <= 0)
            throw new BAD_PARAM("ORBInitRef is not name=URL: " + spec, MinorCodes.ORBINITREF_FORMAT,
                                CompletionStatus.COMPLETED_NO);
        String name = spec.substring(0, eq).trim();
        String url = spec.substring(eq + 1).trim();
        if (url.length() == 0)
            throw new BAD_PARAM("ORBInitRef without URL: " + spec, MinorCodes.ORBINITREF_MISSING_OBJECTURL,
                                CompletionStatus.COMPLETED_NO);
        // The check and the put hold the synchronized map's own monitor, so two concurrent adds of
        // one name cannot both see it as absent.
        synchronized (initRefs)
        {
            if (replace || !initRefs.containsKey(name))
                initRefs.put(name, url);
        }
        if (ORBRas.isTrcLogging)
            Trc.info("ORBInitRef ", name, "=", url, CLASS, "addInitRef:158");
    }

    public URL getServicesURL()
    {
        return servicesURL;
    }

    /** Sets the URL of a name=IOR list of initial references. */
    public synchronized void setServicesURL(URL url)
    {
        servicesURL = url;
        urlServices = null;
    }

    /**
     * Loads once per URL setting. An IOException is only logged, and the empty or partly filled
     * Properties stays cached until setServicesURL is called again.
     */
    private synchronized Properties getURLServices()
    {
        if (urlServices == null)
        {
            urlServices = new Properties();
            if (servicesURL != null)
            {
                try
                {
                    InputStream in = servicesURL.openStream();
                    try
                    {
                        urlServices.load(in);
                    } finally
                    {
                        in.close();
                    }
                } catch (IOException e)
                {
                    Trc.ffdc(e, CLASS, "getURLServices:193");
                }
            }
        }
        return urlServices;
    }

    /**
     * Registers an initial reference. A non-local object is also published under the name for
     * corbaloc and bootstrap clients.
     */
    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
    {
        if (id == null || id.length() == 0)
            throw new InvalidName("Empty initial reference name");
        if (obj == null)
            throw new BAD_PARAM("Null object for initial reference " + id, MinorCodes.NULL_OBJECT_ON_REGISTER,
                                CompletionStatus.COMPLETED_NO);
        // The duplicate check and the put share the map lock, so of two concurrent registrations
        // of one id only one succeeds.
        synchronized (registered)
        {
            if (registered.containsKey(id))
                throw new InvalidName(id + " is already registered");
            registered.put(id, obj);
        }
        // Runs outside the lock, after the entry is stored. If publishing throws, the registration
        // remains.
        orb.publishINSService(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
    {
        if (id == null)
            throw new InvalidName("null");
        // Bootstrap servers are asked only when every local source returns null. The null address
        // list means the ORB's ORBInitialHost and ORBInitialPort.
        org.omg.CORBA.Object obj = resolveLocal(id);
        if (obj != null)
            return obj;
        try
        {
            obj = resolve_initial_references_remote(id, null);
        } catch (SystemException e)
        {
            if (ORBRas.isTrcLogging)
                Trc.info("bootstrap lookup of ", id, " failed: ", e, CLASS, "resolve_initial_references:231");
            InvalidName ex = new InvalidName(id + ": " + e);
            ex.initCause(e);
            throw ex;
        }
        // Caching means later calls for this id are answered by resolveLocal without contacting a
        // server.
        resolved.put(id, obj);
        return obj;
    }

    /**
     * Resolves the name without asking a bootstrap server; null when none of the local sources
     * knows it.
     */
    public org.omg.CORBA.Object resolveLocal(String id)
    {
        // The registered table is checked before the cache, so a registration wins over anything
        // resolved earlier under the same name.
        org.omg.CORBA.Object obj = (org.omg.CORBA.Object) registered.get(id);
        if (obj == null)
            obj = (org.omg.CORBA.Object) resolved.get(id);
        if (obj != null)
            return obj;

        String url = (String) initRefs.get(id);
        if (url != null)
        {
            // A failure to convert an ORBInitRef URL propagates out of resolveLocal as a
            // SystemException. A failing default URL, below, is only logged and lookup falls
            // through.
            obj = orb.string_to_object(url);
        } else if (defaultInitRef != null)
        {
            try
            {
                obj = orb.string_to_object(defaultURL(id));
            } catch (SystemException e)
            {
                if (ORBRas.isTrcLogging)
                    Trc.info("ORBDefaultInitRef lookup of ", id, " failed: ", e, CLASS, "resolveLocal:262");
            }
        }
        if (obj == null)
        {
            String ior = getURLServices().getProperty(id);
            if (ior != null)
                obj = orb.string_to_object(ior.trim());
        }
        // Only non-null results are cached, so an unknown name is looked up again on every call.
        if (obj != null)
            resolved.put(id, obj);
        return obj;
    }

    private String defaultURL(String id)
    {
        // For corbaname URLs the name goes into the fragment. "corbaname::h" plus "NameService"
        // gives "corbaname::h#NameService", while "corbaname::h#a" gives
        // "corbaname::h#a/NameService". Any other URL gets "/NameService".
        if (defaultInitRef.regionMatches(true, 0, "corbaname:", 0, 10))
            return defaultInitRef + (defaultInitRef.indexOf('#') < 0 ? "#" : "/") + id;
        return defaultInitRef + "/" + id;
    }

    /** Names of the locally known initial references. */
    public String[] list_initial_services()
    {
        // The LinkedHashSet drops duplicates and keeps order: registered names, then ORBInitRef
        // names, then services-list names. Names reachable only through the default URL or the
        // resolved cache are not listed.
        Set names = new LinkedHashSet();
        synchronized (registered)
        {
            names.addAll(registered.keySet());
        }
        synchronized (initRefs)
        {
            names.addAll(initRefs.keySet());
        }
        // May trigger the lazy load of the services URL.
        names.addAll(getURLServices().stringPropertyNames());
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Names a bootstrap server may hand out: the local ones whose object can be marshalled.
     */
    public String[] listRemotable()
    {
        String[] all = list_initial_services();
        Set names = new LinkedHashSet();
        for (int i = 0; i < all.length; i++)
            if (!(registered.get(all[i]) instanceof LocalObject))
                names.add(all[i]);
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** Publishes an object under an INS name of this ORB (see INSRegistry). */
    public void publish(String name, org.omg.CORBA.Object obj)
    {
        orb.publishINSService(name, obj);
    }

    /**
     * Asks bootstrap servers for an initial reference. The addresses are corbaloc IIOP addresses
     * ("host:port"); none means ORBInitialHost:ORBInitialPort. The first server that answers
     * decides; a nil answer is InvalidName.
     */
    public org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] addresses)
        throws InvalidName
    {
        // Servers are tried in order, and a SystemException moves on to the next. bootstrapServers
        // always returns at least one entry, so failure is set whenever the loop ends without a
        // return. An InvalidName for a nil answer is not caught, so it ends the search at once.
        String[][] servers = bootstrapServers(addresses);
        SystemException failure = null;
        for (int i = 0; i < servers.length; i++)
        {
            try
            {
                org.omg.CORBA.Object obj = (org.omg.CORBA.Object) call(servers[i], "get", id);
                if (obj == null)
                    throw new InvalidName(id + " is not known to the bootstrap server at "
                                          + servers[i][0] + ":" + servers[i][1]);
                return obj;
            } catch (SystemException e)
            {
                failure = e;
            }
        }
        throw failure;
    }

    /**
     * Asks a bootstrap server for its list of initial references (addresses as for
     * resolve_initial_references_remote).
     */
    public String[] list_initial_services_remote(String[] addresses)
    {
        String[][] servers = bootstrapServers(addresses);
        SystemException failure = null;
        for (int i = 0; i < servers.length; i++)
        {
            try
            {
                // The first server whose call does not throw a SystemException supplies the list.
                return (String[]) call(servers[i], "list", null);
            } catch (SystemException e)
            {
                failure = e;
            }
        }
        throw failure;
    }

    private String[][] bootstrapServers(String[] addresses)
    {
        if (addresses == null || addresses.length == 0)
            return new String[][] { { orb.getORBInitialHost(), Integer.toString(orb.getORBInitialPort()) } };
        String[][] servers = new String[addresses.length][];
        for (int i = 0; i < addresses.length; i++)
        {
            // Each address is parsed as a corbaloc IIOP address, and a malformed one throws
            // BAD_PARAM before any server is contacted. A missing host becomes ORBInitialHost, a
            // missing port 2809, and the version part is not used.
            IIOPAddrImpl a = new IIOPAddrImpl(addresses[i]);
            servers[i] = new String[] { a.getHost().length() == 0 ? orb.getORBInitialHost() : a.getHost(),
                                        Integer.toString(a.getPort()) };
        }
        return servers;
    }

    /**
     * One bootstrap request: "get" with a name returns the Object, "list" the names.
     */
    private Object call(String[] server, String operation, String name)
    {
        if (ORBRas.isTrcLogging)
            Trc.info("bootstrap ", operation, " ", name, " at ", server[0] + ":" + server[1], CLASS, "call:375");
        // Each call builds a new IOR and stub for the key "INIT" at the given host and port,
        // parsing the port back from its string form.
        IOR ior = new IOR(orb, server[0], Integer.parseInt(server[1]),
                          new ObjectKey(BOOTSTRAP_KEY.getBytes()));
        ObjectImpl stub = (ObjectImpl) new IorURL(ior, orb).resolve(orb);
        // Loops only on RemarshalException, resending the whole request; every other exception
        // leaves the loop.
        while (true)
        {
            org.omg.CORBA.portable.InputStream in = null;
            try
            {
                // The name argument doubles as the selector. Non-null means a "get" reply holding
                // one Object; null means a "list" reply holding a ulong count followed by that
                // many strings.
                OutputStream out = stub._request(operation, true);
                if (name != null)
                    out.write_string(name);
                in = stub._invoke(out);
                if (name != null)
                    return in.read_Object();
                String[] names = new String[in.read_ulong()];
                for (int i = 0; i < names.length; i++)
                    names[i] = in.read_string();
                return names;
            } catch (RemarshalException e)
            {
                // send again
            } catch (ApplicationException e)
            {
                // INTERNAL is a SystemException, so a user exception from one server makes the
                // remote loop try the next server. If it comes from the last server,
                // resolve_initial_references turns it into InvalidName.
                throw new INTERNAL("Bootstrap server raised " + e.getId(), MinorCodes.INITIAL_REF_ERROR,
                                   CompletionStatus.COMPLETED_MAYBE);
            } finally
            {
                // Runs on every path, including a resend. in is still null when _request or
                // _invoke threw.
                stub._releaseReply(in);
            }
        }
    }
}
