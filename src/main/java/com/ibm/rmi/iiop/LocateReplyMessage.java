/*
 * Builds and parses the GIOP LocateReply header. write() puts the GIOP header through the
 * superclass, then request_id, locate_status and whatever the status carries. read() starts at
 * locate_status, fills the matching field and records the body offset. writeExternal and
 * readExternal keep the same fields for Java serialization, with the forward IOR as a CDR
 * encapsulation.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.IOR;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

/**
 * A GIOP LocateReply: request_id and locate_status, followed by what the status needs (the IOR
 * of a forward, a system exception, or the addressing disposition wanted). The body is not
 * padded, and is read together with the header since a LocateReply is small and never fragmented.
 */
public class LocateReplyMessage extends Message {
    private static final long serialVersionUID = 1L;

    /**
     * These are the locate_status values as they go on the wire; read() accepts only 0 to 5 and
     * rejects any other value.
     */
    public static final int UNKNOWN_OBJECT = 0;
    public static final int OBJECT_HERE = 1;
    public static final int OBJECT_FORWARD = 2;
    public static final int OBJECT_FORWARD_PERM = 3;
    public static final int LOC_SYSTEM_EXCEPTION = 4;
    public static final int LOC_NEEDS_ADDRESSING_MODE = 5;

    private int locateStatus;
    private IOR forwardIOR;
    private SystemException systemException;
    private short addressingDisposition;

    /** For Externalizable. */
    public LocateReplyMessage() {
        setType(GIOPLocateReply);
    }

    /** An empty header of the given version, to be filled by read(). */
    public LocateReplyMessage(byte major, byte minor) {
        super(major, minor);
        setType(GIOPLocateReply);
    }

    /** forward is the target for OBJECT_FORWARD / OBJECT_FORWARD_PERM, else null. */
    public LocateReplyMessage(byte major, byte minor, int requestId, int locateStatus, com.ibm.CORBA.iiop.IOR forward) {
        // addressingDisposition stays 0 and systemException stays null here; a
        // LOC_SYSTEM_EXCEPTION reply needs setSystemException before write().
        this(major, minor);
        this.requestId = requestId;
        this.locateStatus = locateStatus;
        this.forwardIOR = (IOR) forward;
    }

    public SystemException getSystemException() {
        return systemException;
    }

    public void setSystemException(SystemException ex) {
        systemException = ex;
    }

    public void write(CDROutputStream os) throws SystemException {
        super.write(os);
        os.write_ulong(requestId);
        os.write_ulong(locateStatus);
        // The payload depends on the status, so forwardIOR must be set for either forward status
        // before writing.
        switch (locateStatus) {
            case OBJECT_FORWARD:
            case OBJECT_FORWARD_PERM:
                forwardIOR.write(os);
                break;
            case LOC_SYSTEM_EXCEPTION:
                Utility.writeSystemException(systemException, os);
                break;
            case LOC_NEEDS_ADDRESSING_MODE:
                os.write_short(addressingDisposition);
                break;
            // UNKNOWN_OBJECT and OBJECT_HERE carry nothing after the status.
            default:
                break;
        }
        // This records the stream offset where the header ended as the write offset.
        setHeaderWritten(true);
    }

    public void read(InputStream is) throws SystemException {
        CDRInputStream in = (CDRInputStream) is;
        // request_id was read by the caller (LocateReply has a leading request id in every
        // version), so reading begins at locate_status.
        locateStatus = in.read_ulong();
        switch (locateStatus) {
            case UNKNOWN_OBJECT:
            case OBJECT_HERE:
                break;
            case OBJECT_FORWARD:
            case OBJECT_FORWARD_PERM:
                // The forward IOR is built with the stream's ORB so that its profiles can be read.
                forwardIOR = new IOR((com.ibm.CORBA.iiop.ORB) in.getORB());
                forwardIOR.read(in);
                break;
            case LOC_SYSTEM_EXCEPTION:
                systemException = in.readSystemException();
                break;
            case LOC_NEEDS_ADDRESSING_MODE:
                addressingDisposition = in.read_short();
                break;
            // An unknown status makes the rest unreadable, so the reply is refused with
            // COMPLETED_MAYBE.
            default:
                throw new INTERNAL("Bad locate reply status " + locateStatus + " for request " + requestId,
                                   MinorCodes.INVALID_LOCATE_REQUEST_STATUS, CompletionStatus.COMPLETED_MAYBE);
        }
        // Nothing follows the payload in a LocateReply, so the body offset is where the header
        // ends.
        setBodyOffset(in.get_offset());

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "read:130", "status=" + locateStatus);
    }

    /**
     * readExternal must read in this same order: status, disposition, exception, then the IOR as a
     * present flag plus its encapsulated bytes.
     */
    public void writeExternal(ObjectOutput o) throws IOException {
        super.writeExternal(o);
        o.writeInt(locateStatus);
        o.writeShort(addressingDisposition);
        o.writeObject(systemException);
        writeIOR(o, forwardIOR);
    }

    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
        super.readExternal(i);
        locateStatus = i.readInt();
        addressingDisposition = i.readShort();
        systemException = (SystemException) i.readObject();
        forwardIOR = (IOR) readIOR(i);
    }

    public String toString() {
        return super.toString() + "[locateStatus=" + locateStatus + "]";
    }
}
