package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.J2EEContainerPlugin;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.Profile;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POAManagerImpl;
import com.ibm.rmi.ras.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Current;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableServer.Servant;

/**
 * IIOP-level ORB implementation built on top of the GIOP transport.
 */

public abstract class ORB extends com.ibm.rmi.corba.ORB implements RequestHandler
{

  private static final String CLASS = ORB.class.getName();

  /**
   * The GIOPImpl object, or Transport.
   */
  protected GIOPImpl giopTransport;

  private int transientServerId = 0;

  /**
   * The ThreadGroup for this thread.
   */
  protected ThreadGroup threadGroup;

  /**
   * Clock time modulo 1000000 gives a value from 0 to 999999 that prefixes this process's thread
   * names. For example, 1700000123456 ms becomes 123456.
   */
  public static long orbLoadTime = System.currentTimeMillis() % 1000000;

  protected static Integer lastTransientServerId = new Integer(-1);

  /**
   * Counts the ORB instances created.
   */
  public static int instanceCounter = 0;

  /**
   * The instance number for this ORB.
   */
  public int thisInstanceNumber;

  /**
   * Flag to optimize the use of the connectRemote method
   */
  protected boolean hasOldConnectRemote = false;
  /**
   * Arg classes used with the old connectRemote method
   */
  private static final Class[] oldConnectRemoteArgs = new Class[] { Remote.class,
                                                                   Boolean.TYPE };
  /**
   * Keep track of current creators.
   */
  private Hashtable currentCreators = new Hashtable();

  /**
   * A thread that is used to shutdown the ORB on exit.
   */
  private Thread exitHook = null;

  /**
   * Return a ORB instance. This sets the ThreadGroup member to the thread which created the ORB.
   */
  protected ORB()
  {
    threadGroup = Thread.currentThread().getThreadGroup();

    // Pick an id that is neither -1 nor the one handed out last.
    // The lock is the class, since lastTransientServerId is replaced inside the block.
    synchronized (ORB.class)
    {
      do
      {
        // The millisecond clock is masked to its low 32 bits and then summed with two identity
        // hashes, so int overflow simply wraps. The result can be any int, including negatives;
        // only -1 and an exact repeat of the previous id are rejected.
        transientServerId = (int) (System.currentTimeMillis() & 4294967295l)
                            + System.identityHashCode(this)
                            + System.identityHashCode(Thread.currentThread().getName());
      } while (transientServerId == -1
               || lastTransientServerId.intValue() == transientServerId);

      // A new Integer is stored rather than mutated, so the next constructor compares its
      // candidate against this id.
      lastTransientServerId = new Integer(transientServerId);
    }

    giopTransport = new GIOPImpl(this, this);

    // The increment is not synchronized. ORBs built concurrently may receive the same instance
    // number.
    thisInstanceNumber = instanceCounter++;

    String threadid = Thread.currentThread().getName();
    // Only an unnamed thread or the "main" thread is renamed. A thread that already has its own
    // name keeps it.
    if ((threadid == null) || (threadid.length() == 0) || threadid.equals("main"))
    {
      // For example, load time 123456 and instance 0 give the name "P=123456:O=0:CT".
      final String threadName = "P=" + orbLoadTime + ":" + "O=" + thisInstanceNumber
                                + ":CT";
      // Renaming a thread may be subject to a security check, so it runs under this class's
      // privileges.
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          Thread.currentThread().setName(threadName);
          return null;
        }
      });
    }

    try
    {
      // Ensure that we shutdown the ORB when exiting.
      exitHook = (Thread) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          Thread shutdownHook = new Thread() {
            public void run()
            {
              try
              {
                ORB.this.getTransport().shutdown();
              } catch (Exception e)
              {}
            }
          };

          Runtime.getRuntime().addShutdownHook(shutdownHook);
          return shutdownHook;
        }
      });

    } catch (Exception e)
    {
      Exception ex = null;
      if (e instanceof PrivilegedActionException)
        ex = ((PrivilegedActionException) e).getException();
      else
        ex = e;
      Trc.info(ex, CLASS, "<init>:294");
    }

    // Determine if old connectRemote method is available for use
    try
    {
      // The lookup checks the concrete subclass only. An override of connectRemote(Remote,
      // boolean) declared in an intermediate class, or only inherited from this one, leaves the
      // flag false.
      hasOldConnectRemote = null != getClass().getDeclaredMethod("connectRemote",
                                                                 oldConnectRemoteArgs);
    } catch (Exception e)
    {} // discard
  } // end of ORB constructor

  /**
   * Set the ObjectImpl's delegate to be that of a PortableServer Object.
   * 
   * @param servant object representation is subclass specific
   */
  public void set_delegate(Object servant)
  {
    // this is so that PortableServer.Servant
    // does not need to be visible to rmi
    if (servant instanceof Servant)
    {
      // add client side functionality to this PortableServer.Servant
      ((Servant) servant)._set_delegate(new DelegateImpl(this));
    } else
    {
      super.set_delegate(servant);
    }

  }

  public ClientGIOP getClientGIOP()
  {
    checkState();
    return giopTransport;
  }

  public ServerGIOP getServerGIOP()
  {
    checkState();
    return giopTransport;
  }

  protected TransportManager getTransportManager()
  {
    checkState();
    return giopTransport.getTransportManager();
  }

  public TransportService getTransportService()
  {
    checkState();
    return giopTransport.getTransportService();
  }

  /**
   * Whether the channel framework or the pluggable transport manager is used is decided afresh on
   * every call, so callers never hold a fixed choice.
   */
  protected TransportInterface getTransport()
  {
    if (useCFW())
      return getTransportService();
    else
      return getTransportManager();
  }

  public boolean useChannelFramework()
  {
    return useCFW();
  }

  public void setTransportMode()
  {
    if (useCFW())
    {
      Trc.info("ChannelFramework", CLASS, "setTransportMode:382");
      giopTransport.useChannelFrameworkTransport();
    } else
    {
      Trc.info("Pluggable", CLASS, "setTransportMode:385");
      giopTransport.usePluggableTransport();
    }
  }

  public Profile getServerIIOPProfile()
  {
    return getTransport().getServerIIOPProfile();
  }

  /**
   * This always returns the transport manager, even when the channel framework transport is
   * active.
   */
  public ORBForTransports getORBForTransports()
  {
    return giopTransport.getTransportManager();
  }

  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream()
  {
    // The default input stream starts with a new 1024-byte buffer and a declared size of 1024.
    return new com.ibm.rmi.iiop.CDRInputStream(this,
                                                   new byte[1024],
                                                   1024);
  }

  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] byteArray, int size)
  {
    return new com.ibm.rmi.iiop.CDRInputStream(this, byteArray, size);
  }

  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] byteArray, int size,
                                                             int offset, int compoundSize)
  {
    return new com.ibm.rmi.iiop.CDRInputStream(this, byteArray, size, offset, compoundSize);
  }

  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] byteArray, int size,
                                                             boolean isBigEndian)
  {
    return new com.ibm.rmi.iiop.CDRInputStream(this,
                                                   byteArray,
                                                   size,
                                                   isBigEndian);
  }

  protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] byteArray, int size,
                                                             boolean isBigEndian,
                                                             int offset, int compoundSize)
  {
    return new com.ibm.rmi.iiop.CDRInputStream(this, byteArray, size, isBigEndian,
                                                   offset, compoundSize);
  } // newInputStream

  protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream()
  {
    return new com.ibm.rmi.iiop.CDROutputStream(this);
  }

  protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(byte majorVersion,
                                                               byte minorVersion)
  {
    return new com.ibm.rmi.iiop.CDROutputStream(this, majorVersion, minorVersion);
  }

  protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int majorVersion,
                                                               int minorVersion)
  {
    return new com.ibm.rmi.iiop.CDROutputStream(this, majorVersion, minorVersion);
  }

  protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn)
  {
    return new com.ibm.rmi.iiop.IIOPOutputStream(this, conn);
  }

  protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn,
                                                                byte majorVersion,
                                                                byte minorVersion)
  {
    return new com.ibm.rmi.iiop.IIOPOutputStream(this, conn, majorVersion, minorVersion);
  }

  public int getTransientServerId()
  {
    // This is the configured server id when one is set. Otherwise it falls back to the transient
    // id.
    return getServerId();
  }

  /**
   * Get the ORB ID.
   */
  public String getORBId()
  {
    String result = null;
    String localORBId = super.getORBId();
    if (null == localORBId)
    {
      // With no configured ORB id, the transient id is rendered in hex. For example, 255 becomes
      // "ff" and -2 becomes "fffffffe".
      result = Integer.toHexString(transientServerId);
    } else
    {
      result = localORBId;
    }
    return result;
  }

  public int getServerId()
  {
    int localServerId = super.getServerId();
    // A negative configured id means none was set, and the transient id is used instead.
    if (localServerId < 0)
    {
      return transientServerId;
    } else
    {
      return localServerId;
    }
  }

  /**
   * Returns the interceptors registered with the interceptor manager.
   */
  public Interceptor[] getInterceptors()
  {
    return ((InterceptorManager) getInterceptorManager()).getInterceptors();
  }

  public boolean registerServerSubcontract(String className, int id, int slot)
  {
    return getSubcontractRegistry().registerServerSubcontract(className, id,
                                                              slot);
  }

  /**
   * Dispatches a request to the server subcontract for its object key.
   * 
   * @param serverRequest the request being serviced
   * @return the reply resulting from dispatching the request.
   */

  public ServerResponse process(ServerRequest serverRequest)
  {
    Trc.begin1("serverRequest=", serverRequest, CLASS, "process:518");
    ServerRequestImpl request = (ServerRequestImpl) serverRequest;
    ObjectKey objectKey = request.getObjectKeyObject();
    Trc.info("got object key: ", objectKey, CLASS, "process:521");
    // A key with no registered subcontract is answered with an OBJ_ADAPTER system exception, not
    // by throwing.
    ServerSubcontract subcontract = subcontractRegistry.getServerSubcontract(objectKey);
    Trc.info("got server subcontract: ", subcontract, CLASS, "process:523");
    if (subcontract == null)
    {
      // Bad object key: give a decent error message
      return request
          .createSystemExceptionResponse(new OBJ_ADAPTER(MinorCodes.NO_SERVER_SC_IN_DISPATCH,
                                                         CompletionStatus.COMPLETED_NO));
    }

    try
    {
      return subcontract.dispatch(request);
    } catch (ForwardRequestWrapper ex)
    {
      // A ForwardRequest raised during dispatch becomes a LOCATION_FORWARD reply that carries the
      // forward target's IOR.
      return request.createLocationForward(objectToIOR(ex.forward.forward));
    }
  } // process

  public IOR locate(ObjectKey objectKey)
  {
    ServerSubcontract subcontract = subcontractRegistry.getServerSubcontract(objectKey);
    if (subcontract == null)
    {
      // Could not find the ObjectKey so return OBJECT_NOT_EXIST because the
      // object doesn't exist in this server.
      throw new OBJECT_NOT_EXIST("Couldn't find subcontract for key " + objectKey,
                                 MinorCodes.NO_SERVER_SC_IN_LOCATE, CompletionStatus.COMPLETED_NO);
    }

    return subcontract.locate(objectKey);
  }

  /**
   * Returns the ThreadGroup associated with this ORB.
   * 
   * @return ThreadGroup of this ORB
   */
  public ThreadGroup threadGroup()
  {
    return threadGroup;
  }

  /**
   * Check that there is indeed a local object before calling the utility. <p> Return the object as
   * a CORBA Object.
   */
  protected org.omg.CORBA.Object lookupLocalObject(Class interfaceClass,
                                                   Class stubClass, IOR iiopIOR,
                                                   ObjectKey objKey)
  {
    Trc.begin1(interfaceClass, CLASS, "lookupLocalObject:568");

    Profile profile = (Profile) iiopIOR.getProfile();
    String host = profile.getHost();
    // The host names are compared first without case. DNS lookups run only when the names differ,
    // and an address mismatch or an unresolvable name means the object is not local.
    if (!host.equalsIgnoreCase(getORBServerHost()))
    {
      try
      {
        if (!InetAddress.getByName(host).getHostAddress()
          .equals(InetAddress.getByName(getORBServerHost()).getHostAddress()))
        {
          Trc.complete("host = ", host, " - returning null.", CLASS,
                       "lookupLocalObject:586");
          return null;
        }
      } catch (UnknownHostException e)
      {
        Trc.fail("host = ", host, " - returning null.", CLASS,
                 "lookupLocalObject:590");
        return null;
      }
    }
    // The object must belong to this server.
    int serverId = objKey.getServerId();
    // Matching hosts are not enough. The key's server id must equal this ORB's effective id,
    // configured or transient.
    if (serverId != getServerId())
    {
      Trc.complete("serverId=0x", Trc.hex(serverId), " - returning null", CLASS,
                   "lookupLocalObject:601");
      return null;
    }
    // Look up the subcontract for this object.
    ServerSubcontract serverSubcontract = 
      subcontractRegistry.getServerSubcontract(objKey);
    if (serverSubcontract == null)
    {
      Trc.complete("no subcontract for ObjectKey=", objKey, " - returning null", CLASS,
                   "lookupLocalObject:610");
      return null;
    }
    if (!serverSubcontract.isServantSupported())
    {
      Trc.complete("servant not supported - returning null", CLASS,
                   "lookupLocalObject:616");
      return null;
    }
    Object servant = serverSubcontract.getServant(objKey);
    if (servant == null)
    {
      // Requested object not found in the server.
      Trc.complete("no servant for ObjectKey=", objKey, ":returning null", CLASS,
                   "lookupLocalObject:622");
      return null;
    }
    Trc.complete(servant.getClass().getName(), ", CL:",
                 servant.getClass().getClassLoader(), CLASS, "lookupLocalObject:626");
    // The servant is returned as the object itself, without a stub, so the caller invokes it
    // in-process.
    return (org.omg.CORBA.Object) servant;
  }

  /**
   * Connecting a remote object to this ORB is not supported here; always returns null.
   */
  public Object connectRemote(Remote obj, boolean wrapOnly)
  {
    return null;
  }

  /**
   * Retrieves a Current from the registered creator, or null if none is registered.
   */
  protected Current get_current(String id)
  {
    CurrentCreator cr = (CurrentCreator) currentCreators.get(id);
    if (cr != null)
      return cr.create_current();
    else return null;
  }

  /**
   * Enables ORB to support standard IDL interfaces and pluggable ORB services.
   */
  public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
  {
    Trc.begin1(id, CLASS, "resolve_initial_references:693");
    // Registered Current creators take precedence over the superclass's initial references for the
    // same id.
    org.omg.CORBA.Object reference = get_current(id);
    if (reference == null)
    {
      reference = super.resolve_initial_references(id);
    }
    Trc.complete(reference, CLASS, "resolve_initial_references:701");
    return reference;
  }

  protected org.omg.CORBA.Object resolve_initial_references_remote(String id,
                                                                   String[] urlString)
    throws InvalidName
  {
    Trc.beginN(id, "modifierList=", urlString, CLASS, "resolve_initial_references_remote:710");
    org.omg.CORBA.Object reference = super.resolve_initial_references_remote(id,
                                                                             urlString);
    Trc.complete(reference, CLASS, "resolve_initial_references_remote:715");
    return reference;
  }

  /**
   * @see org.omg.CORBA.ORB#list_initial_services
   */
  public String[] list_initial_services()
  {

    String[] serviceIDs = super.list_initial_services();
    int size = currentCreators.size();

    // Current creator ids are listed first, then the superclass ids. An id present in both appears
    // twice.
    String[] result = new String[serviceIDs.length + size];
    // The index starts at -1 because it is pre-incremented before each store.
    int index = -1;
    Enumeration iter = currentCreators.keys();
    while (iter.hasMoreElements())
    {
      result[++index] = (String) iter.nextElement();
    }

    for (int i = 0; i < serviceIDs.length; i++)
    {
      result[++index] = serviceIDs[i];
    }

    return result;
  }

  /**
   * Register a Current creator with the ORB.
   * 
   * @param identifier The identifier by which the creator will be accessed.
   * @param creator The CurrentCreator to be used to create Currents of the given type.
   */
  protected void registerCurrentCreator(String identifier, CurrentCreator creator)
  {
    currentCreators.put(identifier, creator);
  }

  /**
   * Flag if comm tracing is enabled. Share this flag with all output streams.
   */
  private boolean commTraceEnabled = false;
  private boolean commTraceVarSet = false;

  /**
   * Method CommTraceIsEnabled. Reads the com.ibm.CORBA.CommTrace property once and caches the
   * result; also enables split tracing when com.ibm.CORBA.CommTraceSplit is set.
   */
  protected boolean CommTraceIsEnabled()
  {

    // The properties are read only on the first call. Later changes to them are not seen unless
    // the trace is enabled or disabled explicitly.
    if (!commTraceVarSet)
    {
      commTraceVarSet = true;
      commTraceEnabled = false;
      String commTrace = propList.getProperty ("com.ibm.CORBA.CommTrace");
      // Any value other than "true", in any letter case, leaves comm tracing off.
      if(commTrace!=null)commTraceEnabled = commTrace.equalsIgnoreCase ("true");
        // Split tracing is switched on globally if CommTraceSplit is present with any value. It is
        // never switched off here.
        if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null)
          Trace.split = true;
    }
    return commTraceEnabled;
  }

  protected void enableCommTrace()
  {
    commTraceVarSet = true;
    commTraceEnabled = true;
    if (propList.getProperty("com.ibm.CORBA.CommTraceSplit") != null) Trace.split = true;
  } // enableCommTrace

  protected void disableCommTrace()
  {
    commTraceVarSet = true;
    commTraceEnabled = false;
  } // disableCommTrace

  protected String getProperty(String key)
  {
    return super.getProperty(key);
  }

  protected int getFragmentSize()
  {
    return super.getFragmentSize();
  }

  protected int getBufferSize()
  {
    return super.getBufferSize();
  }

  public int getReceiveBufferSize()
  {
    return super.getBufferSize();
  }

  protected ThreadPool getThreadPool()
  {
    return super.getThreadPool();
  }

  protected ObjectImpl getCodeBaseServant(PartnerVersion partnerVersion)
  {
    return super.getCodeBaseServant(partnerVersion);
  }

  protected ServiceContext getPartnerServiceCtx()
  {
    return super.getPartnerServiceCtx();
  }

  protected CodeSetComponentInfo getCodeSetComponentInfo()
  {
    return super.getCodeSetComponentInfo();
  }

  protected int getSocketQueueDepth()
  {
    return super.getSocketQueueDepth();
  }

  private com.ibm.CORBA.iiop.ServiceContext streamFormatCtx = null;

  protected com.ibm.CORBA.iiop.ServiceContext getStreamFormatVersionCtx()
  {
    // The context is built once and cached. Every caller shares the same instance.
    if (streamFormatCtx == null)
    {
      // The Stream Format Version service context holds the
      // endianness followed by the stream format version.
      com.ibm.CORBA.iiop.CDROutputStream outOs = newOutputStream();
      outOs.putEndian();
      outOs.write_octet((byte) 0x2); // Stream Format v2
      streamFormatCtx = 
        new com.ibm.rmi.ServiceContext(RMICustomMaxStreamFormat.value, outOs.toByteArray());
      // The buffer is released only after toByteArray has taken the bytes out.
      outOs.releaseBuffer();
    }
    return streamFormatCtx;
  }

  protected boolean getAlwaysUseOMG4796()
  {
    return super.getAlwaysUseOMG4796();
  }

  protected boolean getAllowUserInterrupt()
  {
    return super.getAllowUserInterrupt();
  }

  /**
   * Creates a listener on the given port.
   */
  public void createListener(int localPort)
  {
    getTransport().createListener(localPort);
  }

  protected void createBootstrapServer(Properties props)
  {
    new BootstrapServer(this, props);
  }

  protected void createBootstrapServer(int port, Properties props)
  {
    new BootstrapServer(this, port, props);
  }

  public boolean isShortExceptionDetails()
  {
    return propList.getProperty("com.ibm.CORBA.ShortExceptionDetails") != null;
  }

  /**
   * Disable <code>ORB</code> operations.
   * <ul>
   * <li>If the <code>ORB</code> is not running, then this method does nothing further.</li>
   * <li>If the J2EE service <code>checkShutdown()</code> throws an exception, then this
   * method re-throws the exception.</li>
   * </ul>
   */
  synchronized public void shutdown(boolean waitForCompletion)
  {
    J2EEContainerPlugin j2eeContainerPlugin = getJ2EEContainerPlugin();
    try
    {
      // If using a J2EE application server, then disable ORB
      // operations according to J2EE ORB service interposition.
      if (j2eeContainerPlugin != null)
        j2eeContainerPlugin.checkShutdown(); // may throw NO_PERMISSION
    } catch (NO_PERMISSION ex)
    {
      Trc.ffdc(ex, CLASS, "shutdown:940");
      throw ex;
    }
    checkState();
    int state = getState();
    // Only ACTIVE and INITIALIZED ORBs are shut down. Any other state leaves this call without effect after the
    // state check.
    if ((state == ACTIVE) || (state == INITIALIZED))
    {
      // The state is set to SHUTDOWN first, so a re-entrant call made during shutdown skips the work.
      setState(SHUTDOWN); // shutting down
      // Shut down the POA managers of this ORB.
      try
      {

        POAManagerImpl.shutdown(this, waitForCompletion);

      } catch (BAD_INV_ORDER minorEx)
      {
        // A POA shutdown failure with SERVANT_MANAGER_EXISTS is rethrown with IN_INVOCATION_CONTEXT.
        // The state goes back, so the ORB can still be shut down later.
        setState(state);
        if (minorEx.minor == MinorCodes.SERVANT_MANAGER_EXISTS)
        {
          throw new BAD_INV_ORDER("SERVANT_MANAGER_EXISTS", MinorCodes.IN_INVOCATION_CONTEXT,
                                  CompletionStatus.COMPLETED_NO);
        }
        throw minorEx;
      }
      // Inform other threads that this ORB has shut down.
      synchronized (shutdownObj)
      {
        // Every thread waiting in run() wakes.
        shutdownObj.notifyAll();

      }

      try
      {
        // Remove the shutdown hook if we are in explicit shutdown.
        if (exitHook != null) Runtime.getRuntime().removeShutdownHook(exitHook);
      } catch (Exception e)
      {
        Trc.info(e, CLASS, "shutdown:971");
      }
      // Release the Transport.
      getTransport().shutdown();

      // Cleanup the provided ThreadPool.
      if (useWorkQueue())
        getThreadPool().cleanup();

      // INACTIVE is reached only once the transport and thread pool have been released.
      setState(INACTIVE);
    }
  }

  /**
   * Disable <code>ORB</code> operations. <p> If the <code>ORB</code> is running, it is shut down
   * first. <p> If the J2EE service <code>checkDestroy()</code> throws an exception, then this
   * method re-throws the exception.
   */
  synchronized public void destroy()
  {
    J2EEContainerPlugin j2eeContainerPlugin = getJ2EEContainerPlugin();
    try
    {
      // If using a J2EE application server, then disable ORB
      // operations according to J2EE ORB service interposition.
      if (j2eeContainerPlugin != null)
        j2eeContainerPlugin.checkDestroy(); // may throw NO_PERMISSION
    } catch (NO_PERMISSION ex)
    {
      Trc.ffdc(ex, CLASS, "destroy:1008");
      throw ex;
    }
    // If the ORB has done some work, then shut down first.
    int state = getState();
    if ((state == ACTIVE) || (state == INITIALIZED))
    {
      // The ORB shuts down and waits for completion, so destroy blocks until outstanding work has
      // finished.
      shutdown(true);
    }
    // If the ORB is servicing an invocation, then the
    // BAD_INV_ORDER system exception is thrown.
    if (servicing_an_invocation())
    {
      throw new BAD_INV_ORDER("ORB destroying while servicing a request",
                              MinorCodes.IN_INVOCATION_CONTEXT, CompletionStatus.COMPLETED_NO);
    }
    // DESTROYED is set even when the ORB never ran, as long as no invocation is in progress.
    setState(DESTROYED);
  }

  /**
   * Reports whether the <code>ORB</code> is in the middle of servicing an invocation.
   * 
   * @return always false.
   */
  private boolean servicing_an_invocation()
  {
    return false;
  }

} // ORB
