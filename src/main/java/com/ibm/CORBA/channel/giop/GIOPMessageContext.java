package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Message;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * One GIOP message as the channels pass it around: the ORB message (header) and its body bytes.
 * The accessors a message type has no data for throw UnsupportedOperationException.
 */
public interface GIOPMessageContext
{
    Message getMessage();

    int getRequestId();

    /** The request id as fixed when the context was made. */
    Object getRequestIdToken();

    /** The GIOP message type (0 Request ... 7 Fragment). */
    int getType();

    String getTypeName();

    boolean isRequest();

    /**
     * False for a oneway request: no reply is to be sent.
     */
    boolean isResponseExpected();

    /**
     * True when further Fragment messages continue this one.
     */
    boolean isFragmentToFollow();

    /**
     * Like the IOR and object key accessors below, this throws for message types that carry no
     * service contexts.
     */
    ServiceContextList getServiceContexts() throws UnsupportedOperationException;

    void setServiceContexts(ServiceContextList serviceContexts) throws UnsupportedOperationException;

    IOR getInitialIOR() throws UnsupportedOperationException;

    IOR getTargetIOR() throws UnsupportedOperationException;

    IOR getCurrentIOR() throws UnsupportedOperationException;

    void setCurrentIOR(IOR currentIOR) throws UnsupportedOperationException;

    ObjectKey getInitialObjectKeyObject() throws UnsupportedOperationException;

    ObjectKey getObjectKeyObject() throws UnsupportedOperationException;

    void setObjectKeyObject(ObjectKey objKey) throws UnsupportedOperationException;

    WsByteBuffer[] getMessageBody();

    void setMessageBody(WsByteBuffer[] body);

    WsByteBuffer[] removeMessageBody();

    /** Gives back the buffers of the message; the context is not used afterwards. */
    void release();
}
