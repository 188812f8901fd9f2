package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;

/**
 * A CDR stream over one received GIOP message. The buffer holds the whole message from its GIOP
 * header on, so alignment is counted from the message start; reading starts at the body.
 *
 * When the message says more fragments follow and it came through the channel framework, the
 * body of each further GIOP Fragment is appended to the buffer as the reads reach the end, so
 * positions and indirection offsets stay those of the concatenated body. The pluggable transport
 * hands over messages already reassembled.
 */
public class IIOPInputStream extends CDRInputStream implements com.ibm.CORBA.iiop.IIOPInputStream {

    protected Connection conn;
    protected Message msg;
    private GIOPConnectionContext connCtx;
    /** Set while the message has Fragment messages still to come. */
    private boolean moreFragments;

    public IIOPInputStream() {
        super();
    }

    /** A stream with no message yet, for readWholeHeader. */
    public IIOPInputStream(org.omg.CORBA.ORB orb) {
        super(orb, null, 0);
    }

    public IIOPInputStream(org.omg.CORBA.ORB orb, Connection conn) {
        super(orb, null, 0, conn);
        this.conn = conn;
    }

    /** A stream over buf[0..size) holding msg, positioned at msg's body. */
    public IIOPInputStream(org.omg.CORBA.ORB orb, byte[] buf, int size, boolean littleEndian, Message msg) {
        super(orb, buf, size, littleEndian);
        this.msg = msg;
        setMessageVersion(msg);
        // Reading starts at the body; buf[0..bodyOffset) holds the header, kept so alignment
        // counts from the message start.
        index = msg.getBodyOffset();
    }

    /** A stream over the whole message buf, positioned at bodyOffset. */
    public IIOPInputStream(Connection conn, byte[] buf, Message msg, int bodyOffset) {
        this(conn == null ? null : conn.getORB(), conn, buf, msg, 0, bodyOffset);
    }

    /**
     * As above; start is where the message begins in buf (the base of alignment and offsets).
     */
    public IIOPInputStream(Connection conn, byte[] buf, Message msg, int start, int bodyOffset) {
        this(conn == null ? null : conn.getORB(), conn, buf, msg, start, bodyOffset);
    }

    protected IIOPInputStream(org.omg.CORBA.ORB orb, Connection conn, byte[] buf, Message msg, int start, int bodyOffset) {
        // The stream spans the whole array; a null buf gives an empty stream.
        super(orb, buf, (buf == null) ? 0 : buf.length, msg.isLittleEndian());
        this.conn = conn;
        this.msg = msg;
        setMessageVersion(msg);
        // start is the base of alignment and indirection offsets: a message beginning at buf[16]
        // has start 16, and its body aligns from there.
        this.start = start;
        this.index = bodyOffset;
    }

    private void setMessageVersion(Message m) {
        // Taken before setGIOPVersion, which is also told whether fragments follow.
        moreFragments = m.isFragmentToFollow();
        setGIOPVersion(m.getGIOPMajor(), m.getGIOPMinor(), moreFragments);
    }

    public Connection getConnection() {
        return conn;
    }

    public Message getMessage() {
        return msg;
    }

    public void setGIOPConnectionContext(GIOPConnectionContext ctx) {
        connCtx = ctx;
    }

    /**
     * Reads the header of msg from whole, the bytes of the whole message: the request_id that
     * opens the GIOP 1.2 headers, then msg.read(). Afterwards msg holds its header and
     * msg.getBodyOffset() is the index of the body. Returns the message bytes (grown if fragments
     * had to be taken in to complete the header).
     */
    public byte[] readWholeHeader(Message msg, byte[] whole, TransportConnection transport) {
        this.msg = msg;
        buf = whole;
        size = whole.length;
        start = 0;
        offset = 0;
        // Reading starts right after the 12-byte GIOP header, where a leading request_id sits.
        index = Message.HEADER_SIZE;
        littleEndian = msg.isLittleEndian();
        setMessageVersion(msg);

        // a request addressed by profile or IOR needs the ORB to read them
        if (msg instanceof RequestMessage && orb instanceof com.ibm.CORBA.iiop.ORB)
            ((RequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);

        try {
            // msg.read() expects a leading request_id to have been consumed already.
            if (msg.hasLeadingRequestId())
                msg.requestId = read_ulong();
            msg.read(this);
        } finally {
            // dumped once the request id is known, and also when the header cannot be read
            msg.dumpMessageIfTracing(orb, whole, transport);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "readWholeHeader:120", msg + " bodyOffset=" + msg.getBodyOffset());

        // The array itself is returned when size covers all of it; otherwise a copy trimmed to
        // size.
        if (size == buf.length)
            return buf;
        byte[] b = new byte[size];
        System.arraycopy(buf, 0, b, 0, size);
        return b;
    }

    /** Called when a read passes the end of a fragmentable (GIOP 1.2) stream. */
    public void getNextBuffer() {
        if (!appendNextFragment())
            super.getNextBuffer();
    }

    /** Called when a read passes the end of a stream that is not fragmentable (GIOP 1.1). */
    protected void grow(int align, int size) {
        if (!appendNextFragment())
            super.grow(align, size);
    }

    /**
     * Appends the body of the next Fragment of this message to the buffer. False when no fragment
     * is due or none can be fetched (no channel framework context).
     */
    private boolean appendNextFragment() {
        // The pluggable transport hands over reassembled messages, so without a channel framework
        // context there is nothing to append.
        if (!moreFragments || msg == null || connCtx == null)
            return false;

        do {
            byte[] frag = fetchFragment();
            // Byte 7 of a GIOP header is the message type; any other kind here cannot continue
            // this message.
            if (frag.length < Message.HEADER_SIZE || frag[7] != Message.GIOPFragment) {
                throw new MARSHAL("Expected a GIOP Fragment for request " + msg.getRequestId(),
                                  MinorCodes.READ_NEXT_BUFFER_FAIL, CompletionStatus.COMPLETED_NO);
            }
            Message fragMsg;
            try {
                fragMsg = Message.createMessage(frag, 0);
            } catch (GIOPVersionException e) {
                MARSHAL m = new MARSHAL("Bad fragment header: " + e.getMessage(),
                                        MinorCodes.READ_NEXT_BUFFER_FAIL, CompletionStatus.COMPLETED_NO);
                m.initCause(e);
                throw m;
            }
            // A GIOP 1.2 Fragment header is followed by a 4-byte request_id that is not body: its
            // body starts at 16, a GIOP 1.1 one at 12.
            int bodyStart = Message.HEADER_SIZE + (fragMsg.preGIOP12() ? 0 : 4);
            // Bytes past message_size are not part of this fragment: a 120-byte array with
            // message_size 100 ends at 112, giving 96 body bytes in GIOP 1.2.
            int end = Math.min(frag.length, Message.HEADER_SIZE + fragMsg.getSize());
            // A fragment too short to reach past its header adds no body.
            int bodyLen = Math.max(0, end - bodyStart);

            // New bytes go after those already held, so offsets of earlier data do not change.
            byte[] nb = new byte[size + bodyLen];
            System.arraycopy(buf, 0, nb, 0, size);
            System.arraycopy(frag, bodyStart, nb, size, bodyLen);
            buf = nb;
            size += bodyLen;
            moreFragments = fragMsg.isFragmentToFollow();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "appendNextFragment:175",
                                          "request " + msg.getRequestId() + " fragment of " + bodyLen + " bytes, more=" + moreFragments);
        } while (index >= size && moreFragments);
        return true;
    }

    /** The whole next Fragment message of this request, from the channel framework. */
    private byte[] fetchFragment() {
        try {
            // An ORB of another class fails the cast and ends up as COMM_FAILURE through the last
            // catch.
            GIOPChannelPlugin plugin =
                (GIOPChannelPlugin) ((com.ibm.rmi.corba.ORB) orb).getPlugin(GIOPChannelPlugin.class.getName());
            WsByteBuffer[] frag = plugin.getNextFragment(connCtx, msg.getRequestId());
            if (frag == null) {
                throw new MARSHAL("No fragment for request " + msg.getRequestId(),
                                  MinorCodes.READ_NEXT_BUFFER_NULL, CompletionStatus.COMPLETED_NO);
            }
            return WsByteBufferUtils.asByteArray(frag);
        } catch (SystemException e) {
            // System exceptions, such as the MARSHAL above, pass through unwrapped.
            throw e;
        } catch (com.ibm.CORBA.channel.giop.CancelRequestException e) {
            // The channel's cancel is rethrown as this package's CancelRequestException.
            throw new CancelRequestException(e.getMessage());
        } catch (Exception e) {
            // Any other failure becomes COMM_FAILURE with the original as its cause.
            COMM_FAILURE cf = new COMM_FAILURE("Reading the next fragment of request " + msg.getRequestId()
                                               + " failed: " + e, MinorCodes.CONN_CLOSE_REBIND,
                                               CompletionStatus.COMPLETED_MAYBE);
            cf.initCause(e);
            throw cf;
        }
    }
}
