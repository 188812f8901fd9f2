package com.ibm.CORBA.iiop;

/**
 * A GIOP message header: the 12-byte GIOP header plus the per-kind header that follows it.
 */
public interface Message {
    byte getGIOPMajor();

    byte getGIOPMinor();

    /** The GIOP message type: 0 Request ... 7 Fragment. */
    int getType();

    String getTypeName();

    int getRequestId();

    /** The message_size field: the bytes after the 12-byte GIOP header. */
    int getSize();

    /**
     * Byte order of the message after the GIOP header.
     */
    boolean isLittleEndian();

    /**
     * True when Fragment messages carry the rest of this message.
     */
    boolean isFragmentToFollow();
}
