package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ObjectKey;

/**
 * Client delegate of references made by a POA (the client subcontract of GenericPOAServerSC).
 */
public class GenericPOAClientSC extends ClientDelegate {
    public GenericPOAClientSC() {
    }

    /**
     * The object key of the reference's own IOR, from which POA.reference_to_id reads the POA name
     * and the object id.
     */
    public ObjectKey getObjectKeyObject() {
        // Read through marshal() on every call; nothing is cached here, so it always follows the
        // current profile.
        return marshal().getProfile().getObjectKeyObject();
    }
}
