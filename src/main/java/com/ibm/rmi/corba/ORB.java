package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractInit;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.org.omg.SendingContext.CodeBase_Tie;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.DynamicAny.DynAnyFactoryImpl;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CodeSetMapping;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.io.FVDCodeBaseImpl;
import com.ibm.rmi.pi.CodecFactoryImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.SourcedProperties;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.PolicyFactory;

public abstract class ORB extends com.ibm.rmi.ORB implements TypeCodeFactory, GIOPVersionProvider
{
    private static final String CLASS = ORB.class.getName();

    public static final String LSD_PLUGIN = LSDPlugin.class.getName();

    public static final String PMI_PLUGIN = PMIPlugin.class.getName();

    public static final String WLM_PLUGIN = WLMPlugin.class.getName();

    public static final String J2EE_CONTAINER_PLUGIN = J2EEContainerPlugin.class.getName();

    private static final String THREADPOOL_PLUGIN = ThreadPool.class.getName();

    private static final String TRANSPORT_PLUGIN = Transport.class.getName();

    private static final String READERPOOL_PLUGIN = ReaderPool.class.getName();

    private static final String IIOPCHANNEL_PLUGIN = IIOPChannelPlugin.class.getName();

    private static final String GIOPCHANNEL_PLUGIN = GIOPChannelPlugin.class.getName();

    // plugins which must be initialised before all other plugins
    private static final String[] FIRST_PREREQ_PLUGINS =
                    { PMIPlugin.class.getName(), PropertyManager.class.getName() };

    // plugins which must be initialised next
    private static final String[] SECOND_PREREQ_PLUGINS =
                    { SubcontractInit.class.getName() };

    /**
     * contains outgoing requests which have not yet returned a result.
     */
    private Vector _dynamicRequests = new Vector();

    /**
     * used as synch variable for get_next_response()
     */
    SynchVariable _svResponseReceived = new SynchVariable();

    //
    // Used for communicating with other ORBs (defaults)
    //

    /** The host name (supplied by user) of the process which will serve 
     ** the ORB's initial/root naming context. */
    protected String ORBInitialHost = null;
    /** The port exported for use by the process which will serve 
     ** the ORB's initial/root naming context. */
    protected int ORBInitialPort; // to be initialised
    /** The host name (supplied by user) of the local process. */
    protected String ORBServerHost = null;
    /** The port exported for use by this ORB. */
    protected int ORBServerPort = 0;
    /** Host of the applet code base when the ORB runs inside an applet; set by set_parameters. */
    protected String appletHost = null;
    /** Code base of the applet when the ORB runs inside an applet; set by set_parameters. */
    protected URL appletCodeBase = null;
    /** See Multiple Character Encoding: Byte Order Marks and Negotiation and "ORB Encoding"
     **/
    protected int charEncoding = CodeSetMapping.ISO_8859_1;
    /** See Multiple Character Encoding: Byte Order Marks and Negotiation and "ORB Encoding"
     **/
    protected int wcharEncoding = CodeSetMapping.UCS_2;
    /** Indicate the default encoding to use for wchars send via GIOP 1.0
     *  see com.ibm.CORBA.ORBWCharDefault
     */
    protected int wcharDefault = 0;

    /** Internal Server Id */
    private int serverId = -1;

    /** Public orb id as a String */
    private String orbId = null;

    /** See org.omg.CORBA.ORBNoProprietaryActivation */
    private boolean noProprietaryActivation = false;

    /** Local access to ORB init parameters.
     */
    protected String[] arguments = null;

    protected Properties initProps = null;

    protected Applet initApplet = null;

    /**
     * See <code>com.ibm.CORBA.BufferSize</code>.
     */
    protected int bufferSize = 2048;

    /**
     * See {@link com.ibm.rmi.iiop.CDROutputStream#getDefaultBufferSize}.
     */
    protected int fragmentSize = CDROutputStream.getDefaultBufferSize();

    /**
     * See <code>com.ibm.CORBA.LargeDataBufferSize</code>.
     */
    protected int largeDataBufferSize = fragmentSize;

    /**
     * See <code>com.ibm.CORBA.MaxBufferPoolSize</code>.
     */
    protected int outputBufferListSize = 100;

    /**
     * See <code>com.ibm.CORBA.MaxLargeDataBufferPoolSize</code>.
     */
    protected int outputLargeDataBufferListSize = 20;

    /**
     * See <code>com.ibm.CORBA.enableLocateRequest</code>.
     */
    protected boolean useLocateRequest = false;

    /** Server socket backlog depth. */
    protected int queueDepth = 0;

    protected int proxyStubs = 0; // see com.ibm.CORBA.DynamicStubs property

    /** See <code>com.ibm.CORBA.AlwaysUseOMG4796</code>.
     */
    private boolean alwaysUseOMG4796 = false;

    /** See <code>com.ibm.CORBA.UseOMG5689</code>.
     */
    private boolean useOMG5689 = true;

    /** See <code>com.ibm.CORBA.AllowUserInterrupt</code>.
     */
    private boolean allowUserInterrupt = false;

    private boolean enableWCharSend = false;

    private boolean enableWCharReceive = false;

    protected PluginRegistry pluginRegistry;

    //subcontract registry variable
    protected SubcontractRegistry subcontractRegistry;

    //interceptor interface
    protected InterceptorManager interceptorManager;

    /**
     * The ObjectResolver supplied through the ORB init properties.
     */
    protected ObjectResolver objectResolver = null;

    /** 
     * This is the default port for the initial services
     */
    static final int defaultInitialServicesPort = IIOPAddrImpl.DEFAULT_PORT;

    protected boolean debug = false;

    // Indicates that the ORB is running inside an Applet.
    protected boolean isRunningInApplet = false;

    /**
     * Threads blocked in run() wait on this object until they are notified.
     */
    protected Object shutdownObj = new Object();

    // Encapsulates the initial services code.
    protected InitialReferenceClient initialReferenceClient = new InitialReferenceClient(this);

    // Contains the Typecode elements
    // Using a Hashtable because it is synchronized
    private static Hashtable typeCodeMap = null;

    // Optimization for builders that only create one typecode
    // Use a single typecode until more are used, then use the hashtable
    private String savedId = null;

    private TypeCodeImpl savedCode = null;

    /**
     * Value Factory for this ORB instance
     */
    protected Hashtable valueFactoryCache = new Hashtable();

    /** Thread pool options */
    private int tpMaxSize = Integer.MAX_VALUE;

    private int tpMinSize = 1;

    private int tpTimeOut = -1; // in ms.

    private boolean tpIsGrowable = false;

    private int requestRetriesCount = 1;

    private int requestRetriesDelay = 0;

    private int requestTimeout = 0;

    private int locateRequestTimeout = 0;

    private int fragmentTimeout = DEFAULT_FRAGMENT_TIMEOUT; // 5 minutes

    private int connectTimeout = 0;

    private boolean clientCallback = false; // See com.ibm.CORBA.enableClientCallbacks.

    private boolean noLocalInterceptors = false; // See com.ibm.CORBA.NoLocalInterceptors

    private boolean cbSupported = true; // See com.ibm.CORBA.SendingContextRunTimeSupported

    private boolean usingDefaultLocalHost = true;

    private boolean usingDefaultListenerPort = true;

    private boolean noLocalCopies = false; // See com.ibm.CORBA.iiop.noLocalCopies

    /**
     * See <code>com.ibm.CORBA.SendConnectionContexts</code>.
     */
    private boolean alwaysSendConnectionContexts = false;

    /** Maps values of the deprecated sendCodeSetContext property to SendConnectionContexts values. */

    private static HashMap sendConnectionContextsMap = new HashMap();
    static {
        sendConnectionContextsMap.put("true", "always");
        sendConnectionContextsMap.put("false", "once");
    }

    private int connectionMultiplicity = DEFAULT_MULTIPLICITY;

    private int highWaterMark = DEFAULT_HIGH_WATER_MARK;

    private int lowWaterMark = DEFAULT_LOW_WATER_MARK;

    private PMIPlugin pmiServer;

    private LSDPlugin lsdPlugin;

    private WLMPlugin fWLMPlugin;

    private J2EEContainerPlugin j2EEPlugin;

    private boolean checkedPMIPlugin = false;

    private boolean checkedLSDPlugin = false;

    private boolean checkedWLMPlugin = false;

    private boolean checkedJ2EEPlugin = false;

    /** Output buffer pools */
    private BufferPool bufferPool;

    private BufferPool largeDataBufferPool;

    private short addressingDisposition = 0;

    /** CodeBase servants, for partners without and with wchar support. */
    protected ObjectImpl servantOld = null;

    protected ObjectImpl servantNew = null;

    private DisconnectedDelegate disconnectedDelegate = null;

    // ORB runtime states
    public static final int NOTREADY = 0;

    public static final int ACTIVE = 1;

    public static final int INITIALIZED = 2;

    public static final int SHUTDOWN = 3;

    public static final int INACTIVE = 4; // ORB has shut down

    public static final int DESTROYED = 5; // ORB.destroy() called

    private boolean isSINOClient = true; // See com.ibm.CORBA.SINOClient

    private byte maxGIOPMinor = 2; // default setting of maximum GIOP minor version to use

    private short extendedVersionId = -1; // indicates that this has not been initialized 

    private ServiceContext partnerVersionCtx = null; // cached
                                                     // GeneralService
                                                     // context

    private final TransportPolicy transportPolicy = new TransportPolicy();

    private ORBWorkQueueUsePolicy workQueueUsePolicy = ORBWorkQueueUsePolicy.ALWAYS;

    private static BufferedTrcLogger traceBuffer = null;

    private static Boolean ORBRasInitialized = new Boolean(false);

    /** <code>Properties</code> object which will contain all active property values. */
    protected Properties propList;

    /**
     * Cache of which <code>PropertyManager</code> (hashed on the <code>String</code> name of a property) should manage any set of an ORB <code>Properties</code> property.
     */
    protected Map propManagers;

    /**
     * <code>PropertyManager</code> for <code>Properties</code> built-in to the ORB.
     */
    protected BuiltinPropertyManager orbPropMgr;

    //--------------------------------------------------------------
    /**
     * Creates the ORB and its subcontract registry.
     */
    protected ORB() {
        subcontractRegistry = new com.ibm.rmi.SubcontractRegistry((com.ibm.CORBA.iiop.ORB) this);
    }

    //------------------------------------------------------


    public PluginRegistry pluginRegistry() {
        return pluginRegistry;
    }

    /**
     * Returns the com.ibm.CORBA.iiop interceptor manager.
     */
    public com.ibm.CORBA.iiop.InterceptorManager getInterceptorManager() {
        checkState();
        return interceptorManager;
    }

    /**
     * Returns a "disconnected delegate" for the ORB. <br>
     */
    public DisconnectedDelegate getDisconnectedDelegate() {
        if (null == disconnectedDelegate) {
            disconnectedDelegate = new DisconnectedDelegate();
        }

        return disconnectedDelegate;
    }

    private void initializePrereqPlugins(String[] plugins) {
        for (int i = 0; i < plugins.length; i++)
            pluginRegistry.initPlugin(plugins[i]);
    }

    private void initializeThreadPoolPlugin() {
        pluginRegistry.initPlugin(THREADPOOL_PLUGIN);
        setThreadPool((ThreadPool) pluginRegistry.getInstance(THREADPOOL_PLUGIN));
    }

    public boolean useWorkQueue() {
        return workQueueUsePolicy != ORBWorkQueueUsePolicy.NEVER;
    }

    private void initializePrereqPlugins() {
        // The first group holds PMIPlugin and PropertyManager. The second holds SubcontractInit.
        // Both must start before the default subcontracts are registered below.
        initializePrereqPlugins(FIRST_PREREQ_PLUGINS);
        initializePrereqPlugins(SECOND_PREREQ_PLUGINS);
        getSubcontractRegistry().registerDefaultSubcontracts();
        // A bootstrap server is created only when subcontract 0 is exactly ServerDelegate. A
        // subclass installed in that slot skips this step.
        if (getSubcontractRegistry().getServerSubcontract(com.ibm.rmi.SubcontractRegistry.CONNECT_SLOT).getClass() == ServerDelegate.class)
            ((com.ibm.CORBA.iiop.ORB) this).createBootstrapServer(null);

        if (useCFW()) {
            pluginRegistry.initPlugin(GIOPCHANNEL_PLUGIN);
            pluginRegistry.initPlugin(IIOPCHANNEL_PLUGIN);

            // In CFW mode the IIOP channel plugin decides whether a work queue is used. The thread
            // pool plugin is started only when that policy is not NEVER, so getThreadPool() can
            // throw later.
            workQueueUsePolicy = ((IIOPChannelPlugin) getPlugin(IIOPCHANNEL_PLUGIN)).getOrbWorkQueueUsePolicy();
            if (useWorkQueue())
                initializeThreadPoolPlugin();
            
            setTransportMode();
        }

        else {
            // In pluggable mode the thread pool and reader pool are always started.
            // setTransportMode() runs before the Transport plugin starts.
            initializeThreadPoolPlugin();
            pluginRegistry.initPlugin(READERPOOL_PLUGIN);
            setReaderPool((ReaderPool) pluginRegistry.getInstance(READERPOOL_PLUGIN));
            setTransportMode();
            pluginRegistry.initPlugin(TRANSPORT_PLUGIN);
            setTransport((Transport) pluginRegistry.getInstance(TRANSPORT_PLUGIN));
        }

        Trc.info(pluginRegistry, CLASS, "initializePrereqPlugins:554");
    }

    /**
     * Initialize local plugins.
     */
    private void initializePlugins() {
        pluginRegistry.initPlugins();
        Trc.info(pluginRegistry, CLASS, "initializePlugins:563");
    }

    /**
     * Initialize local interceptors.
     * 
     * <p>
     * The preInit() methods of all interceptors are run before any postInit() method.
     * 
     * @param interceptors List of interceptors to be initialized.
     */
    protected void initializeInterceptors(List interceptors) {
        Trc.begin(CLASS, "initializeInterceptors:572");

        // Register CodecFactory and PICurrent.
        CodecFactoryImpl codecFactory = new CodecFactoryImpl(this);
        CurrentImpl piCurrent = new CurrentImpl(this);
        try {
            register_initial_reference("CodecFactory", codecFactory);
            register_initial_reference("PICurrent", piCurrent);
        } catch (InvalidName e) {
            Trc.ffdc(e, CLASS, "initializeInterceptors:582");
            throw new INTERNAL("initializeInterceptors:" + e.toString(), MinorCodes.INITIAL_REF_ERROR, CompletionStatus.COMPLETED_NO);
        }

        InterceptorManager im = (InterceptorManager) getInterceptorManager();
        im.runPostInit(im.runPreInit(interceptors));

        im.initComplete(piCurrent);

        Trc.complete(CLASS, "initializeInterceptors:600");
    }

    /**
     * This method initializes the DynAnyFactory.
     */
    private void initializeDynAnyFactory() {
        Trc.begin(CLASS, "initializeDynAnyFactory:610");
        try {
            register_initial_reference("DynAnyFactory", new DynAnyFactoryImpl(this));
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "initializeDynAnyFactory:617");
            throw new INTERNAL("initializeDynAnyFactory:" + ex.toString(), MinorCodes.INITIAL_REF_ERROR, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "initializeDynAnyFactory:623");
    }

    /**
     * This method initializes the POA.
     */
    private void initializePOA() {
        Trc.begin(CLASS, "initializePOA:632");
        try {
            register_initial_reference("POACurrent", new POACurrent());

            register_initial_reference("RootPOA", POAImpl.createRootPOA((com.ibm.rmi.iiop.ORB) this));
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "initializePOA:641");
            throw new INTERNAL("initializePOA:" + ex.toString(), MinorCodes.INITIAL_REF_ERROR, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "initializePOA:647");
    }

    /**
     * Initializes ORBRas.
     */
    private static void initializeORBRas(String rasManagerClassName, boolean isRunningInApplet) {
        // RAS is set up once for each JVM, guarded by the static flag. A manager class that cannot
        // be loaded falls back to the default and prints to stderr. Any logger that buffered early
        // trace is kept so it can be flushed later.
        synchronized (ORBRasInitialized) {
            if (ORBRasInitialized) // Do this only once
                return;

            boolean useDefault = (rasManagerClassName == null) || (rasManagerClassName.equals(""));
            ORBRasManager aRasMgr = null;
            if (!useDefault) {
                try {
                    aRasMgr = (ORBRasManager)Util.loadClass(rasManagerClassName, null, null).newInstance();
                } catch (Exception ex) {
                    useDefault = true;
                    System.err.println("Could not start RAS Manager " + rasManagerClassName);
                    ex.printStackTrace();
                }
            }

            if (useDefault)
                aRasMgr = new DefaultORBRasManager();

            if (Trc.logger() instanceof BufferedTrcLogger)
                traceBuffer = (BufferedTrcLogger) Trc.logger();

            Trc.logger().setLogging(false);
            Trc.msgLogger(aRasMgr.createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas"));
            Trc.logger(aRasMgr.createOrbTrcLogger("IBM", "JDK", "ORB", "ORBRas"));
            Trc.inApplet(isRunningInApplet);
            ORBRasInitialized = Boolean.TRUE;
        }
    }

    //##########################################################

    /**
     * Returns the server id of this process.
     * 
     * @return the value of org.omg.CORBA.ORBServerId.
     */
    protected int getServerId() {
        return serverId;
    }

    /**
     * Returns the Public orb Id as a String
     * 
     * @return the Public orb id
     */
    protected String getORBId() {
        return orbId;
    }

    /**
     * Looks up the {@link PropertyManager} that manages the specified property name and
     * returns the value from its {@link PropertyManager#getProperty(String) getProperty(String)}.
     * 
     * @return a <code>String</code> value indicating the current value of <i>aPropName</i> if
     *         the property is managed, <code>null</code> otherwise.
     * 
     * @param aPropName the property to be queried.
     * @see #propManagers
     * @see PropertyManager#getProperty(String)
     */
    protected String getProperty(String aPropName) {
        if (aPropName != null && propManagers.containsKey(aPropName))
            return ((PropertyManager) propManagers.get(aPropName)).getProperty(aPropName);
        return null; // non-validated property entry
    }

    /**
     * Looks up the {@link PropertyManager} that manages the specified property name and
     * sets the value through its {@link PropertyManager#setProperty(String,String) setProperty(String,String)}.
     * 
     * @return <code>true</code> indicating that <i>aPropValue</i> was accepted as the new
     *         value of <i>aPropName</i>, <code>false</code> otherwise.
     * 
     * @param aPropName the property to be set.
     * @param aPropValue the value for the property to be set.
     * 
     * @see #propManagers
     * @see PropertyManager#setProperty(String,String)
     */
    public boolean setProperty(String aPropName, String aPropValue) {
        if (aPropName != null && propManagers.containsKey(aPropName))
            return ((PropertyManager) propManagers.get(aPropName)).setProperty(aPropName,
                                                                               aPropValue);
        return false; // non-validated property entry
    }

    /**
     * Returns the host name (supplied by user) of the process which will serve
     * the ORB's initial/root naming context.
     * 
     * @return java.lang.String representing process' host name
     */
    protected String getBootstrapHost() {
        return ORBInitialHost;
    }

    /**
     * Returns the host name (supplied by user) of the local process.
     * 
     * @return java.lang.String representing process' host name
     */
    protected String getLocalHost() {
        return ORBServerHost;
    }

    /** 
     * @return the user provided hostname or null if it was not specified. 
     */
    public String getUserSpecifiedLocalHost() {
        return usingDefaultLocalHost ? null : ORBServerHost;
    }

    /**
     * Returns the port number exported for use by the process which will serve
     * the ORB's initial/root naming context.
     * 
     * @return port number of the initial/root naming service
     */
    protected int getBootstrapPort() {
        return ORBInitialPort;
    }


    protected URL getInitialReferencesURL() {
        return initialReferenceClient.getServicesURL();
    }

    /**
     * Returns the port number exported for use by this ORB, 0 if no port
     * is provided.
     */
    public synchronized int getListenerPort() {
        return ORBServerPort;
    }

    private ThreadPool fThreadPool = null;

    private Boolean fThreadPoolKey = new Boolean(true);

    /**
     * Returns the ThreadPool.
     * 
     * @exception NullPointerException If the Plugin does not exist.
     */
    protected ThreadPool getThreadPool() {
        // The null check runs outside the lock. A thread pool is never set when the CFW work queue
        // policy is NEVER.
        if (this.fThreadPool == null) {
            String messageKey = "ORB.NullgetThreadPool";
            String msg = Utility.getMessage(messageKey);
            Trc.fail(msg, " useWorkQueue=", Trc.str(useWorkQueue()), CLASS, "getThreadPool:847");
            throw new NullPointerException(msg);
        } else
            synchronized (fThreadPoolKey) {
                return fThreadPool;
            }
    }

    /**
     * Set the ThreadPool Plugin.
     * 
     * @exception NullPointerException If the Plugin does not exist.
     */
    protected void setThreadPool(ThreadPool aThreadPool) {
        if (aThreadPool == null) {
            String messageKey = "ORB.NullsetThreadPool";
            String msg = Utility.getMessage(messageKey);
            Trc.fail(msg, CLASS, "setThreadPool:866");
            throw new NullPointerException(msg);
        } else {
            synchronized (fThreadPoolKey) {
                Trc.info("Setting ThreadPool plugin=", aThreadPool, CLASS, "setThreadPool:870");
                // Replacing one pool with a different one cleans up the old pool. Setting the same
                // instance again does nothing to it.
                if (aThreadPool != fThreadPool && fThreadPool != null)
                    fThreadPool.cleanup();

                fThreadPool = aThreadPool;
            }
        }
    }

    private ReaderPool fReaderPool = null;

    private Boolean fReaderPoolKey = new Boolean(true);

    /**
     * Returns the ReaderPool Plugin.
     * 
     * @exception NullPointerException If the Plugin does not exist.
     */
    public ReaderPool getReaderPool() {

        if (this.fReaderPool == null) {
            String messageKey = "ORB.NullgetReaderPool";
            String msg = Utility.getMessage(messageKey);
            Trc.fail(msg, CLASS, "getReaderPool:900");
            throw new NullPointerException(msg);
        } else {
            synchronized (fReaderPoolKey) {
                return fReaderPool;
            }
        }
    }

    //
    // Set the ReaderPool Plugin
    //
    private void setReaderPool(ReaderPool aReaderPool) {
        if (aReaderPool == null) {
            String messageKey = "ORB.NullsetReaderPool";
            String msg = Utility.getMessage(messageKey);
            Trc.fail(msg, CLASS, "setReaderPool:918");
            throw new NullPointerException(msg);
        } else {
            synchronized (fReaderPoolKey) {
                Trc.info("Setting reader pool plugin = ", aReaderPool, CLASS, "setReaderPool:922");
                fReaderPool = aReaderPool;
            }
        }
    }

    private Boolean fTransportKey = new Boolean(true);

    // property prefix strings for plugins and portable interceptors
    private static final String INIT_CLASS = "org.omg.PortableInterceptor.ORBInitializerClass.";

    private static final String PLUG_CLASS = "com.ibm.CORBA.ORBPluginClass.";

    private static final int MAX_TIMEOUT = Integer.MAX_VALUE / 1000;

    private static final int MAX_RETRY_COUNT = 10;

    private static final int MAX_RETRY_DELAY = 60000; //milliseconds.

    private static final int MAX_REQUEST_TIMEOUT = MAX_TIMEOUT;

    private static final int MAX_LOCATE_REQUEST_TIMEOUT = MAX_TIMEOUT;

    private static final int MAX_FRAGMENT_TIMEOUT = 600; //10 minutes.

    private static final int DEFAULT_FRAGMENT_TIMEOUT = 300; //5 minutes.

    private static final int MAX_CONNECT_TIMEOUT = 300; //5 minutes.

    private static final int DEFAULT_MULTIPLICITY = 1;

    private static final int DEFAULT_HIGH_WATER_MARK = 240;

    private static final int DEFAULT_LOW_WATER_MARK = 100;

    private static final int MIN_HIGH_WATER_MARK = 0;

    // A socket listener backlog may be 0; a non-zero value below this minimum
    // is raised to the minimum.
    private static final int MIN_SOCKET_QUEUE_DEPTH = 50;

    /**
     * Set the Transport Plugin.
     * 
     * @exception NullPointerException If the Transport does not exist.
     */
    protected void setTransport(Transport aTransport) {
        if (aTransport == null) {
            String messageKey = "ORB.NullsetTransport";
            String msg = Utility.getMessage(messageKey);
            Trc.fail(msg, CLASS, "setTransport:950");
            throw new NullPointerException(msg);
        } else
            synchronized (fTransportKey) {
                Trc.info("Setting Transport plugin = ", aTransport, CLASS, "setTransport:955");
                getTransportManager().setTransport(aTransport);
            }
    }

    /**
     * Returns true when the transport mode is CFW.
     **/
    public boolean useCFW() {
        return (transportPolicy.getMode() == TransportPolicy.CFW);
    }

    /**
     * @return reference to plugin which may be NULL if not enabled or we haven't created or
     *         found one yet.
     */
    public WLMPlugin getWLMPlugin() {
        if (checkedWLMPlugin)
            return fWLMPlugin;
        int currentState = checkState(true);

        if (pluginRegistry != null)
            fWLMPlugin = (WLMPlugin) pluginRegistry.getInstance(WLM_PLUGIN);

        // Only stop looking once a plugin has been found or the ORB is
        // past the ACTIVE state; until then the plugin may still appear.
        if ((fWLMPlugin != null) || (currentState > ACTIVE))
            checkedWLMPlugin = true;

        return fWLMPlugin;
    }


    /**
     * Return the object resolver for this ORB.
     */
    protected ObjectResolver getObjectResolver() {
        return objectResolver;
    }

    /**
     * Register the server object so it can be found by object key.
     * 
     * @param obj The server object to register.
     * @param aProfile The iiop profile to use, or null to use objectKey exactly.
     */
    public void register(org.omg.CORBA.Object obj, Profile aProfile) {
        Trc.begin1(obj.getClass().getName(), CLASS, "register:1038");

        // Resolver must be initialized
        if (objectResolver == null) {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1041");

            throw new OBJ_ADAPTER("error registering - objectResolver is null", MinorCodes.ORB_REGISTER_1, CompletionStatus.COMPLETED_NO);
        }

        // get correct subcontract and do it
        try {
            getSubcontractRegistry().getServerSubcontract(com.ibm.rmi.SubcontractRegistry.REGISTER_SLOT)
                            .createObjref(null, obj, aProfile);
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "register:1053");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (1):" + ex.toString(), MinorCodes.ORB_CONNECT_ERROR_1, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete("File read successfully", CLASS, "register:1060");
    }

    /**
     * Register the server object so it can be found by object key.
     * 
     * @param obj The server object to register.
     * @param key The identifying key.
     * @param aProfile The iiop profile to use, or null to use objectKey exactly.
     */
    public void register(org.omg.CORBA.Object obj, byte[] key, Profile aProfile) {
        register(obj, new UserKeyImpl(key), aProfile);
    }

    /**
     * Register the server object so it can be found by object key.
     * 
     * @param obj The server object to register.
     * @param key The identifying key.
     * @param aProfile The iiop profile to use, or null to use objectKey exactly.
     */
    public void register(org.omg.CORBA.Object obj, UserKey key, Profile aProfile) {
        Trc.begin1(obj.getClass().getName(), CLASS, "register:1086");

        // Resolver must be initialized
        if (objectResolver == null) {
            Trc.warn(Utility.getMessage("ORB.noObjectResolver"), CLASS, "register:1089");

            throw new OBJ_ADAPTER("error registering - objectResolver is null", MinorCodes.ORB_REGISTER_2, CompletionStatus.COMPLETED_NO);
        }

        // get correct subcontract and do it
        try {
            getSubcontractRegistry().getServerSubcontract(com.ibm.rmi.SubcontractRegistry.REGISTER_SLOT)
                            .createObjref(key, obj, aProfile);
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "register:1102");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (2) - register() couldn't get Server Subcontract:"
                                  + ex.toString(), MinorCodes.ORB_CONNECT_ERROR_2, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete(CLASS, "register:1109");
    }

    /**
     * Unregister the server object by disconnecting it.
     * 
     * @param obj The server object to unregister.
     */
    public void unregister(org.omg.CORBA.Object obj) {
        try {
            disconnect(obj);
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "unregister:1125");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (3) - unregister() - disconnect call:"
                    + ex.toString(), MinorCodes.ORB_CONNECT_ERROR_3, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    //--------------------------------------------------------------------

    /**
     * Initializes the ORB for use inside an applet.
     */
    protected void set_parameters(Applet app, Properties props) {

        isRunningInApplet = true;

        initApplet = app;
        initProps = props;
        // A null applet still marks applet mode. Only the applet host and code base stay null.
        if (app != null) {
            appletHost = app.getCodeBase().getHost();
            appletCodeBase = app.getCodeBase();
        }

        orbParameters(null, app, props);
    }

    protected void set_parameters(String args[], Properties props) {
        String thisMethod = "set_parameters";

        isRunningInApplet = false;

        arguments = args;
        initProps = props;

        // get the resolver from the ORB init props
        if (props != null) {
            // The resolver is taken from the init properties before parsing. register() throws
            // OBJ_ADAPTER while it is null.
            objectResolver = (ObjectResolver) props.get("com.ibm.CORBA.ObjectResolver");
        }

        orbParameters(args, null, props);

        // Transports are only initialised here when a listener port was specified.
        if (!usingDefaultListenerPort) {
            getTransport().initTransports();
        }

        try {
            ((POAImpl) resolve_initial_references("RootPOA")).initializeTemplateProfile();
        } catch (InvalidName e) {
            Trc.ffdc(e, CLASS, thisMethod + ":1224");
        }
    }

    /**
     * Common initialization: reads the properties, instantiates and initializes
     * plugins, sets the default initial references, and initializes the POA,
     * DynAnyFactory and interceptors.
     */
    private void orbParameters(String args[], Applet app, Properties props) {

        // The state becomes ACTIVE before any plugin or interceptor starts, so checkState() passes
        // for the calls they make during startup. INITIALIZED is set only once every step below
        // has returned. If a step throws, the ORB stays ACTIVE.
        setState(ACTIVE);

        // Create a new plugin registry.
        pluginRegistry = new PluginRegistry((com.ibm.CORBA.iiop.ORB) this);

        interceptorManager = new InterceptorManager(this);

        // Create collection for interceptors and plugins.
        ArrayList interceptors = new ArrayList();
        ArrayList plugins = new ArrayList();

        // Setup data structure for managing properties.
        propManagers = new HashMap();

        // "Manage" any Properties that are built-in to the ORB.
        orbPropMgr = new BuiltinPropertyManager(this);
        propList = orbPropMgr.getProperties();

        // Plugin and interceptor class names are gathered before properties are parsed. They come
        // from both orb.properties files, the system properties and the init properties, in that
        // order.
        extractPlugins(interceptors, plugins, getSysProps(), props);

        // Process properties
        parseProperties(propList);

        // Pool for fragment buffers of a non-default size.
        if (fragmentSize > 0
            && (fragmentSize != com.ibm.rmi.iiop.CDROutputStream.getDefaultBufferSize())) {
            bufferPool = new BufferPool("fragBufferPool", fragmentSize, outputBufferListSize);
        }

        // Pool for large data buffers of a non-default size.
        if (largeDataBufferSize > 0
            && largeDataBufferSize != com.ibm.rmi.iiop.CDROutputStream.getDefaultBufferSize()) {

            Trc.info("Creating a pool of ", Trc.str(largeDataBufferSize),
                     "-byte buffers. The capacity of the pool is ",
                     Trc.str(outputLargeDataBufferListSize), CLASS, "orbParameters:1284");
            largeDataBufferPool = new BufferPool("LargeDataBufferPool", largeDataBufferSize,
                            outputLargeDataBufferListSize);
        }

        // Install our plugins & interceptors.
        instantiatePlugins(plugins);

        // The transport mode must be known before the prerequisite plugins start, because
        // initializePrereqPlugins picks the CFW or pluggable path from useCFW().
        decideTransportMode();

        // Prerequisite plugins start before the POA and interceptors exist. The root POA needs the
        // subcontracts and transport these plugins set up.
        initializePrereqPlugins();

        // set the default initial references.
        initialReferenceClient.setDefaultRefs(args);
        initialReferenceClient.setDefaultRefsFromProperties(props);

        // Initialize POA before the interceptors
        initializePOA();
        initializeDynAnyFactory();

        // Initialize interceptors.
        initializeInterceptors(interceptors);

        // Initialize the remaining plugins, now that the interceptors have been initialized
        initializePlugins();

        setState(INITIALIZED);
    }

    /**
     * Chooses the mode from the plugins that have been requested but not yet loaded. A Transport
     * plugin alone selects PLUGGABLE. A channel plugin alone selects CFW. A Transport plugin
     * together with a channel plugin is rejected with INTERNAL. With neither, the mode from
     * com.ibm.CORBA.TransportMode is kept.
     */
    private void decideTransportMode() {

        // If a TRANSPORT_PLUGIN is specified, no channel plugin may be specified
        // and the mode is PLUGGABLE; if only channel plugins are specified the
        // mode is CFW; otherwise the current mode is kept.
        List transportPlugins = pluginRegistry.getUnloadedInstanceList(TRANSPORT_PLUGIN);
        List iiopChannelPlugins = pluginRegistry.getUnloadedInstanceList(IIOPCHANNEL_PLUGIN);
        List giopChannelPlugins = pluginRegistry.getUnloadedInstanceList(GIOPCHANNEL_PLUGIN);

        boolean hasTransport = transportPlugins != null;
        boolean hasIiopChannel = iiopChannelPlugins != null;
        boolean hasGiopChannel = giopChannelPlugins != null;

        if (hasTransport) {
            // If both CFW and Pluggable transport plugins are user-defined, this is
            // known to be a not valid configuration.
            if (hasIiopChannel || hasGiopChannel) {
                StringBuffer b = new StringBuffer("Plugin ");
                if (hasIiopChannel) {
                    b.append(IIOPCHANNEL_PLUGIN);
                    if (hasGiopChannel) {
                        // The inserted 's' at index 6 turns "Plugin " into "Plugins " when both
                        // channel plugins clash with the transport.
                        b.insert(6, 's');
                        b.append(" and ").append(GIOPCHANNEL_PLUGIN);
                        b.append(" are ");
                    } else {
                        b.append(" is ");
                    }
                } else {
                    b.append(GIOPCHANNEL_PLUGIN).append(" is ");
                }

                b.append("not compatible with plugin ");
                b.append(TRANSPORT_PLUGIN);
                b.append(". Review the specified ORB properties ");
                b.append("to resolve this conflict.");
                String invalidProps = b.toString();

                Trc.ffdc(invalidProps, CLASS, "decideTransportMode:1356");
                throw new INTERNAL(invalidProps, 1229125016, CompletionStatus.COMPLETED_NO);
            }

            transportPolicy.setMode(TransportPolicy.PLUGGABLE);
        } else if (hasIiopChannel || hasGiopChannel) {
            // one of the CHANNEL plugins is loaded, set transport mode to CFW
            transportPolicy.setMode(TransportPolicy.CFW);
        } else {
            // keeps the current mode as the transport mode
            transportPolicy.setMode(transportPolicy.getMode());
        }
    }

    private void instantiatePlugins(List plugins) {
        pluginRegistry.instantiatePlugins(plugins);
        Trc.info(pluginRegistry, CLASS, "instantiatePlugins:1378");
    }

    //----------------------------------------------------------------
    // Translation of ORB init parameters from String[] to Properties
    //----------------------------------------------------------------

    /**
     * Return true if parameter arg takes no data. Currently no parameter does.
     */
    private boolean singleParam(String arg) {
        return false;
    }

    private void loadSettingsFromArgs(Properties fullProps, String[] allArgs, String[] knownNames) {
        if (allArgs == null)
            return;
        Properties argProps = new Properties();

        // Only -ORB parameters are handled here
        for (int i = 0; i < allArgs.length; i++) {
            // Maps "-ORBInitialPort 2809" to both org.omg.CORBA.ORBInitialPort and
            // com.ibm.CORBA.InitialPort with the value "2809". The value is consumed by skipping
            // the next argument. A trailing -ORB flag with no value is dropped.
            if (allArgs[i] != null && allArgs[i].startsWith("-ORB")) {
                if (singleParam(allArgs[i])) {
                    argProps.put("org.omg.CORBA." + allArgs[i].substring(1), allArgs[i]);
                    argProps.put("com.ibm.CORBA." + allArgs[i].substring(4), allArgs[i]);
                } else {
                    if (i + 1 < allArgs.length && allArgs[i + 1] != null) {
                        argProps.put("org.omg.CORBA." + allArgs[i].substring(1), allArgs[i + 1]);
                        argProps.put("com.ibm.CORBA." + allArgs[i].substring(4), allArgs[i + 1]);
                        i++;
                    }
                }
            }
        }
        loadSettings(fullProps, argProps, knownNames);
    }

    private void loadSettingsFromApplet(Properties fullProps, Applet app, String[] paramNames,
                                        String[] urlNames) {
        if (app == null)
            return;

        Properties appletProps = new Properties();
        for (int i = 0; i < paramNames.length; i++) {
            String value = app.getParameter(paramNames[i]);
            if (value != null)
                appletProps.put(paramNames[i], value);
        }

        // Applet parameters are taken only for the names asked for. Those listed in urlNames are
        // then resolved against the document base, so a relative value becomes absolute. A
        // malformed one keeps its raw text.
        loadSettings(fullProps, appletProps, paramNames);

        // resolve url-valued properties against the applet's document base
        for (int i = 0; i < urlNames.length; i++) {
            String name = fullProps.getProperty(urlNames[i]);
            if (name != null) {
                try {
                    URL url = new URL(app.getDocumentBase(), name);
                    fullProps.put(urlNames[i], url.toExternalForm());
                } catch (MalformedURLException malEx) {
                    // ignore
                }
            }
        }
    }

    /** <code>PrivilegedAction</code> to retrieve a single System property */
    private static String getSystemProperty(final String systemPropertyName) {
        return (String) java.security.AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(systemPropertyName);
            }
        });
    }

    /** <code>PrivilegedAction</code> to retrieve System properties */
    private static Properties getSysProps() {
        return (Properties) java.security.AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {

                return System.getProperties();
            }
        });
    }

    /**
     * Registers the manager for the known property names and reads their values from
     * all sources in increasing order of precedence.
     */
    protected Properties readProperties(PropertyManager awareMgr, String[] knownNames,
                                        String[] urlNames) {
        // Builds the property values for one manager, reading sources in rising precedence, so
        // later sources overwrite earlier ones. Outside an applet the order is
        // java.home/lib/orb.properties, user.home/orb.properties, system properties, ORB.init
        // properties, then -ORB arguments. In an applet, system properties are skipped and applet
        // parameters come last.
        Trc.begin1(awareMgr == null ? "null" : awareMgr.getClass().getName(), CLASS, "readProperties:1524");
        SourcedProperties fullProps = new SourcedProperties();

        // An empty name list returns before the manager is registered, so a null manager is
        // accepted in that case.
        if (knownNames == null || knownNames.length == 0)
            return fullProps; // nothing to do

        if (awareMgr == null)
            throw new BAD_PARAM("PropertyManager is null", MinorCodes.NULL_PROP_MGR, CompletionStatus.COMPLETED_NO);

        int numKnownNames = knownNames.length;
        for (int i = 0; i < numKnownNames; i++) {

            // Each property name may have only one manager. A second claim throws BAD_PARAM, and
            // any names already put earlier in this loop stay registered.
            if (propManagers.containsKey(knownNames[i]))
                // More than 1 propManager can't manage the same property name!
                throw new BAD_PARAM("Invalid property name: " + knownNames[i]
                                    + " already managed by " + propManagers.get(knownNames[i]),
                                MinorCodes.INVALID_PROPERTY, CompletionStatus.COMPLETED_NO);

            propManagers.put(knownNames[i], awareMgr);
        }

        String javaHomeFile = System.getProperty("java.home") + File.separator + "lib" + File.separator
                              + "orb.properties";
        String userHomeFile = System.getProperty("user.home") + File.separator + "orb.properties";

        if (isRunningInApplet == false) {
            fullProps.setDefaultSource("File: " + javaHomeFile);
            loadSettings(fullProps, loadPropsFromFile(javaHomeFile), knownNames);

            fullProps.setDefaultSource("File: " + userHomeFile);
            loadSettings(fullProps, loadPropsFromFile(userHomeFile), knownNames);

            fullProps.setDefaultSource("System properties");
            loadSettings(fullProps, getSysProps(), knownNames);

            fullProps.setDefaultSource("ORB.init");
            loadSettings(fullProps, initProps, knownNames);

            //  and finally command-line args
            fullProps.setDefaultSource("Command line args");
            loadSettingsFromArgs(fullProps, arguments, knownNames);

        } else {

            fullProps.setDefaultSource(javaHomeFile);
            loadSettings(fullProps, loadPropsFromFile(javaHomeFile), knownNames);

            fullProps.setDefaultSource(userHomeFile);
            loadSettings(fullProps, loadPropsFromFile(userHomeFile), knownNames);

            fullProps.setDefaultSource("ORB.init");
            loadSettings(fullProps, initProps, knownNames);

            //  and finally applet params
            fullProps.setDefaultSource("Applet parameter");
            loadSettingsFromApplet(fullProps, initApplet, knownNames, urlNames);

        }

        // unset the default source
        fullProps.setDefaultSource(null);

        if (Trc.enabled() && orbPropMgr != null)
            orbPropMgr.traceProperties(fullProps);

        checkForSupportedWASProperties(fullProps);

        return fullProps;
    }

    private Properties loadPropsFromFile(final String fname) {
        return (Properties) java.security.AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Trc.info("Looking for file: '", fname, "'", CLASS, "loadPropsFromFile:1603");

                Properties retVal = new Properties();
                try {
                    File f = new File(fname);
                    if (!f.exists()) {
                        Trc.info("File '", fname, "' not found", CLASS, "loadPropsFromFile:1608");
                        return retVal;
                    }

                    FileInputStream fin = new FileInputStream(f);
                    try {
                        retVal.load(fin);
                    } finally {
                        fin.close();
                    }

                    Trc.info("File '", fname, "' read successfully", CLASS, "loadPropsFromFile:1620");

                } catch (IOException ex) {
                    Trc.warn("File '", fname, "' could not be read", CLASS, "loadPropsFromFile:1622");
                    Trc.ffdc(ex, CLASS, "loadPropsFromFile:1623");
                }
                return retVal;
            }
        });
    }

    private void loadSettings(Properties target, Properties source, String[] known) {
        loadSettings(target, source, known, null);
    }

    private void loadSettings(Properties target, Properties source, String[] known, String pattern) {
        if (source == null)
            return;

        // Only names in the known list are copied. Unknown keys in the source are never taken. The
        // pattern is a regular expression that must match the whole name, as matches() requires.
        for (int i = 0; i < known.length; i++) {
            // if a pattern is given, only process matching names
            if (pattern != null && !known[i].matches(pattern))
                continue;

            String value = source.getProperty(known[i]);
            if (value != null)
                target.put(known[i], value);
        }
    }

    //----------------------------------------------------------
    // this method goes through properties and picks up the portable interceptors
    // and plugins controlled by nvp's
    //org.omg.PortableInterceptor.ORBInitializerClass.interceptor-name
    // and
    //com.ibm.CORBA.ORBPluginClass.plugin-name

    //any of these can be removed from the list by setting the value to FALSE
    //----------------------------------------------------------

    private void extractPlugins(List interceptors, List plugins, Properties SysProps,
                                Properties initProps) {
        String path1 = getSystemProperty("java.home") + File.separator
                       + "lib" + File.separator + "orb.properties";
        String path2 = getSystemProperty("user.home") + File.separator
                       + "orb.properties";

        extractPlugins(interceptors, plugins, loadPropsFromFile(path1));
        extractPlugins(interceptors, plugins, loadPropsFromFile(path2));
        extractPlugins(interceptors, plugins, SysProps);
        extractPlugins(interceptors, plugins, initProps);
    }

    /**
     * The value "false" (case-insensitive) removes a class that an earlier source added, because
     * sources are processed in precedence order. Any other value, including empty, adds the class.
     * A second add of the same name is skipped with a warning. A key with nothing after the prefix
     * is ignored.
     */
    private void extractPlugins(List interceptors, List plugins, Properties props) {
        if (props == null)
            return;

        // A key INIT_CLASS + className adds the class to the interceptors list unless
        // its value is "false", in which case the class is removed from the list.
        // PLUG_CLASS keys are handled the same way for plugins.

        Enumeration propEnum = props.propertyNames();

        while (propEnum.hasMoreElements()) {
            String prop = (String) propEnum.nextElement();
            if (prop.startsWith(INIT_CLASS)) {
                String intClass = prop.substring(INIT_CLASS.length());
                String intState = (String) props.get(prop);
                boolean add = true; //default is add when no value
                if (intState != null && (intState.equalsIgnoreCase("false")))
                    add = false;

                if (intClass.length() > 0) {
                    if (!add) {
                        Trc.info("Disable interceptor: ", intClass, CLASS, "extractPlugins:1720");
                        try {
                            interceptors.remove(intClass);
                        } catch (java.lang.IllegalArgumentException e) {
                            Trc.info("interceptor: ", intClass, " not on list", CLASS,
                                     "extractPlugins:1726");
                        }
                    } else {
                        // Don't allow duplicates
                        if (!interceptors.contains(intClass)) {
                            Trc.info("Add interceptor: ", intClass, CLASS, "extractPlugins:1732");
                            interceptors.add(intClass);
                        } else
                            Trc.warn("Already specified - skipping interceptor: ", intClass, CLASS, "extractPlugins:1729");
                    }
                }
            } else if (prop.startsWith(PLUG_CLASS)) {
                String plugClass = prop.substring(PLUG_CLASS.length());
                String plugState = (String) props.get(prop);
                boolean add = true; //default is add when no value
                if (plugState != null && (plugState.equalsIgnoreCase("false")))
                    add = false;

                if (plugClass.length() > 0) {
                    if (!add) {
                        try {
                            Trc.info("Disable Plugin: ", plugClass, CLASS, "extractPlugins:1749");
                            plugins.remove(plugClass);
                        } catch (java.lang.IllegalArgumentException e) {
                            Trc.info("Plugin ", plugClass, " not on list", CLASS,
                                     "extractPlugins:1754");
                        }
                    } else {
                        // Don't allow duplicates
                        if (!plugins.contains(plugClass)) {
                            Trc.info("Add Plugin: ", plugClass, CLASS, "extractPlugins:1760");
                            plugins.add(plugClass);
                        } else
                            Trc.warn("Already specified - skipping plugin: ", plugClass, CLASS, "extractPlugins:1757");
                    }
                }
            }
        }
    }

    //----------------------------------------------------------
    // Handle deprecated properties
    //----------------------------------------------------------

    /** Method to implement property backwards compatibility */
    private void checkForDeprecatedProperty(SourcedProperties props, String currentProperty,
                                            String deprecatedProperty) {
        // By default property value is copied over as-is.
        checkForDeprecatedProperty(props, currentProperty, deprecatedProperty, null);
    }

    /**
     * If the value map is <code>null</code>, value of <code>deprecatedProperty</code> will
     * be copied over as-is.
     */
    private void checkForDeprecatedProperty(SourcedProperties props, String currentProperty,
                                            String deprecatedProperty, HashMap valueMap) {
        // Copies a deprecated property into its replacement only when the replacement is unset or
        // empty. With a value map, the deprecated value is translated first; for example
        // sendCodeSetContext "true" becomes SendConnectionContexts "always". An unmapped value is
        // ignored with a warning. When both properties are set and disagree, the deprecated one is
        // reported and ignored.
        String thisMethod = "checkForDeprecatedProperty";
        String currentValue = props.getProperty(currentProperty);
        String deprecatedValue = props.getProperty(deprecatedProperty);
        String mappedValue = null;

        if (valueMap != null)
            mappedValue = (String) valueMap.get(deprecatedValue);

        if (currentValue == null || currentValue.equals("")) // haven't
                                                             // specified
                                                             // current
                                                             // prop
        {
            if (deprecatedValue != null) // has specified old prop
            {
                // Set the new non-deprecated value to that of the deprecated property.
                String valueToUse = null;

                if (valueMap != null)
                    valueToUse = mappedValue;
                else
                    valueToUse = deprecatedValue;

                if (valueToUse == null) {
                    Trc.warn("Invalid value (", deprecatedValue, ") given for deprecated property ",
                             deprecatedProperty, ". The property will not be set.", CLASS,
                             thisMethod + ":1813");
                } else {
                    BuiltinPropertyManager.setSourcedProperty(props, currentProperty, valueToUse,
                                                              BuiltinPropertyManager.getLatestSource(props)
                                                                              + " ("
                                                                              + deprecatedProperty
                                                                              + ": Deprecated)");
                }
            }
        } else // have specified current prop
        {
            if (deprecatedValue != null
                && !currentValue.equalsIgnoreCase(mappedValue == null ? deprecatedValue
                                                                     : mappedValue)) // and
                                                                                     // have
                                                                                     // also
                                                                                     // specified
                                                                                     // deprecated.
            {
                // Issue deprecated warning if values clash.
                StringBuilder message = new StringBuilder("Deprecated property '");
                message.append(deprecatedProperty);
                message.append("' clashes with ");
                message.append("property '");
                message.append(currentProperty);
                message.append("' - property ignored.");

                orbPropMgr.tracePropertyError(deprecatedProperty, deprecatedValue, currentValue,
                                              props.getSource(deprecatedProperty), thisMethod
                                                              + ":1829", message.toString());
            }
        }
    }

    // Handle deprecated ORB properties
    private void checkForDeprecatedProperties(SourcedProperties props) {
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapHost", "org.omg.CORBA.ORBInitialHost");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.BootstrapPort", "org.omg.CORBA.ORBInitialPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.InitialReferencesURL",
                                   "org.omg.CORBA.ORBInitialServices");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.ListenerPort", "com.sun.CORBA.ORBServerPort");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.LocalHost", "com.sun.CORBA.ORBServerHost");
        checkForDeprecatedProperty(props, "com.ibm.CORBA.SendConnectionContexts",
                                   "com.ibm.CORBA.sendCodeSetContext", sendConnectionContextsMap);
        checkForDeprecatedProperty(props, "org.omg.CORBA.ORBServerId", "com.ibm.CORBA.ServerId");
    }

    //----------------------------------------------------------
    // Check for properties which are not implemented and warn if set
    //----------------------------------------------------------

    private void checkForUnimplementedProperty(Properties props, String name) {
        if (props != null && props.containsKey(name))
            Trc.ffdc(
                "PLEASE NOTE that '" + name
                      + "' is currently not implemented and has no effect on ORB behaviour.",
                CLASS, "checkForUnimplementedProperty:1885");
    }

    private void checkForUnimplementedProperties(Properties props) {
        checkForUnimplementedProperty(props, "org.omg.CORBA.ORBNoProprietaryActivation");

    }

    //----------------------------------------------------------
    // Apply WAS-specific properties that are supported
    //----------------------------------------------------------
    private void checkForSupportedWASProperties(SourcedProperties props) {
        // com.ibm.CORBA.iiop.noLocalCopies.
        if (props.containsKey("com.ibm.CORBA.iiop.noLocalCopies"))
            noLocalCopies = parseBooleanProperty(noLocalCopies, "com.ibm.CORBA.iiop.noLocalCopies",
                                                 props, "checkForSupportedWASProperties:1914");
    }

    //----------------------------------------------------------
    // parse properties and set correct values
    //----------------------------------------------------------

    //  <code>com.ibm.CORBA.BootstrapHost</code> default value.
    private String defaultBootstrapHost() {
        if (isRunningInApplet)
            return appletHost;
        else
            return defaultLocalHost();
    }

    private int defaultBootstrapPort() {
        return defaultInitialServicesPort;
    }

    private String defaultLocalHost() {
        // Figure out a value to set the server host to.
        try {
            java.net.InetAddress inetAddr = java.net.InetAddress.getLocalHost();
            return inetAddr.getHostAddress();
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "defaultLocalHost:1946");
            throw new INTERNAL("defaultLocalHost:" + ex.toString(), MinorCodes.GET_LOCAL_HOST_FAILED, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * The order below matters. RAS must be set up before any trace. Debug settings are read before
     * buffered trace is flushed. Deprecated names are mapped before the current names are read.
     * LocalHost and ListenerPort are parsed before ORBListenEndpoints, which may override them.
     */
    private void parseProperties(Properties aProps) {

        // Wrap the properties so that the source of each value can be traced.
        SourcedProperties props = toSourcedProperties(aProps);

        /** **** Ras Manager ************** */
        String rasMgrClassName = props.getProperty("com.ibm.CORBA.RasManager");
        initializeORBRas(rasMgrClassName, isRunningInApplet);

        /** *****Debug output ************************* */
        String traceDebugVal = parseDebugProperties(props);

        /** ***** Version check ********* */
        Version.logVersions();
        Version.checkVersions();

        /*
        * Flush any trace buffered before the ORB logger was set up.
        */
        traceBufferedTrace();

        if (Trc.enabled()) {
            Trc.info("ORB.init call sequence: ", Trc.stack("org.omg.CORBA.ORB.init"), CLASS, "parseProperties:2009");
            checkForUnimplementedProperties(props);
        }

        final BuiltinPropertyManager.IntParser ip = orbPropMgr.intParser;

        /** ** trace everything we've done so far ****** */
        final String methodName = "parseProperties:2021";
        traceDebugProperties(props, traceDebugVal, methodName);

        /** ***** Deprecated properties *********** */
        checkForDeprecatedProperties(props);

        /** * SINO client *** */
        isSINOClient = parseBooleanProperty(isSINOClient, "com.ibm.CORBA.SINOClient", props, "parseProperties:2032");

        /* Maximum GIOP version that the ORB will support */
        maxGIOPMinor = (byte) ip.boundedValueOf(props, "com.ibm.CORBA.MaxGIOPMinor", 1,
                                                maxGIOPMinor, maxGIOPMinor, "parseProperties:2038", false);

        /** ***** host ***************** */
        ORBInitialHost = parseStringProperty(props,//
                                             "com.ibm.CORBA.BootstrapHost", defaultBootstrapHost(), "parseProperties:2044");

        /** ***** port (bootstrap server port) ******* */
        ORBInitialPort = ip.valueOf(props, "com.ibm.CORBA.BootstrapPort", defaultBootstrapPort(), "parseProperties:2048");

        /** *** LocalHost ************** */
        parseLocalHost(props);

        /** ** ListenerPort ***************** */
        parseListenerPort(props);

        /** *** Initial Reference URL ********** */
        parseInitialReferencesURL(props);

        /** *** Character Encoding ********** */
        parseORBCharEncoding(props);

        if (Trc.enabled())
            traceCharEncoding();

        /** *** WChar encoding Default ************* */
        parseORBWCharDefault(props);

        /** *** Callbacks ***************** */
        clientCallback = parseBooleanProperty(clientCallback, "com.ibm.CORBA.enableClientCallbacks",
                                              props, "parseProperties:2062");

        /** *** Locate Request ******************* */
        useLocateRequest = parseBooleanProperty(useLocateRequest, "com.ibm.CORBA.enableLocateRequest",
                                                props, "parseProperties:2066");

        /** *** Local Interceptors ******************* */
        noLocalInterceptors = parseBooleanProperty(noLocalInterceptors, "com.ibm.CORBA.NoLocalInterceptors",
                                                   props, "parseProperties:2070");

        /** * Connection buffers ****** */
        bufferSize = ip.boundedValueOf(props, "com.ibm.CORBA.BufferSize", 24,
                                       Integer.MAX_VALUE, bufferSize, "bytes", "parseProperties:2074", false);

        // A FragmentSize of zero bypasses the minimum check below.
        if ("0".equals(props.getProperty("com.ibm.CORBA.FragmentSize"))) {
            fragmentSize = 0;
        } else
        // The fragment size must be a multiple of 8
            fragmentSize = ip.boundedMultipleValueOf(//
                                                     props,//
                                                     "com.ibm.CORBA.FragmentSize",// Required property name.
                                                     64, // Min

                                                     Integer.MAX_VALUE, // Max
                                                     fragmentSize,//Default
                                                     8,// Multiple must be 8.
                                                     "bytes",// units
                                                     "parseProperties:2083", false);

        /** *** Buffer Pool List Size ************* */
        outputBufferListSize = ip.valueOf(//
                                          props, //
                                          "com.ibm.CORBA.MaxBufferPoolSize",//Prop name. 
                                          outputBufferListSize, //Default 
                                          "parseProperties:2089");

        /** *** Large Data Buffer Size ************* */
        largeDataBufferSize = ip.boundedMultipleValueOf(//
                                                        props, //
                                                        "com.ibm.CORBA.LargeDataBufferSize",//Prop name.

                                                        com.ibm.rmi.iiop.CDROutputStream.getDefaultBufferSize(), // Min
                                                        Integer.MAX_VALUE, //Max.
                                                        largeDataBufferSize, //Default.
                                                        8, // Multiple must be 8.
                                                        "bytes", // Units.
                                                        "parseProperties:2096", false);

        /** *** Large Data Buffer Pool List Size ************* */
        outputLargeDataBufferListSize = ip.boundedValueOf(//
                                                          props, //
                                                          "com.ibm.CORBA.MaxLargeDataBufferPoolSize",//Prop name.

                                                          1, //Min.
                                                          Integer.MAX_VALUE, //Max.
                                                          outputLargeDataBufferListSize, //Default
                                                          "parseProperties:2101", true);

        /** *** Request Retry Count ******************** */
        requestRetriesCount = ip.boundedValueOf(//
                                                props, //
                                                "com.ibm.CORBA.requestRetriesCount", //Prop name.
                                                1, //Min value.
                                                MAX_RETRY_COUNT, //Max value.
                                                requestRetriesCount, //Default. 
                                                "parseProperties:2106", false);

        /** *** Request Retry Delay ******************** */
        requestRetriesDelay = ip.boundedValueOf(//
                                                props, //
                                                "com.ibm.CORBA.requestRetriesDelay", //Prop name.
                                                0, //Min value.
                                                MAX_RETRY_DELAY, //Max value.
                                                requestRetriesDelay, //Default
                                                "ms", // Units.
                                                "parseProperties:2111", false);

        /** *** Request Timeouts ******************** */
        requestTimeout = ip.boundedValueOf(//
                                           props, //
                                           "com.ibm.CORBA.RequestTimeout", //Prop name.
                                           0, //Min value.
                                           MAX_REQUEST_TIMEOUT, //Max value.
                                           requestTimeout, //Default value.
                                           "s", //Units.
                                           "parseProperties:2116", false);

        /** *** Locate Request Timeouts ******************** */
        locateRequestTimeout = ip.boundedValueOf(//
                                                 props, //
                                                 "com.ibm.CORBA.LocateRequestTimeout", //Prop name.
                                                 0, //Min value.
                                                 MAX_LOCATE_REQUEST_TIMEOUT, //Max value.
                                                 locateRequestTimeout, //Default.
                                                 "s", //Units.
                                                 "parseProperties:2122", false);

        /** *** Fragment Timeouts ******************** */
        fragmentTimeout = ip.boundedValueOf(//
                                            props, //
                                            "com.ibm.CORBA.FragmentTimeout", //Prop Name.
                                            0, //Min Value.
                                            MAX_FRAGMENT_TIMEOUT, //Max Value.
                                            fragmentTimeout, //Default.
                                            "s", //Units.
                                            "parseProperties:2128", false);

        /** *** Connect Timeouts ******************** */
        connectTimeout = ip.boundedValueOf(//
                                           props, //
                                           "com.ibm.CORBA.ConnectTimeout", //Prop Name.
                                           0, //Min Value.
                                           MAX_CONNECT_TIMEOUT, //Max Value.
                                           connectTimeout, //Default.
                                           "s", //Units.
                                           "parseProperties:2133", false);

        /** *** Server Id for multiple Server setups ******* */

        // Not applicable if running in Applet.
        if (!isRunningInApplet)
            serverId = ip.boundedValueOf(//
                                         props, //
                                         "org.omg.CORBA.ORBServerId", //Prop name.
                                         -1, //Min value.
                                         Integer.MAX_VALUE, //Max value.
                                         serverId, //Default.
                                         "parseProperties:2140", true);
        /** *** Connection multiplicity ******** */

        connectionMultiplicity = ip.valueOf(//
                                            props, //
                                            "com.ibm.CORBA.ConnectionMultiplicity", //Propname
                                            connectionMultiplicity, //Default.
                                            "parseProperties:2145");

        /** *** HighWaterMark ******************* */

        highWaterMark = ip.boundedValueOf(//
                                          props, //
                                          "com.ibm.CORBA.MaxOpenConnections", //Prop Name.
                                          MIN_HIGH_WATER_MARK, //Min Value.
                                          Integer.MAX_VALUE, //Max Value.
                                          highWaterMark, //Default Value.
                                          "parseProperties:2150", false);

        /** *** LowWaterMark ********************** */

        lowWaterMark = ip.boundedValueOf(//
                                         props, //
                                         "com.ibm.CORBA.MinOpenConnections", //Prop Name.

                         0, //Min Value.
                         highWaterMark, //Max Value.
                         lowWaterMark, //Default.
                         "parseProperties:2156", false);

        /** *** Socket Queue Depth ******************** */
        parseServerSocketQueueDepth(props, ip);

        /** *** GIOP Addressing Disposition ******************** */

        addressingDisposition = (short) ip.boundedValueOf(//
                                                          props, //
                                                          "com.ibm.CORBA.GIOPAddressingDisposition", //Prop Name.

                                                          0, //Min Value.
                                                          2, //Max Value.
                                                          addressingDisposition, //Default Value.
                                                          "parseProperties:2163", true);

        /** *** SendingContext RunTime support ******* */
        cbSupported = parseBooleanProperty(cbSupported, "com.ibm.CORBA.SendingContextRunTimeSupported", props,
                                           "parseProperties:2168");

        /** *** Dynamic Stubs ******************** */

        proxyStubs = parseStringPropertyIndex(props,//
                                              "com.ibm.CORBA.DynamicStubs",//
                                              new String[] {//
                                                            "false", //
                                                            "true", //
                                                            "always" } //
                        , 0, false, "parseProperties:2173");

        /** *** Thread pool config ******************** */

        parseThreadPoolSettings(props, ip);

        /** *** Thread pool timeout ******************** */
        tpTimeOut = ip.boundedValueOf(//
                                      props, //
                                      "com.ibm.CORBA.ThreadPool.InactivityTimeout", //Prop Name.
                                      -1, //Min Value.
                                      Integer.MAX_VALUE, //Max Value.
                                      tpTimeOut, //Default
                                      "ms", //Units.
                                      "parseProperties:2183", false);

        /** *** Send code set service context ******************** */
        alwaysSendConnectionContexts = (1 == parseStringPropertyIndex(props, //
                                                                      "com.ibm.CORBA.SendConnectionContexts",//Prop Name.
                                                                      new String[] { //
                                                                                    "once", // "once" = 0
                                                                                    "always", }, //"always" = 1
                                                                      0, //Default Value
                                                                      false, //Want warning
                                                                      "parseProperties:2188")); 

        /** *** Always Use OMG4796 ******************** */
        alwaysUseOMG4796 = parseBooleanProperty(alwaysUseOMG4796, "com.ibm.CORBA.AlwaysUseOMG4796",
                                                props, "parseProperties:2192");

        /** *** Use OMG5689 ******************** */
        useOMG5689 = parseBooleanProperty(useOMG5689, "com.ibm.CORBA.UseOMG5689", props, "parseProperties:2196");

        /** ***** Transport Mode ******************** */
        parseTransportMode(props);

        /** *** AllowUserInterrupt ******************** */
        allowUserInterrupt = parseBooleanProperty(allowUserInterrupt, "com.ibm.CORBA.AllowUserInterrupt",
                                                  props, "parseProperties:2202");

        /** *** OMG 3681 interop ************************ */
        if (parseBooleanProperty(false, "com.ibm.CORBA.DisableOMG3681", props, "parseProperties:2205")) {
            enableWCharSend = true;
            enableWCharReceive = true;
        }

        /** *** OrbId ************* */
        orbId = parseStringProperty(props, "org.omg.CORBA.ORBId", null, "parseProperties:2211");

        /** *** OMG CORBA defined listen endpoints ***************** */
        parseListenEndpoints(props);

        /** NoProprietaryActivation flag. */
        noProprietaryActivation = parseBooleanProperty(noProprietaryActivation, "org.omg.CORBA.ORBNoProprietaryActivation", props, "parseProperties:2217");

        /**
        * Mark the property as one that can change dynamically
        */
        props.setDynamicProperty("com.ibm.CORBA.CommTrace");

        /** ************ interop  *******************/

        interop.readProperties();

        // Trace properties that were not parsed - more than likely to contain
        // vendor custom ones.
        traceUnparsedProperties(props);
    }

    private SourcedProperties toSourcedProperties(Properties aProps) {
        return aProps instanceof SourcedProperties ? (SourcedProperties) aProps
                        : new SourcedProperties(aProps, "[unknown]");
    }

    private void traceUnparsedProperties(SourcedProperties props) {
        final String methodName = "traceUnusedProperties:2259";

        // Any remaining unused properties.
        Set unusedProps = props.getUnusedProperties();

        for (Iterator i = unusedProps.iterator(); i.hasNext();) {
            Trc.info("The following property was not parsed during ORB init: ", (String) i.next(),
                     CLASS, methodName);
        }
    }


    /** debug property names */
    private final String debugPropName = "com.ibm.CORBA.Debug";

    private final String outputPropName = "com.ibm.CORBA.Debug.Output";

    private final String hpvPropName = "com.ibm.CORBA.HidePropertyValues";

    /**
     * If trace is already on from an earlier ORB, the Debug property is not read again. The value
     * "trace" enables trace only, "message" enables messages only, and a true boolean enables
     * both.
     */
    private String parseDebugProperties(SourcedProperties props) {
        // Debug
        // Have we already been set to true (possible for multiple ORBs).
        if (Trc.enabled()) {
            debug = true;
            return "true (already enabled by an earlier ORB)";
        }

        String trcVal = Boolean.toString(debug);

        // Attempt to read value as String first
        final int dbg = parseStringPropertyIndex(props, debugPropName, // Property name
                        new String[] { "trace", "message" }, // [0] and [1].
                        -1, // Default
                        true, "parseDebugProperties:2305"); // Silent mode

        switch (dbg) {
            // Turn debug trace on.
            case 0:
                trcVal = "trace";
                debug = true;
                Trc.logger().setLogging(true);
                Trc.msgLogger().setLogging(false);
                break;

            // turn messages on
            case 1:
                trcVal = "message";
                debug = true;
                Trc.logger().setLogging(false);
                Trc.msgLogger().setLogging(true);
                break;

            // Read the property as a boolean
            default:
                debug = parseBooleanProperty(debug, "com.ibm.CORBA.Debug", props, "parseDebugProperties:2322");
                if (debug) {
                    trcVal = "true";
                    // Turn everything on
                    Trc.logger().setLogging(true);
                    Trc.msgLogger().setLogging(true);
                }
                break;
        }

        // Debug output location
        String trcOutDir = props.getProperty(outputPropName);
        if (trcOutDir != null) {
            Trc.logger().setLoggingOutput(trcOutDir);
            Trc.msgLogger().setLoggingOutput(trcOutDir);
        }

        // Properties whose values are to be hidden.
        String names = props.getProperty(hpvPropName);
        if (names != null) {
            for (StringTokenizer st1 = new StringTokenizer(names, ","); st1.hasMoreElements();)
                orbPropMgr.addHiddenProperty((String) st1.nextElement());
        }

        return trcVal;
    }

    private void traceDebugProperties(SourcedProperties props, String trcVal, String methodName) {
        // Trace what we've done so far.
        final String s = props.getProperty(debugPropName);
        final String src = props.getSource(debugPropName);

        if (s != null)
            orbPropMgr.traceProperty(debugPropName, trcVal, src, methodName);
        else
            orbPropMgr.traceProperty(debugPropName, trcVal, methodName);

        final String ds = props.getProperty(outputPropName);
        final String dsrc = props.getSource(outputPropName);

        if (ds != null)
            orbPropMgr.traceProperty(outputPropName, ds, dsrc, methodName);

        final String hs = props.getProperty(hpvPropName);
        final String hsrc = props.getSource(hpvPropName);

        if (hs != null)
            orbPropMgr.traceProperty(hpvPropName, hs, hsrc, methodName);
    }

    /**
     * Buffered early trace is written out only when trace is enabled. In every case the buffer is
     * cleared and dropped, so it is flushed at most once.
     */
    private static synchronized void traceBufferedTrace() {
        Trc.begin(CLASS, "traceBufferedTrace:2392");
        /*
        * Flush buffered trace data to log if tracing is enabled.
        */
        if (traceBuffer != null) {
            if (Trc.enabled())
                traceBuffer.traceTo(Trc.logger());
            traceBuffer.clear();
            traceBuffer = null;
        }
        Trc.complete(CLASS, "traceBufferedTrace:2401");
    }



    /**
     * Zero is kept as is. A non-zero depth below 50 is parsed again with a minimum of 50; for
     * example, 10 is raised by that bounded parse.
     */
    private void parseServerSocketQueueDepth(SourcedProperties props,
                                             final BuiltinPropertyManager.IntParser ip) {
        // Queue depth
        queueDepth = ip.valueOf(//
                                props, //
                                "com.ibm.CORBA.ServerSocketQueueDepth", //Prop name.
                                queueDepth, //Default
                                "parseServerSocketQueueDepth:2418");

        /* if the depth is set it must not be less than MIN_SOCKET_QUEUE_DEPTH;
        zero is accepted as a value */
        if (queueDepth != 0 && queueDepth < MIN_SOCKET_QUEUE_DEPTH) {
            queueDepth = ip.boundedValueOf(//
                                           props, //
                                           "com.ibm.CORBA.ServerSocketQueueDepth", //Prop name.
                                           MIN_SOCKET_QUEUE_DEPTH, //MIN if set value.
                                           Integer.MAX_VALUE, //Max value.
                                           queueDepth, //Default
                                           "parseServerSocketQueueDepth:2424", false);
        }
    }

    private void parseThreadPoolSettings(SourcedProperties props,
                                         final BuiltinPropertyManager.IntParser ip) {
        tpIsGrowable = parseBooleanProperty(tpIsGrowable, "com.ibm.CORBA.ThreadPool.IsGrowable",
                                            props, "parseThreadPoolSettings:2445");

        // The default is saved before parsing so that MaximumSize=0 on a pool that cannot grow can
        // be restored to it.
        int tpMaxDefault = tpMaxSize;

        tpMaxSize = ip.boundedValueOf(props, //
                                      "com.ibm.CORBA.ThreadPool.MaximumSize", //Prop name.
                                      0, //Min value.
                                      Integer.MAX_VALUE, //Max value.
                                      tpMaxSize, //Default
                                      "parseThreadPoolSettings:2451", true);

        tpMinSize = ip.boundedValueOf(props, //
                                      "com.ibm.CORBA.ThreadPool.MinimumSize", //Prop name.
                                      0, //Min value.
                                      Integer.MAX_VALUE, //Max value.
                                      tpMinSize, //Default
                                      "parseThreadPoolSettings:2457", true);

        // Sanity check that makes sure tpMaxSize is not 0 if
        // tpIsGrowable is false.

        if (tpMaxSize == 0 && !tpIsGrowable) {
            tpMaxSize = tpMaxDefault;
            Trc.ffdc("com.ibm.CORBA.ThreadPool.MaximumSize cannot be zero when "
                     + "com.ibm.CORBA.ThreadPool.IsGrowable" + "is false. Property set to default ("
                     + tpMaxDefault + ").", CLASS, "parseThreadPoolSettings:2463");
        }

        // Sanity check that makes sure tpMinSize is not larger than tpMaxSize.
        if (tpMinSize > tpMaxSize) {
            // A minimum larger than the maximum is lowered to the maximum. For example, min 20
            // with max 10 gives min 10.
            int tpMinSizeBad = tpMinSize;
            tpMinSize = tpMaxSize;
            Trc.ffdc("com.ibm.CORBA.ThreadPool.MinimumSize cannot be " + tpMinSizeBad
                     + " as this is larger than " + "com.ibm.CORBA.ThreadPool.MaximumSize"
                     + ". Property set to maximum (" + tpMaxSize + ").", CLASS,
                     "parseThreadPoolSettings:2471");
        }
    }

    /**
     * Determines builtin WCHAR format to use for sending/receiving. 
     */
    private void parseORBWCharDefault(SourcedProperties props) {
        String name = props.getProperty("com.ibm.CORBA.ORBWCharDefault");
        String src = props.getSource("com.ibm.CORBA.ORBWCharDefault");

        if (name != null && name.equalsIgnoreCase("UCS2")) {
            wcharDefault = CodeSetMapping.UCS_2;
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBWCharDefault", name, "UCS2 (Unicode)", src,
                                     "parseORBWCharDefault:2489",
                                     "0x" + Integer.toHexString(wcharDefault));
        }
    }


    /**
     * Sets the char codeset from <code>com.ibm.CORBA.ORBCharEncoding</code>.
     */
    private void parseORBCharEncoding(SourcedProperties props) {
        String encodingName = props.getProperty("com.ibm.CORBA.ORBCharEncoding");
        String encodingSource = props.getSource("com.ibm.CORBA.ORBCharEncoding");

        // If the encoding is specified, try to resolve it, else get the default value.
        if (encodingName != null) {
            // The codeset ids 0, 65792 and 65801 are rejected for char and replaced with the value
            // traced as UTF8.
            charEncoding = CodeSetMapping.mapFromJavaEncoding(encodingName);

            // Reject unknown or unsupported codesets for char and use UTF-8 instead.
            if (charEncoding == 0
                || charEncoding == CodeSetMapping.UCS_2
                || charEncoding == CodeSetMapping.UTF_16) {

                charEncoding = CodeSetMapping.UTF_8;

                orbPropMgr.tracePropertyError("com.ibm.CORBA.ORBCharEncoding", encodingName, "UTF8",
                                              encodingSource, "parseORBCharEncoding:2511",
                                              "Unrecognized ORBCharEncoding specified");
            } else {
                orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", encodingName,
                                         encodingSource, "parseORBCharEncoding:2515");
            }
        } else { // Get the java name of the default.
            encodingName = CodeSetMapping.mapToJavaEncoding(charEncoding);
            orbPropMgr.traceProperty("com.ibm.CORBA.ORBCharEncoding", encodingName, "parseORBCharEncoding:2520");
        }
    }

    /**
     * Parse value of <code>com.ibm.CORBA.InitialReferencesURL</code>.
     * 
     * @param props <code>Properties</code> containing value of property.
     */
    private void parseInitialReferencesURL(SourcedProperties props) {
        String url = props.getProperty("com.ibm.CORBA.InitialReferencesURL");
        String src = props.getSource("com.ibm.CORBA.InitialReferencesURL");

        if (url != null) {
            // When com.ibm.CORBA.SINOClient is true, InitialReferencesURL is reported as an error
            // and not used. SINOClient is parsed earlier in parseProperties so this check sees its
            // final value.
            if (isSINOClient()) {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", url, "", src,
                                              "parseInitialReferencesURL:2539",
                                              "not compatible with com.ibm.CORBA.SINOClient=true");
            } else {
                try {
                    URL url2 = new URL(url);
                    initialReferenceClient.setServicesURL(url2);
                    orbPropMgr.traceProperty("com.ibm.CORBA.InitialReferencesURL", url,
                                             url2.toString(), src, "parseInitialReferencesURL:2547");
                } catch (IOException ex) {
                    orbPropMgr.tracePropertyError("com.ibm.CORBA.InitialReferencesURL", url,
                                                  "n/a", src, "parseInitialReferencesURL:2550",
                                                  "exception - see below");
                    Trc.ffdc(ex, CLASS, "parseInitialReferencesURL:2551");
                }
            }
        }
    }

    /**
     * Parse value of <code>com.ibm.CORBA.TransportMode</code>.
     * 
     * @param props <code>Properties</code> object containing value for property.
     */
    private void parseTransportMode(SourcedProperties props) {
        String tm = props.getProperty("com.ibm.CORBA.TransportMode");
        String src = props.getSource("com.ibm.CORBA.TransportMode");

        if (tm != null) {
            if (tm.equals(TransportPolicy.CFW.toString())) {
                transportPolicy.setMode(TransportPolicy.CFW);

                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", tm, src, "parseTransportMode:2572");
            } else if (tm.equals(TransportPolicy.PLUGGABLE.toString())) {
                transportPolicy.setMode(TransportPolicy.PLUGGABLE);
                orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", tm, src, "parseTransportMode:2576");
            } else {
                Trc.ffdc("Invalid value (" + tm + ") given for com.ibm.CORBA.TransportMode - will "
                         + "try to determine mode from plugin initialization.", CLASS,
                         "parseTransportMode:2581");
            }
        } else {
            // Display the default if not specified.
            String val = TransportPolicy.DEFAULT.toString()
                         + " (subject to plugin initialization)";
            orbPropMgr.traceProperty("com.ibm.CORBA.TransportMode", val, "parseTransportMode:2586");
        }
    }

    /**
     * Parse value of <code>com.ibm.CORBA.LocalHost</code>.
     * 
     * @param props <code>Properties</code> object containing value for property.
     */
    private void parseLocalHost(SourcedProperties props) {
        String host = props.getProperty("com.ibm.CORBA.LocalHost");
        // An explicit LocalHost marks the host as user-chosen, and getUserSpecifiedLocalHost()
        // then returns it. Otherwise the local address is looked up, and a failed lookup throws
        // INTERNAL.
        String src = props.getSource("com.ibm.CORBA.LocalHost");

        if (host != null) // host is set from property
        {
            ORBServerHost = host;
            usingDefaultLocalHost = false;
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", host, ORBServerHost, src, "parseLocalHost:2605");
        } else {
            ORBServerHost = defaultLocalHost();
            orbPropMgr.traceProperty("com.ibm.CORBA.LocalHost", ORBServerHost, "parseLocalHost:2610");
        }
    }

    /**
     * Parse value of <code>com.ibm.CORBA.ListenerPort</code>.
     * 
     * @param props <code>Properties</code> object containing value for property.
     */
    private void parseListenerPort(SourcedProperties props) {
        String defaultValue = "system assigned";
        String port = props.getProperty("com.ibm.CORBA.ListenerPort");
        String src = props.getSource("com.ibm.CORBA.ListenerPort");

        if (port != null) // port was set from property
        {
            // A port that is not a number leaves the listener port at 0 and the system-assigned
            // default in effect.
            try {
                ORBServerPort = Integer.parseInt(port);
                usingDefaultListenerPort = false;
                orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", port, Integer.toString(ORBServerPort), src, "parseListenerPort:2631");
            } catch (NumberFormatException ex) // value of property is not valid
            {
                orbPropMgr.tracePropertyError("com.ibm.CORBA.ListenerPort", port,
                                              defaultValue, src, "parseListenerPort:2634",
                                              "exception - see below");
                Trc.ffdc(ex, CLASS, "parseListenerPort:2635");
            }
        } else // port not set from property
        {
            orbPropMgr.traceProperty("com.ibm.CORBA.ListenerPort", defaultValue, "parseListenerPort:2638");
        }
    }
    
    private void parseListenEndpoints(SourcedProperties props) {
        String val = props.getProperty("org.omg.CORBA.ORBListenEndpoints");
        String src = props.getSource("org.omg.CORBA.ORBListenEndpoints");
        
        if (val != null) {
            // Only the first comma-separated endpoint is used. Its host and port override
            // LocalHost and ListenerPort when present. An empty host or a missing port keeps the
            // earlier value. An unparsable endpoint is reported and ignored.
            String[] listeners = val.split(",");
            if (listeners.length > 1) {
                Trc.ffdc("org.omg.CORBA.ORBListenEndpoints "
                        + "currently only uses the first "
                        + "specified endpoint. All other endpoints will be discarded.", CLASS, "parseListenEndpoints2659");
            }
            
            IIOPAddrImpl firstListener = null;
            try {
                // Value must be a string representation of an IIOP
                // endpoint: "hostname:port"
                firstListener = new IIOPAddrImpl(listeners[0]);
                
                // An empty host keeps the current local host.
                String hostname = firstListener.getHost();
                if (hostname != null && !hostname.equals("")) {
                    ORBServerHost = hostname;
                    if (!usingDefaultLocalHost) {
                        Trc.ffdc("com.ibm.CORBA.LocalHost was specified "
                                + "as was the host part of org.omg.CORBA.ORBListenEndpoints. The latter, "
                                + "CORBA-defined property overrides the former, so localhost will be set to "
                                + ORBServerHost + "\".", CLASS, "parseListenEndpoints:2670");
                    } else {
                        usingDefaultLocalHost = false;
                    }
                }
                // An unspecified port means a system-assigned port.
                if (!firstListener.usingDefaultPort()) {
                    ORBServerPort = firstListener.getPort();
                    if (!usingDefaultListenerPort) {
                        Trc.ffdc("com.ibm.CORBA.ListenerPort was "
                             + "specified as was the port in org.omg.CORBA.ORBListenEndpoints. The latter, "
                                + "CORBA-defined property overrides the former, so the listener port will be "
                                + "set to " + ORBServerPort + "\".", CLASS, "parseListenEndpoints:2680");
                    } else {
                        usingDefaultListenerPort = false;
                    }
                }
            } catch (BAD_PARAM ex) {
                // The value could not be parsed. Warn and ignore it.
                Trc.ffdc(ex, CLASS, "parseListenEndpoints:2687");
            }
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints",
                                     val,
                                     ORBServerHost + ":"
                                            + ORBServerPort,
                                     src,
                                     "parseListenEndpoints:2690",
                                     "ORBServerHost=" + ORBServerHost
                                     + ", ORBServerPort=" + ORBServerPort);
        } else {
            orbPropMgr.traceProperty("org.omg.CORBA.ORBListenEndpoints", 
                    "Host = " + ORBServerHost + ", Port = system assigned", 
                    "parseListenEndpoints:2696");
        }
    }
    
    private void traceCharEncoding() {
        Trc.warn("ORB Native Codeset (char) = ",//
                 CodeSetMapping.mapToJavaEncoding(charEncoding), //
                 " (", Trc.hex(charEncoding), ")", //
                 CLASS, "traceCharEncoding:2711");

        Trc.warn("ORB Native Codeset (wchar) = ",//
                 CodeSetMapping.mapToJavaEncoding(wcharEncoding), //
                 " (", Trc.hex(wcharEncoding), ")", //
                 CLASS, "traceCharEncoding:2714");
    }

    /** Case-insensitive regexes for boolean property values. */
    private final String trueValues = "(?i)(true||yes|on|enable|enabled)";

    private final String falseValues = "(?i)(false|no|off|disable|disabled)";

    /**
     * Parses a boolean property, traces the result and returns the parsed value.
     * An unrecognized value leaves <i>aCurrentValue</i> unchanged.
     * 
     * @return the boolean equivalent of the value specified for the property.
     * 
     * @param aCurrentValue the value returned if the property is not set or not recognized.
     * @param aPropName the name of the property.
     * @param aSourcedProperties the <code>SourcedProperties</code> object containing property values to be parsed.
     * @param aMethodName location used in trace.
     */
    private boolean parseBooleanProperty(boolean aCurrentValue, String aPropName,
                                         SourcedProperties aSourcedProperties, String aMethodName) {
        // A value that is neither true nor false is reported, and the current value is returned
        // unchanged.
        String propVal = aSourcedProperties.getProperty(aPropName);
        String oldSource = aSourcedProperties.getSource(aPropName);
        boolean ret = aCurrentValue;

        if (propVal != null) {
            if (propVal.matches(trueValues)) {
                ret = true;
                orbPropMgr.traceProperty(aPropName, propVal, String.valueOf(ret), oldSource,
                                         aMethodName);
            } else if (propVal.matches(falseValues)) {
                ret = false;
                orbPropMgr.traceProperty(aPropName, propVal, String.valueOf(ret), oldSource,
                                         aMethodName);
            } else {
                orbPropMgr.tracePropertyError(aPropName, propVal, String.valueOf(ret), oldSource,
                                              aMethodName, "value could not be identified as a boolean");
            }
        } else // Always show the value in use even if the property is not set.
        {
            orbPropMgr.traceProperty(aPropName, String.valueOf(ret), aMethodName);
        }

        return ret;
    }

    String parseStringProperty(SourcedProperties props, String propertyName,
                                      String defaultValue, String location) {
        String ret = props.getProperty(propertyName);
        String oldSource = props.getSource(propertyName);

        if (ret != null)
            orbPropMgr.traceProperty(propertyName, ret, oldSource, location);
        else {
            ret = defaultValue;
            orbPropMgr.traceProperty(propertyName, String.valueOf(ret), location);
        }

        return ret;
    }


    /**
     * Returns the index in <i>srcValues</i> of the value of the given property,
     * compared ignoring case. If the property is not set or its value is not in
     * <i>srcValues</i>, <i>defaultValueIndex</i> is returned.
     * 
     * @param props <code>Properties</code> object to parse the property from.
     * @param propertyName the required property.
     * @param srcValues the permitted values of the given property.
     * @param defaultValueIndex the default index into the array srcValues.
     * @param silentMode if true an unrecognized value is not reported.
     * @param location location used in trace.
     * 
     * @return the index of the parsed value if it is set and valid, or the default
     *         index if the property is not set or invalid.
     */
     int parseStringPropertyIndex(SourcedProperties props,
                                         String propertyName,
                                         String[] srcValues,
                                         int defaultValueIndex,
                                         boolean silentMode,
                                         String location){
        assert (srcValues != null && srcValues.length > 0);
        String propVal = props.getProperty(propertyName);
        String oldSource = props.getSource(propertyName);
        String defaultVal = "(default)";
        // Index 0 is never traced as a named default. When the default index is 0 and the property
        // is unset, nothing is traced.
        if (defaultValueIndex > 0 && defaultValueIndex < srcValues.length) {
            defaultVal = srcValues[defaultValueIndex];
        }
        if (propVal != null) {
            for (int i = 0; i < srcValues.length; i++) {
                if (srcValues[i].equalsIgnoreCase(propVal)) {
                    orbPropMgr.traceProperty(propertyName, propVal, oldSource, location);
                    return i;
                }
            }

            if (!silentMode) {
                StringBuffer msg = new StringBuffer();
                for (int j = 0; j < srcValues.length; j++) {
                    if (j != 0)
                        msg.append(" | ");

                    msg.append(srcValues[j]);
                }
                orbPropMgr.tracePropertyError(propertyName, propVal, defaultVal, oldSource,
                                              location, "property should be one of: "
                                                              + msg.toString());
            }
        } else if (!"(default)".equals(defaultVal)) // Always show the value in use.
            orbPropMgr.traceProperty(propertyName, defaultVal, location);

        return defaultValueIndex;
    }

    //----------------------------------------------------------------
    // Provide protected access to ORB properties
    //----------------------------------------------------------------

    // ORBInitialHost auxiliary info
    protected String getORBInitialHost() {
        return ORBInitialHost;
    }

    // ORBInitialPort auxiliary info
    protected int getORBInitialPort() {
        return ORBInitialPort;
    }

    public int getCharEncoding() {
        return charEncoding;
    }

    public int getWCharEncoding() {
        return wcharEncoding;
    }

    public int getWCharDefault() {
        return wcharDefault;
    }

    // ORBServerHost auxiliary info
    public String getORBServerHost() {
        return ORBServerHost;
    }

    protected int getBufferSize() {
        return bufferSize;
    }

    public boolean getClientCallback() {
        return clientCallback;
    }

    // Maximum GIOP fragment size
    protected int getFragmentSize() {
        return fragmentSize;
    }

    // com.ibm.CORBA.MaxBufferPoolSize
    public BufferPool getBufferPool() {
        return bufferPool;
    }
    // com.ibm.CORBA.MaxLargeDataBufferPoolSize
    public BufferPool getLargeDataBufferPool() {
        return largeDataBufferPool;
    }
    // com.ibm.CORBA.LargeDataBufferSize
    public int getLargeDataBufferSize() {
        return largeDataBufferSize;
    }
    

    protected int getSocketQueueDepth() {
        return queueDepth;
    }
    // com.ibm.CORBA.DynamicStubs is "true" or "always"
    public boolean useProxyStubs() {
        return proxyStubs > 0;
    }

    // com.ibm.CORBA.DynamicStubs is "always"
    public boolean forceProxyStubs() {
        return proxyStubs > 1;
    }

    protected boolean getAlwaysUseOMG4796() {
        return alwaysUseOMG4796;
    }


    public boolean getUseOMG5689() {
        return useOMG5689;
    }

    protected boolean getAllowUserInterrupt() {
        return allowUserInterrupt;
    }

    /**
     * Information on the applet host.
     */
    protected String getAppletHost() {
        return appletHost;
    }

    /**
     * Information on the applet host.
     */
    protected URL getAppletCodeBase() {
        return appletCodeBase;
    }

    /**
     * Create a new output stream.
     * 
     * @return an <code>OutputStream</code> containing no objects.
     */
    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        checkState();
        return newOutputStream();
    }

    /**
     * Return the ORB's partner version, packed from its major and minor version.
     * 
     * @return An <code>int</code> representing the product version.
     */
    public int getPartnerVersion() {
        return PartnerVersionUtil.pack( PartnerVersionUtil.getORB_MAJOR(), PartnerVersionUtil.getORB_MINOR() );
    }

    // Version bitmap: 01 = request contexts are cached
    public short getPartnerExtended() {
        // The value is computed on first call and cached. Bit 0x01 is set when request contexts
        // are cached.
        if (extendedVersionId == -1) // Not yet initialized.
        {
            extendedVersionId = 0;

            if (requestContextsAreCached())
                extendedVersionId |= 0x01;
        }

        return extendedVersionId;
    }

    // Request contexts are cached unless this is a CICS ORB.
    protected boolean requestContextsAreCached() {
        // Request contexts are not cached for ORB classes whose name starts with com.ibm.cics.
        if (this.getClass().getName().startsWith("com.ibm.cics"))
            return false;
        else
            return true;

    }

    protected ServiceContext getPartnerServiceCtx() {
        // see if we've already created the ServiceContext for the partner version info
        if (partnerVersionCtx == null) {
            // The context data is the endian flag, then the extended version as a ushort, then the
            // packed version as a ulong. It is built once and reused for every partner.
            com.ibm.CORBA.iiop.CDROutputStream os = newOutputStream();
            os.putEndian();
            os.write_ushort(getPartnerExtended());
            os.write_ulong(getPartnerVersion());

            partnerVersionCtx = new com.ibm.rmi.ServiceContext(1229081874,
                                                               os.toByteArray());
            os.releaseBuffer();
        }

        return partnerVersionCtx;
    }

    // Cached native code/char set info.
    private CodeSetComponentInfo nativeCodeset = null;

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        if (nativeCodeset == null)
            nativeCodeset = new com.ibm.rmi.CodeSetComponentInfo(getCharEncoding(), getWCharEncoding());

        return nativeCodeset;
    } 

    /**
     * Returns the ORB <code>init</code> methods String[] args parameter.
     * 
     * @return the command line arguments string array passed to init.
     */
    protected String[] getArguments() {
        return arguments;
    }

    public org.omg.CORBA.Current get_current() {
        throw new NO_IMPLEMENT("get_current() not implemented", MinorCodes.GET_CURRENT_NOTIMPLEMENTED_1, CompletionStatus.COMPLETED_NO);
    }

    public int getRequestRetriesCount() {
        return requestRetriesCount;
    }

    public int getRequestRetriesDelay() {
        return requestRetriesDelay;
    }

    public int getRequestTimeout() {
        // The stored value is in seconds. For example, 30 becomes 30000 ms.
        return requestTimeout * 1000;
    }

    public int getLocateRequestTimeout() {
        return locateRequestTimeout * 1000;
    }

    public int getFragmentTimeout() {
        return fragmentTimeout * 1000;
    }

    public int getConnectTimeout() {
        return connectTimeout * 1000;
    }


    // Converts inner boolean to property access
    public boolean getLocateRequest() {
        return useLocateRequest;
    }

    // Whether the client (and server) interceptors should
    // be run on an attempted local operation
    public boolean noLocalInterceptors() {
        return noLocalInterceptors;
    }

    // Returns value of noLocalCopies property
    public boolean noLocalCopies() {
        return noLocalCopies;
    }

    // Returns value of SendingContextRunTimeSupported property
    public boolean getCbSupported() {
        return cbSupported;
    }

    public boolean alwaysSendConnectionContexts() {
        return alwaysSendConnectionContexts;
    }
    public int getConnectionMultiplicity() {
        return connectionMultiplicity;
    }

    public int getHighWaterMark() {
        return highWaterMark;
    }

    public int getLowWaterMark() {
        return lowWaterMark;
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public void setAddressingDisposition(short disp)
    {
        addressingDisposition = disp;
    }

    // Returns whether client is a SINO client
    public boolean isSINOClient() {
        return isSINOClient;
    }

    // Returns whether WChar sending is turned on
    public boolean allowSendingGiop10Wchars() {
        return enableWCharSend;
    }

    // Returns whether WChar receiving is turned on
    public boolean allowReceivingGiop10Wchars() {
        return enableWCharReceive;
    }

    // Returns maximum GIOP minor version to use
    public byte getMaxGIOPMinor() {
        return maxGIOPMinor;
    }

    public int getThreadPoolMaxSize() {
        return tpMaxSize;
    }

    public int getThreadPoolMinSize() {
        return tpMinSize;
    }

    public long getThreadPoolTimeOut() {
        return tpTimeOut;
    }

    public boolean getThreadPoolIsGrowable() {
        return tpIsGrowable;
    }

    /**
     * Public operation for creating a NamedValue list.
     * 
     * @param count expected to be an upper bound for how many items the list will contain
     * @return NVListImpl the created list.
     */
    public org.omg.CORBA.NVList create_list(int count) {
    
        checkState();
        return new NVListImpl(this, count);
    }

    public org.omg.CORBA.NVList create_operation_list(org.omg.CORBA.Object oper) {
        throw new NO_IMPLEMENT("create_operation_list() not implemented", MinorCodes.CREATE_OPERATION_LIST_NOTIMPLEMENTED_1,
                               CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.NamedValue create_named_value(String s, org.omg.CORBA.Any any, int flags) {
    
        checkState();
        return new NamedValueImpl(this, s, any, flags);
    }

    public org.omg.CORBA.ExceptionList create_exception_list() {
    
        checkState();
        return new ExceptionListImpl();
    }

    public org.omg.CORBA.ContextList create_context_list() {
    
        checkState();
        return new ContextListImpl(this);
    }

    public org.omg.CORBA.Context get_default_context() {
        throw new NO_IMPLEMENT("get_default_context() not implemented", MinorCodes.GET_DEFAULT_CONTEXT_NOTIMPLEMENTED_1,
                               CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Environment create_environment() {
    
        checkState();
        return new EnvironmentImpl();
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) {
        checkState();

        for (int i = 0; i < req.length; i++)
            req[i].send_oneway();
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) {
        // Put requests on vector
        checkState();
        for (int i = 0; i < req.length; i++)
            _dynamicRequests.addElement(req[i]);

        // Send requests asynchronously
        for (int i = 0; i < req.length; i++) {
            AsynchInvoke runnable = new AsynchInvoke(this, (RequestImpl) req[i], true);
            (new Thread(runnable)).start();
        }
    }

    public boolean poll_next_response() {
        checkState();

        for (Enumeration e = _dynamicRequests.elements(); e.hasMoreElements();) {
            Request r = (Request) e.nextElement();

            if (r.poll_response())
                return true;
        }

        return false;
    }

    public org.omg.CORBA.Request get_next_response() throws org.omg.CORBA.WrongTransaction {
        checkState();

        Request r;

        // Looping forever: each pass returns the first request that has a response, or waits for
        // notifyResponse(). The lock on the list makes the poll and get atomic against other
        // callers. Interrupts are ignored.
        while (true) {
            // 'synchronized' so that calls to poll_response() and
            // get_response() are atomic.
            synchronized (_dynamicRequests) {
                for (Enumeration e = _dynamicRequests.elements(); e.hasMoreElements();) {
                    r = (Request) e.nextElement();
                    if (r.poll_response()) {
                        r.get_response();
                        _dynamicRequests.removeElement(r);
                        return r;
                    }
                }
            }

            // No response received, wait.
            synchronized (_svResponseReceived) {
                // The flag is reset only after waking, before the next scan, so a response that
                // arrived during the scan ends this wait at once and is picked up on the next pass.
                while (!_svResponseReceived.value()) {
                    try {
                        _svResponseReceived.wait();
                    } catch (InterruptedException ie) {
                        //
                    }
                }

                _svResponseReceived.reset();
            }
        }
    }

    void notifyResponse() {
        synchronized (_svResponseReceived) {
            _svResponseReceived.set();
            _svResponseReceived.notify();
        }
    }

    //----------------------------------------------------------------
    // object_to_string / string_to_object support
    //----------------------------------------------------------------

    /**
     * Returns the IOR of the given object, connecting it to this ORB first if needed.
     *
     * @param obj The object to map into an IOR.
     * @return The {@link com.ibm.CORBA.iiop.IOR} of the object.
     */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        Trc.begin1(obj == null ? "null" : obj.getClass().getName(), CLASS, "objectToIOR:3452");

        if (obj == null)
            throw new BAD_PARAM("Cannot create IOR for null object reference", MinorCodes.NULL_IOR_OBJECT, CompletionStatus.COMPLETED_NO);

        com.ibm.CORBA.iiop.ClientSubcontract sub = null;

        ObjectImpl objectImpl;
        // A DynamicStub wraps the real stub, and its delegate is used. A DisconnectedDelegate or a
        // missing delegate (BAD_OPERATION) leads to connecting first. RMI-IIOP stubs connect
        // through Stub.connect.
        if (obj instanceof DynamicStub) {
            objectImpl = ((DynamicStub) obj).getStub();
        } else {
            objectImpl = (ObjectImpl) obj;
        }

        // Try to get the delegate
        try {
            Delegate del = objectImpl._get_delegate();
            if (del instanceof DisconnectedDelegate) {
                // A disconnected reference is treated like a missing delegate, so the object is
                // connected below.
                sub = null; // We already have a null reference. 
            } else {
                sub = (com.ibm.CORBA.iiop.ClientSubcontract) del;
            }
        } catch (BAD_OPERATION t) {
            Trc.info(t, CLASS, "objectToIOR:3477");
        }

        // If no subcontract, connect the object first.
        if (sub == null) {
            // org.omg.CORBA.Object may also be implemented as RMI over IIOP, which is of type Stub.
            if (!(objectImpl instanceof Stub)) {
                connect(obj);
            } else {
                try {
                    ((Stub) objectImpl).connect(this);
                } catch (java.rmi.RemoteException r) {
                    Trc.info(r, CLASS, "objectToIOR:3489");
                }
            }
            sub = (com.ibm.CORBA.iiop.ClientSubcontract) objectImpl._get_delegate();
        }
        IOR ior = sub.marshal();

        Trc.complete(CLASS, "objectToIOR:3500");

        return ior;
    }

    /**
     * Converts an IOR into an object reference.
     * @param ior The {@link com.ibm.CORBA.iiop.IOR} to resolve.
     * @return The object reference.
     */
    public org.omg.CORBA.Object IORToObject(IOR ior) {
        if (ior == null)
            throw new BAD_PARAM("Cannot create object from null IOR", MinorCodes.NULL_OBJECT_IOR, CompletionStatus.COMPLETED_NO);

        return (new IorURL(ior, this)).resolve(this);
    }


    public String object_to_string(org.omg.CORBA.Object obj) {
        checkState();

        if (obj != null && obj instanceof LocalObject)
            throw new MARSHAL("LocalObjects cannot be externalized with object_to_string", MinorCodes.CANNOT_MARSHAL_LOCAL_OBJECT, CompletionStatus.COMPLETED_NO);


        if (obj == null)
            return com.ibm.rmi.IOR.NULL.stringify(this);

        return objectToIOR(obj).stringify();
    }

    public org.omg.CORBA.Object string_to_object(String s) {
        checkState();

        return objectURLToObject(createObjectURL(s));
    }

    //------------------------------------------------------
    // Convenience for ObjectImpl

    /**
     * Create an object url from a string.
     * Handles "corbaloc:", "corbaname:" and "IOR:" strings; any other string is
     * treated as a URL whose first line is read and parsed again.
     * 
     *<p> Strips whitespace, and reports MalformedURLException and IOException
     * as BAD_PARAM.
     * 
     */
    public static ObjectURL createObjectURL(String s) {
        return createObjectURL(s, 0);
    }

    private static ObjectURL createObjectURL(String s, int depth) {
        Trc.begin2(s, Trc.str(depth), CLASS, "createObjectURL:3566");

        // Depth counts URL indirections. A URL whose first line is itself a URL is followed again,
        // with at most three fetches before BAD_PARAM.
        if (depth > 2)
            throw new BAD_PARAM("Too many ObjectURL indirections", 1330446343, CompletionStatus.COMPLETED_NO);

        if (s == null)
            throw new BAD_PARAM ("String is null", 1330446343, CompletionStatus.COMPLETED_NO);

        s = s.trim();

        // The corbaloc and corbaname prefixes are matched ignoring case. "IOR:" must match case
        // exactly.
        if (s.length() >= "corbaloc:".length()
            && "corbaloc:".equalsIgnoreCase(s.substring(0, "corbaloc:".length())))
            return new Corbaloc(s);

        if (s.length() >= "corbaname:".length()
            && "corbaname:".equalsIgnoreCase(s.substring(0, "corbaname:".length())))
            return new Corbaname(s);

        if (s.startsWith("IOR:"))
            return new IorURL(s);

        // If it's not corbaloc, assume it's some kind of URL, which we
        // then dereference to get what should hopefully be an IOR
        URL url;
        try {
            url = new URL(s);
        } catch (MalformedURLException ex) {
            Trc.ffdc(ex, CLASS, "createObjectURL:3618");
            throw new BAD_PARAM(s + ":" + ex.toString(), MinorCodes.INS_OTHER, CompletionStatus.COMPLETED_NO);
        }

        // Read the first line of the data
        try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {
            s = br.readLine(); // Only cares about first line.
        } catch (IOException ex) {
            Trc.ffdc(ex, CLASS, "createObjectURL:3632");
            throw new BAD_PARAM(s + ":" + ex.toString(), MinorCodes.INS_OTHER, CompletionStatus.COMPLETED_NO);
        }
        return createObjectURL(s, depth + 1);
    }

    //----------------------------------------------------------------
    // Other ORB management of Stubs and Object URLs
    //----------------------------------------------------------------

    public org.omg.CORBA.Object objectURLToObject(ObjectURL url) {
        checkState();

        if (url == null)
            throw new BAD_PARAM("Cannot create object from null ObjectURL", MinorCodes.NULL_OBJECT_URL, CompletionStatus.COMPLETED_NO);

        // Any ObjectURL that is not an IOR is cast to Corbaloc, so Corbaname must be a Corbaloc
        // subtype.
        if (url.isIOR())
            return ((IorURL) url).resolve(this);
        else
            return ((Corbaloc) url).resolve(this);
    }

    /**
     * Connect a CORBA object to this ORB.
     * 
     * @param obj The corba object.
     */
    public void connect(org.omg.CORBA.Object obj) {
        Trc.begin1(obj.getClass().getName(), CLASS, "connect:3669");

        checkState();

        // the subcontract registry always has a subcontract in position 0
        try {
            // Subcontract 0 registers the object with the server IIOP profile of the transport, so
            // a transport must already exist.
            getSubcontractRegistry().getServerSubcontract(com.ibm.rmi.SubcontractRegistry.CONNECT_SLOT)
                            .createObjref(null, obj, getTransport().getServerIIOPProfile());
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "connect:3680");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (5) - couldn't get Server Subcontract:"
                                  + ex.toString(), MinorCodes.ORB_CONNECT_ERROR_5, CompletionStatus.COMPLETED_NO);
        }

        Trc.complete(CLASS, "connect:3688");
    }

    public void internalConnect(org.omg.CORBA.Object obj) {
        Trc.begin1(obj.getClass().getName(), CLASS, "internalConnect:3695");

        // With client callbacks on, the reference is created with no IIOP profile, so no listener
        // is needed.
        if (!clientCallback) {
            connect(obj);
            Trc.complete(CLASS, "internalConnect:3700");
            return;
        }

        try {
            // Create Object Reference with no IIOP profile if ORB is marked as allowing callbacks.
            getSubcontractRegistry().getServerSubcontract(com.ibm.rmi.SubcontractRegistry.CONNECT_SLOT)
                            .createObjref(null, obj, null);
        } catch (Exception ex) {
            Trc.ffdc(ex, CLASS, "internalConnect:3713");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (6) - couldn't get Server Subcontract:"
                                  + ex.toString(), MinorCodes.ORB_CONNECT_ERROR_6, CompletionStatus.COMPLETED_NO);
        }
        Trc.complete("File read successfully", CLASS, "internalConnect:3721");
    }

    /** 
     * Disconnect the CORBA object from this ORB.  
     */
    public void disconnect(org.omg.CORBA.Object obj) {
        checkState();

        // Remove a tie from the stub->servant map.
        com.ibm.rmi.util.Utility.purgeStubForTie(obj);

        // A DisconnectedDelegate means nothing is done. An object with no delegate is quietly
        // ignored. OBJ_ADAPTER passes through, and any other failure is wrapped with
        // COMPLETED_MAYBE.
        try {
            ObjectKey key = null;
            com.ibm.CORBA.iiop.ClientSubcontract sub;
            Delegate del;
            ObjectImpl objectImpl;

            if (obj instanceof DynamicStub) {
                objectImpl = ((DynamicStub) obj).getStub();
            } else {
                objectImpl = (ObjectImpl) obj;
            }
            del = objectImpl._get_delegate();
            // If this is a disconnected ref, do nothing
            if (!(del instanceof DisconnectedDelegate)) {
                sub = (com.ibm.CORBA.iiop.ClientSubcontract) del;
                IOR ior = sub.marshal();
                Profile prof = ior.getProfile();
                key = prof.getObjectKeyObject();
                ServerSubcontract serverSub = getSubcontractRegistry().getServerSubcontract(key);
                if (serverSub == null)
                    throw new OBJ_ADAPTER("Couldn't get subcontract for key " + key,
                                          MinorCodes.NO_SERVER_SC_IN_DISCONNECT, CompletionStatus.COMPLETED_MAYBE);
                serverSub.destroyObjref(obj);
            }
        } catch (BAD_OPERATION e) {
            // Objects without a delegate are not disconnected.
        } catch (OBJ_ADAPTER e) {
            throw e;
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "disconnect:3767");
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (7) - couldn't get Server Subcontract:" + e.toString(), MinorCodes.ORB_CONNECT_ERROR_7, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    //----------------------------------------------------------------
    // Public implementation of TypeCodeFactory
    //----------------------------------------------------------------

    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind tckind) {
        checkState();

        return TypeCodeImpl.get_primitive_tc(tckind);
    }

    public org.omg.CORBA.TypeCode create_struct_tc(String id, String name,
                                                   org.omg.CORBA.StructMember[] members) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_struct, id, name, members);
    }

    public org.omg.CORBA.TypeCode create_union_tc(String id, String name,
                                                  org.omg.CORBA.TypeCode discriminator_type,
                                                  org.omg.CORBA.UnionMember[] members) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_union, id, name, discriminator_type, members);
    }

    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] members) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_enum, id, name, members);
    }

    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, TypeCode original) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_alias, id, name, original);
    }

    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name,
                                                      org.omg.CORBA.StructMember[] members) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_except, id, name, members);
    }

    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_objref, id, name);
    }

    public org.omg.CORBA.TypeCode create_string_tc(int bound) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_string, bound);
    }

    public TypeCode create_wstring_tc(int bound) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_wstring, bound);
    }

    public org.omg.CORBA.TypeCode create_sequence_tc(int bound,
                                                     org.omg.CORBA.TypeCode element_type) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, element_type);
    }

    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_sequence, bound, offset);
    }

    public org.omg.CORBA.TypeCode create_array_tc(int length, TypeCode element_type) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_array, length, element_type);
    }

    /**
     * create_native_tc
     */
    public org.omg.CORBA.TypeCode create_native_tc(String id, String name) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_native, id, name);
    }

    /**
     * create_abstract_interface_tc
     */
    public org.omg.CORBA.TypeCode create_abstract_interface_tc(String id, String name) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_abstract_interface, id, name);
    }

    /**
     * create_fixed_tc
     */
    public org.omg.CORBA.TypeCode create_fixed_tc(short digits, short scale) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_fixed, digits, scale);
    }

    /**
     * Create a value TypeCode.
     *
     * <p> A null base is replaced by a tk_null TypeCode.
     *
     * @param id The repository id
     * @param name The base name.
     * @param type_modifier A valid type modifier, such as VM_TRUNCATABLE.
     * @param base The TypeCode describing the inherited type.
     * @param members The ValueMember types.
     */
    public org.omg.CORBA.TypeCode create_value_tc(String id, String name, short type_modifier,
                                                  org.omg.CORBA.TypeCode base,
                                                  org.omg.CORBA.ValueMember[] members) {
        checkState();

        if (base == null)
            base = new TypeCodeImpl(TCKind._tk_null);

        return new TypeCodeImpl(this, TCKind._tk_value, id, name, type_modifier, base, members);
    }

    /**
     * Create a recursive typecode.
     * 
     * @param id the repository id
     * @return The TypeCode
     */
    public org.omg.CORBA.TypeCode create_recursive_tc(String id) {
        checkState();

        return new TypeCodeImpl(this, id);
    }

    /** Type 30 */
    public org.omg.CORBA.TypeCode create_value_box_tc(String id, String name,
                                                      org.omg.CORBA.TypeCode content_type) {
        checkState();

        return new TypeCodeImpl(this, TCKind._tk_value_box, id, name, content_type);
    }

    //------------------------------------------------------

    public org.omg.CORBA.Any create_any() {
        checkState();

        return new AnyImpl(this);
    }

    // Saves the TC for this ID.
    public synchronized void setTypeCode(String id, TypeCodeImpl tcImpl) {
        // If we haven't already allocated a hashtable (ie this is a first TC)
        if (typeCodeMap == null) {
            // If this is the first entry, just save it in a single, as this
            // will usually be the only one we need
            if (savedId == null) {
                savedId = id;
                savedCode = tcImpl;
                return;
            } else {
                // At this point, we have more than one TC, so
                // create the hashtable and save the single and the current one
                typeCodeMap = new Hashtable(64);
                typeCodeMap.put(savedId, savedCode);
                savedId = null;
                savedCode = null;
            }
        }

        // At this point, the hashtable exists, so just add this one to the table
        typeCodeMap.put(id, tcImpl);
    }

    // Returns the TC for this type, or null if it is not registered
    public TypeCodeImpl getTypeCode(String id) {
        // Hashtable hasn't been allocated, so lookup id in the single
        if (typeCodeMap == null) {
            // If the single exists, try a match
            if (savedId == null)
                return null; // no single, so nothing to match
            else
                return (id.equals(savedId) ? savedCode : null);
        }

        // Hashtable exists, so return the mapped data
        return (TypeCodeImpl) typeCodeMap.get(id);
    }

    //----------------------------------------------------------------

    /**
     * Resolve an initial reference by name.
     * 
     * @param aProperty the name of the object reference to resolve.
     * @exception org.omg.CORBA.ORBPackage.InvalidName if the name does not
     *                correspond to an initial service.
     * 
     * @return an org.omg.CORBA.Object corresponding to the name.
     */
    public org.omg.CORBA.Object resolve_initial_references(String aProperty) throws org.omg.CORBA.ORBPackage.InvalidName {
        checkState();
        return initialReferenceClient.resolve_initial_references(aProperty);
    }

    protected org.omg.CORBA.Object resolve_initial_references_remote(String anId, String[] aProtocol)
                    throws org.omg.CORBA.ORBPackage.InvalidName {
        return initialReferenceClient.resolve_initial_references_remote(anId, aProtocol);
    }

    protected String[] list_initial_services_remote(String[] aProtocol) {
        return initialReferenceClient.list_initial_services_remote(aProtocol);
    }

    /**
     * List all initial references supported by this ORB.
     * 
     * @return an array of strings; one string for each initial
     * reference supported.
     */
    public String[] list_initial_services() {
        checkState();
        return initialReferenceClient.list_initial_services();
    }

    //----------------------------------------------------------------
    // org.omg.CORBA.ORB methods that need no implementation
    //----------------------------------------------------------------

    /**
     * Blocks until the calling thread is interrupted or shutdownObj is notified.
     */
    public void run() {
        // Returns only when interrupted, or when another thread calls notify on shutdownObj.
        checkState();
        synchronized (shutdownObj) {
            try {
                shutdownObj.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean work_pending() {
        throw new NO_IMPLEMENT("work_pending() not implemented", MinorCodes.WORK_PENDING_NOTIMPLEMENTED, CompletionStatus.COMPLETED_NO);
    }

    public void perform_work() {
        throw new NO_IMPLEMENT("perform_work() not implemented", MinorCodes.PERFORM_WORK_NOTIMPLEMENTED, CompletionStatus.COMPLETED_NO);
    }

    //----------------------------------------------------------------
    // value factory registry
    //----------------------------------------------------------------

    /**
     * Register a factory instance.
     * 
     * @param id Repository ID corresponding to factory to be registered.
     * @param factory ValueFactory associated with id.
     * 
     * @return the previously registered valuetype factory for the given id.
     */
    public org.omg.CORBA.portable.ValueFactory register_value_factory(String id,
                                                                      org.omg.CORBA.portable.ValueFactory factory) {
        if (id == null || factory == null) {
            // Null arguments are rejected before the J2EE permission check. put returns the
            // factory this one replaced, or null.
            String msg = (id == null) ? "repositoryID" : (id + ":valueFactory");
            throw new BAD_PARAM(msg + " is null", MinorCodes.FAILURE_TO_REGISTER_OR_LOOKUP_VALUE_FACTORY, CompletionStatus.COMPLETED_NO);
        }

        // J2EE PERMISSION CHECK
        J2EEContainerPlugin j2eeContainerPlugin = getJ2EEContainerPlugin();
        try {
            if (j2eeContainerPlugin != null)
                j2eeContainerPlugin.checkRegister_value_factory(id);
        } catch (NO_PERMISSION n) {
            Trc.ffdc(n, CLASS, "register_value_factory:4212");
            throw n;
        }

        // put returns the factory previously registered for this id, or null if there was none.
        return (org.omg.CORBA.portable.ValueFactory) valueFactoryCache.put(id, factory);
    }

    /**
     * Unregister a specific factory instance.
     * 
     * @param id Repository ID corresponding to factory to be unregistered.
     */
    public void unregister_value_factory(String id) {
        if (id == null)
            throw new BAD_PARAM("repositoryID is null", MinorCodes.FAILURE_TO_REGISTER_OR_LOOKUP_VALUE_FACTORY, CompletionStatus.COMPLETED_NO);

        // J2EE PERMISSION CHECK
        J2EEContainerPlugin j2eeContainerPlugin = getJ2EEContainerPlugin();
        try {
            if (j2eeContainerPlugin != null)
                j2eeContainerPlugin.checkUnregister_value_factory(id);
        } catch (NO_PERMISSION n) {
            Trc.ffdc(n, CLASS, "unregister_value_factory:4244");
            throw n;
        }

        // Removing an id that was never registered throws BAD_PARAM.
        if (valueFactoryCache.remove(id) == null) {
            String msg = id + " not in value factory cache";
            throw new BAD_PARAM(msg, MinorCodes.FAILURE_TO_REGISTER_OR_LOOKUP_VALUE_FACTORY, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Retrieve a specific factory instance, from the cache or through
     * com.ibm.rmi.util.Utility.getFactory.
     * 
     * @return the ValueFactory associated with the given id.
     */
    public org.omg.CORBA.portable.ValueFactory lookup_value_factory(String id) {
        org.omg.CORBA.portable.ValueFactory valueFactory;

        valueFactory = (org.omg.CORBA.portable.ValueFactory) valueFactoryCache.get(id);
        if (valueFactory != null)
            return valueFactory;

        // A cache miss falls back to Utility.getFactory. A MARSHAL from it is rethrown as
        // BAD_PARAM. Those results are not added to the cache.
        try {
            return com.ibm.rmi.util.Utility.getFactory(null, null, null, id);
        } catch (org.omg.CORBA.MARSHAL e) {
            Trc.ffdc(e, CLASS, "lookup_value_factory:4276");
            throw new BAD_PARAM(id + ":" + e.toString(), MinorCodes.FAILURE_TO_REGISTER_OR_LOOKUP_VALUE_FACTORY, CompletionStatus.COMPLETED_NO);
        }
    }

    /** 
     * Return the IOR of the CodeBase servant for the given partner version. 
     */
    protected IOR getServantIOR(PartnerVersion pv) {
        ObjectImpl obj = getCodeBaseServant(pv);

        // Marshal its reference
        com.ibm.CORBA.iiop.ClientSubcontract sub = (com.ibm.CORBA.iiop.ClientSubcontract) obj._get_delegate();

        return sub.marshal();
    }

    /**
     * Return the built-in CodeBase servant for the given partner version,
     * creating and connecting it on first use.
     * 
     * @return the ObjectImpl bound to the built-in CodeBase servant.
     */
    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(PartnerVersion pv) {
        // Partners that cannot use wchar get a separate servant.
        if (!PartnerVersionUtil.useWChar(pv.getPartnerMajor(), pv.getPartnerMinor())) {
            if (servantOld == null)
                servantOld = createCodeBaseServant(pv);
            return servantOld;
        } else
        {
            if (servantNew == null)
                servantNew = createCodeBaseServant(pv);
            return servantNew;
        }
    }

    /**
     * Create a codebase servant for the given partner version.
     */
    private org.omg.CORBA.portable.ObjectImpl createCodeBaseServant(PartnerVersion pv) {
        FVDCodeBaseImpl codeBaseImpl = new FVDCodeBaseImpl();
        codeBaseImpl.setPartnerVersion(pv.getPartnerMajor(), pv.getPartnerMinor(),
                                       pv.getPartnerExtended());

        org.omg.CORBA.portable.ObjectImpl obj = new CodeBase_Tie(codeBaseImpl);
        internalConnect(obj);
        return obj;
    }

    /**
     * Register an initial reference.
     */
    protected void register_initial_reference(String id, org.omg.CORBA.Object objarg) throws org.omg.CORBA.ORBPackage.InvalidName {
        initialReferenceClient.register_initial_reference(id, objarg);
    }

    // Map containing policy types -> policy factories
    private Map policyFactories = Collections.synchronizedMap(new HashMap());

    public void register_policy_factory(int type, PolicyFactory policy_factory) {
        Integer policyType = new Integer(type);
        // Only one factory may be registered per policy type. A second registration throws
        // BAD_INV_ORDER.
        synchronized (policyFactories) {
            if (policyFactories.containsKey(policyType))
                throw new BAD_INV_ORDER("A PolicyFactory already exists for PolicyType " + type,
                                        MinorCodes.POLICY_FACTORY_EXISTS, CompletionStatus.COMPLETED_NO);
            policyFactories.put(policyType, policy_factory);
        }
    }

    public PolicyFactory get_policy_factory(int type) {
        Integer policyType = new Integer(type);
        return (PolicyFactory) policyFactories.get(policyType);
    }

    //----------------------------------------------------------------
    // implementation of orb.create_policy method
    //----------------------------------------------------------------
    public Policy create_policy(int type, org.omg.CORBA.Any val) throws PolicyError {
        checkState();
        Integer policyType = new Integer(type);
        // An unknown type throws PolicyError with reason 0.
        if (!policyFactories.containsKey(policyType))
            throw new org.omg.CORBA.PolicyError("A PolicyFactory does not exist for PolicyType "
                                                + type, (short) 0);

        return ((PolicyFactory) policyFactories.get(policyType)).create_policy(type, val);
    }

    //------------------------------------------------------
    // Registry used by publishINSService
    private INSRegistry insRegistry = null;

    //------------------------------------------------------

    /**
     * Registers a non-local object as an INS service under the given name.
     */
    protected void publishINSService(String friendlyName, org.omg.CORBA.Object obj) {
        // Local objects are skipped. The INS registry is created on the first non-local service
        // and attached to the subcontract registry.
        if (!(obj instanceof LocalObject)) {
            if (insRegistry == null) {
                insRegistry = new INSRegistry((com.ibm.rmi.iiop.ORB) this);
                ((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry())
                                .setINSRegistry(insRegistry);
            }
            insRegistry.registerService(friendlyName, obj);
        }
    }

    public PMIPlugin getPMIServer() {
        if (checkedPMIPlugin)
            return pmiServer;
        final int state = checkState(true);

        if (pluginRegistry != null)
            pmiServer = (PMIPlugin) pluginRegistry.getInstance(PMI_PLUGIN);

        // see getWLMPlugin
        if (pmiServer != null || state > ACTIVE)
            checkedPMIPlugin = true;

        return pmiServer;
    }

    public LSDPlugin getLSDPlugin() {
        if (checkedLSDPlugin)
            return lsdPlugin;
        final int state = checkState(true);

        if (pluginRegistry != null)
            lsdPlugin = (LSDPlugin) pluginRegistry.getInstance(LSD_PLUGIN);

        // see getWLMPlugin
        if (lsdPlugin != null || state > ACTIVE)
            checkedLSDPlugin = true;

        return lsdPlugin;
    }

    public J2EEContainerPlugin getJ2EEContainerPlugin() {
        if (checkedJ2EEPlugin)
            return j2EEPlugin;
        final int state = checkState(true);

        if (pluginRegistry != null)
            j2EEPlugin = (J2EEContainerPlugin) pluginRegistry.getInstance(J2EE_CONTAINER_PLUGIN);

        // see getWLMPlugin
        if (j2EEPlugin != null || state > ACTIVE)
            checkedJ2EEPlugin = true;

        return j2EEPlugin;
    }

    /**
     * Provide access to ORB plugins. More than one instance may exist
     * of a plugin class - if that is the case, only one will be returned.
     * @return An instance of the Plugin with pluginClass, null if there
     * is no such instance.
     */
    public Plugin getPlugin(final String pluginClass) {
        checkState();

        Plugin p = null;

        if (pluginRegistry != null)
            p = pluginRegistry.getInstance(pluginClass);

        return p;
    }

    /**
     * Provide access to ORB plugins. This method is used when
     * more than one plugin is allowed for a class.
     * @return A possibly null array of instances of the Plugins.
     */
    public Plugin[] getPlugins(final String baseClass) {
        checkState();

        Plugin[] p = null;

        if (pluginRegistry != null)
            p = pluginRegistry.getInstances(baseClass);

        return p;
    }

    /**
     * Provide access to ORB plugins. This method is used to get
     * all of the active plugins.
     * @return A possibly null array of instances of the Plugins.
     */
    public Plugin[] getPlugins() {
        checkState();

        Plugin[] p = null;

        if (pluginRegistry != null)
            p = pluginRegistry.getInstances();

        return p;
    }

    // thread local variable to carry the servant for a local proxy
    // invoke back into the proxy stub
    private static ThreadLocal proxyInvoke = new ThreadLocal();

    /**
     * The value is per thread. Callers must clear it after the proxy invoke, or the servant stays
     * bound to that thread.
     */
    public void setProxyServantInvoke(ServantObject chosenServant) {
        proxyInvoke.set(chosenServant);
    }

    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyInvoke.get();
    }

    public void clearProxyServantInvoke() {
        proxyInvoke.set(null);
    }

    //----------------------------------------------------------------
    // ORB state
    //----------------------------------------------------------------
    private int orbState = NOTREADY; // init state.

    // returns the state of the ORB
    public int getState() {
        return orbState;
    }

    // sets the state of the ORB
    protected void setState(int state) {
        orbState = state;
    }

    protected void checkState() {
        checkState(false);
    }

    /**
     * NOTREADY and DESTROYED always throw. INACTIVE throws unless isNoCheck is true. All other
     * states pass, and the state is returned.
     */
    protected int checkState(final boolean isNoCheck) {
        final int internalState = getState();
        switch (internalState) {
            case NOTREADY:
                throw new BAD_INV_ORDER("ORB has not been initialized", MinorCodes.ORB_NOTREADY, CompletionStatus.COMPLETED_NO);
            case INACTIVE:
                if (!isNoCheck)
                    throw new BAD_INV_ORDER("ORB has been shut down", MinorCodes.ORB_SHUTDOWN, CompletionStatus.COMPLETED_NO);
                break;
            case DESTROYED:
                throw new OBJECT_NOT_EXIST("ORB has been destroyed", MinorCodes.ORB_DESTROYED, CompletionStatus.COMPLETED_NO);
        }
        return internalState;
    }
    
    public SubcontractRegistry getSubcontractRegistry(){
        return subcontractRegistry;
    }
    
    protected abstract ClientGIOP getClientGIOP();
    
    protected abstract CDRInputStream newInputStream(byte[] buf, int bufsize);
    
    protected abstract CDRInputStream newInputStream(byte[] buf, int bufsize, int centerToOffset, int sizeToOffset);
    
    protected abstract CDRInputStream newInputStream(byte[] buf, int bufsize,boolean isLittleEndian);
    
    protected abstract CDRInputStream newInputStream(byte[] buf, int bufsize, boolean isLittleEndian, int centerToOffset, int sizeToOffset);
    
    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();
    
    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int major, int minor);
    
    protected abstract com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn);

}
