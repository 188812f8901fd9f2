/*
 * Gives server-side portable interceptors their view of one incoming request, adding server checks
 * and data on top of the inherited RequestInfoImpl behaviour. On construction it walks the POA
 * name in the request's object key from the RootPOA down to find the target POA. setPOA can later
 * replace that POA, and it fills in the server id, ORB id and adapter name that the extended
 * accessors return. Most accessors first compare the inherited state field with
 * InterceptorManager's interception points and throw BAD_INV_ORDER through
 * throwInvalidPICallException when called at the wrong point. Reply service contexts added by
 * interceptors go to the response when one exists and also to a local map keyed by context id, and
 * the Any built by sending_exception is cached until setException replaces the exception.
 */
package com.ibm.rmi.pi;

import static com.ibm.rmi.pi.InterceptorManager.RECEIVE_REQUEST;
import static com.ibm.rmi.pi.InterceptorManager.RECEIVE_REQUEST_SERVICE_CONTEXTS;
import static com.ibm.rmi.pi.InterceptorManager.SEND_EXCEPTION;
import static com.ibm.rmi.pi.InterceptorManager.SEND_OTHER;
import static com.ibm.rmi.pi.InterceptorManager.SEND_REPLY;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.RequestMessage;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.Servant;

/**
 * ServerRequestInfoImpl is the PI implementation of ServerRequestInfo. It also serves as the 
 * implementation for ExtendedServerRequestInfo.  
 *
 * Several methods are only valid in certain interception states; calling them in
 * any other state raises BAD_INV_ORDER.
 */
public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo, ExtendedServerRequestInfo
{

    private static final String CLASS = ServerRequestInfoImpl.class.getName();

    /**cached Any holding the exception reported by sending_exception*/
    private Any sentException = null;

    /**this slot stores ServiceContexts that will be sent back, keyed by id*/
    private Map replyCtx = null;

    /**the POA of the target, taken out of the request*/
    private POAImpl poaImpl = null;
    /**the server id of poaImpl*/
    private String serverId = null;
    /**the orb id of poaImpl - see serverId*/
    private String orbId = null;

    /**the adapter name of poaImpl - see serverId*/
    private String[] adapterName = null;

    /**
     * Connectionless requests, and requests whose object key or POA name is absent, leave poaImpl
     * null, so get_server_policy then throws INV_POLICY. The POA is assigned directly rather than
     * through setPOA, so serverId, orbId and adapterName stay null until setPOA is called. A POA
     * name that cannot be resolved makes getPOA throw OBJ_ADAPTER, which aborts construction.
     */
    public ServerRequestInfoImpl(ORB orb, Request request, RequestMessage header, Object target, boolean isLocal) {
        super(orb, request, header, null, target, isLocal);
        if (!request.isConnectionless()) {
            ObjectKey objectKey = request.getObjectKeyObject();
            if (objectKey != null) {
                byte[] poaName = objectKey.getPOAName();
                if (poaName != null) {
                    this.poaImpl = (POAImpl)getPOA(poaName);
                }
            }
        }
    }

    /**
     * Stores poaImpl.
     * Take care to reset all fields if we set poaImpl to null.
     */
    public void setPOA(POAImpl poaImpl) {
        String methodName = "setPOA";
        this.poaImpl = poaImpl;
        // The three derived fields are read from the POA once here and held as a snapshot for the
        // extended accessors, and a null POA clears all three so none outlives it.
        if (poaImpl != null) {
             serverId = poaImpl.server_id();
             orbId = poaImpl.orb_id();
             adapterName = poaImpl.adapter_name();

        } else {
            if (ORBRas.isTrcLogging){
                ORBRas.orbTrcLogger.trace(4112L, this, methodName + ":" + 138, "poaImpl has been set to null: setting corresponding serverId, orbId and adapterName to null too." );
            }
            serverId = null;
            orbId = null;
            adapterName = null;
        }
    }

    //methods on org.omg.PortableInterceptor.RequestInfo
    @Override
    public int request_id() {
        // Like the other RequestInfo overrides through get_request_service_context, this only
        // wraps the inherited result in entry and exit tracing and applies no interception-state
        // check.
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "request_id" + ":" + 163);
        }
        int rtnVal = super.request_id();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "request_id" + ":" + 170, String.valueOf(rtnVal) );
        }
        return rtnVal;
    }

    @Override
    public String operation() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "operation" + ":" + 179);
        }
        String rtnVal = super.operation();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "operation" + ":" + 186, rtnVal);
        }
        return rtnVal;
    }

    @Override
    public boolean response_expected() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "response_expected" + ":" + 195);
        }
        boolean rtnVal = super.response_expected();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "response_expected" + ":" + 202, String.valueOf(rtnVal) );
        }
        return rtnVal;
    }

    @Override
    public short sync_scope() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "sync_scope" + ":" + 211);
        }
        short rtnVal = super.sync_scope();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "sync_scope" + ":" + 218, String.valueOf(rtnVal) );
        }
        return rtnVal;
    }

    @Override
    public Any get_slot(int slot) throws InvalidSlot {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "get_slot" + ":" + 227, String.valueOf(slot));
        }
        Any rtnVal = super.get_slot(slot);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "get_slot" + ":" + 234, rtnVal);
        }
        return rtnVal;
    }

    @Override
    public ServiceContext get_request_service_context(int id)
    {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "get_request_service_context" + ":" + 243, "0x" + Integer.toHexString(id));
        }
        ServiceContext rtnVal = super.get_request_service_context(id);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "get_request_service_context" + ":" + 250);
        }
        return rtnVal;
    }

    //valid only in states 9 and 10
    @Override
    public Parameter[] arguments() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "arguments" + ":" + 265);
        }

        // The empty branch is deliberate: only RECEIVE_REQUEST and SEND_REPLY pass, and every
        // other state goes to throwInvalidPICallException, which always throws, so
        // super.arguments() is never reached outside those two states.
        if (state == RECEIVE_REQUEST || state == SEND_REPLY) {
            //ok
        } else {
            throwInvalidPICallException("arguments");
        }

        Parameter[] rtnVal = super.arguments();
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "arguments" + ":" + 277);
        }
        return rtnVal;
    }

    //not valid in state 8
    @Override
    public TypeCode[] exceptions() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "exceptions" + ":" + 286);
        }
        // Only RECEIVE_REQUEST_SERVICE_CONTEXTS is rejected; every other state, including all send
        // points, reaches the inherited lookup.
        if (state == RECEIVE_REQUEST_SERVICE_CONTEXTS)
        {
            //throw exception
                throwInvalidPICallException("exceptions");
        }
        TypeCode[] rtnVal = super.exceptions();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "exceptions" + ":" + 297);
        }
        return rtnVal;
    }

    //not valid in state 8
    @Override
    public String[] contexts() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "contexts" + ":" + 306);
        }
        if(state == RECEIVE_REQUEST_SERVICE_CONTEXTS)
        {
           //throw exception
            throwInvalidPICallException("contexts");
        }
        String[] rtnVal = super.contexts();
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "contexts" + ":" + 317);
        }
        return rtnVal;
    }

    //valid only in states 9 and 10
    @Override
    public String[] operation_context() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "operation_context" + ":" + 326);
        }
        if (state == RECEIVE_REQUEST || state == SEND_REPLY) {
            //ok
        } else {
            throwInvalidPICallException("operation_context");
        }
        String[] rtnVal = super.operation_context();
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "operation_context" + ":" + 338);
        }
        return rtnVal;
    }

    //valid only in state 10
    @Override
    public Any result() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "result" + ":" + 347);
        }
        // Any state other than SEND_REPLY throws, so the result is never read on the exception or
        // other-reply paths.
        if (state != SEND_REPLY) {
            throwInvalidPICallException("result");
        }
        Any rtnVal = super.result();
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "result" + ":" + 358, rtnVal);
        }
        return rtnVal;
    }

    //not valid in states 8 and 9
    @Override
    public short reply_status() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "reply_status" + ":" + 367);
        }
        // Both receive points are rejected while the request is still being received; the send
        // points fall through to the inherited status.
        if (state == RECEIVE_REQUEST_SERVICE_CONTEXTS || state == RECEIVE_REQUEST) {
            //throw exception
           throwInvalidPICallException("reply_status");
        }
        short rtnVal = super.reply_status();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "reply_status" + ":" + 379, String.valueOf(rtnVal) );
        }
        return rtnVal;
    }

    //valid only in state 12
    @Override
    public org.omg.CORBA.Object forward_reference() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "forward_reference" + ":" + 388);
        }

        // Only SEND_OTHER passes; the exit trace logs the class of the reference, or null, rather
        // than the reference itself.
        if (state != SEND_OTHER)
        {
            //throw exception
            throwInvalidPICallException("forward_reference");
        }
        org.omg.CORBA.Object rtnVal = super.forward_reference();
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "forward_reference" + ":" + 399, rtnVal == null ? null : rtnVal.getClass());
        }
        return rtnVal;
    }

    //not valid in states 8 and 9
    @Override
    public ServiceContext get_reply_service_context(int id) {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "get_reply_service_context" + ":" + 409,"0x" + Integer.toHexString(id));
        }

        // Rejected at both receive points, unlike getReplyServiceContext further down, which reads
        // the response without any state check.
        if (state == RECEIVE_REQUEST_SERVICE_CONTEXTS || state == RECEIVE_REQUEST)
        {
            //throw exception
            throwInvalidPICallException("get_reply_service_context");
        }

        ServiceContext rtnVal = super.get_reply_service_context(id);
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "get_reply_service_context" + ":" + 421);
        }
        return rtnVal;
    }


    //methods on org.omg.PortableInterceptor.ServerRequestInfo
    //valid only in state 11
    public org.omg.CORBA.Any sending_exception() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "sending_exception" + ":" + 434);
        }
        if (state != SEND_EXCEPTION)
        {
            //throw exception
           throwInvalidPICallException("sending_exception");
        }

        // The Any is built once per exception and reused on later calls; setException clears it so
        // that a new exception is converted afresh.
        if (sentException == null) {
            //create an any for work in this method
            sentException = orb.create_any();
            // A SystemException is marshalled into the Any with its own type.
            if (exception instanceof org.omg.CORBA.SystemException) {
                insertSystemException(sentException, (SystemException) exception);


            } else {
                //make an UNKNOWN system exception and set it as the sent exception
                UNKNOWN systemException = new UNKNOWN("pi Server  sending_exception  unknown user exception",
                                              MinorCodes.UNKNOWN_USER_EXC,
                                              CompletionStatus.COMPLETED_MAYBE);

               // Any non-system exception, such as a user exception, is reported to interceptors
               // as UNKNOWN with minor code UNKNOWN_USER_EXC and COMPLETED_MAYBE instead of its
               // own type.
               insertSystemException(sentException, systemException);

            }
        }
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "sending_exception" + ":" + 465, sentException);
        }
        return sentException;
    }

    //not valid in state 8
    public byte[] object_id() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "object_id" + ":" + 474);
        }
        if (state == RECEIVE_REQUEST_SERVICE_CONTEXTS)
        {
             //throw exception
            throwInvalidPICallException("object_id");
        }
        // This returns the ObjectId: the user key inside the object key carried by the request.
        ObjectKey objectKey = request.getObjectKeyObject();
        // The bytes come from the user key part of the object key, separate from the adapter id
        // that adapter_id returns.
        byte[] rtnVal = objectKey.getUserKeyObject().getBytes();

        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "object_id" + ":" +  485);
        }
        return rtnVal;
    }

    //not valid in state 8
    public byte[] adapter_id() {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "adapter_id" + ":" + 494);
        }
        if (state == RECEIVE_REQUEST_SERVICE_CONTEXTS)
        {
             //throw exception
            throwInvalidPICallException("adapter_id");
        }
        // Taken straight from the request rather than from poaImpl, so the result does not depend
        // on whether a POA was resolved.
        byte[] rtnVal = request.getAdapterId();
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "adapter_id" + ":" + 505);
        }
        return rtnVal;
    }

    //valid only in state 9
    public String target_most_derived_interface () {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "target_most_derived_interface" + ":" + 514);
        }
        if (state != RECEIVE_REQUEST)
        {
            //throw exception
                throwInvalidPICallException("target_most_derived_interface");
        }
        //this method must never return null
        String rtnVal = null;
        // The most derived id is taken as the first of the target's repository ids:
        // _all_interfaces for a Servant, _ids for a stub or other ObjectImpl. A null target yields
        // the generic CORBA Object repository id.
        if (target != null) {
            if (target instanceof Servant) {
               rtnVal = ((Servant) target)._all_interfaces(null, null)[0];
            } else {
               rtnVal = ((ObjectImpl) target)._ids()[0];
            }
        } else {
            rtnVal = "IDL:omg.org/CORBA/Object:1.0";
        }
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "target_most_derived_interface" + ":" + 533, rtnVal);
        }
        return rtnVal;
    }

    //no state check here; only the POA and the policy type are validated
    public org.omg.CORBA.Policy get_server_policy(int type) {
        Policy policy = null;
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "get_server_policy" + ":" + 543, String.valueOf(type));
        }

        // No state check is made. The only failures are a missing POA, meaning none was resolved
        // from the object key or set through setPOA, and a policy type the POA does not hold; both
        // are reported as INV_POLICY with BAD_POLICY_TYPE.
        if (poaImpl == null) {
           throw new INV_POLICY("pi get_server_policy: there is no POA", MinorCodes.BAD_POLICY_TYPE, CompletionStatus.COMPLETED_NO);
        }

        policy = poaImpl.getPolicy(type);

        if (policy == null) {
            String m = "pi get_server_policy invalid policy type: " + type;
            throw new INV_POLICY(m, MinorCodes.BAD_POLICY_TYPE, CompletionStatus.COMPLETED_NO);
        }

        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "get_server_policy" + ":" + 560);
        }
        return policy;

    }

    public void set_slot(int id, org.omg.CORBA.Any data) throws InvalidSlot {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "set_slot" + ":" + 570, String.valueOf(id), data);
        }
        //only check range of id - everything else is delegated to slotTable
        if ((id < 0) || (id >= slotTable.length)){
            throw new InvalidSlot();
        } else {
            slotTable[id] = data;
        }
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "set_slot" + ":" + 580);
        }
    }

    //valid only in state 9
    public boolean target_is_a(String id) {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "target_is_a" + ":" + 588, id);
        }
        if (state != RECEIVE_REQUEST)
        {
           //throw exception
            throwInvalidPICallException("target_is_a");
        }

        boolean rtnVal = false;
        // Delegates to the target's own _is_a; with a null target only the generic CORBA Object
        // repository id matches, so any other id gives false.
        if (target != null) {
            if (target instanceof Servant) {
               rtnVal = ((Servant) target)._is_a(id);
            } else {
               rtnVal = ((ObjectImpl) target)._is_a(id);
            }
        } else {
            rtnVal = id.equals("IDL:omg.org/CORBA/Object:1.0");
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "target_is_a" + ":" + 607, String.valueOf(rtnVal) );
        }
        return rtnVal;
    }

    //cache new ServiceContext (can force depending on boolean).  if response exists then update
    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "add_reply_service_context" + ":" + 616,
                                  "0x" + Integer.toHexString(sc.context_id) + "," + sc.context_data + "," + replace);
        }
        //convert ISO ServiceContext to ovation ServiceContext
        com.ibm.rmi.ServiceContext csc = new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data );

        // The response is updated first, and the local map only if that succeeds; when no response
        // exists yet, the map alone records the context. A false result from either step ends in
        // BAD_INV_ORDER with SERVICE_CONTEXT_ID_EXISTS, and for the map that happens when the id
        // is already present and replace is false.
        boolean goodState = true;
        if (response != null) {
            goodState = response.setServiceContext(csc, replace);
        }

        if (goodState) {
            goodState = setReplyServiceContext(csc, replace);
        }

        if (!goodState) {
            //this is the wrong exception.  The ServiceContext exists or not
            throw new BAD_INV_ORDER("pi server add_reply_service_context invalid",
                                             MinorCodes.SERVICE_CONTEXT_ID_EXISTS,
                                             CompletionStatus.COMPLETED_MAYBE);
        }
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.exit(4100L, this, "add_reply_service_context" + ":" + 642);
        }
    }

    /*
     *methods on com.ibm.CORBA.iiop.ExtendedServerRequestInfo
     */
     //not valid in state 8
     public String[] adapter_name () {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "adapter_name" + ":" + 658);
        }
        // Returns the adapterName field itself, which is null unless setPOA supplied a POA.
        if(state == RECEIVE_REQUEST_SERVICE_CONTEXTS)
        {
           //throw exception
            throwInvalidPICallException("adapter_name");
        }
        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "adapter_name" + ":" + 667);}
         return adapterName;
     }

     //not valid in state 8
     public String orb_id () {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "orb_id" + ":" + 681);
        }

        if(state == RECEIVE_REQUEST_SERVICE_CONTEXTS)
        {
           //throw exception
            throwInvalidPICallException("orb_id");
        }

        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "orb_id" + ":" + 690);}
         // Like server_id and adapter_name, this is null until setPOA supplies a POA.
         return orbId;
     }

     //not valid in state 8
     public String server_id () {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "server_id" + ":" + 705);
        }

         if(state == RECEIVE_REQUEST_SERVICE_CONTEXTS)
        {
           //throw exception
            throwInvalidPICallException("server_id");
        }

        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "server_id" + ":" + 714);}
         return serverId;
     }

     public org.omg.CORBA.Object getTarget () {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "getTarget" + ":" + 728);
        }

        org.omg.CORBA.Object rtnVal;

        // A Servant is turned into its object reference with _this_object; anything else,
        // including null, is cast directly. No interception-state check is made.
        if (target instanceof Servant)
          rtnVal = ((Servant)target)._this_object();
        else
          rtnVal = (org.omg.CORBA.Object) target;

        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "getTarget" + ":" + 739, rtnVal == null ? null : rtnVal.getClass());}
         return rtnVal;
     }

     public RequestMessage getRequestMessage () {
       if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "getRequestMessage" + ":" + 749);
       }
       // Returns the RequestMessage header given to the constructor, with no state check.
       RequestMessage rtnVal = header;
        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "getRequestMessage" + ":" + 756);}
         return rtnVal;
     }

     public java.lang.Object getConnectionData () {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "getConnectionData" + ":" + 765);
        }

          // Returns the inherited connData as stored; this class never assigns it.
          java.lang.Object rtnVal = connData;
          if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "getConnectionData" + ":" + 772, rtnVal);}
          return rtnVal;
     }

     public boolean isLocal () {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "isLocal" + ":" + 781);
        }
        boolean rtnVal = isLocal;
        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "isLocal" + ":" + 788, String.valueOf(rtnVal) );}
        return rtnVal;
    }

    public ServiceContext getRequestServiceContext (int id) {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "getRequestServiceContext" + ":" + 797, "0x" + Integer.toHexString(id));
        }

        ServiceContext rtnVal = null;

        // Reads the request's context through the ORB's internal type and copies its id and data
        // into a new OMG ServiceContext, with no state check.
        com.ibm.CORBA.iiop.ServiceContext ovsc = request.getServiceContext( id );
        if( ovsc != null )
            rtnVal = new ServiceContext( ovsc.getId(), ovsc.getContextData());
        //otherwise null is returned
        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "getRequestServiceContext" + ":" + 807);}
        return rtnVal;
    }

    public ServiceContext getReplyServiceContext (int id) {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "getReplyServiceContext" + ":" + 816, "0x" + Integer.toHexString(id));
        }

        ServiceContext rtnVal = null;
        com.ibm.CORBA.iiop.ServiceContext ovsc = null;

        // Reads from the response only, so contexts held just in replyCtx, because they were added
        // before a response existed, are not seen here. Returns null when there is no response or
        // no context with this id.
        if (response != null) {
            ovsc = response.getServiceContext( id );
        }
        if( ovsc != null )
            rtnVal = new ServiceContext( ovsc.getId(), ovsc.getContextData());
        //otherwise null is returned

        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "getReplyServiceContext" + ":" + 828);}
        return rtnVal;
    }

    public com.ibm.CORBA.iiop.ServiceContext[] getReplyServiceContextList () {
        // The com.ibm.rmi array is returned where a com.ibm.CORBA.iiop array is declared, which
        // Java's array covariance allows because the former element type extends the latter; null
        // passes through when nothing was added.
        return getReplyServiceContexts();
    }

    //valid only in state 11 with a SystemException
    public SystemException getSystemException () {
        if (ORBRas.isTrcLogging){
            ORBRas.orbTrcLogger.entry(4100L, this, "getSystemException" + ":" + 843);
        }
        SystemException rtnVal = null;
         // Both conditions must hold, so at SEND_EXCEPTION with a user exception this still
         // throws. This BAD_INV_ORDER uses INVALID_EXTENDED_PI_CALL, not the INVALID_PI_CALL code
         // from throwInvalidPICallException.
         if (state == SEND_EXCEPTION && exception instanceof org.omg.CORBA.SystemException) {
            rtnVal = (SystemException)exception;
         } else {
            throw new BAD_INV_ORDER("pi ExtendedServerRequestInfo.getSystemException invalid",
                                             MinorCodes.INVALID_EXTENDED_PI_CALL,
                                             CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging){ORBRas.orbTrcLogger.exit(4100L, this, "getSystemException" + ":" + 855, rtnVal.toString());}
        return rtnVal;
    }

    /**
     * Overridden to reset the cached sentException.
     **/
    @Override
    public void setException(Throwable exception) {
        super.setException(exception);
        // Cleared after the superclass stores the new exception, so the next sending_exception
        // call builds its Any from that exception.
        sentException = null;
    }

    private boolean setReplyServiceContext(com.ibm.rmi.ServiceContext serviceContext, boolean overWrite) {
        // The map is created on first use, which lets getReplyServiceContexts return null when no
        // context was ever added.
        if (replyCtx == null) {
            replyCtx = new HashMap();
        }
        Integer key = new Integer(serviceContext.getId());
        // Example: with id 0x10 already mapped, overWrite false gives false and the map keeps the
        // old context, while overWrite true replaces it; an unmapped id is always stored.
        boolean goodState = overWrite || !replyCtx.containsKey(key);
        if( goodState) {
            replyCtx.put(key, serviceContext );
        }
        return goodState;

    }

    public com.ibm.rmi.ServiceContext[] getReplyServiceContexts()
    {
        // Returns null, not an empty array, when no context was ever added; the array order
        // follows the HashMap and need not match insertion order.
        com.ibm.rmi.ServiceContext[] rtnVal = null;
        if( replyCtx != null ) {
            rtnVal = new com.ibm.rmi.ServiceContext[replyCtx.size()];
            rtnVal = (com.ibm.rmi.ServiceContext[])replyCtx.values().toArray(rtnVal);
        }
        return rtnVal;
    }

    private void insertSystemException(Any any, SystemException systemException) {
        // The exception is marshalled into a stream obtained from the same Any, and the Any's type
        // is set to the exception's TypeCode. read_value then loads the marshalled bytes back, so
        // the Any carries the exception value under that type.
        OutputStream os = any.create_output_stream();
        TypeCode typeCode = Utility.typeSystemException(systemException);
        any.type(typeCode);
        Utility.writeSystemException(systemException, os);
        any.read_value(os.create_input_stream(), typeCode);
    }

    /**
     * Always throws, so code after a call to this runs only when the caller's state check passed.
     */
    private void throwInvalidPICallException(String method) {
            //this will inform you which state the method unexpectedly was called in
                throw new BAD_INV_ORDER("ServerRequestInfoImpl." +
                                                 method + " invalid in current state " +
                                                 "(" + state + ")",
                                                 MinorCodes.INVALID_PI_CALL,
                                                 CompletionStatus.COMPLETED_NO);
    }

    // Returns RootPOA.

    private POA getRootPOA()
    {
        try
        {
            // Any failure to resolve the RootPOA, including the checked InvalidName, is logged and
            // rethrown as OBJ_ADAPTER with POA_NOT_FOUND.
            return (POA)orb.resolve_initial_references("RootPOA");
        }
        catch( Exception e )
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "getRootPOA:926", e);
            throw new OBJ_ADAPTER(e.toString(), MinorCodes.POA_NOT_FOUND,
                                   CompletionStatus.COMPLETED_NO);
        }
    }

    // The POA name is a sequence of length-prefixed path elements below the RootPOA.
    private POA getPOA( byte[] poaName )
    {
        int i = 0;
        POAImpl poa = (POAImpl)getRootPOA();

        // Each element is one length byte followed by that many name bytes. Example: bytes
        // 3,'a','b','c',2,'x','y' find child abc under the RootPOA, then child xy under abc. An
        // empty name array returns the RootPOA itself.
        for(int level = 1; i < poaName.length; level++) {

            // The mask reads the length byte as 0 to 255 instead of a negative value.
            int length = poaName[i++] & 0xFF;

            byte[] nameBuf = new byte[length];

            System.arraycopy(poaName, i, nameBuf, 0, length);

            // The name bytes are decoded with the platform default charset.
            String name = new String(nameBuf);

            i += length;

            try {
                // find_POA is called with activation allowed, so an adapter activator may create a
                // missing child. AdapterNonExistent becomes OBJ_ADAPTER with POA_NOT_FOUND, system
                // exceptions pass through unchanged, and any other exception becomes OBJ_ADAPTER
                // with POA_LOOKUP_ERROR.
                poa = (POAImpl)poa.find_POA(name, true);
            } catch(AdapterNonExistent ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "getPOA:957", ex);
                throw new OBJ_ADAPTER(name + ":" + ex.getMessage(),MinorCodes.POA_NOT_FOUND,
                                       CompletionStatus.COMPLETED_NO);
            } catch(org.omg.CORBA.SystemException ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "getPOA:966", ex);
                throw ex;
            } catch(Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "getPOA:973", ex);
                throw new OBJ_ADAPTER(name + ":" + ex.getMessage(),MinorCodes.POA_LOOKUP_ERROR,
                                       CompletionStatus.COMPLETED_NO);
            }

            // A null result is also treated as a lookup error, so the loop never continues from a
            // null parent.
            if (poa == null) {
                throw new OBJ_ADAPTER(name + ":POA not found",MinorCodes.POA_LOOKUP_ERROR,
                                       CompletionStatus.COMPLETED_NO);
            }
        }

        return poa;
    }

}
