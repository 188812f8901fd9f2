package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * A CDR input stream of the ORB: the reads of the OMG stream plus the encapsulation, position and
 * GIOP controls the ORB uses. The implementation is com.ibm.rmi.iiop.CDRInputStream.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
{
    /** Reads the byte order octet that starts an encapsulation and reads the rest in that order. */
    public abstract void consumeEndian();

    /** A copy of this stream sharing its buffer and read position. */
    public abstract CDRInputStream dup();

    public abstract byte getGIOPMajor();

    public abstract byte getGIOPMinor();

    /**
     * The GIOP version decides how version-dependent data, such as wide strings, is read.
     */
    public abstract void setGIOPVersion(byte major, byte minor);

    /** Sets the char and wchar transmission code sets. */
    public abstract void setCodeSets(int charCodeSet, int wcharCodeSet);

    /**
     * The char and wchar code sets given to setCodeSets.
     */
    public abstract int getCharCodeSet();

    public abstract int getWCharCodeSet();

    /** The read position relative to the start of the stream, as indirections count it. */
    public abstract int get_offset();

    /** The current read index, for a later reset(int). */
    public abstract int mark();

    /**
     * Moves back to an index obtained from mark(); reading then repeats from there.
     */
    public abstract void reset(int position);

    /** Bytes left in the current buffer. */
    public abstract int getSize();

    public abstract boolean isAtEnd();

    /** Reads a system exception body: repository id, minor code, completion status. */
    public abstract SystemException readSystemException();

    /** The repository id of the user exception that follows, without consuming it. */
    public abstract String peekUserExceptionId();

    public abstract void setClassLoader(ClassLoader loader);

    public abstract ClassLoader getClassLoader();
}
