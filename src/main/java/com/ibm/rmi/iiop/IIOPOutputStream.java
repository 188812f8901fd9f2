package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/**
 * A CDR stream that builds one GIOP message for a connection. With the pluggable transport the
 * message header is written into the stream ahead of the body; with the channel framework the
 * stream holds the body only and the header is marshalled when the message context is written.
 *
 * When the ORB has a fragment size and the GIOP version allows it (1.2), the buffer has that
 * size; each time it fills, sendFragment() sends it as one piece of the message and the stream
 * goes on in a fresh buffer that starts with a GIOP Fragment header. CDR offsets and alignment
 * stay those of the concatenated body, as the receiver sees it.
 */
public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {

    protected Connection conn;
    /** The message whose header starts this stream. */
    protected Message msg;
    /** Header of the piece now in the buffer once fragments have gone out; null before. */
    private Message fragmentMsg;
    private final boolean channelFramework;

    /**
     * A stream for conn. The connection info is set first so that setGIOPVersion sees the
     * partner version.
     */
    public IIOPOutputStream(org.omg.CORBA.ORB orb, Connection conn) {
        super(orb);
        this.conn = conn;
        if (conn != null)
            setConnectionInfo(conn);
        // Fixed at construction: only a com.ibm.rmi.ORB that reports the channel framework keeps
        // headers out of the stream.
        channelFramework = (orb instanceof com.ibm.rmi.ORB) && ((com.ibm.rmi.ORB) orb).useChannelFramework();
    }

    public IIOPOutputStream(org.omg.CORBA.ORB orb, Connection conn, byte major, byte minor) {
        this(orb, conn);
        setGIOPVersion(major, minor);
    }

    /** A stream without a connection; useChannelFramework says whether headers stay out of it. */
    public IIOPOutputStream(org.omg.CORBA.ORB orb, boolean useChannelFramework) {
        super(orb);
        channelFramework = useChannelFramework;
    }

    /** A stream for the reply to the message read by in: same connection and GIOP version. */
    public IIOPOutputStream(IIOPInputStream in) {
        this(in.getORB(), in.getConnection());
        // Set after the connection info so the reply uses the request's version, not the one
        // chosen from the partner.
        setGIOPVersion(in.getGIOPMajor(), in.getGIOPMinor());
    }

    public Connection getConnection() {
        return conn;
    }

    /** The header of the piece now in the buffer: the first message, or its Fragment. */
    public Message getMessage() {
        // After the first piece goes out, the buffer's header is the Fragment message.
        return (fragmentMsg != null) ? fragmentMsg : msg;
    }

    public void setMessage(Message msg) {
        this.msg = msg;
        // A new message starts unfragmented, so getMessage returns it again.
        this.fragmentMsg = null;
    }

    /** True once a piece of the message has been sent, so the buffer no longer holds all of it. */
    public boolean isFirstFragSent() {
        return fragmentMsg != null;
    }

    protected boolean useChannelFramework() {
        return channelFramework;
    }

    /**
     * Sends the full buffer as one piece of a fragmented message and restarts the buffer with the
     * header of the next Fragment.
     */
    protected void sendFragment() {
        // Without a connection or message there is nowhere to send; the base class deals with the
        // full buffer.
        if (conn == null || msg == null) {
            super.sendFragment();
            return;
        }

        // Bytes sent in this piece; added to offset afterwards so CDR offsets keep counting the
        // whole body.
        int sent = byteBuf.getWriteOffset();
        Message piece = getMessage();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "sendFragment:105", "sending " + sent + " bytes of " + piece);

        if (channelFramework) {
            // The flag is set only while this piece is written and cleared in finally, even on
            // failure, so the message's own state is unchanged.
            piece.setFragmentToFollow(true);
            try {
                GIOPMessageContext ctx = piece.flushToMessageContext(byteBuf);
                giopConnection().writeMessage(conn.getCallLink(), ctx, requestTimeout());
            } catch (SystemException e) {
                throw e;
            } catch (Exception e) {
                throw writeFailure(e);
            } finally {
                piece.setFragmentToFollow(false);
            }
            // the context took the bytes and emptied the buffer
            offset += sent;
            // Created once; every later piece reuses the same Fragment header.
            if (fragmentMsg == null)
                fragmentMsg = msg.createAssociatedMessage((byte) Message.GIOPFragment);
        } else {
            conn.sendFragment(this);
            offset += sent;
            // The buffer is emptied before the Fragment header goes in.
            byteBuf.reset();
            if (fragmentMsg == null)
                fragmentMsg = msg.createAssociatedMessage((byte) Message.GIOPFragment);
            // The Fragment header goes in raw: it belongs to no chunk and is not counted in
            // the CDR offsets of the body.
            byte[] header = fragmentMsg.headerBytes(littleEndian);
            byteBuf.write(header, 0, header.length);
            // Subtracting the header length keeps body offsets: after 1024 bytes sent and a
            // 16-byte GIOP 1.2 header, offset is 1008, so buffer position 16 is body offset 1024.
            offset -= header.length;
        }
    }

    /**
     * Gives up the request on its connection: the connection drops any waiter and tells the peer
     * with a CancelRequest when part of the request already went out. Never throws.
     */
    public void cancelRequest() {
        if (conn == null || msg == null)
            return;
        try {
            // Only RuntimeExceptions are caught; they are traced so that cancelRequest does not
            // throw.
            conn.cancelRequest(msg.getRequestId());
        } catch (RuntimeException e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "cancelRequest:150", "cancel of request " + msg.getRequestId() + " failed", e);
        }
    }

    /** Writes the message through the channel writer given (used for a MessageError). */
    public void writeTo(MessageWriter writer) throws IOException {
        GIOPMessageContextBase ctx = messageContext();
        ctx.write(writer, requestTimeout());
    }

    /** Writes the message synchronously on a channel framework connection. */
    public void writeTo(CallLink link, GIOPConnection connection) throws IOException {
        GIOPMessageContext ctx = messageContext();
        try {
            connection.writeMessage(link, ctx, requestTimeout());
        } catch (Exception e) {
            throw asIOException(e);
        }
    }

    /**
     * Writes an exception reply asynchronously on a channel framework connection; callback hears
     * of the completion.
     */
    public VirtualConnection writeAsyncExceptionResponse(GIOPConnection connection, GIOPWriteCompletedCallback callback,
                                                         boolean forceQueue, int timeout) throws IOException {
        GIOPMessageContext ctx = messageContext();
        try {
            return connection.writeMessage(ctx, callback, forceQueue, timeout);
        } catch (Exception e) {
            throw asIOException(e);
        }
    }

    /** The context of the current piece, holding the bytes of this stream. */
    private GIOPMessageContextBase messageContext() throws IOException {
        try {
            return (GIOPMessageContextBase) getMessage().flushToMessageContext(byteBuf);
        } catch (Exception e) {
            throw asIOException(e);
        }
    }

    /** The channel's failure as the IOException the callers declare. */
    private static IOException asIOException(Exception e) {
        // Other failures are wrapped with the original kept as cause.
        return (e instanceof IOException) ? (IOException) e : new IOException(e.toString(), e);
    }

    private GIOPConnection giopConnection() {
        return (GIOPConnection) conn.getGiopConnCtx();
    }

    /** Write timeout for the channel framework, in ms; -1 when the ORB sets no request timeout. */
    private int requestTimeout() {
        int timeout = (orb instanceof com.ibm.rmi.corba.ORB) ? ((com.ibm.rmi.corba.ORB) orb).getRequestTimeout() : 0;
        // A timeout of 0, or an ORB of another class, means none: the channel gets -1.
        return (timeout == 0) ? -1 : timeout;
    }

    private COMM_FAILURE writeFailure(Exception e) {
        COMM_FAILURE cf = new COMM_FAILURE("Sending a fragment of request " + msg.getRequestId() + " failed: " + e,
                                           MinorCodes.WRITE_ERROR_SEND, CompletionStatus.COMPLETED_NO);
        cf.initCause(e);
        return cf;
    }
}
