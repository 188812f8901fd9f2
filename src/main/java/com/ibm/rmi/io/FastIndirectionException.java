package com.ibm.rmi.io;

/**
 * Thrown by the input stream when a value indirection points at an offset for which no value has
 * been read (yet). The value handler resolves it against the values it is still constructing.
 */
public class FastIndirectionException extends RuntimeException {

    private static final long serialVersionUID = 4093766370458917536L;

    /** The absolute stream offset the indirection points at. */
    public final int offset;

    /**
     * Unchecked, so it passes through read methods that declare no checked exceptions.
     */
    public FastIndirectionException(int offset) {
        super("No value at indirection offset " + offset);
        this.offset = offset;
    }
}
