package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.Profile;
import com.ibm.rmi.util.buffer.ByteBuffer;

/**
 * The channel-framework context of a GIOP Request: the base context plus what the request header
 * says about its target and service contexts.
 */
public class GIOPRequestContext extends GIOPMessageContextBase {

    /** For Externalizable. */
    public GIOPRequestContext() {
    }

    /** An outgoing request whose marshalled body is in body. */
    public GIOPRequestContext(RequestMessage msg, ByteBuffer body) throws Exception {
        super(msg, body);
        setTarget(msg);
    }

    /** A received request: data holds the whole message, its body at bodyOffset. */
    public GIOPRequestContext(RequestMessage msg, byte[] data, int bodyOffset) {
        super(msg, data, bodyOffset);
        setTarget(msg);
    }

    private void setTarget(RequestMessage req) {
        initialIOR = req.getInitialIOR();
        targetIOR = req.getIOR();
        // currentIOR starts as the target; setCurrentIOR moves it on profile rotation while
        // targetIOR keeps the IOR the request was first built for.
        currentIOR = targetIOR;
        targetObjectKey = req.getObjectKeyObject();
        // With no initial IOR the initial key is the target key, so both getters agree until
        // setObjectKeyObject changes the target key.
        initialObjectKey = (initialIOR == null) ? targetObjectKey
                                                : ((Profile) initialIOR.getProfile()).getObjectKeyObject();
        serviceContexts = req.getServiceContextList();
    }

    private RequestMessage request() {
        return (RequestMessage) msg;
    }

    public boolean isRequest() {
        return true;
    }

    public boolean isResponseExpected() {
        return request().isResponseExpected();
    }

    public com.ibm.CORBA.iiop.ServiceContextList getServiceContexts() {
        return request().getServiceContexts();
    }

    public void setServiceContexts(com.ibm.CORBA.iiop.ServiceContextList sc) {
        request().setServiceContexts((ServiceContextList) sc);
        // The cached list follows the one now in the request header, so both views stay in step.
        serviceContexts = sc.get();
    }

    public IOR getInitialIOR() {
        return initialIOR;
    }

    public IOR getTargetIOR() {
        return targetIOR;
    }

    public IOR getCurrentIOR() {
        return currentIOR;
    }

    /** The IOR the request now goes to (profile rotation); the request header follows it. */
    public void setCurrentIOR(IOR ior) {
        currentIOR = ior;
        request().setIOR((com.ibm.rmi.IOR) ior);
        // The object key follows the new IOR's profile, so the header addresses the profile now in
        // use.
        setObjectKeyObject(((Profile) ior.getProfile()).getObjectKeyObject());
    }

    public ObjectKey getInitialObjectKeyObject() {
        return initialObjectKey;
    }

    public ObjectKey getObjectKeyObject() {
        return targetObjectKey;
    }

    public void setObjectKeyObject(ObjectKey key) {
        targetObjectKey = key;
        request().setObjectKey(key);
    }
}
