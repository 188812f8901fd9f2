package com.ibm.CORBA.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.poa.ActiveObjectMap;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.POA;

/**
 * The server subcontract of objects connected with ORB.connect (slot 0) or ORB.register (slot 1):
 * ObjectImpl servants kept by user key and invoked through InvokeHandler._invoke. Subclasses with
 * another object manager (the POA subcontract) override setObjectManager and the object methods.
 */
public class ServerDelegate implements ServerSubcontract {
    /** The subcontract id carried in the object keys of this subcontract. */
    protected int id;

    protected ORB orb;

    /** Connected objects by user key; null where setObjectManager is overridden. */
    protected ActiveObjectMap objects;

    private int keyCounter = 0;

    /**
     * This runs before subclass field initializers, so an overriding setObjectManager must not
     * rely on the subclass's own fields.
     */
    public ServerDelegate() {
        setObjectManager();
    }

    /** Creates the table of connected objects. */
    protected void setObjectManager() {
        objects = new ActiveObjectMap(false);
    }

    public void setOrb(ORB orb) {
        this.orb = orb;
    }

    public ORB getOrb() {
        return orb;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public ObjectKey constructSystemKey(UserKey key) {
        return constructSystemKey(key, null);
    }

    /**
     * Builds the system key: this subcontract's id, this ORB's server id, the POA name (null for
     * keys without one) and the user key.
     */
    public ObjectKey constructSystemKey(UserKey key, byte[] poaName) {
        return ObjectKey.createSystemKey(id, orb.getServerId(), poaName, key);
    }

    protected Profile getServerIIOPProfile() {
        return orb.getServerIIOPProfile();
    }

    public Class getClientSubcontractClass() {
        return ClientDelegate.class;
    }

    public boolean isServantSupported() {
        return true;
    }

    public Object getServant(ObjectKey key) {
        return getServant(key.getUserKeyObject());
    }

    public Object getServant(UserKey key) {
        return objects.get(key.getBytes());
    }

    public Object createObjref(UserKey key, Object obj) {
        return createObjref(key, obj, getServerIIOPProfile());
    }

    public Object createObjref(UserKey key, Object servant, Profile profile) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:112", servant.getClass().getName());

        ObjectImpl obj = (ObjectImpl) servant;
        // The lock makes the duplicate check, key creation and put one step. Two concurrent
        // connects of one object cannot both register it.
        synchronized (objects) {
            // Connecting an object twice keeps its first reference.
            if (objects.contains(obj))
                return obj;

            if (key == null)
                key = new UserKeyImpl(newKey());
            ObjectKey objectKey = constructSystemKey(key);

            // Each reference gets its own copy of the profile, since the IOR takes the key into it.
            Profile p = (profile == null) ? null : (Profile) profile.clone();
            // The first repository id of the servant is used as the IOR type id.
            IOR ior = orb.createIOR(obj._ids()[0], p, objectKey);

            ClientSubcontract delegate;
            try {
                // The client subcontract is built through its public no-argument constructor. A
                // failure surfaces as OBJ_ADAPTER with the cause attached.
                delegate = (ClientSubcontract) getClientSubcontractClass().newInstance();
            } catch (Exception ex) {
                OBJ_ADAPTER e = new OBJ_ADAPTER("ORB_CONNECT_ERROR: " + ex, MinorCodes.ORB_CONNECT_ERROR_7,
                                                CompletionStatus.COMPLETED_NO);
                e.initCause(ex);
                throw e;
            }
            delegate.setOrb(orb, ior);

            // The object is stored and given its delegate only after the delegate exists. If
            // creation fails, the object stays unconnected.
            objects.put(key.getBytes(), obj);
            obj._set_delegate(delegate);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "createObjref:146");
        return obj;
    }

    private synchronized byte[] newKey() {
        int n = keyCounter++;
        return new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
    }

    /** Removes a connected object; its delegate becomes the ORB's disconnected delegate. */
    public void destroyObjref(Object servant) {
        synchronized (objects) {
            // An object that was never connected, or was already removed, gives OBJ_ADAPTER.
            byte[] key = objects.getKey(servant);
            if (key == null)
                throw new OBJ_ADAPTER("Object is not connected: " + servant.getClass().getName(),
                                      MinorCodes.NO_SERVER_SC_IN_DISCONNECT, CompletionStatus.COMPLETED_NO);
            objects.remove(key);
        }
        ((ObjectImpl) servant)._set_delegate(((com.ibm.rmi.corba.ORB) orb).getDisconnectedDelegate());
    }

    /**
     * Returns null when the key is served here. A key from another server id, or with no servant,
     * throws OBJECT_NOT_EXIST.
     */
    public IOR locate(ObjectKey key) {
        if (key.getServerId() != orb.getServerId())
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID for key " + key, MinorCodes.BAD_SERVER_ID_1, CompletionStatus.COMPLETED_NO);
        if (getServant(key) == null)
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND for key " + key, MinorCodes.SERVANT_NOT_FOUND_3, CompletionStatus.COMPLETED_NO);
        return null;
    }

    /**
     * Finds the connected object for the key and invokes it. Every failure becomes a reply: system
     * exceptions as such, a ForwardRequest from an interceptor as LOCATION_FORWARD, anything else as
     * UNKNOWN carrying the throwable.
     */
    public ServerResponse dispatch(ServerRequest srq) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:182");

        ServerRequestImpl request = (ServerRequestImpl) srq;
        InterceptorManager im = (InterceptorManager) orb.getInterceptorManager();
        ServerRequestInfoImpl ri = null;
        Throwable pending = null;

        if (im.haveServerInterceptors()) {
            ri = request.getServerRequestInfo();
            // The request current must be on the thread before any interception point or servant
            // code runs.
            im.setThreadCurrent(ri.getRequestCurrent());
            try {
                request.throwInterceptorException();
            } catch (Throwable t) {
                // The interceptor exception is held back and rethrown inside the try, so it
                // becomes a reply like any other failure.
                pending = t;
            }
        }

        String operation = request.getOperationName();
        ServerResponse response;
        try {
            if (pending != null)
                throw pending;

            ObjectKey key = request.getObjectKeyObject();
            // Keys of connected objects live only as long as the server instance that issued them.
            if (key.getServerId() != orb.getServerId())
                throw new OBJECT_NOT_EXIST("BAD_SERVER_ID:0x" + Integer.toHexString(key.getServerId()),
                                           MinorCodes.BAD_SERVER_ID_1, CompletionStatus.COMPLETED_NO);

            // Service contexts are consumed only for keys of this server instance.
            request.consumeServiceContexts();

            Object servant = getServant(key);
            if (servant == null)
                throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND for key " + key, MinorCodes.SERVANT_NOT_FOUND_1,
                                           CompletionStatus.COMPLETED_NO);

            if (ri != null) {
                // The target must be set before receive_request, so interceptors can see it.
                ri.setTarget(servant);
                im.iterateReceiveRequest(ri);
            }

            if (SpecialMethod.isSpecialMethod(operation))
                response = SpecialMethod.getSpecialMethod(operation).invoke(servant, request);
            else if (servant instanceof InvokeHandler)
                response = (ServerResponse) ((InvokeHandler) servant)._invoke(operation, request, request);
            else
                throw new OBJ_ADAPTER("Servant is not an InvokeHandler: " + servant.getClass().getName(),
                                      MinorCodes.SERVANT_DISPATCH, CompletionStatus.COMPLETED_NO);
        } catch (CancelRequestException ex) {
            // A cancelled request propagates instead of becoming a reply.
            throw ex;
        } catch (UnknownException ex) {
            // A cancel that servant code wrapped is unwrapped and propagates as well.
            if (ex.originalEx instanceof CancelRequestException)
                throw (CancelRequestException) ex.originalEx;
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:232", operation, ex.originalEx);
            response = request.createUnknownExceptionResponse(ex);
        } catch (ThreadDeath death) {
            // ThreadDeath is rethrown so the catch-all below does not turn it into a reply.
            throw death;
        } catch (ForwardRequestWrapper ex) {
            response = request.createLocationForward(orb.objectToIOR(ex.forward.forward));
        } catch (SystemException ex) {
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:237", operation, ex);
            response = request.createSystemExceptionResponse(ex);
        } catch (ForwardRequest ex) {
            response = request.createLocationForward(orb.objectToIOR(ex.forward));
        } catch (Throwable t) {
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:244", operation, t);
            // Any other throwable, such as a RuntimeException or Error from the servant, is
            // wrapped and sent as UNKNOWN.
            response = request.createUnknownExceptionResponse(new UnknownException(t));
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:249");
        return response;
    }

    /** Called after the servant ran; connected objects have nothing to release. */
    public void doPostinvoke(POA poa, ObjectKey key, Object servant, Object cookie, String operation) {
    }

    public String toString() {
        return getClass().getName() + "[id=" + id + "]";
    }
}
