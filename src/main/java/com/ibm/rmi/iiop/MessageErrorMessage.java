package com.ibm.rmi.iiop;

/**
 * A GIOP MessageError: the GIOP header alone, sent in answer to a message that could not be
 * understood (bad magic, version or type). The version given is the highest one this ORB speaks.
 */
public class MessageErrorMessage extends Message {
    private static final long serialVersionUID = 1L;

    /** For Externalizable. */
    public MessageErrorMessage() {
        // The no-argument Externalizable form must set the type itself, since it skips the
        // versioned constructor.
        setType(GIOPMessageError);
    }

    public MessageErrorMessage(byte major, byte minor) {
        super(major, minor);
        setType(GIOPMessageError);
    }
}
