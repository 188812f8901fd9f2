package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.rmi.iiop.Message;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;

/**
 * Helpers over raw GIOP message headers for the channel transport. A GIOP header is 12 bytes:
 * "GIOP", major and minor version, flags (bit 0 set = little endian), message type, and the
 * size of the message after the header as an unsigned long in the header's byte order.
 */
public final class GIOPUtil {

    /** Offset of the flags octet in the GIOP header. */
    private static final int FLAGS_OFFSET = 6;

    /** Offset of the message size in the GIOP header. */
    private static final int SIZE_OFFSET = 8;

    /** GIOP message type names, by type number. */
    private static final String[] TYPE_NAMES = {
        "Request", "Reply", "CancelRequest", "LocateRequest",
        "LocateReply", "CloseConnection", "MessageError", "Fragment"
    };

    private GIOPUtil() {
    }

    /** The GIOP name of a message type, e.g. "Request" for 0. */
    public static String messageTypeName(byte msgType) {
        // A negative byte, or a type past Fragment (7), gives "Unknown(n)" instead of indexing out
        // of the table.
        return (msgType >= 0 && msgType < TYPE_NAMES.length)
            ? TYPE_NAMES[msgType]
            : "Unknown(" + msgType + ")";
    }

    /**
     * The exception for a fragmented message whose next fragment did not come in time. For a
     * Request or LocateRequest nothing has run yet (COMPLETED_NO); for a reply the request may
     * have run (COMPLETED_MAYBE).
     */
    public static NO_RESPONSE fragmentTimeoutException(int requestId, byte msgType) {
        CompletionStatus status = (msgType == Message.GIOPRequest || msgType == Message.GIOPLocateRequest)
            ? CompletionStatus.COMPLETED_NO
            : CompletionStatus.COMPLETED_MAYBE;
        return new NO_RESPONSE("Timed out waiting for the next fragment of " + messageTypeName(msgType)
                               + " message, request number " + requestId,
                               MinorCodes.FRAGMENT_TIMED_OUT, status);
    }

    /** The message size (bytes after the header) from a header held in header[0..11]. */
    public static int msgSize(byte[] header) {
        byte b0 = header[SIZE_OFFSET], b1 = header[SIZE_OFFSET + 1];
        byte b2 = header[SIZE_OFFSET + 2], b3 = header[SIZE_OFFSET + 3];
        if ((header[FLAGS_OFFSET] & 0x01) != 0) {
            // In little endian, byte 8 is least significant. For example, 10 00 00 00 gives 16.
            return (b0 & 0xFF) | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24;
        }
        // In big endian, 00 00 00 10 gives 16. A size of 2^31 or more comes out negative, because
        // the unsigned long is returned in an int.
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
    }
}
