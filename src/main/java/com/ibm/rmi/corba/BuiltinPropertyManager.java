package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DefaultPropertyManager;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Property manager holding all the properties used internally by Java IDL.
 */
public class BuiltinPropertyManager extends DefaultPropertyManager {
  /**
   * Names listed here are the ones passed to readProperties when the manager is built.
   */
  private static final String JavaIDLPropertyNames[] = { 
    "com.ibm.CORBA.BootstrapHost", 
    "com.ibm.CORBA.BootstrapPort", 
    "com.ibm.CORBA.InitialReferencesURL", 
    "com.ibm.CORBA.ListenerPort", 
    "com.ibm.CORBA.LocalHost", 
    "org.omg.CORBA.ORBInitialHost", 
    "org.omg.CORBA.ORBInitialPort",
    "org.omg.CORBA.ORBInitialServices",
    "com.sun.CORBA.ORBServerPort",
    "com.sun.CORBA.ORBServerHost",
    "com.ibm.CORBA.TransportMode", 
    "com.ibm.CORBA.AcceptTimeout", 
    "com.ibm.CORBA.ConnectTimeout", 
    "com.ibm.CORBA.Debug", 
    "com.ibm.CORBA.Debug.Output",
    "com.ibm.CORBA.CommTrace", 
    "com.ibm.CORBA.CommTraceSplit", 
    "com.ibm.CORBA.HidePropertyValues",
    "com.ibm.CORBA.RasManager",
    "com.ibm.CORBA.ORBCharEncoding",
    "com.ibm.CORBA.ORBWCharDefault", 
    "com.ibm.CORBA.BufferSize", 
    "com.ibm.CORBA.SendingContextRunTimeSupported", 
    "com.ibm.CORBA.FragmentSize", 
    "com.ibm.CORBA.LargeDataBufferSize", 
    "com.ibm.CORBA.requestRetriesCount",    
    "com.ibm.CORBA.requestRetriesDelay",
    "com.ibm.CORBA.RequestTimeout",
    "com.ibm.CORBA.LocateRequestTimeout",
    "com.ibm.CORBA.FragmentTimeout",
    "com.ibm.CORBA.GIOPAddressingDisposition",
    "com.ibm.CORBA.enableClientCallbacks",      
    "com.ibm.CORBA.enableLocateRequest",
    "com.ibm.CORBA.MaxBufferPoolSize",
    "com.ibm.CORBA.MaxGIOPMinor",
    "com.ibm.CORBA.MaxLargeDataBufferPoolSize", 
    "com.ibm.CORBA.ConnectionMultiplicity", 
    "com.ibm.CORBA.MaxOpenConnections",
    "com.ibm.CORBA.MinOpenConnections",
    "com.ibm.CORBA.NoLocalInterceptors",
    "com.ibm.CORBA.ShortExceptionDetails", 
    "com.ibm.CORBA.ServerSocketQueueDepth",
    "com.ibm.CORBA.DynamicStubs",
    "com.ibm.CORBA.SendConnectionContexts",
    "com.ibm.CORBA.SINOClient",
    "com.ibm.CORBA.ThreadPool.MinimumSize", 
    "com.ibm.CORBA.ThreadPool.MaximumSize", 
    "com.ibm.CORBA.ThreadPool.InactivityTimeout", 
    "com.ibm.CORBA.ThreadPool.IsGrowable", 
    "com.ibm.CORBA.AllowUserInterrupt",
    "com.ibm.CORBA.UseAlternativeRepIDEncoding",
    "com.ibm.CORBA.AlwaysUseOMG4796",
    "com.ibm.CORBA.DisableOMG3681",
    "com.ibm.CORBA.UseOMG4591",
    "com.ibm.CORBA.UseOMG5689",
    "com.ibm.CORBA.sendCodeSetContext",
    "org.omg.CORBA.ORBId",
    "org.omg.CORBA.ORBListenEndpoints",
    "org.omg.CORBA.ORBNoProprietaryActivation",
    "org.omg.CORBA.ORBServerId",
    "com.ibm.CORBA.ServerId"
  };

  
  /**
   * This name also appears in the main list.
   */
  private static final String JavaIDLURLPropertyNames[] = { 
    "com.ibm.CORBA.InitialReferencesURL" 
  };

  /**
   * Constructor for the manager.   
   * @param orb an instance of the ORB.
   */
  BuiltinPropertyManager(final com.ibm.rmi.corba.ORB orb) {
    //Read the ORB properties and install them as the initial properties
    setInitialProperties((Properties) AccessController.doPrivileged( new PrivilegedAction() {
        public Object run() {
          // Runs inside doPrivileged, so reading properties uses this code's permissions rather
          // than those of every caller on the stack. The manager is passed in so the reader can
          // trace through it.
          return orb.readProperties( BuiltinPropertyManager.this, getPropertyNames(),
              getAppletURLPropertyNames());
        }
               
      } ));
  } // constructor
      
  public String[] getPropertyNames() {
    return JavaIDLPropertyNames;
  }
      
  @Override
  public String[] getAppletURLPropertyNames() {
    return JavaIDLURLPropertyNames;
  }

  /**
   * Access to the Properties object for the ORB.
   */
  Properties getProperties() {
    // Returns the manager's own object, so changes by callers affect the ORB's settings.
    return props;
  }
  
  /**
   * Field initializers run only after the superclass constructor, so the null checks below cover
   * tracing reached during it. Names are matched exactly with contains.
   */
  private List hiddenProperties = new ArrayList();
  
  /**
   * Method to allow other components to change the default behaviour wrt
   * whether property values should be displayed in trace.
   * Users changing this should be aware of the potential security risks.
   * @param propName Property to hide
   */
  final void addHiddenProperty( final String propName ) {
    // Adding the same name twice has no further effect on masking.
    hiddenProperties.add( propName );
  }
  
  /**
   * This method traces a property with its requested and active values.
   * @param propertyName
   * @param requestedValue
   * @param activeValue
   * @param source
   * @param traceInfo
   */
  final void traceProperty(String propertyName, 
      String requestedValue, 
      String activeValue,
      String source,
      String traceInfo ) {
    traceProperty(propertyName, requestedValue, activeValue, source, traceInfo, null);
  }//traceProperty

  /**
   * Traces a property whose active value is the default value.
   * @param propertyName
   * @param activeValue
   * @param traceInfo
   */
  final void traceProperty(String propertyName,
       String activeValue,
       String traceInfo) {
    // No requested value or source is passed, and the reason is fixed to "default value".
    traceProperty(propertyName, null, activeValue, null, traceInfo, "default value");
  }//traceProperty
  
  /**
   * Create a trace message from records about the property
   * @param propertyName
   * @param activeValue The value of the property
   * @param sourceOfProperty Where the property came from, from getSource()?
   * @param comment A comment regarding the value, i.e. it got set to default for some reason
   */
  final void traceProperty(String propertyName,
      String activeValue,
      String sourceOfProperty,
      String comment) {
    traceProperty(propertyName, null, activeValue, sourceOfProperty, comment, null);
  }//traceProperty

  /**
   * Trace a non-error property.
   * Checks ORBRas.isTrcLogging on behalf of the caller before tracing.
   * @param propertyName
   * @param requestedValue
   * @param activeValue
   * @param sourceOfProperty
   * @param comment
   * @param reason
   */
  final void traceProperty(String propertyName, String requestedValue, String activeValue, String sourceOfProperty, String comment, String reason) {
    
    // Non-error traces are skipped entirely unless trc logging is on, so callers need no check of
    // their own.
    if(ORBRas.isTrcLogging) doTraceProperty(propertyName, requestedValue, activeValue, sourceOfProperty, comment, reason, false);
  }
  
  /**
   * Trace an error property.  Always traces. Prints out from the property manager.
   * @param propertyName
   * @param requestedValue
   * @param activeValue
   * @param sourceOfProperty
   * @param comment
   * @param reason
   */
  final void tracePropertyError(String propertyName, String requestedValue, String activeValue, String sourceOfProperty, String comment, String reason) {
    doTraceProperty(propertyName, requestedValue, activeValue, sourceOfProperty, comment, reason, true);
  }
  
  /**
   * The start of the handling for tracing of custom properties
   * @param propertyName
   * @param requestedValue
   * @param activeValue
   * @param sourceOfProperty
   * @param comment
   * @param reason
   * @param error
   */
  private void doTraceProperty(String propertyName, String requestedValue, String activeValue, String sourceOfProperty, String comment, String reason, boolean error) {
    // Assertions are checked only when enabled. activeValue must still be non-null, because equals
    // is called on it below for a hidden property with a requested value.
    assert propertyName!=null;
    assert activeValue!=null;

    //If the property should be hidden then process now
    //If there is a requested value it should always be protected
    if(hiddenProperties!=null && hiddenProperties.contains(propertyName)) {
      // Masking happens before formatting, so neither the info path nor the error path prints a
      // hidden value. The "equal/differ" suffix shows whether the request took effect without
      // revealing it.
      if(requestedValue==null) {
        //Just set the active value
        activeValue = "******";
      }
      else {
        //There is a requested value too
        if(activeValue.equals(requestedValue)) {
          //Both values the same so just set both
          activeValue = "****** (values are equal)";
          requestedValue = "******";
        } //values are the same
        else  {
          //Values different so protect both but show user
          activeValue = "****** (values differ)";
          requestedValue = "******";
        } //values aren't the same
      } //there is a requested value
    } //hidden property
    
    // Errors are always emitted. Other traces need Trc enabled as well as the isTrcLogging check
    // in the caller.
    if(error || Trc.enabled()){
      String requestedS = "";
      String activeS = "";
      String commentS = "";
      String sourceS = "";
      
      if(requestedValue!=null) requestedS = "Requested value='"+requestedValue+"', ";
      activeS = "Active value='"+activeValue+"'"; //we assert above that isn't null
      if(reason!=null) commentS = " (" + reason + ")";
      if(sourceOfProperty!=null) sourceS = ", Source: " + sourceOfProperty;
      
      if(error){
        // Errors go to ffdc as one prebuilt string, while info passes its pieces separately.
        Trc.ffdc("ERROR: "+ propertyName + ": " + requestedS + activeS + commentS + sourceS,"ORB","Property");
      }else{
        Trc.info(propertyName,": ",requestedS,activeS,commentS,sourceS,"ORB","Property");
      }
    }
  }//doTraceProperty
  
  /**
   * Trace the complete set of ORB properties with their sources
   */
  void traceProperties(SourcedProperties props){    
    StringBuffer sb = new StringBuffer();
    sb.append("{");
      for( Iterator entries = props.entrySet().iterator(); entries.hasNext(); ) {
    
    Map.Entry element = (Map.Entry) entries.next();
    
    String property = (String)element.getKey();
    //information which we want to omit incase its private
    
    if(hiddenProperties!=null && hiddenProperties.contains(property))
    {
      // Only the value is masked. The name and its source are still written out.
      sb.append(property+"="+"************");
    }
    else{
      sb.append(property+"="+element.getValue());
    }
    
    sb.append(" - Source: "+ props.getSource(property)) ;
    
    if( entries.hasNext() ) {
      // A separator is written only between entries, so the output has no trailing comma.
      sb.append( ",\n" );
    } else {
      break;
    }
    
  }
  sb.append("}");
  
  ORBRas.orbTrcLogger.trace(4100, this, "traceProperties:402", sb.toString());
  }


  static void setSourcedProperty (Properties props, String key, String value, String source) {
    // A plain Properties object keeps the value but drops the source.
    if (props instanceof SourcedProperties)
      ((SourcedProperties)props).setProperty(key, value, source);
    else { 
      props.setProperty(key, value);
    }
  }
  
  static String getLatestSource (Properties props) {
    // Plain Properties carry no source, so a fixed marker is returned instead.
    if (props instanceof SourcedProperties)
      return ((SourcedProperties)props).getLatestSource();
    else
      return "[unknown]";
  }
  
  /**
   * Each manager has one parser, and it traces through this manager so the hidden-property masking
   * applies.
   */
  final IntParser intParser = new IntParser();
  
  /**
   * This utility class parses int values.
   * 
   * It performs constraint checks on the values, and traces
   * any fix-ups that it has to perform.
   */
  class IntParser {
    private final BuiltinPropertyManager bpm = BuiltinPropertyManager.this;
    
    public boolean divides(int factor, int value) {
      // Returns true when the second argument is an exact multiple of the first: divides(4, 12) is
      // true and divides(5, 12) is false. A zero first argument throws.
      return value == largestMultipleAtMost(value, factor); 
    }
    
    public int largestMultipleAtMost(int value, int factor) {
      // Integer division truncates toward zero, so this rounds toward zero rather than down:
      // (1030, 512) gives 1024, but (-7, 4) gives -4. A zero second argument throws
      // ArithmeticException.
      return factor * (value / factor);
    }
    
    public int smallestMultipleAtLeast(int value, int factor) {
      // Rounds up by adding one less than the step before dividing: (10, 4) gives 4 * (13 / 4) =
      // 12. The sum must fit in an int, so a first argument near Integer.MAX_VALUE wraps negative.
      return factor * ((value + (factor-1)) / factor);
    }
    
    /**
     * @return an integer property that is within range.
     */
    public int valueOf(SourcedProperties props, String propertyName, int defaultValue, String traceInfo) {
      // The range is 0 to Integer.MAX_VALUE with step 1 and no forced range, so a negative request
      // is raised to 0 rather than replaced by the default.
      return boundedMultipleValueOf(props, propertyName, 0, Integer.MAX_VALUE, defaultValue, 1, traceInfo, false);
    }
    
    /**
     * @return an integer property that is within range.
     */
    public int valueOf(SourcedProperties props, String propertyName, int defaultValue, String unit, String traceInfo) {
      return boundedMultipleValueOf(props, propertyName, 0, Integer.MAX_VALUE, defaultValue, 1, unit, traceInfo, false);
    }
      
    /**
     * @return an integer property that is within range, an exact multiple of some factor.
     */
    public int multipleValueOf(SourcedProperties props, String propertyName, int defaultValue, int multipleOf, String traceInfo, boolean forceRange ) {
      return boundedMultipleValueOf(props, propertyName, 0, Integer.MAX_VALUE, defaultValue, multipleOf, traceInfo, forceRange);
    }
      
    /**
     * @return an integer property that is within range, an exact multiple of some factor.
     */
    public int multipleValueOf(SourcedProperties props, String propertyName, int defaultValue, int multipleOf, String unit, String traceInfo, boolean forceRange) {
      return boundedMultipleValueOf(props, propertyName, 0, Integer.MAX_VALUE, defaultValue, multipleOf, unit, traceInfo, forceRange);
    }
    
    /**
     * @return an integer property that is within the given bounds.
     */
    public int boundedValueOf(SourcedProperties props, String propertyName, int minAcceptable, int maxAcceptable, int defaultValue, String traceInfo, boolean forceRange) {
      return boundedMultipleValueOf(props, propertyName, minAcceptable, maxAcceptable, defaultValue, 1, traceInfo, forceRange);
    }
    
    /**
     * @return an integer property that is within the given bounds.
     */
    public int boundedValueOf(SourcedProperties props, String propertyName, int minAcceptable, int maxAcceptable, int defaultValue, String unit, String traceInfo, boolean forceRange) {
      return boundedMultipleValueOf(props, propertyName, minAcceptable, maxAcceptable, defaultValue, 1, unit, traceInfo, forceRange);
    }
    
    /**
     * @return an integer property that is an exact multiple of some factor.  Trace will not print a units part
     */
    public int boundedMultipleValueOf(SourcedProperties props, String propertyName, int minAcceptable, int maxAcceptable,int defaultValue, int multipleOf, String traceInfo, boolean forceRange) {
      return boundedMultipleValueOf(props, propertyName, minAcceptable, maxAcceptable,defaultValue, multipleOf, "", traceInfo, forceRange);
    }
    
    /**
     * @param props, the set of properties to retrieve the values from
     * @param propertyName, which defines the property name used to store the value in props
     * @param minAcceptable, the smallest acceptable value
     * @param maxAcceptable, the largest acceptable value
     * @param defaultValue, use this value if props does not contain a value
     * @param multipleOf, the easily divisible number that has to be used to some level of n to get the value,  i.e. 1025 is a multiple of 5, 1025 = 5 * 205
     * @param unit, the units that the value represents, nb. this doesn't *do* anything, just outputs to conventional trace
     * @param traceInfo, extra information passed along with the trace
     * @param forceRange which controls whether values outside the acceptable range are replaced by the default value
     * 
     * If the property is not found in props then defaultValue is used.
     * This is an advanced utility call - most users should use the simpler versions
     * 
     * @return an integer property that is an exact multiple of some factor.
     */
    public int boundedMultipleValueOf(SourcedProperties props, String propertyName, int minAcceptable, int maxAcceptable,int defaultValue, int multipleOf, String unit, String traceInfo, boolean forceRange) {
      // *before* we try to get the property value...
      
      // round minAcceptable up to the smallest multiple of multipleOf at least minAcceptable.
      minAcceptable = smallestMultipleAtLeast(minAcceptable, multipleOf);
      
      // round maxAcceptable down to the largest multiple of multipleOf at most max.
      maxAcceptable = largestMultipleAtMost(maxAcceptable, multipleOf);
      
      // round defaultInt to a multiple of multipleOf ... 
      defaultValue = largestMultipleAtMost(defaultValue, multipleOf);
      
      // make sure that the default value is actually acceptable... 
      defaultValue = Math.max(minAcceptable, defaultValue);
      // The default is rounded before it is clamped, and both bounds are already multiples, so the
      // result stays a multiple. If rounding leaves the minimum above the maximum (min 5, max 7,
      // step 4 gives 8 and 4), the maximum wins.
      defaultValue = Math.min(maxAcceptable, defaultValue);
          
      // now try to get the property value...
      int nVal = defaultValue;  // assume no valid value supplied by caller.  
      String sVal = props.getProperty(propertyName);
      // The source is read up front so every trace below can report where the value came from.
      String source = props.getSource(propertyName);
      
      // An empty string counts as unset and is traced as a default value.
      if( sVal == null || sVal.length()==0) {
        bpm.traceProperty(propertyName, Integer.toString(nVal), traceInfo);
      } else {
      
        try {
          // If parsing throws, nVal has not been reassigned, so the default computed above is
          // returned.
          nVal = Integer.parseInt(sVal);
          
          // from now on, nVal must either be an exact multiple of multipleOf, or must be corrected.
          int wantedNVal = nVal;
          // Rounding happens before the range checks, so a bound is compared against the rounded
          // value. With step 1024, a request of "3000" becomes 2048 and is traced with both
          // values.
          nVal = largestMultipleAtMost(wantedNVal, multipleOf);
          
          String comment = null;
  
          // now correct the value if needed
          if( nVal < minAcceptable)  {
            // forceRange chooses between falling back to the default and clamping to the nearest
            // bound. The rounding note below is reported only when no clamp happened.
            if(forceRange) {
              nVal = defaultValue;
              comment = "less than minimum - set to default value";
            } else {
              nVal = minAcceptable;
              comment = "increased to min permitted value";
            }
          } else if( nVal > maxAcceptable) {
            if(forceRange) {
              nVal = defaultValue;
              comment = "exceeded maximum - set to default value";
            } else {
              nVal = maxAcceptable;
              comment = "reduced to max permitted value";
            }
          } else if(wantedNVal!=nVal) {
            comment = "rounded down to multiple of " + multipleOf;
          }
  
          // The unit is appended only to the traced active value. The returned int carries no
          // unit.
          bpm.traceProperty(propertyName, sVal, Integer.toString(nVal) + unit, source, traceInfo, comment);
        } catch( NumberFormatException nfe ) {
          // If we can't parse the value nVal stays at the default value
          tracePropertyError(propertyName, sVal, Integer.toString(defaultValue), source, "parseIntProperty:708", "this property requires an int value");
        }
      }
      return nVal;
    }

  }
  
}
