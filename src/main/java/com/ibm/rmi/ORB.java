/*
 * Abstract base of an ORB that extends the CORBA 2.3 ORB and leaves its GIOP client, transports,
 * CDR stream factories, settings and plugin lookups to subclasses. When the class is first loaded,
 * a static block installs default delegate and singleton class names as system properties. Each
 * instance builds one shared interop object during construction and derives partner-specific
 * variants from it on request.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.iiop.BufferPool;
import com.ibm.rmi.iiop.TransportInterface;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.iiop.TransportService;
import com.ibm.rmi.util.Interop;

import org.omg.PortableInterceptor.Interceptor;

/**
 * Abstract base of the IBM ORB. It declares accessors for the GIOP client,
 * transports, CDR streams, initialization settings and plugins.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB
{
    /**
     * The OMG javax.rmi.CORBA classes load their delegates from these system properties, and
     * org.omg.CORBA.ORB.init() (used by IDL Helpers) its singleton; unless the application names
     * its own, they are this ORB's.
     */
    static {
        // Each row pairs a system property name with the class name to install for it.
        String[][] delegates = { { "javax.rmi.CORBA.UtilClass", "com.ibm.rmi.javax.rmi.CORBA.Util" },
                { "javax.rmi.CORBA.PortableRemoteObjectClass", "com.ibm.rmi.javax.rmi.PortableRemoteObject" },
                { "javax.rmi.CORBA.StubClass", "com.ibm.rmi.javax.rmi.CORBA.StubDelegateImpl" },
                { "org.omg.CORBA.ORBSingletonClass", "com.ibm.rmi.corba.ORBSingleton" } };
        // A property is written only when getProperty returns null, so a value the application set
        // earlier, for example with -D on the command line, is kept.
        for (int i = 0; i < delegates.length; i++)
            if (System.getProperty(delegates[i][0]) == null)
                System.setProperty(delegates[i][0], delegates[i][1]);
    }

    /**
     * This initializer runs during superclass construction, before any subclass field initializers
     * or constructor body, so an override of initializeInteropObject cannot rely on subclass
     * instance fields yet.
     */
    protected final Interop interop = initializeInteropObject();

    public Interop getInterop(PartnerVersion partner) {
        // Each call asks the single shared interop object for a variant suited to the given
        // partner version.
        return interop.createPartnerSpecificInterop(partner);
    }

    /**
     * Called once per instance, from the interop field initializer; a null result makes every
     * later getInterop call throw NullPointerException.
     */
    protected abstract Interop initializeInteropObject();

    // initialization methods
    protected abstract ClientGIOP getClientGIOP();

    protected abstract TransportManager getTransportManager();

    protected abstract TransportService getTransportService();
    protected abstract TransportInterface getTransport();

    protected abstract void setTransportMode();

    // Method for PI to the Subcontract Registry
    public abstract com.ibm.CORBA.iiop.SubcontractRegistry
    getSubcontractRegistry();
    public abstract boolean
    registerServerSubcontract(String className,
                                   int id,
                                   int slot);

    ////////////////////////////////////////////////
    //
    // CDR creation services.
    //
    ////////////////////////////////////////////////

    protected abstract com.ibm.CORBA.iiop.CDRInputStream newInputStream();
    /**
     * These overloads and the output ones below are the ORB's factories for CDR streams, so each
     * subclass decides which concrete stream classes callers receive.
     */
    protected abstract com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data,
                                           int size);
    protected abstract com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data,
        int index, int size, int version);
    protected abstract com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] data,
        int size, boolean flip);
    protected abstract com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buffer,
        int index, boolean flip, int offset, int bufSize);

    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream();
    protected abstract com.ibm.CORBA.iiop.CDROutputStream newOutputStream(
        int bufSize, int frag);

    ////////////////////////////////////////////////
    //
    // Initialization information accessors and methods.
    //
    ////////////////////////////////////////////////

    protected abstract int getTransientServerId();
    protected abstract int getORBInitialPort();
    protected abstract String getORBInitialHost();
    protected abstract String getORBServerHost();

    protected abstract int getCharEncoding();
    protected abstract int getWCharEncoding();
    protected abstract int getWCharDefault();

    // Inquires
    protected abstract com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo();
    protected abstract com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx();
    protected abstract org.omg.CORBA.portable.ObjectImpl
        getCodeBaseServant(PartnerVersion partnerVersion);

    /**
     * This option controls at what size IIOP messages get fragmented into
     * individual chunks.
     */
    protected abstract int getFragmentSize();

    /**
     * Separate from getLargeDataBufferPool, so callers choose which pool a buffer comes from.
     */
    public abstract com.ibm.rmi.iiop.BufferPool getBufferPool();

    ///////////////////////////////////////////////////
    //
    // Access the plugins and interceptors.
    //
    ///////////////////////////////////////////////////

    public abstract com.ibm.CORBA.iiop.Plugin getPlugin(String id);
    public abstract com.ibm.CORBA.iiop.Plugin[] getPlugins(String id);
    public abstract com.ibm.CORBA.iiop.Plugin[] getPlugins();
    public abstract Interceptor[] getInterceptors();

    ///////////////////////////////////////////////////
    //
    // Miscellaneous functions.
    //
    ///////////////////////////////////////////////////

    public abstract BufferPool getLargeDataBufferPool();

    /**
     * Returns a new ObjectKey on every call with no caching, so two calls with equal arrays yield
     * distinct key objects.
     */
    public ObjectKey createObjectKey(byte[] key)
    {
        return new ObjectKey(key);
    }

    public abstract boolean useChannelFramework();
}
