package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;

/**
 * A reply as the client reads it: the stream over the reply message, positioned at the body, plus
 * the reply header. What follows the header for a system exception, a forward or a request for
 * another addressing mode is read on first use, in the caller's thread (a fragmented reply may
 * still be arriving when the response is built).
 *
 * The form built from a SystemException stands for a request that failed before a reply came: it
 * has no buffer, no connection and no service contexts.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse {
    private static final String CLASS = ClientResponseImpl.class.getName();
    private static final ServiceContext[] NO_CONTEXTS = new ServiceContext[0];

    private ReplyMessage reply;
    private SystemException systemException;
    private IOR forwardedIOR;
    private short addressingDisposition;
    private boolean bodyRead = false;

    /** The response to a request that failed locally with ex. */
    public ClientResponseImpl(SystemException ex, byte major, byte minor) {
        super();
        systemException = ex;
        // Marked read so readBody never runs: this form has no reply, and getters return the given
        // exception, a null IOR and 0.
        bodyRead = true;
        setGIOPVersion(major, minor);
        setConnectionType(CON_TYPE_CLIENT);
    }

    /** The reply msg received on conn: buf holds the whole message, its body at bodyOffset. */
    public ClientResponseImpl(org.omg.CORBA.ORB orb, Connection conn, byte[] buf, ReplyMessage msg, int bodyOffset) {
        super(orb, conn, buf, msg, 0, bodyOffset);
        reply = msg;
        setConnectionType(CON_TYPE_CLIENT);
    }

    /**
     * A reply read from in, which holds a whole GIOP Reply message starting at offset. With large
     * set the buffer belongs to a pool and is copied, so the caller may reuse it.
     */
    public ClientResponseImpl(org.omg.CORBA.ORB orb, byte[] in, int offset, boolean large) throws IOException {
        // A pooled buffer is always copied, since the caller may reuse it once this returns.
        this(orb, messageBytes(in, offset, large));
    }

    private ClientResponseImpl(org.omg.CORBA.ORB orb, byte[] whole) throws IOException {
        super(orb);
        // The header is parsed first so a message that is not a Reply fails before any body is
        // read.
        Message m = Message.createMessage(whole, 0);
        if (!(m instanceof ReplyMessage)) {
            throw new MARSHAL("Not a GIOP Reply: " + m, MinorCodes.UNSPECIFIED_MARSHAL_3, CompletionStatus.COMPLETED_MAYBE);
        }
        readWholeHeader(m, whole, null);
        reply = (ReplyMessage) m;
        setConnectionType(CON_TYPE_CLIENT);
    }

    /** The bytes of the message at in[offset..), copied unless they already are exactly that. */
    private static byte[] messageBytes(byte[] in, int offset, boolean large) throws IOException {
        Message m = Message.createMessage(in, offset);
        // HEADER_SIZE plus the declared size, capped by what the array holds. If fewer bytes
        // remain after offset, only those are taken.
        int len = Math.min(in.length - offset, Message.HEADER_SIZE + m.getSize());
        // The array is used as it is only when it holds exactly this one message from index 0 and
        // is not pooled.
        if (offset == 0 && len == in.length && !large)
            return in;
        byte[] b = new byte[len];
        System.arraycopy(in, offset, b, 0, len);
        return b;
    }

    public int getRequestId() {
        // The locally failed form has no request id and answers 0.
        return (reply == null) ? 0 : reply.getRequestId();
    }

    public int getReplyStatus() {
        // The locally failed form reports SYSTEM_EXCEPTION, so callers take the exception path.
        return (reply == null) ? ReplyMessage.SYSTEM_EXCEPTION : reply.getReplyStatus();
    }

    public boolean isSystemException() {
        return getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    public boolean isUserException() {
        return getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    public boolean isLocationForward() {
        int status = getReplyStatus();
        return status == ReplyMessage.LOCATION_FORWARD || status == ReplyMessage.LOCATION_FORWARD_PERM;
    }

    public boolean isNeedsAddressingMode() {
        return getReplyStatus() == ReplyMessage.NEEDS_ADDRESSING_MODE;
    }

    public SystemException getSystemException() {
        readBody();
        return systemException;
    }

    public IOR getForwardedIOR() {
        readBody();
        return forwardedIOR;
    }

    public short getAddressingDisposition() {
        readBody();
        return addressingDisposition;
    }

    /** Reads what the reply status puts in the body, once. */
    private synchronized void readBody() {
        if (bodyRead)
            return;
        // Set before reading, so a failure while reading is not retried; later calls then return
        // whatever was set, or null/0.
        bodyRead = true;
        switch (reply.getReplyStatus()) {
            case ReplyMessage.SYSTEM_EXCEPTION:
                systemException = readSystemException();
                break;
            case ReplyMessage.LOCATION_FORWARD:
            case ReplyMessage.LOCATION_FORWARD_PERM:
                // Requires the ORB to be a com.ibm.CORBA.iiop.ORB.
                com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.CORBA.iiop.ORB) orb);
                ior.read(this);
                forwardedIOR = ior;
                break;
            case ReplyMessage.NEEDS_ADDRESSING_MODE:
                addressingDisposition = read_short();
                break;
            default:
                // Other statuses leave the body to the caller, and nothing is traced.
                return;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "readBody:160", "reply " + reply + " exception=" + systemException
                                      + " forward=" + forwardedIOR + " disposition=" + addressingDisposition);
    }

    /** Never null. */
    public ServiceContext[] getServiceContextList() {
        return (reply == null) ? NO_CONTEXTS : reply.getServiceContextList();
    }

    public ServiceContext getServiceContext(int id) {
        return (reply == null) ? null : reply.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext sc, boolean replace) {
        // False for the locally failed form, which has nowhere to keep a context.
        return (reply != null) && reply.setServiceContext(sc, replace);
    }

    public String toString() {
        return CLASS + "[" + ((reply == null) ? "exception=" + systemException : reply.toString()) + "]";
    }
}
