/*
 * Writes and reads the GIOP Reply header, whose field order depends on the GIOP version: before
 * 1.2 the service contexts come first, and from 1.2 on they come last. write() emits the header
 * after the base Message header, keeps the body 8-aligned and then marks the header written.
 * read() parses the fields, rejects an unknown reply status and records where the body starts. The
 * same status and context list feed the client stream, the channel message contexts and the
 * Externalizable form.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

/**
 * A GIOP Reply header.
 *
 * GIOP 1.0/1.1: service_context list, request_id, reply_status; the body follows directly.
 * GIOP 1.2: request_id, reply_status, service_context list; the body starts 8-aligned.
 */
public class ReplyMessage extends Message {
    private static final long serialVersionUID = 1L;

    /**
     * Wire values of reply_status; read() accepts only the range from NO_EXCEPTION to
     * NEEDS_ADDRESSING_MODE.
     */
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;
    public static final int LOCATION_FORWARD_PERM = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    /**
     * Never null: setServiceContexts substitutes an empty list for null, and the constructor
     * starts with one.
     */
    private ServiceContextList serviceContexts = new ServiceContextList();
    private int replyStatus;

    /** For Externalizable. */
    public ReplyMessage() {
        setType(GIOPReply);
    }

    /** An empty reply header of the given version, to be filled by read(). */
    public ReplyMessage(byte major, byte minor) {
        super(major, minor);
        setType(GIOPReply);
    }

    /**
     * replyStatus is stored unchecked here; only read() validates the range.
     */
    public ReplyMessage(ServiceContext[] sc, int requestId, int replyStatus, byte major, byte minor) {
        this(major, minor);
        this.requestId = requestId;
        this.replyStatus = replyStatus;
        serviceContexts.set(sc);
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public ServiceContext[] getServiceContextList() {
        return serviceContexts.get();
    }

    public ServiceContextList getServiceContexts() {
        return serviceContexts;
    }

    public void setServiceContexts(ServiceContextList sc) {
        serviceContexts = (sc == null) ? new ServiceContextList() : sc;
    }

    public ServiceContext getServiceContext(int id) {
        return serviceContexts.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean overwrite) {
        return serviceContexts.add(sc, overwrite);
    }

    /** Adds sc to the list; a context whose id is already present is replaced. */
    public void addServiceContexts(ServiceContext[] sc) {
        serviceContexts.addAll(sc);
    }

    public void write(CDROutputStream os) throws SystemException {
        super.write(os);

        ServiceContext[] sc = serviceContexts.get();
        if (preGIOP12()) {
            // Saved before the count is written, so that addAlignmentContext can be handed this
            // position together with sc.length + 1, one more than the contexts written.
            ByteBuffer.Position countPosition = os.getByteBuffer().getWritePosition();
            os.write_ulong(sc.length);
            for (int i = 0; i < sc.length; i++)
                sc[i].write(os);
            // request_id and reply_status follow; keep the body start 8-aligned.
            if ((alignToWordBoundary(os.get_offset()) + 8) % 8 != 0)
                addAlignmentContext(os, sc.length + 1, countPosition);
            os.write_ulong(requestId);
            os.write_ulong(replyStatus);
        } else {
            os.write_ulong(requestId);
            os.write_ulong(replyStatus);
            os.write_ulong(sc.length);
            for (int i = 0; i < sc.length; i++)
                sc[i].write(os);
            // the body, if any, starts on an 8-byte boundary
            os.setPaddingPending();
        }
        // Set only after every header field is written, in either branch.
        setHeaderWritten(true);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "write:110", "status=" + replyStatus + " offset=" + getWriteOffset());
    }

    public void read(InputStream is) throws SystemException {
        CDRInputStream in = (CDRInputStream) is;
        // The order of these reads must mirror write(); swapping the branches would read requestId
        // as a context count.
        if (preGIOP12()) {
            serviceContexts.read(in);
            requestId = in.read_ulong();
            replyStatus = in.read_ulong();
        } else {
            // The 1.2 branch reads no request_id, so requestId keeps whatever value it already had
            // before read() was called.
            replyStatus = in.read_ulong();
            serviceContexts.read(in);
            // Padding is skipped when nothing follows the contexts, so an empty body, such as a
            // void result, is not over-read.
            if (!in.isAtEnd())
                in.alignAndCheck(8, 0);
        }
        // For example, a status of 6 or -1 throws INTERNAL with COMPLETED_MAYBE, and bodyOffset is
        // left unset.
        if (replyStatus < NO_EXCEPTION || replyStatus > NEEDS_ADDRESSING_MODE) {
            throw new INTERNAL("Bad reply status " + replyStatus + " for request " + requestId,
                               MinorCodes.BAD_REPLYSTATUS, CompletionStatus.COMPLETED_MAYBE);
        }
        // The offset after the header and any padding is where the results or exception begin.
        setBodyOffset(in.get_offset());

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "read:135", "status=" + replyStatus + " bodyOffset=" + bodyOffset);
    }

    /** The client's view of a received reply: a ClientResponseImpl over b, positioned at boff. */
    public IIOPInputStream getStreamObject(ORB orb, Connection conn, byte[] b, int boff) throws Exception {
        // bodyOffset is replaced by the caller's offset, not the one computed by read().
        bodyOffset = boff;
        return new ClientResponseImpl(orb, conn, b, this, boff);
    }

    public GIOPMessageContext flushToMessageContext(ByteBuffer b) throws Exception {
        // Each call replaces msgContext, so only the latest context stays attached to this
        // message.
        msgContext = new ReplyContext(this, b);
        return msgContext;
    }

    public GIOPMessageContext createMessageContext(byte[] b) throws Exception {
        // This variant wraps a byte array and needs the body offset, so read() or getStreamObject
        // must have set it first.
        msgContext = new ReplyContext(this, b, getBodyOffset());
        return msgContext;
    }

    public void writeExternal(ObjectOutput o) throws IOException {
        super.writeExternal(o);
        o.writeInt(replyStatus);
        // readExternal reads the status and then the list, matching this order.
        o.writeObject(serviceContexts);
    }

    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
        super.readExternal(i);
        replyStatus = i.readInt();
        serviceContexts = (ServiceContextList) i.readObject();
    }

    public String toString() {
        return super.toString() + "[status=" + replyStatus + "]";
    }

    /** A reply's message context: the base context plus the reply's service contexts. */
    private static final class ReplyContext extends GIOPMessageContextBase {
        ReplyContext(ReplyMessage reply, ByteBuffer body) throws Exception {
            super(reply, body);
        }

        ReplyContext(ReplyMessage reply, byte[] data, int bodyOffset) {
            super(reply, data, bodyOffset);
        }

        public com.ibm.CORBA.iiop.ServiceContextList getServiceContexts() {
            return ((ReplyMessage) msg).getServiceContexts();
        }

        /**
         * A null list reaches setServiceContexts, which swaps in an empty one; any other list type
         * fails the cast.
         */
        public void setServiceContexts(com.ibm.CORBA.iiop.ServiceContextList sc) {
            ((ReplyMessage) msg).setServiceContexts((ServiceContextList) sc);
        }
    }
}
