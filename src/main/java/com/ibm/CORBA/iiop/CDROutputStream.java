package com.ibm.CORBA.iiop;

import java.io.IOException;

import org.omg.CORBA.SystemException;

/**
 * A CDR output stream of the ORB: the writes of the OMG stream plus the encapsulation, buffer and
 * GIOP controls the ORB uses. The implementation is com.ibm.rmi.iiop.CDROutputStream.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
{
    /** Writes the byte order octet that starts an encapsulation. */
    public abstract void putEndian();

    /**
     * True when data is written little-endian, which is the byte order the octet from putEndian
     * announces.
     */
    public abstract boolean littleEndian();

    /** The bytes written so far. */
    public abstract byte[] toByteArray();

    /** Lets go of the buffer once its bytes have been taken. */
    public abstract void releaseBuffer();

    /** The write position relative to the start of the stream. */
    public abstract int get_offset();

    /** Number of bytes in the buffer. */
    public abstract int getSize();

    /** Empties the buffer; offsets continue from the bytes already written. */
    public abstract void reset();

    public abstract byte getGIOPMajor();

    public abstract byte getGIOPMinor();

    /**
     * The GIOP version decides how version-dependent data, such as wide strings, is written.
     */
    public abstract void setGIOPVersion(byte major, byte minor);

    /** Sets the char and wchar transmission code sets. */
    public abstract void setCodeSets(int charCodeSet, int wcharCodeSet);

    /**
     * The char and wchar code sets given to setCodeSets.
     */
    public abstract int getCharCodeSet();

    public abstract int getWCharCodeSet();

    /** Writes a system exception body: repository id, minor code, completion status. */
    public abstract void writeSystemException(SystemException ex);

    /** Writes the buffer's bytes to the stream. */
    public abstract void writeTo(java.io.OutputStream os) throws IOException;

    /** Writes the buffer's bytes as octets to the CORBA stream. */
    public abstract void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream os);
}
