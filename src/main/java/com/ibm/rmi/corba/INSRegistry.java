package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.UnknownException;

/**
 * Interoperable Naming Service object keys: objects published under a plain name (the object key
 * of corbaloc:iiop:host:port/&lt;name&gt;). The subcontract registry hands it the requests whose
 * key is not a system key and names a published object. A published InvokeHandler (a servant
 * such as the bootstrap responder) is invoked directly; any other object is answered with
 * LOCATION_FORWARD to its IOR.
 */
public class INSRegistry extends ServerDelegate
{
    private static final String CLASS = INSRegistry.class.getName();

    private final com.ibm.rmi.iiop.ORB insOrb;

    /** Published objects by key text (the key bytes read as ISO-8859-1). */
    private final Hashtable services = new Hashtable();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb)
    {
        this.insOrb = orb;
    }

    /** No connected-object table: the published objects are the table. */
    protected void setObjectManager()
    {
    }

    /** Publishes the object under the name; a later publication of the name replaces it. */
    public void registerService(String name, org.omg.CORBA.Object obj)
    {
        // The UTF-8 bytes read as ISO-8859-1 give one char per byte, so this text equals what
        // lookup builds from the same bytes as an object key.
        String keyText = new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        services.put(keyText, obj);
        if (ORBRas.isTrcLogging)
            Trc.info("published ", name, CLASS, "registerService:53");
    }

    /** True when the key is the name of a published object. */
    public boolean isRegistered(ObjectKey key)
    {
        return lookup(key) != null;
    }

    private org.omg.CORBA.Object lookup(ObjectKey key)
    {
        return (org.omg.CORBA.Object) services.get(new String(key.getBytes(), StandardCharsets.ISO_8859_1));
    }

    public boolean isServantSupported()
    {
        return false;
    }

    public Object getServant(ObjectKey key)
    {
        return null;
    }

    /**
     * Null (the object is here) for a published servant, else the IOR to forward to.
     */
    public IOR locate(ObjectKey key)
    {
        org.omg.CORBA.Object obj = lookup(key);
        // A name that is not published also gives null, the same answer as for a published
        // servant.
        if (obj == null || obj instanceof InvokeHandler)
            return null;
        return insOrb.objectToIOR(obj);
    }

    public ServerResponse dispatch(ServerRequest srq)
    {
        ServerRequestImpl request = (ServerRequestImpl) srq;
        org.omg.CORBA.Object obj = lookup(request.getObjectKeyObject());
        String operation = request.getOperationName();
        if (ORBRas.isTrcLogging)
            Trc.info("INS request ", operation, " for ", request.getObjectKeyObject(), CLASS, "dispatch:93");
        try
        {
            // Objects that are not servants are forwarded rather than invoked, as in locate.
            if (!(obj instanceof InvokeHandler))
                return request.createLocationForward(insOrb.objectToIOR(obj));

            // Service contexts are consumed only on the path that invokes; a forwarded request
            // skips this.
            request.consumeServiceContexts();
            // Operations that SpecialMethod recognizes are answered by it instead of the servant's
            // _invoke.
            if (SpecialMethod.isSpecialMethod(operation))
                return SpecialMethod.getSpecialMethod(operation).invoke(obj, request);
            return (ServerResponse) ((InvokeHandler) obj)._invoke(operation, request, request);
        } catch (CancelRequestException e)
        {
            // Rethrown so that the broader catches below cannot turn the cancellation into a
            // reply.
            throw e;
        } catch (UnknownException e)
        {
            // Caught before SystemException because UnknownException extends it; it is replied
            // unchanged.
            return request.createUnknownExceptionResponse(e);
        } catch (SystemException e)
        {
            return request.createSystemExceptionResponse(e);
        } catch (RuntimeException e)
        {
            // Any other unchecked exception from the servant is wrapped as UnknownException and
            // replied.
            return request.createUnknownExceptionResponse(new UnknownException(e));
        }
    }
}
