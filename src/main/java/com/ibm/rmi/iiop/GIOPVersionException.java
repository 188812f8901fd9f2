package com.ibm.rmi.iiop;

import java.io.IOException;

/**
 * A received GIOP header this ORB cannot accept: bad magic, an unsupported version or an unknown
 * message type. The receiver answers with a GIOP MessageError.
 */
public class GIOPVersionException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The message text is reused in MARSHAL messages and in communication-trace headings.
     */
    public GIOPVersionException(String message) {
        super(message);
    }
}
