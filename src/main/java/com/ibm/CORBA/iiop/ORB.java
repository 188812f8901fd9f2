/*
 * Extends the inherited IIOP ORB and makes its services reachable through this package's types.
 * Almost every instance method passes its arguments unchanged to the superclass method of the same
 * name, so the working logic lives in the superclass. Some methods are marked final, so subclasses
 * cannot replace them. The class keeps no state of its own and only reads the inherited fields
 * objectResolver, isRunningInApplet and hasOldConnectRemote. Static factory methods build the
 * concrete com.ibm.rmi classes for IORs, profiles, code-set data, CDR and IIOP streams, GIOP
 * messages, requests, responses and service contexts, and return them under this package's types.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.PluginRegistry;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.MethodNames;
import com.ibm.rmi.util.Utility;

import java.applet.Applet;
import java.io.IOException;
import java.net.URL;
import java.rmi.Remote;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Current;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.Interceptor;

/**
 * Because nearly every method here only calls super, a behaviour change usually belongs in the
 * superclass, or in an override in a subclass of this class where the method is not final.
 */
public class ORB extends com.ibm.rmi.iiop.ORB
{
    /**
     * Public compile-time constant naming a properties file; callers that reference it get the
     * string inlined at their own compile time.
     */
    public static final String orb_properties = "orb.properties";


    
    //
    // methods for Java Portable ORB API
    //

    
    public PluginRegistry pluginRegistry()
    {
        // Returns whatever registry the superclass holds, so plugins seen here and through
        // getPlugin below come from the same inherited source.
        return super.pluginRegistry();
    }
    
    
    
    
    //
    // Utility initialization methods
    //


    public final String getLocalHost()
    {
        // Final, so every subclass of this ORB reports the host the superclass computes.
        return super.getLocalHost();
    }


    protected ServiceContext getPartnerServiceCtx()
    {
        return super.getPartnerServiceCtx();
    }


    /**
     * The partner version passes through untouched; which IOR is chosen for a given partner is
     * decided entirely by the superclass.
     */
    protected IOR getServantIOR(PartnerVersion partner)
    {
        return super.getServantIOR(partner);
    }


    // -------------------------------------
    // methods to create CDR Streams -------
    // -------------------------------------

           

    /**
      * Create CDR InputStream for reading.
      */
    protected CDRInputStream newInputStream()
    {
        // Each newInputStream overload forwards its arguments in the same order to the matching
        // superclass overload, so overriding one overload here does not change the others.
        return super.newInputStream();
    }



    /**
      * Create CDR InputStream for reading.
      */
    protected CDRInputStream newInputStream(byte buffer[], int msglen)
    {    
        return super.newInputStream(buffer, msglen);
    }
    



    /**
      * Create CDR InputStream for reading.
      */
    protected CDRInputStream newInputStream(byte buffer[], int msglen,
                                            int offset, int new_limit)
    {    
        // offset and new_limit reach the superclass unchecked, so any check of them against msglen
        // happens there or in the stream itself.
        return super.newInputStream(buffer, msglen, offset, new_limit);
    }
    



    /**
      * Create CDR InputStream for reading.
      */
    protected CDRInputStream newInputStream(byte buffer[], int msglen,
                                            boolean flip)
    {    
        // The flip flag goes through as given; its effect on how bytes are read is set by the
        // superclass stream.
        return super.newInputStream(buffer, msglen, flip);
    }
    



    /**
      * Create CDR InputStream for reading.
      */
    protected CDRInputStream newInputStream(byte buffer[], int msglen,
                                           boolean flip, int offset, 
                                            int new_limit)
    {    
        return super.newInputStream(buffer, msglen, flip, offset, new_limit);
    }
    



    /**
      * Create CDROutputStream for writing.
      */
    protected CDROutputStream newOutputStream()
    {    
        return super.newOutputStream();
    }
    



    /**
      * Create CDROutputStream for writing with the given GIOP version.
      */
    protected CDROutputStream newOutputStream(byte major_version,
                                              byte minor_version)
    {
        // The two GIOP version bytes are not validated here before the superclass builds the
        // stream.
        return super.newOutputStream(major_version, minor_version);
    }
    



    /**
      * Create CDROutputStream for writing.
      */
    protected CDROutputStream newOutputStream(int header_size, int size)
    {
        return super.newOutputStream(header_size, size);
    }
    

    
    
    /**
      * Create CDROutputStream for marshalling with the default GIOP version.
      */
    protected IIOPOutputStream newOutputStream(Connection con)
    {
        // Unlike the plain overloads above, this one is tied to a Connection and returns the IIOP
        // stream type rather than the bare CDR type.
        return super.newOutputStream(con);
    }

                                               

    /**
      * Create CDROutputStream for marshalling with a specific GIOP version.
      */
    protected IIOPOutputStream newOutputStream(Connection con,
                                               byte           major_version,
                                               byte           minor_version)
    {
        // Same as the connection overload above, but the caller picks the GIOP major and minor
        // version instead of taking the default.
        return super.newOutputStream(con, major_version, minor_version);
    }

                                               


    public int getTransientServerId()
    {   
        return super.getTransientServerId();
    }



    /**
     * This and getORBInitialPort below are protected forwards that give the configured initial
     * host and port.
     */
    protected String getORBInitialHost()
    {
        return super.getORBInitialHost();
    }



    protected int getORBInitialPort()
    {    
        return super.getORBInitialPort();
    }



    public String getORBServerHost()
    {
        return super.getORBServerHost();
    }

    

    /**
     * This and getWCharEncoding below give the narrow and wide character encodings as ints, the
     * same type GIOPConnectionInfo uses for its code sets.
     */
    public int getCharEncoding()
    {
        return super.getCharEncoding();
    }

    

    public int getWCharEncoding()
    {
        return super.getWCharEncoding();
    }

                                                
    
                                                
    public int getWCharDefault()
    {
        return super.getWCharDefault();
    }

                                                
    
                                                
    protected int getFragmentSize()
    {
        return super.getFragmentSize();
    }

    

    /**
     * This and getLowWaterMark below only forward, so any rule that keeps the low mark under the
     * high mark is kept by the superclass, not here.
     */
    public int getHighWaterMark()
    {
        return super.getHighWaterMark();
    }
  

    
    public int getLowWaterMark()
    {
        return super.getLowWaterMark();
    }

                                                    
    
    /**
     * The original interceptor list is handed over as the same reference, not a copy.
     */
    protected void initializeInterceptors(List orig)
    {
        super.initializeInterceptors(orig);
    }

                                                        
    

    /**
     * This and getBootstrapPort and getInitialReferencesURL are final, so subclasses always see
     * the superclass bootstrap settings.
     */
    public final String getBootstrapHost()
    {
        return super.getBootstrapHost();
    }

                                                        
    

    public final int getBootstrapPort()
    {   
        return super.getBootstrapPort();
    }

                                                        
    

    protected final URL getInitialReferencesURL()
    {
        return super.getInitialReferencesURL();
    }

    

    protected ThreadPool getThreadPool()
    {
        return super.getThreadPool();
    }

                                                        
    
                                            
    /**
     * Final setter paired with the protected getThreadPool above; both go to the same inherited
     * storage.
     */
    public final void setThreadPool(ThreadPool pool)
    {
        super.setThreadPool(pool);
    }

                                                        
    
    
                                            
    public ReaderPool getReaderPool()
    {
        return super.getReaderPool();
    }

                                                        
    

    /**
     * Protected and final: only subclasses can swap the transport, and they cannot change how the
     * swap is done.
     */
    protected final void setTransport(Transport tsp)
    {
        super.setTransport(tsp);
    }

                                                        
    
    
    public short getAddressingDisposition()
    {
        return super.getAddressingDisposition();
    }
    
                                                    
    
                                            
    /**
     * Setter paired with getAddressingDisposition; whether the value is range-checked is left to
     * the superclass.
     */
    public void setAddressingDisposition(short addressing_disposition)
    {
        super.setAddressingDisposition(addressing_disposition);
    }

                                                            
    
    
    public final WLMPlugin getWLMPlugin()
    {
        return super.getWLMPlugin();
    }
    
                                                            
    

    /**
     * Reads the inherited objectResolver field directly instead of calling a superclass getter,
     * and is final, so the field is always what callers get.
     */
    public final ObjectResolver getObjectResolver()
    {
        return objectResolver;
    }
    
                                                            
    
    
    /**
     * The three register overloads differ only in how the object key is given: none, a UserKey, or
     * raw bytes; each goes to the matching superclass overload.
     */
    public void register(org.omg.CORBA.Object ref, Profile profile)
    {
        super.register(ref, profile);
    }

    public void register(org.omg.CORBA.Object ref, UserKey key, Profile profile)
    {
        super.register(ref, key, profile);
    }

    public void register(org.omg.CORBA.Object ref, byte[] key, Profile profile)
    {
        super.register(ref, key, profile);
    }

    /**
     * Takes only the reference, so it does not depend on which register overload was used to add
     * it.
     */
    public void unregister(org.omg.CORBA.Object ref)
    {
        super.unregister(ref);
    }
                                                                 
    
    
    protected int getBufferSize()
    {
        return super.getBufferSize();
    }
    
                                                                
    

    protected String getAppletHost()
    {
        return super.getAppletHost();
    }
    
                                                               
    

    protected URL getAppletCodeBase()
    {
        return super.getAppletCodeBase();
    }
    
                                                            
    
    
    protected boolean requestContextsAreCached()
    {
        return super.requestContextsAreCached();
    }
    
                                                            
    
    
    protected String[] getArguments()
    {
        return super.getArguments();
    }
    
                                                      
    
    
    /**
     * InvalidName raised by the superclass passes straight out to the caller.
     */
    public org.omg.CORBA.Object resolve_initial_references_remote(String orbid,
                                                                   String[] name)
        throws InvalidName
    {
        return super.resolve_initial_references_remote(orbid, name);
    }
    
                                                      
    
    
    public String[] list_initial_services_remote(String[] orbid)
    {
        return super.list_initial_services_remote(orbid);
    }
    
                                                      
    
    
    protected org.omg.CORBA.Object lookupLocalObject(Class intf,
                                                       Class helper_class,
	                                               IOR target_ior,
                                                       ObjectKey objectKey)
    {
        return super.lookupLocalObject(intf, helper_class, target_ior, objectKey);
    }

                                            
    
    
    /**
     * This and the enable and disable methods below form a final trio over the inherited
     * comm-trace switch.
     */
    protected final boolean CommTraceIsEnabled()
    {
        return super.CommTraceIsEnabled();
    }
  

    
    protected final void enableCommTrace()
    {
        super.enableCommTrace();
    }

    
    
    protected final void disableCommTrace()
    {
        super.disableCommTrace();
    }
    
                                                    
    
                                          
    public ORBForTransports getORBForTransports()
    {
        return super.getORBForTransports();
    }

    /**
     * Calls the inherited useCFW under a public name; the call is virtual, so a subclass that
     * overrides useCFW also changes this result.
     */
    public boolean useChannelFramework()
    {
        return useCFW();
    }

                                                            
    

    /**
     * Forwards the key lookup; the returned IOR, or the lack of one, is whatever the superclass
     * locate produces.
     */
    public IOR locate(ObjectKey objectKey)
    { 
     return super.locate(objectKey);    
     }

            
    //
    // request processing methods
    //


    public ServerResponse process(ServerRequest requestObj)
    { 
     // Hands the whole server request to the superclass and returns its response object unchanged.
     return super.process(requestObj);
    }




    public ThreadGroup threadGroup()
    {
     return super.threadGroup();
    }




    public InterceptorManager getInterceptorManager()
    { 
     return super.getInterceptorManager();
    }




    public int getLargeDataBufferSize()
    {
        return super.getLargeDataBufferSize();
    }




    public final int getListenerPort()
    {
        return super.getListenerPort();
    }




    public int getLocateRequestTimeout()
    {
        return super.getLocateRequestTimeout();
    }




    protected CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return super.getCodeSetComponentInfo();
    }




    protected TransportManager getTransportManager()
    {
        return super.getTransportManager();
    }




    //
    // Initialization Utility methods


    protected void set_parameters(String[] args, Properties props)
    {
        // This overload takes command-line arguments, and the Applet overload below takes an
        // applet; both add the given Properties and forward.
        super.set_parameters(args, props);
    }

                          

    protected void set_parameters(Applet app, Properties props)
    {
        super.set_parameters(app, props);
    }
      
                          
            

    public ClientGIOP getClientGIOP()
    {
        return super.getClientGIOP();
    }

    
        
    public SubcontractRegistry getSubcontractRegistry()
    {
	return super.getSubcontractRegistry();
    }
        
    
    /**
     * The boolean result comes straight from the superclass registration.
     */
    public boolean registerServerSubcontract(String className, 
                                             int id,  
                                             int slot)
    {
        return super.registerServerSubcontract(className,
                                                id,
                                                slot);
    }

                          
            

	//
	// CONFIGURABLE TUNABLES
	//


    public int getFragmentTimeout()
    {
        // Fragment, connect and locate-request settings below are read-only forwards of inherited
        // tunables.
        return super.getFragmentTimeout();
    }
	  
	  
	  
    public int getConnectTimeout()
    {
        return super.getConnectTimeout();
    }
	  
	  
	
    public boolean getLocateRequest()
    { 
        return super.getLocateRequest();
    }
	
	
	
	//
	// OTHER
	//

	
	
    public short getPartnerExtended()
    {
        return super.getPartnerExtended();
    }
	
	
	    
	/**
	 * Paired with getPartnerExtended above; both come from the superclass, not from a connection
	 * object.
	 */
	public int getPartnerVersion()
	{
            return super.getPartnerVersion();
	}


    /**
     * Static, so it does not depend on any ORB instance or its configuration.
     */
    public static byte getMaximumCustomMarshalStreamFormatVersion()
    {
        // Returns the fixed value 2 as a byte, the same type GIOPConnectionInfo uses for
        // getStreamFormatVersion.
        return 2;
    }




    /**
     * The retry count and retry delay below are forwarded separately, so reading both gives two
     * separate superclass calls.
     */
    public int getRequestRetriesCount()
    { 
        return super.getRequestRetriesCount();
    }




    public int getRequestRetriesDelay()
    { 
        return super.getRequestRetriesDelay();
    }




    public int getRequestTimeout()
    { 
        return super.getRequestTimeout();
    }




    public int getSocketQueueDepth()
    { 
        return super.getSocketQueueDepth();
    }




    /**
     * Keyed by repository id; pairs with setTypeCode below, which stores under the same kind of
     * key.
     */
    public TypeCodeImpl getTypeCode(String id)
    { 
        return super.getTypeCode(id);
    }




    public void internalConnect(org.omg.CORBA.Object obj)
    { 
         super.internalConnect(obj);
    }




    /**
     * IORToObject and objectToIOR below convert in opposite directions, each through the
     * superclass.
     */
    public org.omg.CORBA.Object IORToObject(IOR ior)
    {
        return super.IORToObject(ior);
    }




    public boolean noLocalInterceptors()
    { 
        return super.noLocalInterceptors();
    }




    public IOR objectToIOR(org.omg.CORBA.Object obj)
    { 
        return super.objectToIOR(obj);
    }




    public void setTypeCode(String id, TypeCodeImpl tc)
    { 
        super.setTypeCode(id, tc);
    }




    public IOR createIOR()
    { 
        // Builds a new com.ibm.rmi.IOR bound to this ORB on every call; nothing is cached.
        return new com.ibm.rmi.IOR(this);
    }




    public IOR createIOR(String typeID) throws SystemException
    { 
        return new com.ibm.rmi.IOR(this, typeID);
    }




    public IOR createIOR(String typeID, Profile profile,
            		    int serverid, UserKey key)
        throws SystemException
    { 
        // Looks up the server subcontract registered for serverid and has it turn the user key
        // into a system ObjectKey, so an unregistered serverid fails here before any IOR is built.
        ObjectKey objectKey = 
            getSubcontractRegistry().getServerSubcontract(serverid).constructSystemKey(key);

        // The new key then goes through the ObjectKey overload below, so overriding that overload
        // also changes this one.
        return createIOR(typeID, profile, objectKey);
    }




    public IOR createIOR(String typeID, Profile profile,
                 ObjectKey objectKey) throws SystemException
    { 
         // The profile is cast to com.ibm.rmi.Profile, so any other Profile implementation throws
         // ClassCastException; the last constructor argument is passed as null.
         return new com.ibm.rmi.IOR(this, typeID, (com.ibm.rmi.Profile)profile, objectKey, null);
    }


    

    public IOR createIOR(String typeID, String host, 
                         int port, ObjectKey objectKey) throws SystemException
    { 
        // Builds the IOR from host and port directly, with no Profile object.
        return new com.ibm.rmi.IOR(this, typeID, host, port, objectKey);
    }




    public static ConnectionTable createConnectionTable(ORB orb, Transport transport)
    { 
        // Returns a new table for each call; separate calls do not share connections through this
        // method.
        return new ConnectionTableImpl(orb, transport);
    }




    public static IOR createIOR(ORB orb)
    { 
        // Calls the instance method on the ORB given, so a subclass that overrides createIOR()
        // decides the result; a null orb throws NullPointerException.
        return orb.createIOR();
    }




    public static IOR createIOR(ORB orb, String typeID)
        throws SystemException               
    { 
        return orb.createIOR(typeID);
    }




    public static IOR createIOR(ORB orb, String typeID, Profile profile)
        throws SystemException
   { 
      // Unlike its neighbours, this overload builds the IOR itself and skips the instance
      // createIOR methods, so overrides of those do not apply.
      return new com.ibm.rmi.IOR(orb, typeID, (com.ibm.rmi.Profile)profile);
   }





    public static IOR createIOR(ORB orb, String typeID, Profile profile, byte[] key)
        throws SystemException
   { 
      // Wraps the raw bytes in a new ObjectKey and takes the ObjectKey overload below, which ends
      // at orb.createIOR(typeID, profile, objectKey).
      return createIOR(orb, typeID, profile, new ObjectKey(key));
   }




    public static IOR createIOR(ORB orb,
                            String typeID,
                            Profile profile,
                            int serverid,
            		    UserKey key)
        throws SystemException
   { 
      // Goes through the instance method, so the subcontract lookup for serverid shown above
      // applies here too.
      return orb.createIOR(typeID, profile, serverid, key);
   }




    public static IOR createIOR(ORB orb, String typeID, Profile profile,
                    ObjectKey objectKey)
        throws SystemException
   {
       return orb.createIOR(typeID,profile,objectKey);
   }




    public static IOR createIOR(ORB orb, 
                                    String typeID, 
                                    String host, 
                                    int port, 
                                    byte[] key)
        throws SystemException
   { 
        // Wraps the key bytes and continues through the host/port ObjectKey overload, which then
        // calls orb.createIOR on the instance.
        return createIOR(orb, typeID, host, port, new ObjectKey(key));
   }




    public static IOR createIOR(ORB orb, 
                                   String typeID, 
                                   String host, 
                                   int port,
                                   ObjectKey objectKey)
        throws SystemException
   {
        return orb.createIOR(typeID,host,port,objectKey);
   }




    public static IOR createIOR(ORB orb, 
                                    String typeID, 
                                    String host, 
                                    int port, 
                                    byte[] key,
                                    Object delegate)
        throws SystemException               
   { 
        // Wraps the key bytes, then goes through the delegate overload below, which builds the IOR
        // directly.
        return createIOR(orb, typeID, host, port, new ObjectKey(key), delegate);
   }




    public static IOR createIOR(ORB orb, 
                                   String typeID, 
                                   String host, 
                                   int port,
                                   ObjectKey objectKey,
                                   Object delegate)
        throws SystemException               
   { 
        // Builds directly with the delegate object; no instance createIOR is involved, so ORB
        // overrides are skipped.
        return new com.ibm.rmi.IOR(orb,typeID,host,port,objectKey,delegate);
   }




    public static IOR createBootstrapIOR(ORB orb, String host, 
                                         int port, byte[] key)
        throws SystemException
   { 
        // Same byte-wrapping step as the other byte[] overloads, ending in the ObjectKey bootstrap
        // variant.
        return createBootstrapIOR(orb, host, port, new ObjectKey(key));
   }




    public static IOR createBootstrapIOR(ORB orb, String host, 
                                         int port, ObjectKey objectKey)
        throws SystemException
   { 
        // The bootstrap constructor takes no type id, unlike every createIOR variant.
        return new com.ibm.rmi.IOR(orb, host, port, objectKey);
   }




    public static Profile createProfile(ORB orb,
                                        String host, 
					int    port)
    { 
       // The fourth constructor argument is always null from this factory.
       return new com.ibm.rmi.Profile(orb, host, port, null);
    }




    public static Profile createProfile(Profile profile)
    { 
       // Relies on clone returning a Profile; a clone of another type would throw
       // ClassCastException on the cast.
       return (Profile)profile.clone();
    }




    public static Profile.TaggedComponent createTaggedComponent()
    { 
       return new com.ibm.rmi.Profile.TaggedComponent();
    }




    public static Profile.TaggedComponent createTaggedComponent(int type, byte data[])
    { 
        return new com.ibm.rmi.Profile.TaggedComponent(type, data);
    }




    public static CodeSetComponentInfo createCodeSetComponentInfo()
    { 
       return new com.ibm.rmi.CodeSetComponentInfo();
    }




    public static CodeSetComponentInfo createCodeSetComponentInfo(int charcs, int wcharcs)
    { 
       // This takes the char and wide-char code sets together, matching the getCharCodeSet and
       // getWCharCodeSet pair on a GIOP connection.
       return new com.ibm.rmi.CodeSetComponentInfo(charcs, wcharcs);
    }




    public static CodeSetComponentInfo.CodeSetComponent createCodeSetComponent(int cs, int conv[])
    { 
       // cs is the native code set and conv the array of conversion code sets, passed to the
       // constructor unchanged.
       return new com.ibm.rmi.CodeSetComponentInfo.CodeSetComponent(cs, conv);
    }




    public static CodeSetComponentInfo.CodeSetContext createCodeSetContext()
    { 
       return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
    }




    public static CodeSetComponentInfo.CodeSetContext createCodeSetContext(int charcs, int wcharcs)
    { 
       return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext(charcs, wcharcs);
    }




    public static CDRInputStream createCDRInputStream()
    {
        return new com.ibm.rmi.iiop.CDRInputStream();
    }




    public static CDRInputStream createCDRInputStream(ORB orb, byte buffer[], int bufSize)
    {
        return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, bufSize);
    }




    public static CDRInputStream createCDRInputStream(ORB orb, byte buffer[], int bufSize,
                                            Connection cnx)
    {
        return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, bufSize, cnx);
    }




    public static CDRInputStream createCDRInputStream(ORB orb,
                                           byte buffer[], int bufSize, boolean dataLittleEndian)
    {
        // dataLittleEndian fixes the byte order up front, whereas the overloads without it leave
        // the choice to the stream.
        return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, bufSize, dataLittleEndian);
    }




    public static CDRInputStream createCDRInputStream(ORB orb,
                                           byte buffer[], int bufSize, boolean dataLittleEndian,
                                            int byteOrderPos,  int firstCharPos)
    {
        // byteOrderPos and firstCharPos are positions inside buffer, passed through without
        // checking them against bufSize.
        return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, bufSize, dataLittleEndian, 
							byteOrderPos, firstCharPos);
    }




    public static CDRInputStream createCDRInputStream(ORB orb, byte buffer[], int bufSize,
                                            int byteOrderPos,  int firstCharPos)
    {
        return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, bufSize, byteOrderPos, firstCharPos);
    }




    public static CDRInputStream createCDRInputStream(CDRInputStream parent)
    {
        // The parent must be a com.ibm.rmi.iiop.CDRInputStream; any other CDRInputStream throws
        // ClassCastException at the cast.
        return new com.ibm.rmi.iiop.CDRInputStream((com.ibm.rmi.iiop.CDRInputStream)parent);
    }




    public static CDROutputStream createCDROutputStream()
    {    
        return new com.ibm.rmi.iiop.CDROutputStream();
    }




    public static CDROutputStream createCDROutputStream(ORB orb)
    {    
        return new com.ibm.rmi.iiop.CDROutputStream(orb);
    }




    public static CDROutputStream createCDROutputStream(ORB orb, boolean headerBigEndian)
    {    
        // headerBigEndian selects the header byte order; the other overloads leave it to the
        // constructor default.
        return new com.ibm.rmi.iiop.CDROutputStream(orb, headerBigEndian);
    }




    public static CDROutputStream createCDROutputStream(ORB orb, boolean headerBigEndian, int increment)
    {    
        return new com.ibm.rmi.iiop.CDROutputStream(orb, headerBigEndian, increment);
    }




    public static CDROutputStream createCDROutputStream(ORB orb, int messageOffset, int messageType)
    {    
        // messageOffset and messageType pass straight to the constructor, with no check of the
        // type value here.
        return new com.ibm.rmi.iiop.CDROutputStream(orb, messageOffset, messageType);
    }




    public static IIOPInputStream createIIOPInputStream()
    {
        return new com.ibm.rmi.iiop.IIOPInputStream();
    }




    public static IIOPInputStream createIIOPInputStream(ORB orb, Connection cnx)
    {
        return new com.ibm.rmi.iiop.IIOPInputStream(orb, cnx);
    }




    public static IIOPInputStream createIIOPInputStream(ORB orb,
                                             byte buffer[], int bufSize, boolean returnLittleEndian,
                                             Message message)
    {
        // The message must be a com.ibm.rmi.iiop.Message or the cast throws ClassCastException.
        return new com.ibm.rmi.iiop.IIOPInputStream(orb, buffer, bufSize,
                                 returnLittleEndian, (com.ibm.rmi.iiop.Message)message);
    }



 

    public static IIOPInputStream createIIOPInputStream(Connection conn,
                                             byte buffer[], Message msg, int start)
        throws IOException
    {
        // Can throw IOException, unlike the other stream factories, because the stream is built
        // from a live Connection starting at start.
        return new com.ibm.rmi.iiop.IIOPInputStream(conn, buffer, (com.ibm.rmi.iiop.Message)msg, start);
    }




    public static IIOPOutputStream createIIOPOutputStream(ORB orb, Connection conn)
    {
        return new com.ibm.rmi.iiop.IIOPOutputStream(orb, conn);
    }



 

    public static IIOPOutputStream createIIOPOutputStream(ORB orb, Connection conn,
                                              byte major, byte minor)
    {
        return new com.ibm.rmi.iiop.IIOPOutputStream(orb, conn, major, minor);
    }




    public static IIOPOutputStream createIIOPOutputStream(IIOPInputStream in)
    {
        // Builds an output stream from an existing input stream; the argument must be the
        // com.ibm.rmi.iiop implementation or the cast fails.
        return new com.ibm.rmi.iiop.IIOPOutputStream((com.ibm.rmi.iiop.IIOPInputStream)in);
    }




    public static Message createMessage(byte major, byte minor)
    {
        return new com.ibm.rmi.iiop.Message(major, minor);
    }




    public static Message createMessage(byte msg[], int bufsize)
        throws SystemException, IOException
    {
        com.ibm.rmi.iiop.Message message = null;

        try
        {
            // Parsing is done by the static factory of the concrete Message class.
            message = com.ibm.rmi.iiop.Message.createMessage(msg, bufsize);
        }
        catch (GIOPVersionException ex)
        {
        }

        // On GIOPVersionException the exception is swallowed and null comes back, so callers must
        // check for null, while other SystemException and IOException failures still propagate.
        return message;
    }




    public static ClientRequest createClientRequest(ORB orb, 
                                                    String methodName, boolean isOneway, boolean useChannelFramework,
                                                    org.omg.CORBA.Object target, ClientDelegate delegate)
        throws SystemException, IOException
    {
        // The useChannelFramework flag is taken from the caller, not read from
        // orb.useChannelFramework().
        return new ClientRequestImpl(orb, methodName, isOneway, useChannelFramework, target, delegate);
    }




    public static ClientResponse createClientResponse(ORB orb, byte in[], int offset, boolean large)
        throws IOException
    {
        // offset marks where the reply starts inside in; large is passed through to the response
        // constructor.
        return new ClientResponseImpl(orb, in, offset, large);
    }




    public static ServerRequest createServerRequest(String methodName, boolean isOneWay)
    {
        // Builds a bare request object from only the method name and the one-way flag.
        return new ServerRequestImpl(methodName, 
							     isOneWay); 
    }

 


    public static ServiceContext createServiceContext()
    {
        return new com.ibm.rmi.ServiceContext();
    }
    
 




    public static ServiceContext createServiceContext(int id, byte data[])
    {
        // id and data are stored as given; the byte array is passed on as the same reference.
        return new com.ibm.rmi.ServiceContext(id, data);
    }
    
 




	//
	// CURRENT
	//


	
    /**
      * Return the CORBA PortableInterceptor Current
      * of the appropriate interceptor type.
      */
  
    public Current get_current(String currentName)
    {
        // The string selects which registered current to return; registerCurrentCreator below adds
        // entries under the same kind of name.
        return super.get_current(currentName);
    }




    /**
      * Register a new current type.
      */

    protected void registerCurrentCreator(String currentName, CurrentCreator creator)
    {
        super.registerCurrentCreator(currentName, creator);
    }




    public String getProperty(String val)
    {
        return super.getProperty(val);
    }




    
    
    public boolean setProperty(String key, String value) 
    {   
        // The boolean result comes from the superclass setProperty, unchanged.
        return super.setProperty(key, value);
    }




    protected Properties readProperties(PropertyManager awareMgr,
                                        String[]        knownNames,
                                        String[]        urlNames)
    {
        // Passes the manager and both name arrays unchanged; how known names and URL names are
        // merged is decided in the superclass.
        return super.readProperties(awareMgr, knownNames, urlNames);
    }




    public int getServerId()
    {
        return super.getServerId();
    }
 



   
    public String getORBId()
    {
        return super.getORBId();
    }
 

                        


    //
    // Initial naming methods from Java Portable ORB API (resolve_initial_references, etc.)
    //

    

    

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) 
        throws InvalidName
    {
        // InvalidName from the superclass propagates unchanged to the caller.
        super.register_initial_reference(id, obj);
    }




    protected void publishINSService(String name, org.omg.CORBA.Object init)
    {
        super.publishINSService(name, init);
    }
    


    
    public String[] list_initial_services() 
    {
        return super.list_initial_services();
    }




    public org.omg.CORBA.Object resolve_initial_references(String name) 
        throws InvalidName 
    {
        return super.resolve_initial_references(name);
    }




    //
    // CORBALOC methods
    //

    
    public static ObjectURL createObjectURL(String url)
    { 
        // Calls the static factory on com.ibm.rmi.corba.ORB, a different class from the direct
        // superclass, so no ORB instance is needed to parse the URL.
        return com.ibm.rmi.corba.ORB.createObjectURL(url);
    }

 

    

    public org.omg.CORBA.Object objectURLToObject(ObjectURL objURL)
    { 
        return super.objectURLToObject(objURL);
    }




    //
    // applets support
    //




    public boolean isRunningInApplet()
    {
        // Reads the inherited flag directly rather than through a superclass method.
        return isRunningInApplet;
    }




    
    public Profile getTransportProfile()
    {
        // Returns the inherited server IIOP profile under a transport-neutral name.
        return super.getServerIIOPProfile();
    }




	//
	// INS bootstrap server startup handlers
	//




    public void createListener(int port)
    {
        super.createListener(port);
    }




    public void    createBootstrapServer(Properties initialProperties)
    {
        // This overload takes no port, so which port is used is left to the superclass.
        super.createBootstrapServer(initialProperties);
    }




    public void    createBootstrapServer(int port, Properties initialProperties)
    {
        super.createBootstrapServer(port, initialProperties);
    }




    public PMIPlugin getPMIServer()
    {
        return super.getPMIServer();
    }



    //
    // PORTABLE INTERCEPTOR METHODS
    //  (defined in the PortableInterceptor API)
    //




    public Plugin getPlugin(String id)
    {
        return super.getPlugin(id);
    }




    public Plugin[] getPlugins(String str)
    {
        // Filters by the given string; the no-argument overload below returns all plugins.
        return super.getPlugins(str);
    }




    public Plugin[] getPlugins()
    {
        return super.getPlugins();
    }




    public Interceptor[] getInterceptors()
    {
        return super.getInterceptors();
    }




    public Policy create_policy(int type, Any val)
        throws PolicyError
    {
        // PolicyError from the superclass propagates to the caller.
        return super.create_policy(type, val);
    }




	//
	// DEPRECATED OR FINAL METHODS
	//


    public static final short bytesToShort(byte data[], int index)
    {
        // These static converters read or write a number at index in data using Utility; byte
        // order and bounds handling are Utility's.
        return Utility.bytesToShort(data, index);
    }
  
 
    public static final void intToBytes(int value, byte data[], 
                                       int index)
   {
       Utility.intToBytes(value, data, index);
   }

 
    public static final void shortToBytes(short value, byte data[], 
                                         int index)
    {
        Utility.shortToBytes(value, data, index);
    }

 
 

   public static final int bytesToInt (byte data[], int index)
   {
       return Utility.bytesToInt(data, index);
   }

 


   public static final boolean isSpecialMethod(String methodName)
   {
       // Forwards the name test to SpecialMethod without using any ORB state.
       return SpecialMethod.isSpecialMethod(methodName);
   }




   public static IDLMapper createIDLMapper(Class remoteInterface)
   {
       // Builds a mapper for the given remote interface through MethodNames.
       return MethodNames.createMapper(remoteInterface);
   }




   public Object connectRemote(Remote remote, 
                               ClassLoader loader, 
                               Class remoteType, 
                               boolean is_custom)
   {
       // Returns null unless the inherited hasOldConnectRemote flag is set and no class loader is
       // given; remoteType is never used.
       if (!hasOldConnectRemote || loader != null)
       {
           return null;
       }

       // fall back to the two-argument connectRemote
       return connectRemote(remote, is_custom);
   }




   protected Interop initializeInteropObject()
   {
        // Each call builds a new Interop bound to this ORB.
        return new Interop(this);
   }




   public ObjectKey createObjectKey(byte[] objectId)
   {
        return super.createObjectKey(objectId);        
   }

 

          
}  // class ORB
