package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.ras.Trc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * The plugins of one ORB, keyed by the names of the interfaces (and classes) they implement.
 * instantiatePlugins creates the named classes; each stays "unloaded" until initPlugin (for one
 * key) or initPlugins (for all) calls its init. A key with no named plugin falls back to the
 * built-in default for that key, if there is one.
 */
public class PluginRegistry
{
    private static final String CLASS = PluginRegistry.class.getName();

    /** Built-in implementations, by the interface name they are looked up under. */
    private static final Map DEFAULTS = new HashMap();

    static
    {
        // SubcontractInit is its own default: the key and the class name are the same.
        DEFAULTS.put("com.ibm.CORBA.iiop.SubcontractInit", "com.ibm.CORBA.iiop.SubcontractInit");
        DEFAULTS.put("com.ibm.CORBA.iiop.ThreadPool", "com.ibm.rmi.transport.DefaultThreadPool");
        DEFAULTS.put("com.ibm.CORBA.transport.ReaderPool", "com.ibm.rmi.transport.DefaultReaderPool");
        DEFAULTS.put("com.ibm.CORBA.transport.Transport", "com.ibm.rmi.transport.DefaultTransport");
        DEFAULTS.put("com.ibm.CORBA.channel.giop.GIOPChannelPlugin",
                     "com.ibm.rmi.channel.giop.GIOPChannelPluginImpl");
        DEFAULTS.put("com.ibm.CORBA.channel.IIOPChannelPlugin", "com.ibm.rmi.channel.IIOPChannelPluginImpl");
    }

    private final com.ibm.CORBA.iiop.ORB orb;

    /** key -> List of plugins created but not yet initialized. */
    private final Map unloaded = new LinkedHashMap();

    /** key -> List of initialized plugins. */
    private final Map loaded = new LinkedHashMap();

    public PluginRegistry(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    /**
     * Creates one instance of each named class; none is initialized yet.
     *
     * @param classNames List of fully qualified class names.
     */
    public synchronized void instantiatePlugins(List classNames)
    {
        for (Iterator it = classNames.iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            // A class that cannot be created raises INITIALIZE; plugins created earlier in the
            // list stay unloaded.
            Plugin plugin = create(name);
            Trc.info("instantiated plugin ", name, CLASS, "instantiatePlugins:71");
            // One instance is filed under every key of its class, so initializing it through any
            // key initializes it for all of them.
            for (Iterator keys = keysOf(plugin.getClass()).iterator(); keys.hasNext();)
                listFor(unloaded, (String) keys.next()).add(plugin);
        }
    }

    /**
     * @return the plugins named for the key and not yet initialized, or null when there are none.
     */
    public synchronized List getUnloadedInstanceList(String key)
    {
        List list = (List) unloaded.get(key);
        // A copy, so init can remove entries from the stored list while the caller iterates.
        return (list == null || list.isEmpty()) ? null : new ArrayList(list);
    }

    /**
     * Initializes the plugins named for the key; with none named and none loaded yet, the built-in
     * default for the key (if any) is created and initialized.
     */
    public void initPlugin(String key)
    {
        List toInit;
        synchronized (this)
        {
            toInit = getUnloadedInstanceList(key);
            // The default is used only when nothing is waiting for the key and nothing has ever
            // loaded under it. After a default loads, later calls skip this.
            if (toInit == null && !loaded.containsKey(key) && DEFAULTS.containsKey(key))
            {
                Plugin plugin = create((String) DEFAULTS.get(key));
                toInit = new ArrayList();
                toInit.add(plugin);
                Trc.info("using built-in plugin ", plugin.getClass().getName(), " for ", key, CLASS,
                         "initPlugin:101");
            }
        }
        // init is called without the registry lock, so other threads can use the registry while a
        // plugin initializes.
        if (toInit != null)
            for (Iterator it = toInit.iterator(); it.hasNext();)
                init((Plugin) it.next());
    }

    /**
     * Initializes every plugin not yet initialized.
     */
    public void initPlugins()
    {
        // A set, because one plugin is listed under several keys and must be initialized only once
        // here.
        Set toInit = new LinkedHashSet();
        synchronized (this)
        {
            for (Iterator it = unloaded.values().iterator(); it.hasNext();)
                toInit.addAll((List) it.next());
        }
        for (Iterator it = toInit.iterator(); it.hasNext();)
            init((Plugin) it.next());
    }

    /**
     * @return the first initialized plugin for the key, or null.
     */
    public synchronized Plugin getInstance(String key)
    {
        List list = (List) loaded.get(key);
        // The first in order of initialization under that key.
        return (list == null || list.isEmpty()) ? null : (Plugin) list.get(0);
    }

    /**
     * @return the initialized plugins for the key, or null when there are none.
     */
    public synchronized Plugin[] getInstances(String key)
    {
        List list = (List) loaded.get(key);
        return (list == null || list.isEmpty()) ? null : (Plugin[]) list.toArray(new Plugin[list.size()]);
    }

    /**
     * @return every initialized plugin, or null when there are none.
     */
    public synchronized Plugin[] getInstances()
    {
        Set all = new LinkedHashSet();
        for (Iterator it = loaded.values().iterator(); it.hasNext();)
            all.addAll((List) it.next());
        return all.isEmpty() ? null : (Plugin[]) all.toArray(new Plugin[all.size()]);
    }

    public synchronized String toString()
    {
        return "PluginRegistry[loaded=" + loaded.keySet() + ", unloaded=" + unloaded.keySet() + "]";
    }

    /**
     * Calls init once per instance, then files the instance under its keys as loaded.
     */
    private void init(Plugin plugin)
    {
        synchronized (this)
        {
            // Checked under the plugin's class name, which keysOf always includes.
            if (isLoaded(plugin))
                return;
        }
        Trc.info("initializing plugin ", plugin.getClass().getName(), CLASS, "init:166");
        // If init throws, the plugin stays unloaded under all its keys and the exception reaches
        // the caller.
        plugin.init(orb);
        synchronized (this)
        {
            for (Iterator keys = keysOf(plugin.getClass()).iterator(); keys.hasNext();)
            {
                String key = (String) keys.next();
                List waiting = (List) unloaded.get(key);
                if (waiting != null)
                {
                    waiting.remove(plugin);
                    if (waiting.isEmpty())
                        unloaded.remove(key);
                }
                List done = listFor(loaded, key);
                if (!done.contains(plugin))
                    done.add(plugin);
            }
        }
    }

    private boolean isLoaded(Plugin plugin)
    {
        List list = (List) loaded.get(plugin.getClass().getName());
        return list != null && list.contains(plugin);
    }

    private static List listFor(Map map, String key)
    {
        List list = (List) map.get(key);
        if (list == null)
        {
            list = new ArrayList();
            map.put(key, list);
        }
        return list;
    }

    /**
     * The names a plugin is filed under: its class and superclasses, and every interface they
     * implement, directly or through other interfaces.
     */
    private static Set keysOf(Class cls)
    {
        Set keys = new LinkedHashSet();
        // Stops before Object, so java.lang.Object is never a key.
        for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass())
        {
            keys.add(c.getName());
            addInterfaces(c, keys);
        }
        return keys;
    }

    private static void addInterfaces(Class c, Set keys)
    {
        Class[] interfaces = c.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
            if (keys.add(interfaces[i].getName()))
                addInterfaces(interfaces[i], keys);
    }

    /**
     * Loads the class (context class loader first) and creates it with its no-argument constructor.
     */
    private static Plugin create(String className)
    {
        try
        {
            Class cls = null;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null)
            {
                try
                {
                    // true: the class is initialized when loaded, so its static initializers run
                    // here.
                    cls = Class.forName(className, true, loader);
                }
                catch (ClassNotFoundException e)
                {
                    // Not found by the context loader: fall back to this class's own loader.
                    cls = null;
                }
            }
            if (cls == null)
                cls = Class.forName(className);
            // Needs a no-argument constructor that this class can access; otherwise the reflection
            // exception becomes INITIALIZE.
            Object instance = cls.getDeclaredConstructor().newInstance();
            if (!(instance instanceof Plugin))
                throw new ClassCastException(className + " is not a " + Plugin.class.getName());
            return (Plugin) instance;
        }
        catch (Exception e)
        {
            Trc.ffdc(e, CLASS, "create:241");
            INITIALIZE ex = new INITIALIZE("Cannot create plugin " + className + ": " + e,
                                           MinorCodes.PLUGINS_ERROR, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }
}
