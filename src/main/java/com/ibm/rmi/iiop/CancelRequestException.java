package com.ibm.rmi.iiop;

/**
 * Raised in the thread that reads a request when the client cancelled that request (GIOP
 * CancelRequest) while its body was still arriving: the request is dropped and no reply is sent.
 */
public class CancelRequestException extends RuntimeException {
    /**
     * Unchecked, so it passes through read methods that declare no checked exceptions.
     */
    private static final long serialVersionUID = 1L;

    public CancelRequestException() {
        super();
    }

    public CancelRequestException(String message) {
        super(message);
    }
}
