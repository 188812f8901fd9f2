package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerSubcontract;

import org.omg.CORBA.Request;
import org.omg.CORBA.portable.RemarshalException;

/**
 * Base of the ORB's client delegates: an object reference's delegate bound to an IOR and an ORB.
 */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate implements Delegate {
    /** The IOR this delegate stands for. */
    public abstract IOR marshal();

    /** Binds the delegate to the IOR. */
    public abstract void unmarshal(IOR ior);

    /**
     * Binds the delegate to the ORB. setOrb(ORB, IOR) calls this only after unmarshal, so an
     * override may rely on the IOR being set.
     */
    public abstract void setOrb(ORB orb);

    /**
     * Binds the delegate to the IOR first, then to the ORB, so setOrb(ORB) already sees the IOR.
     */
    public void setOrb(ORB orb, IOR ior) {
        unmarshal(ior);
        setOrb(orb);
    }

    /** The IOR requests currently go to (after locates and forwards). */
    public abstract IOR locatedIOR();

    public abstract ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneway);

    public abstract ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean oneway, Request request);

    /**
     * RemarshalException tells the caller to build and send the request again, for example after a
     * forward changes locatedIOR().
     */
    public abstract ClientResponse invoke(ClientRequest request) throws RemarshalException;

    /** Whether the reference is a client-callback object, marshalled with the connection's address. */
    public boolean isClientCallback() {
        // Ordinary references are not callbacks; a subclass that is one overrides this.
        return false;
    }

    /**
     * The IOR of this object addressed to the given host and port: the type id and object key of
     * marshal(), with the local end of the connection the reference is written on.
     */
    public IOR getCallbackIOR(String host, int port) {
        IOR ior = marshal();
        // Only the host and port change: the type id and the object key are taken unchanged from
        // marshal().
        ObjectKey key = ior.getProfile().getObjectKeyObject();
        return ORB.createIOR((ORB) orb(null), ior.getTypeId(), host, port, key);
    }

    /**
     * The servant behind this reference when it was made by this ORB's server side and its
     * subcontract hands out servants (objects connected to this ORB), else null.
     */
    public Object getCorbaServant() {
        Profile profile = marshal().getProfile();
        if (profile == null)
            return null;
        ObjectKey key = profile.getObjectKeyObject();
        ORB orb = (ORB) orb(null);
        // A key made by another ORB's server side (different server id) cannot name a local
        // servant, so the registry is not asked.
        if (key.getServerId() != orb.getServerId())
            return null;
        ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(key);
        // A subcontract that hands out no servants is treated like a foreign key: null.
        if (sc == null || !sc.isServantSupported())
            return null;
        return sc.getServant(key);
    }
}
