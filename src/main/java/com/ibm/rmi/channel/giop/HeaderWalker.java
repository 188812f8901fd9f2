package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.Message;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

/**
 * Looks at one received GIOP message held in WsByteBuffers without consuming it: the 12-byte
 * GIOP header (type, version, flags, request id) and, for Request, Reply, LocateRequest and
 * LocateReply, the message header that follows, to see whether all of it arrived in this
 * message. A GIOP 1.2 message header split over fragments is joined: the bytes so far are kept in
 * a Progress, and the Fragments of the request are appended until the header is complete; the
 * joined message (one GIOP message, size and fragment flag patched) then replaces the fragment.
 * CDR alignment is counted from the start of the GIOP header, so with GIOP 1.2 fragments (whole
 * length a multiple of 8, data after a 16-byte Fragment header) appending keeps it.
 */
public class HeaderWalker {
    private static final String CLASS = HeaderWalker.class.getName();

    private static final int GIOP_HDR_LEN = 12;

    /** GIOP 1.2 Fragment header: GIOP header and request id. */
    private static final int FRAGMENT_HDR_LEN = 16;

    private static final byte FLAG_LITTLE_ENDIAN = 0x01;
    private static final byte FLAG_MORE_FRAGMENTS = 0x02;

    /** Returned when the message header is all there (or cannot be completed). */
    public static final Progress HEADER_WALK_COMPLETE = new Progress((byte) -1, (byte) 0, (byte) 0, null);

    /**
     * A message header not complete yet: the message so far, from its GIOP header on, waiting for
     * the next Fragment of its request.
     */
    public static final class Progress {
        /** type of the message the fragments belong to */
        final byte mType;
        final byte minor;
        final byte flags;
        /**
         * Replaced by a longer array each time a fragment is appended.
         */
        byte[] bytes;

        Progress(byte mType, byte minor, byte flags, byte[] bytes) {
            this.mType = mType;
            this.minor = minor;
            this.flags = flags;
            this.bytes = bytes;
        }

        public String toString() {
            return (bytes == null) ? "Progress[complete]"
                : "Progress[" + GIOPUtil.messageTypeName(mType) + ", " + bytes.length + " bytes]";
        }
    }

    /** Ends a walk: the header runs past the bytes held, or cannot be walked at all. */
    private static final class WalkEnd extends Exception {
        private static final long serialVersionUID = 1L;
        final boolean incomplete;

        WalkEnd(boolean incomplete) {
            // No message, cause, suppression or stack trace. The two shared instances below are
            // thrown only inside walk() and caught there, so they carry no per-throw state.
            super(null, null, false, false);
            this.incomplete = incomplete;
        }
    }

    private static final WalkEnd INCOMPLETE = new WalkEnd(true);
    private static final WalkEnd MALFORMED = new WalkEnd(false);

    // the message looked at
    private WsByteBuffer[] buffers;
    /**
     * Each buffer's position at setBuffers; rewindBuffers restores these.
     */
    private int[] positions;
    private WsByteBuffer[] joined;
    /** bytes of the message held: at most its GIOP header plus its size */
    private int length;
    private final byte[] header = new byte[GIOP_HDR_LEN];
    private byte major;
    private byte minor;
    private byte flags;
    private byte msgType;
    private int requestId = -1;

    // the walk: over walkBytes, or over the buffers when walkBytes is null
    private byte[] walkBytes;
    private byte walkType;
    private byte walkMinor;
    private boolean walkLittle;
    /**
     * An offset from the start of the GIOP header. That start is also the origin for CDR
     * alignment.
     */
    private int pos;
    private int end;

    /** Takes the buffers of one GIOP message (from its header on); their positions do not move. */
    public void setBuffers(WsByteBuffer[] msg) {
        buffers = msg;
        joined = null;
        walkBytes = null;
        // Null entries are skipped everywhere; the 0 saved for them is never applied.
        positions = new int[msg.length];
        for (int i = 0; i < msg.length; i++) {
            positions[i] = (msg[i] == null) ? 0 : msg[i].position();
        }
        // This counts the remaining bytes of all buffers. It may include bytes past this message
        // until readGiopHeader trims it.
        length = WsByteBufferUtils.lengthOf(msg);
    }

    /**
     * Reads the GIOP header, and the request id where it comes right after it (CancelRequest,
     * LocateRequest, LocateReply, and from GIOP 1.2 Request, Reply and Fragment).
     *
     * @throws GIOPVersionException for bytes that are not a GIOP 1.x header
     */
    public void readGiopHeader() throws GIOPVersionException {
        // Fewer than 12 bytes is reported the same way as a bad header.
        if (length < GIOP_HDR_LEN) {
            throw new GIOPVersionException("GIOP header incomplete: " + length + " bytes");
        }
        copyOut(0, header, 0, GIOP_HDR_LEN);
        if (header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P') {
            throw new GIOPVersionException("Not a GIOP message");
        }
        major = header[4];
        minor = header[5];
        flags = header[6];
        msgType = header[7];
        // Only major version 1 is taken; any minor version passes here.
        if (major != 1) {
            throw new GIOPVersionException("GIOP version " + major + "." + minor + " not supported");
        }
        // Keeps walks from reading into a following message. For example, size 100 with 150 bytes
        // held gives 112, while 50 bytes held stays 50.
        length = Math.min(length, GIOP_HDR_LEN + GIOPUtil.msgSize(header));
        requestId = -1;
        // In these types the request id is the first field after the GIOP header. GIOP 1.0 and 1.1
        // Request and Reply start with service contexts, so walk() finds their id instead.
        boolean idFirst = msgType == Message.GIOPCancelRequest || msgType == Message.GIOPLocateRequest
            || msgType == Message.GIOPLocateReply
            || (minor >= 2 && (msgType == Message.GIOPRequest || msgType == Message.GIOPReply
                               || msgType == Message.GIOPFragment));
        // The id needs 4 bytes past the header, otherwise it stays -1. walkBytes and walkLittle
        // are set because intAt reads through them.
        if (idFirst && length >= GIOP_HDR_LEN + 4) {
            walkBytes = null;
            walkLittle = (flags & FLAG_LITTLE_ENDIAN) != 0;
            requestId = intAt(GIOP_HDR_LEN);
        }
        Trc.info(GIOPUtil.messageTypeName(msgType), " GIOP ", Trc.str(major), ".", Trc.str(minor),
                 " flags=", Trc.hex(flags), " requestId=", Trc.str(requestId), CLASS, "readGiopHeader:135");
    }

    public byte getMsgType() {
        return msgType;
    }

    public String getMsgTypeName() {
        return GIOPUtil.messageTypeName(msgType);
    }

    public byte getMajor() {
        return major;
    }

    public byte getMinor() {
        return minor;
    }

    /** The request id of the message, -1 while not known. */
    public int getRequestId() {
        return requestId;
    }

    public boolean msgHasFragmentToFollow() {
        // The more-fragments flag exists only from GIOP 1.1, so in 1.0 bit 1 is ignored.
        return minor >= 1 && (flags & FLAG_MORE_FRAGMENTS) != 0;
    }

    /**
     * Walks the message header of this message.
     *
     * @return HEADER_WALK_COMPLETE, or the Progress to keep when a GIOP 1.2 header continues in
     *         the next fragment (the bytes of this message are then kept in it and its buffers
     *         released)
     */
    public Progress walkMessageHeader() {
        walkBytes = null;
        walkType = msgType;
        walkMinor = minor;
        walkLittle = (flags & FLAG_LITTLE_ENDIAN) != 0;
        // The walk covers only this message's bytes.
        end = length;
        // a header cut short in a message that is not continued is left to the message parser
        if (!walk() || minor < 2 || !msgHasFragmentToFollow()) {
            return HEADER_WALK_COMPLETE;
        }
        // The bytes are copied out before the buffers are released. From here the Progress, not
        // the buffers, holds the message.
        byte[] bytes = new byte[length];
        copyOut(0, bytes, 0, length);
        WsByteBufferUtils.releaseBufferArray(buffers);
        Progress progress = new Progress(msgType, minor, flags, bytes);
        Trc.info("header continues in next fragment: ", progress, CLASS, "walkMessageHeader:175");
        return progress;
    }

    /**
     * Appends this message, a GIOP 1.2 Fragment of the request of progress, to the bytes kept and
     * walks the header again.
     *
     * @return progress itself while the header is still incomplete and more fragments follow,
     *         else HEADER_WALK_COMPLETE with getBuffers() giving the joined message
     */
    public Progress continueMessageHeaderWalk(Progress progress) {
        // Fragment data starts after the 16-byte Fragment header. For example, a 40-byte fragment
        // adds 24 bytes; one shorter than 16 adds none.
        int dataLen = Math.max(0, length - FRAGMENT_HDR_LEN);
        byte[] more = new byte[progress.bytes.length + dataLen];
        System.arraycopy(progress.bytes, 0, more, 0, progress.bytes.length);
        // The data goes right after the kept bytes, so offsets and alignment stay counted from the
        // first message's GIOP header.
        copyOut(FRAGMENT_HDR_LEN, more, progress.bytes.length, dataLen);
        progress.bytes = more;
        // The fragment's buffers are released; its bytes live on only in more.
        WsByteBufferUtils.releaseBufferArray(buffers);

        // Each append re-walks the whole header from offset 12 over the joined bytes.
        walkBytes = more;
        walkType = progress.mType;
        walkMinor = progress.minor;
        walkLittle = (progress.flags & FLAG_LITTLE_ENDIAN) != 0;
        end = more.length;
        // msgHasFragmentToFollow reads this fragment's flags. A header still incomplete with no
        // fragment to follow is joined anyway and left to the message parser.
        if (walk() && msgHasFragmentToFollow()) {
            Trc.info("header still incomplete: ", progress, CLASS, "continueMessageHeaderWalk:201");
            return progress;
        }
        // the joined message: the first message's header, its size and fragment flag as now
        more[6] = msgHasFragmentToFollow() ? (byte) (progress.flags | FLAG_MORE_FRAGMENTS)
                                           : (byte) (progress.flags & ~FLAG_MORE_FRAGMENTS);
        // The size is written in the first message's byte order. For example, 200 joined bytes
        // give size 188: 00 00 00 BC big endian, BC 00 00 00 little endian.
        int size = more.length - GIOP_HDR_LEN;
        for (int i = 0; i < 4; i++) {
            int shift = walkLittle ? 8 * i : 8 * (3 - i);
            more[8 + i] = (byte) (size >>> shift);
        }
        WsByteBuffer buffer = WsByteBufferPoolManagerImpl.getRef().allocate(more.length);
        buffer.put(more, 0, more.length);
        // Position 0, limit more.length: the whole joined message is readable.
        buffer.flip();
        joined = new WsByteBuffer[] { buffer };
        Trc.info("header completed by fragment: ", Trc.str(more.length), " bytes", CLASS, "continueMessageHeaderWalk:216");
        return HEADER_WALK_COMPLETE;
    }

    /** Puts the buffers back to the positions they had when given. */
    public void rewindBuffers() {
        // Nothing was given, or the buffers were forgotten.
        if (buffers == null) {
            return;
        }
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i] != null) {
                buffers[i].position(positions[i]);
            }
        }
    }

    /** The message to hand on: the joined message if a fragment completed a header, else the one given. */
    public WsByteBuffer[] getBuffers() {
        // After a join, the fragment's own buffers have already been released.
        return (joined != null) ? joined : buffers;
    }

    /** Drops the references to the message, which is then owned by whoever took it. */
    public void forgetBuffers() {
        // Nothing is released here; the taker now owns the buffers.
        buffers = null;
        positions = null;
        joined = null;
        walkBytes = null;
    }

    /**
     * Walks the fields of the message header after the GIOP header.
     *
     * @return true when the header runs past the bytes held; false when it is all there, or when
     *         it cannot be walked (then the message parser reports it)
     */
    private boolean walk() {
        pos = GIOP_HDR_LEN;
        try {
            switch (walkType) {
                case Message.GIOPRequest:
                    if (walkMinor >= 2) {
                        requestId = ulong();
                        skip(4); // response_flags, reserved
                        targetAddress();
                        skipOctets(); // operation
                        serviceContexts();
                    } else {
                        serviceContexts();
                        // For GIOP 1.0 and 1.1, this is where the request id first becomes known.
                        requestId = ulong();
                        // GIOP 1.0 has a one-octet response_expected; 1.1 follows it with 3
                        // reserved octets.
                        skip(walkMinor == 1 ? 4 : 1); // response_expected (and reserved)
                        skipOctets(); // object_key
                        skipOctets(); // operation
                        skipOctets(); // requesting_principal
                    }
                    break;
                case Message.GIOPReply:
                    if (walkMinor >= 2) {
                        requestId = ulong();
                        ulong(); // reply_status
                        serviceContexts();
                    } else {
                        serviceContexts();
                        requestId = ulong();
                        ulong(); // reply_status
                    }
                    break;
                case Message.GIOPLocateRequest:
                    requestId = ulong();
                    if (walkMinor >= 2) {
                        targetAddress();
                    } else {
                        skipOctets(); // object_key
                    }
                    break;
                case Message.GIOPLocateReply:
                    requestId = ulong();
                    ulong(); // locate_status
                    break;
                // CancelRequest, CloseConnection, MessageError and Fragment have no header to
                // walk, so they count as complete.
                default:
                    break;
            }
            return false;
        } catch (WalkEnd e) {
            return e.incomplete;
        }
    }

    /** GIOP 1.2 TargetAddress: KeyAddr, ProfileAddr or ReferenceAddr. */
    private void targetAddress() throws WalkEnd {
        // The discriminant is a ushort; any value other than 0, 1 or 2 ends the walk as malformed.
        switch (ushort()) {
            case 0: // object key
                skipOctets();
                break;
            case 1: // tagged profile
                ulong();
                skipOctets();
                break;
            case 2: // selected profile index and IOR
                ulong();
                skipOctets(); // type id
                taggedList();
                break;
            default:
                throw MALFORMED;
        }
    }

    private void serviceContexts() throws WalkEnd {
        taggedList();
    }

    /** A sequence of (ulong tag, sequence of octets). */
    private void taggedList() throws WalkEnd {
        int count = ulong();
        // A count of 2^31 or more reads as negative and is treated as malformed instead of looped
        // over.
        if (count < 0) {
            throw MALFORMED;
        }
        for (int i = 0; i < count; i++) {
            ulong();
            skipOctets();
        }
    }

    /** A string or a sequence of octets: length, then that many bytes. */
    private void skipOctets() throws WalkEnd {
        skip(ulong());
    }

    private void skip(int n) throws WalkEnd {
        // Lengths of 2^31 or more come back negative from ulong.
        if (n < 0) {
            throw MALFORMED;
        }
        // Written as n > end - pos so that pos + n cannot overflow.
        if (n > end - pos) {
            throw INCOMPLETE;
        }
        pos += n;
    }

    private int ulong() throws WalkEnd {
        // A ulong is aligned to 4 from the GIOP header start, so pos 13 becomes 16. If that moves
        // pos past end, the check below reports incomplete.
        pos = (pos + 3) & ~3;
        if (pos + 4 > end) {
            throw INCOMPLETE;
        }
        int value = intAt(pos);
        pos += 4;
        return value;
    }

    private int ushort() throws WalkEnd {
        // A ushort is aligned to 2 from the GIOP header start.
        pos = (pos + 1) & ~1;
        if (pos + 2 > end) {
            throw INCOMPLETE;
        }
        int b0 = at(pos) & 0xFF;
        int b1 = at(pos + 1) & 0xFF;
        pos += 2;
        return walkLittle ? (b1 << 8 | b0) : (b0 << 8 | b1);
    }

    private int intAt(int offset) {
        int b0 = at(offset) & 0xFF;
        int b1 = at(offset + 1) & 0xFF;
        int b2 = at(offset + 2) & 0xFF;
        int b3 = at(offset + 3) & 0xFF;
        return walkLittle ? (b3 << 24 | b2 << 16 | b1 << 8 | b0) : (b0 << 24 | b1 << 16 | b2 << 8 | b3);
    }

    private byte at(int offset) {
        if (walkBytes != null) {
            return walkBytes[offset];
        }
        // The offset is counted across buffers from the first one's position. For example, with 10
        // and 20 bytes remaining, offset 15 is byte 5 of the second. The absolute get leaves
        // positions unmoved.
        for (int i = 0; i < buffers.length; i++) {
            WsByteBuffer b = buffers[i];
            if (b == null) {
                continue;
            }
            int n = b.remaining();
            if (offset < n) {
                return b.get(b.position() + offset);
            }
            offset -= n;
        }
        throw new IndexOutOfBoundsException("offset past the message");
    }

    /** Copies len bytes of the message from offset from into dst[dstOff..]; positions are kept. */
    private void copyOut(int from, byte[] dst, int dstOff, int len) {
        // Whole buffers before from are skipped. If fewer than len bytes are held, the rest of dst
        // is left as it was.
        for (int i = 0; i < buffers.length && len > 0; i++) {
            WsByteBuffer b = buffers[i];
            if (b == null) {
                continue;
            }
            int n = b.remaining();
            if (from >= n) {
                from -= n;
                continue;
            }
            int take = Math.min(n - from, len);
            int oldPos = b.position();
            b.position(oldPos + from);
            b.get(dst, dstOff, take);
            b.position(oldPos);
            dstOff += take;
            len -= take;
            from = 0;
        }
    }
}
