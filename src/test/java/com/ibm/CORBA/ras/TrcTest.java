/*
 * Checks the Trc tracing front end by swapping in a Recorder logger that turns each logger call
 * into one text line. The global flag ORBRas.isTrcLogging decides whether ordinary trace calls
 * reach the logger at all. It also decides whether helpers such as hex and str format their input.
 * FFDC calls are logged even when the flag is off. The logger and the flag are static, so each
 * test saves them first and restores them afterwards.
 */
package com.ibm.CORBA.ras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TrcTest {
    /** Records each call as "kind level class method text". */
    static class Recorder implements OrbTrcLogger {
        final List<String> lines = new ArrayList<>();

        private void add(String kind, long type, Object c, String m, Object text) {
            lines.add(kind + " " + type + " " + c + " " + m + (text == null ? "" : " " + text));
        }

        public void entry(long t, Object c, String m) { add("entry", t, c, m, null); }
        public void entry(long t, Object c, String m, Object p) { add("entry", t, c, m, p); }
        public void entry(long t, Object c, String m, Object p1, Object p2) { add("entry", t, c, m, p1 + "," + p2); }
        /**
         * Only the array length is kept, which is enough for these tests.
         */
        public void entry(long t, Object c, String m, Object[] ps) { add("entry", t, c, m, ps.length); }
        public void exit(long t, Object c, String m) { add("exit", t, c, m, null); }
        public void exit(long t, Object c, String m, Object p) { add("exit", t, c, m, p); }
        public void trace(long t, Object c, String m, String text) { add("trace", t, c, m, text); }
        /**
         * The varargs parameters are dropped, so only the text is recorded.
         */
        public void trace(long t, Object c, String m, String text, Object... ps) { add("trace", t, c, m, text); }
        public void exception(long t, Object c, String m, Exception e) { add("exception", t, c, m, e.getMessage()); }
        /**
         * Switching logging on or off writes the global flag that Trc reads, not a field of the
         * recorder.
         */
        public void setLogging(boolean on) { ORBRas.isTrcLogging = on; }
        public void setLoggingOutput(String fileName) { }
    }

    private OrbTrcLogger saved;
    private boolean savedOn;
    private Recorder rec;

    /**
     * The previous logger and flag are saved so that restore can put back the global state that
     * other tests depend on.
     */
    @Before
    public void install() {
        saved = Trc.logger();
        savedOn = ORBRas.isTrcLogging;
        rec = new Recorder();
        Trc.logger(rec);
    }

    @After
    public void restore() {
        Trc.logger(saved);
        ORBRas.isTrcLogging = savedOn;
    }

    @Test
    public void disabledTraceReachesNoLoggerAndComputesNothing() {
        rec.setLogging(false);
        Trc.begin("C", "m:1");
        Trc.info("text", "C", "m:2");
        Trc.complete("C", "m:3");
        assertTrue(rec.lines.isEmpty());
        // With tracing off, the formatting helpers return a fixed placeholder instead of doing the
        // work.
        assertEquals("<not calculated>", Trc.hex(255));
        assertEquals("<not calculated>", Trc.str(new int[] { 1 }));
    }

    @Test
    public void enabledTraceUsesEntryExitAndFailLevels() {
        rec.setLogging(true);
        Trc.begin("C", "m:1");
        Trc.complete("C", "m:2");
        Trc.fail("C", "m:3");
        Trc.info("a", "b", "C", "m:4");
        // begin and complete share the level 4100, while fail is logged as an exit at level 8196.
        assertEquals("entry 4100 C m:1", rec.lines.get(0));
        assertEquals("exit 4100 C m:2", rec.lines.get(1));
        assertEquals("exit 8196 C m:3", rec.lines.get(2));
        // The text arguments "a" and "b" before the class and method are joined without a
        // separator into "ab".
        assertEquals("trace 4112 C m:4 ab", rec.lines.get(3));
    }

    @Test
    public void ffdcIsLoggedEvenWhenTraceIsOff() {
        rec.setLogging(false);
        Trc.ffdc("diag", "C", "m:1");
        Trc.ffdc(new Exception("boom"), "C", "m:2");
        // An FFDC string is logged as a trace and an FFDC exception as an exception line carrying
        // its message, both with the flag off.
        assertEquals("trace 8208 C m:1 diag", rec.lines.get(0));
        assertEquals("exception 8200 C m:2 boom", rec.lines.get(1));
    }

    @Test
    public void hexIsZeroPaddedAndMaskedToItsWidth() {
        rec.setLogging(true);
        // The width follows the argument type: int 8 digits, short 4, byte 2 and long 16. A
        // negative value is masked to its width, so -1 as an int gives eight f digits.
        assertEquals("0xffffffff", Trc.hex(-1));
        assertEquals("0xfffe", Trc.hex((short) -2));
        assertEquals("0x0a", Trc.hex((byte) 10));
        assertEquals("0x000000000000000f", Trc.hex(15L));
    }

    @Test
    public void hexOfPartlyFilledBufferArraySkipsTheEmptySlot() {
        rec.setLogging(true);
        WsByteBuffer buf = WsByteBufferPoolManagerImpl.getRef().allocate(2);
        // flip sets the limit to the two bytes written, so exactly 01 and AB are dumped, in upper
        // case, after an offset of zero.
        buf.put(new byte[] { 1, (byte) 0xab }, 0, 2).flip();
        assertEquals(System.lineSeparator() + "\t00000000: 01AB", Trc.hex(new WsByteBuffer[] { buf, null }));
    }
}
