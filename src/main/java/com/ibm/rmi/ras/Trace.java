package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Message;

/**
 * Communication trace (com.ibm.CORBA.CommTrace): dumps of the GIOP messages that an ORB sends
 * and receives, written through the trace logger.
 */
public final class Trace {
    private static final String CLASS = Trace.class.getName();

    /** Set by com.ibm.CORBA.CommTraceSplit: the header of a dumped message is shown apart from its body. */
    public static boolean split = false;

    private Trace() {
    }

    /**
     * Writes one message (or fragment), held from its GIOP header on, as hex and text through the
     * trace logger; with split, the 12-byte header apart from the body.
     */
    public static void dump(String heading, byte[] b, Object transport) {
        // Only a presize: about three hex characters and one text character for each byte, plus
        // the heading.
        StringBuffer sb = new StringBuffer(64 + b.length * 4);
        sb.append(heading).append(" size=").append(b.length);
        if (transport != null)
            sb.append(" connection=").append(transport);
        // Min guards a buffer shorter than the header: a 5-byte fragment shows all 5 bytes as
        // header and an empty body.
        int headerEnd = Math.min(Message.HEADER_SIZE, b.length);
        if (split) {
            sb.append("\n  header:");
            hexDump(sb, b, 0, headerEnd);
            sb.append("\n  body:");
            hexDump(sb, b, headerEnd, b.length);
        } else {
            hexDump(sb, b, 0, b.length);
        }
        ORBRas.orbTrcLogger.trace(4112L, CLASS, "dump:42", sb.toString());
    }

    private static void hexDump(StringBuffer sb, byte[] b, int from, int to) {
        for (int line = from; line < to; line += 16) {
            sb.append("\n  ");
            // Offsets are relative to the section start, so in split mode the body's offsets start
            // again at 0000.
            String pos = Integer.toHexString(line - from);
            // Pads to four hex digits; a longer offset prints in full.
            for (int i = pos.length(); i < 4; i++)
                sb.append('0');
            sb.append(pos).append(": ");
            StringBuffer text = new StringBuffer(16);
            for (int i = line; i < line + 16; i++) {
                if (i < to) {
                    int v = b[i] & 0xff;
                    sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xf, 16)).append(' ');
                    // Only printable ASCII, 0x20 to 0x7e, is shown as itself; every other byte is
                    // shown as '.'.
                    text.append(v >= 0x20 && v < 0x7f ? (char) v : '.');
                } else {
                    // Pads a short last line so its text column lines up with the full lines.
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text);
        }
    }
}
