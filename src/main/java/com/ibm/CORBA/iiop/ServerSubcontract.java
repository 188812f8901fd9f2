package com.ibm.CORBA.iiop;

/**
 * Server side of a subcontract: creates the object references of its objects and dispatches the
 * requests whose object key carries its subcontract id. The registry gives each one its ORB and id.
 */
public interface ServerSubcontract {
    /**
     * Set by the registry when it registers the subcontract, together with setId.
     */
    void setOrb(ORB orb);

    /**
     * Must match the id that constructSystemKey writes into this subcontract's keys, since
     * incoming requests find their subcontract by that id.
     */
    void setId(int id);

    int getId();

    /** Runs the request and returns its reply. */
    ServerResponse dispatch(ServerRequest request);

    /**
     * Answers a LocateRequest: null when the object is here, an IOR to forward to, or
     * OBJECT_NOT_EXIST.
     */
    IOR locate(ObjectKey key);

    /** Whether getServant can hand out servants for in-process calls. */
    boolean isServantSupported();

    /**
     * Check isServantSupported before using this for an in-process call.
     */
    Object getServant(ObjectKey key);

    /**
     * Makes the object reachable: builds its object key from the user key (a new one when null)
     * and its IOR from the profile (no IIOP profile when null), and sets its delegate.
     */
    Object createObjref(UserKey key, Object servant, Profile profile);

    /**
     * Undoes createObjref for this servant.
     */
    void destroyObjref(Object servant);

    /** Builds a system object key for this subcontract and this ORB's server id. */
    ObjectKey constructSystemKey(UserKey key);

    /** Class of the client delegates for the references this subcontract makes. */
    Class getClientSubcontractClass();
}
