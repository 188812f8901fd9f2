package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.Profile;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

/**
 * A GIOP message: the 12-byte GIOP header (magic "GIOP", version, flags, message type,
 * message_size) and, in subclasses, the header of each kind. Used as it is for the kinds that have
 * no header of their own: CancelRequest, CloseConnection and Fragment.
 *
 * Conventions shared by all kinds: write(os) puts the GIOP header and the kind's header into os,
 * leaving message_size 0 for the sender to patch; read(is) starts after the GIOP header and, for
 * kinds whose header begins with request_id (see hasLeadingRequestId), after that id, which
 * IIOPInputStream.readWholeHeader reads first.
 */
public class Message implements com.ibm.CORBA.iiop.Message, Externalizable {
    private static final String CLASS = Message.class.getName();
    private static final long serialVersionUID = 1L;

    public static final int GIOPRequest = 0;
    public static final int GIOPReply = 1;
    public static final int GIOPCancelRequest = 2;
    public static final int GIOPLocateRequest = 3;
    public static final int GIOPLocateReply = 4;
    public static final int GIOPCloseConnection = 5;
    public static final int GIOPMessageError = 6;
    public static final int GIOPFragment = 7;

    /** Size of the GIOP header that starts every message. */
    public static final int HEADER_SIZE = 12;
    /** Bits of the flags octet (GIOP 1.1 and later). */
    public static final byte FLAG_LITTLE_ENDIAN = 0x01;
    public static final byte FLAG_FRAGMENT = 0x02;

    /** Id of the service context that pads a GIOP 1.0/1.1 header so the body starts 8-aligned. */
    static final int JAVAIDL_ALIGN_SERVICE_ID = 0xBE1345CD;

    private static final byte[] MAGIC = { (byte) 'G', (byte) 'I', (byte) 'O', (byte) 'P' };

    /**
     * Indexed by the type constants 0..7; getTypeName guards other values.
     */
    private static final String[] TYPE_NAMES = { "Request", "Reply", "CancelRequest", "LocateRequest",
                                                 "LocateReply", "CloseConnection", "MessageError", "Fragment" };

    private byte major = 1;
    /**
     * A message built without a version is GIOP 1.2.
     */
    private byte minor = 2;
    /**
     * -1 until a type is set; getTypeName shows it as Unknown(-1).
     */
    private int type = -1;
    private boolean littleEndian = false;
    private boolean fragmentToFollow = false;
    /** message_size: the number of bytes after the 12-byte header. */
    private int size = 0;
    private boolean headerWritten = false;
    private int writeOffset = 0;

    protected int requestId;
    /** Index of the body in the whole-message bytes (or stream offset of the body when written). */
    protected int bodyOffset;
    protected transient GIOPMessageContextBase msgContext;

    /** The stream the header was last written to and where message_size sits in it. */
    private transient CDROutputStream headerStream;
    private transient ByteBuffer.Position sizePosition;

    /** For Externalizable. */
    public Message() {
    }

    public Message(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    /** A message of a kind without a header of its own (CancelRequest, CloseConnection, Fragment). */
    public Message(byte major, byte minor, int type, int requestId) {
        this(major, minor);
        this.type = type;
        this.requestId = requestId;
    }

    /**
     * Reads the GIOP header at buf[offset..offset+12) and returns a message of the matching kind
     * holding version, flags and size. When buf holds the request_id that follows the header of a
     * GIOP 1.2 message, that is taken too.
     *
     * @throws GIOPVersionException for a short header, bad magic, an unsupported version or an
     *             unknown message type
     */
    public static Message createMessage(byte[] buf, int offset) throws GIOPVersionException {
        // A null array or fewer than 12 bytes from offset cannot hold a GIOP header.
        if (buf == null || buf.length - offset < HEADER_SIZE)
            throw new GIOPVersionException("Incomplete GIOP header");

        for (int i = 0; i < MAGIC.length; i++) {
            if (buf[offset + i] != MAGIC[i])
                throw new GIOPVersionException("Bad GIOP magic 0x" + Integer.toHexString(readInt(buf, offset, false)));
        }

        byte maj = buf[offset + 4];
        byte min = buf[offset + 5];
        // Only GIOP 1.0, 1.1 and 1.2 are accepted.
        if (maj != 1 || min < 0 || min > 2)
            throw new GIOPVersionException("GIOP version " + maj + "." + min + " not supported");

        byte flags = buf[offset + 6];
        // Masked so types above 127 read as positive and reach the default case rather than a
        // negative value.
        int msgType = buf[offset + 7] & 0xff;

        Message msg;
        switch (msgType) {
            case GIOPRequest:
                msg = new RequestMessage(maj, min);
                break;
            case GIOPReply:
                msg = new ReplyMessage(maj, min);
                break;
            case GIOPLocateRequest:
                msg = new LocateRequestMessage(maj, min);
                break;
            case GIOPLocateReply:
                msg = new LocateReplyMessage(maj, min);
                break;
            case GIOPMessageError:
                msg = new MessageErrorMessage(maj, min);
                break;
            case GIOPCancelRequest:
            case GIOPCloseConnection:
                msg = new Message(maj, min);
                break;
            case GIOPFragment:
                // Fragment messages exist only from GIOP 1.1 on.
                if (min == 0)
                    throw new GIOPVersionException("Fragment message in GIOP 1.0");
                msg = new Message(maj, min);
                break;
            default:
                throw new GIOPVersionException("Unknown message type = " + msgType);
        }
        // Set here, since CancelRequest, CloseConnection and Fragment share this class;
        // hasLeadingRequestId below needs the real type.
        msg.type = msgType;

        // GIOP 1.0 carries a byte-order boolean; later versions a flags octet.
        if (min == 0) {
            // In GIOP 1.0 any nonzero octet means little-endian, and there is no fragment flag.
            msg.littleEndian = (flags != 0);
        } else {
            msg.littleEndian = (flags & FLAG_LITTLE_ENDIAN) != 0;
            msg.fragmentToFollow = (flags & FLAG_FRAGMENT) != 0;
        }
        // message_size is in the sender's byte order, so littleEndian must be set first.
        msg.size = readInt(buf, offset + 8, msg.littleEndian);

        // The request id is taken only when its 4 bytes are present; otherwise it stays 0 until
        // readWholeHeader reads it.
        if (msg.hasLeadingRequestId() && buf.length - offset >= HEADER_SIZE + 4)
            msg.requestId = readInt(buf, offset + HEADER_SIZE, msg.littleEndian);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, CLASS, "createMessage:160", "created " + msg);
        return msg;
    }

    private static int readInt(byte[] b, int pos, boolean little) {
        // For bytes 01 00 00 00, little-endian gives 1 and big-endian 16777216.
        if (little)
            return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }

    private static void putInt(byte[] b, int pos, int v, boolean little) {
        for (int i = 0; i < 4; i++) {
            int shift = little ? 8 * i : 8 * (3 - i);
            // The cast keeps the low 8 bits of each shifted value.
            b[pos + i] = (byte) (v >>> shift);
        }
    }

    /**
     * True when the kind's header starts with request_id right after the GIOP header: every kind
     * that has a request id in GIOP 1.2, and CancelRequest, LocateRequest and LocateReply before.
     */
    boolean hasLeadingRequestId() {
        // createMessage and readWholeHeader both rely on this; it must match where each kind's
        // read() starts.
        switch (type) {
            case GIOPRequest:
            case GIOPReply:
            case GIOPFragment:
                return !preGIOP12();
            case GIOPCancelRequest:
            case GIOPLocateRequest:
            case GIOPLocateReply:
                return true;
            default:
                return false;
        }
    }

    public byte getGIOPMajor() {
        return major;
    }

    public byte getGIOPMinor() {
        return minor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : "Unknown(" + type + ")";
    }

    public int getRequestId() {
        return requestId;
    }

    public int getSize() {
        return size;
    }

    /**
     * Records the total message length (GIOP header included) and, when the header was marshalled
     * by writeHeader, patches message_size (total - 12) in the marshalled header.
     */
    public void setSize(int totalSize) {
        // A total of 112 bytes gives message_size 100; the marshalled header is patched only when
        // write() recorded where the field is.
        size = totalSize - HEADER_SIZE;
        if (headerStream != null && sizePosition != null)
            headerStream.write_long(size, sizePosition);
    }

    public boolean isLittleEndian() {
        return littleEndian;
    }

    public boolean isFragmentToFollow() {
        return fragmentToFollow;
    }

    public void setFragmentToFollow(boolean fragmentToFollow) {
        this.fragmentToFollow = fragmentToFollow;
    }

    /** GIOP 1.0 and 1.1 lay out headers differently from 1.2. */
    public boolean preGIOP12() {
        return major == 1 && minor < 2;
    }

    public int getBodyOffset() {
        return bodyOffset;
    }

    public void setBodyOffset(int offset) {
        bodyOffset = offset;
    }

    /** Stream offset at which the last write() of this header ended. */
    public int getWriteOffset() {
        return writeOffset;
    }

    public void setHeaderWritten(boolean written) {
        headerWritten = written;
        // writeOffset becomes the stream offset where the header ended, only when a stream is
        // known.
        if (written && headerStream != null)
            writeOffset = headerStream.get_offset();
    }

    /** Forgets where the header was written, before it is written again into a reset stream. */
    public void resetPositions() {
        headerWritten = false;
        writeOffset = 0;
        bodyOffset = 0;
        headerStream = null;
        sizePosition = null;
    }

    /** Rounds up to a multiple of 4. */
    protected static int alignToWordBoundary(int n) {
        // For example 13 becomes 16 and 16 stays 16.
        return (n + 3) & ~3;
    }

    public GIOPMessageContextBase getMessageContext() {
        return msgContext;
    }

    /**
     * A message of another type for the same request, version and byte order; used for the
     * Fragment messages that carry the rest of a fragmented message.
     */
    public Message createAssociatedMessage(byte newType) {
        Message m = new Message(major, minor, newType, requestId);
        // A Fragment must use the byte order of the message it continues.
        m.littleEndian = littleEndian;
        return m;
    }

    /**
     * Writes the GIOP header. message_size is written as the current size (0 for a new message);
     * the sender patches it. CancelRequest and GIOP 1.2 Fragment also get their request_id.
     */
    public void write(CDROutputStream os) throws SystemException {
        headerStream = os;
        // The header follows the stream's byte order, whatever the message held before.
        littleEndian = os.littleEndian();

        for (int i = 0; i < MAGIC.length; i++)
            os.write_octet(MAGIC[i]);
        os.write_octet(major);
        os.write_octet(minor);
        os.write_octet(flagsOctet());
        os.write_octet((byte) type);
        // The position is kept so setSize can patch message_size later.
        sizePosition = os.write_long(size, false, true);

        // A GIOP 1.2 Fragment carries request_id; a GIOP 1.1 Fragment does not.
        if (type == GIOPCancelRequest || (type == GIOPFragment && !preGIOP12()))
            os.write_ulong(requestId);

        setHeaderWritten(true);
    }

    private byte flagsOctet() {
        if (minor == 0)
            return (byte) (littleEndian ? 1 : 0);
        // Little-endian with more fragments to follow gives 0x03.
        return (byte) ((littleEndian ? FLAG_LITTLE_ENDIAN : 0) | (fragmentToFollow ? FLAG_FRAGMENT : 0));
    }

    /**
     * The raw bytes that write() would produce for a kind without a header of its own, in the
     * given byte order; used to start a new fragment buffer without going through the CDR writers.
     */
    byte[] headerBytes(boolean little) {
        // The message's byte order becomes the one asked for.
        littleEndian = little;
        boolean withId = type == GIOPCancelRequest || (type == GIOPFragment && !preGIOP12());
        // 16 bytes for a CancelRequest or GIOP 1.2 Fragment, 12 otherwise.
        byte[] b = new byte[withId ? HEADER_SIZE + 4 : HEADER_SIZE];
        System.arraycopy(MAGIC, 0, b, 0, MAGIC.length);
        b[4] = major;
        b[5] = minor;
        b[6] = flagsOctet();
        b[7] = (byte) type;
        // message_size is the current size, 0 for a freshly created Fragment.
        putInt(b, 8, size, little);
        if (withId)
            putInt(b, HEADER_SIZE, requestId, little);
        return b;
    }

    /**
     * Reads the kind's header (for this class: nothing beyond the leading request id, which the
     * caller has read) and records the body offset.
     */
    public void read(InputStream is) throws SystemException {
        // The body starts wherever the stream is once the caller has read the leading request id.
        setBodyOffset(((CDRInputStream) is).get_offset());
    }

    /**
     * Adds the alignment service context to a GIOP 1.0/1.1 context list already written: the
     * list count at countPosition becomes count, and a context of 12 octets in all is appended,
     * which moves the end of a header whose other fields are word-sized by 4 mod 8.
     */
    protected void addAlignmentContext(CDROutputStream os, int count, ByteBuffer.Position countPosition) {
        // The count slot written earlier is overwritten with the new count.
        os.write_long(count, countPosition);
        os.write_ulong(JAVAIDL_ALIGN_SERVICE_ID);
        // Id, length 4 and four zero octets: 4 + 4 + 4 = 12 octets.
        os.write_ulong(4);
        for (int i = 0; i < 4; i++)
            os.write_octet((byte) 0);
    }

    /**
     * Marshals the header alone, for the channel framework, which sends header and body as
     * separate buffers. With a body to follow, a GIOP 1.2 Request or Reply header is padded to 8
     * octets, as the body was marshalled from an aligned start. The fragment flag is set when the
     * message says more fragments follow, or when moreFragments is given for a kind other than
     * Fragment (a Fragment message carries its own flag). setSize patches the result.
     */
    public ByteBuffer writeHeader(boolean moreFragments, boolean withBody) {
        CDROutputStream os = new CDROutputStream((org.omg.CORBA.ORB) null, littleEndian);
        os.setGIOPVersion(major, minor);

        // The flag is restored even if write fails, so moreFragments affects this header only.
        boolean saved = fragmentToFollow;
        if (moreFragments && type != GIOPFragment)
            fragmentToFollow = true;
        try {
            write(os);
        } finally {
            fragmentToFollow = saved;
        }

        if (withBody && !preGIOP12() && (type == GIOPRequest || type == GIOPReply))
            os.checkPadding();
        else
            os.clearPaddingPending();

        return os.getByteBuffer();
    }

    /**
     * Wraps a marshalled body (the header is marshalled later by writeHeader) in a message context
     * for the channel framework.
     */
    public GIOPMessageContext flushToMessageContext(ByteBuffer b) throws Exception {
        msgContext = new GIOPMessageContextBase(this, b);
        return msgContext;
    }

    /** Wraps received bytes (header included, body at getBodyOffset()) in a message context. */
    public GIOPMessageContext createMessageContext(byte[] b) throws Exception {
        msgContext = new GIOPMessageContextBase(this, b, getBodyOffset());
        return msgContext;
    }

    /**
     * A stream over a received message: b holds the whole message, boff is the index of its body.
     * Request and Reply return ServerRequestImpl and ClientResponseImpl.
     */
    public IIOPInputStream getStreamObject(ORB orb, Connection conn, byte[] b, int boff) throws Exception {
        // The body offset is recorded before the stream is built over the message.
        bodyOffset = boff;
        return new IIOPInputStream(orb, conn, b, this, 0, boff);
    }

    // ---- Java serialization of IORs and profiles, as CDR encapsulations ----

    public static void writeIOR(ObjectOutput o, IOR ior) throws IOException {
        if (ior == null) {
            o.writeBoolean(false);
            return;
        }
        CDROutputStream os = new CDROutputStream((org.omg.CORBA.ORB) null, false);
        // The byte-order flag goes first; readIOR's consumeEndian expects it.
        os.putEndian();
        ((com.ibm.rmi.IOR) ior).write(os);
        // Layout: true, the length as an int, then the bytes; a null IOR is a lone false.
        writeBytes(o, os.toByteArray());
    }

    public static IOR readIOR(ObjectInput i) throws IOException {
        byte[] b = readBytes(i);
        if (b == null)
            return null;
        CDRInputStream in = new CDRInputStream((org.omg.CORBA.ORB) null, b, b.length);
        in.consumeEndian();
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((com.ibm.CORBA.iiop.ORB) null);
        ior.read(in);
        return ior;
    }

    public static void writeProfile(ObjectOutput o, Profile profile) throws IOException {
        if (profile == null) {
            o.writeBoolean(false);
            return;
        }
        CDROutputStream os = new CDROutputStream((org.omg.CORBA.ORB) null, false);
        os.putEndian();
        profile.write(os);
        writeBytes(o, os.toByteArray());
    }

    public static Profile readProfile(ObjectInput i) throws IOException {
        byte[] b = readBytes(i);
        if (b == null)
            return null;
        CDRInputStream in = new CDRInputStream((org.omg.CORBA.ORB) null, b, b.length);
        in.consumeEndian();
        Profile profile = new Profile((com.ibm.CORBA.iiop.ORB) null);
        profile.read(in);
        return profile;
    }

    private static void writeBytes(ObjectOutput o, byte[] b) throws IOException {
        o.writeBoolean(true);
        o.writeInt(b.length);
        o.write(b);
    }

    private static byte[] readBytes(ObjectInput i) throws IOException {
        if (!i.readBoolean())
            return null;
        // A negative stored length throws NegativeArraySizeException here.
        byte[] b = new byte[i.readInt()];
        i.readFully(b);
        return b;
    }

    /**
     * The order must match readExternal; transient fields such as the message context and header
     * stream are not kept.
     */
    public void writeExternal(ObjectOutput o) throws IOException {
        o.writeByte(major);
        o.writeByte(minor);
        o.writeInt(type);
        o.writeBoolean(littleEndian);
        o.writeBoolean(fragmentToFollow);
        o.writeInt(size);
        o.writeInt(requestId);
        o.writeInt(bodyOffset);
        o.writeBoolean(headerWritten);
    }

    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
        major = i.readByte();
        minor = i.readByte();
        type = i.readInt();
        littleEndian = i.readBoolean();
        fragmentToFollow = i.readBoolean();
        size = i.readInt();
        requestId = i.readInt();
        bodyOffset = i.readInt();
        headerWritten = i.readBoolean();
    }

    // ---- communication trace (com.ibm.CORBA.CommTrace) ----

    /** Dumps a message sent by the channel writer, held in buffers, when the ORB has communication trace on. */
    public void dumpMessageIfTracing(org.omg.CORBA.ORB orb, WsByteBuffer[] buffers, TransportConnection transport) {
        // Dumps only when ORB trace logging and this ORB's communication trace are both on.
        if (buffers != null && commTraceEnabled(orb))
            Trace.dump(heading("sent"), WsByteBufferUtils.asByteArray(buffers), transport);
    }

    /** Dumps the whole-message bytes of a message received, when the ORB has communication trace on. */
    public void dumpMessageIfTracing(org.omg.CORBA.ORB orb, byte[] whole, TransportConnection transport) {
        if (whole != null && commTraceEnabled(orb))
            Trace.dump(heading("received"), whole, transport);
    }

    /**
     * Dumps one message (or fragment) as the pluggable transport writes or reads it: data holds it
     * from its GIOP header on.
     */
    public static void dumpIfTracing(org.omg.CORBA.ORB orb, byte[] data, boolean sent, TransportConnection transport) {
        if (data == null || !commTraceEnabled(orb))
            return;
        String direction = sent ? "sent" : "received";
        String heading;
        try {
            // The heading comes from the bytes themselves; an unreadable header is still dumped,
            // with the reason in its heading.
            heading = createMessage(data, 0).heading(direction);
        } catch (GIOPVersionException e) {
            heading = "GIOP " + direction + " (" + e.getMessage() + ")";
        }
        Trace.dump(heading, data, transport);
    }

    private static boolean commTraceEnabled(org.omg.CORBA.ORB orb) {
        // Only an ORB of this package's ORB class can have communication trace enabled.
        return ORBRas.isTrcLogging && orb instanceof ORB && ((ORB) orb).CommTraceIsEnabled();
    }

    private String heading(String direction) {
        return "GIOP " + getTypeName() + " " + direction + " " + major + "." + minor + " requestId=" + requestId
               + (littleEndian ? " little-endian" : " big-endian");
    }

    public String toString() {
        return "Message[" + getTypeName() + " GIOP " + major + "." + minor + " requestId=" + requestId
               + " size=" + size + (fragmentToFollow ? " fragmented" : "") + "]";
    }
}
