/*
 * Checks where ORBs of this package take their properties from (an orb.properties file in the user
 * home, system properties, ORB.init properties and -ORB arguments) and what happens to values that
 * are out of range or cannot be parsed. Before each test, user.home is pointed at a temporary
 * folder. Each system property the test sets and each ORB it starts is recorded, so the After
 * method can restore user.home, clear those properties and stop those ORBs. The second test swaps
 * the trace logger for a Recorder so the ORB's messages can be matched, then puts the old logger
 * and logging flag back in a finally block.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Where the ORB takes its properties from, and what it does with values it cannot use. */
public class ORBPropertiesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The user.home value from before the test. Setting user.home changes it for the whole
     * process, so the old value must be put back.
     */
    private String savedHome;
    /**
     * Names set through systemProperty, cleared after the test so later tests start without them.
     */
    private final List<String> sysNames = new ArrayList<>();
    /**
     * Each ORB started through start, all stopped after the test.
     */
    private final List<org.omg.CORBA.ORB> orbs = new ArrayList<>();

    /** Keeps the text of every trace record. */
    static class Recorder implements OrbTrcLogger {
        /**
         * Holds trace text and exception strings. add and has both synchronize on the recorder, so
         * the list is never read while it is being written.
         */
        final List<String> lines = new ArrayList<>();

        private synchronized void add(String text) {
            lines.add(text);
        }

        /**
         * True only when a single line contains every part; parts spread over several lines do not
         * match. With no parts, any recorded line matches.
         */
        synchronized boolean has(String... parts) {
            for (String l : lines) {
                boolean all = true;
                for (String p : parts)
                    all &= l.contains(p);
                if (all)
                    return true;
            }
            return false;
        }

        public void entry(long t, Object c, String m) { }
        public void entry(long t, Object c, String m, Object p) { }
        public void entry(long t, Object c, String m, Object p1, Object p2) { }
        public void entry(long t, Object c, String m, Object[] ps) { }
        public void exit(long t, Object c, String m) { }
        public void exit(long t, Object c, String m, Object p) { }
        /**
         * Only the text is kept; parameters are dropped.
         */
        public void trace(long t, Object c, String m, String text) { add(text); }
        public void trace(long t, Object c, String m, String text, Object... ps) { add(text); }
        public void exception(long t, Object c, String m, Exception e) { add(String.valueOf(e)); }
        /**
         * Changes the global ORBRas.isTrcLogging flag rather than recorder state, which is why the
         * test saves and restores that flag.
         */
        public void setLogging(boolean on) { ORBRas.isTrcLogging = on; }
        public void setLoggingOutput(String fileName) { }
    }

    @Before
    public void pointUserHomeAtTempDir() {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void restore() {
        System.setProperty("user.home", savedHome);
        for (String n : sysNames)
            System.clearProperty(n);
        Loopback.stop(orbs.toArray(new org.omg.CORBA.ORB[0]));
    }

    private void orbPropertiesFile(String... lines) throws IOException {
        // The file goes into the folder that user.home now names and replaces any earlier file, so
        // only ORBs started after this call can read it.
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(tmp.getRoot(), "orb.properties")))) {
            for (String l : lines)
                w.println(l);
        }
    }

    private void systemProperty(String name, String value) {
        sysNames.add(name);
        System.setProperty(name, value);
    }

    private ORB start(String[] args, String... nameValues) {
        // The ORBClass property set by Loopback makes the result this package's ORB, so the cast
        // gives access to its getters.
        org.omg.CORBA.ORB orb = Loopback.startWithArgs(args, nameValues);
        orbs.add(orb);
        return (ORB) orb;
    }

    @Test
    public void orbStartsWithTheUserOrbPropertiesFileAndSetsManagedProperties() throws Exception {
        orbPropertiesFile("com.ibm.CORBA.RequestTimeout=11", "com.ibm.CORBA.ConnectTimeout=12");
        ORB orb = start(new String[0]);
        // The file gives seconds and the getter returns milliseconds: 11 becomes 11000.
        // getProperty still returns the raw string "11".
        assertEquals(11000, orb.getRequestTimeout());
        assertEquals(12000, orb.getConnectTimeout());
        assertEquals("11", orb.getProperty("com.ibm.CORBA.RequestTimeout"));

        // setProperty answers true for a property the ORB manages; an unknown name is refused and
        // stays unset.
        assertTrue(orb.setProperty("com.ibm.CORBA.RequestTimeout", "5"));
        assertEquals("5", orb.getProperty("com.ibm.CORBA.RequestTimeout"));
        assertFalse(orb.setProperty("com.example.NotAnOrbProperty", "5"));
        assertNull(orb.getProperty("com.example.NotAnOrbProperty"));
    }

    @Test
    public void laterSourcesWinArgumentsMapAndBadValuesAreReportedAndDefaulted() throws Exception {
        start(new String[0]); // RAS is set up once a process, by the first ORB
        OrbTrcLogger saved = Trc.logger();
        boolean savedOn = ORBRas.isTrcLogging;
        Recorder rec = new Recorder();
        Trc.logger(rec);
        rec.setLogging(true);
        ORB orb;
        try {
            // Each source overrides fewer names, so each timeout shows which source won.
            // RequestTimeout is set only in the file (1 becomes 1000). LocateRequestTimeout last
            // comes from system properties (2000), ConnectTimeout from ORB.init properties (3000),
            // and FragmentTimeout from -ORBFragmentTimeout (4000).
            orbPropertiesFile("com.ibm.CORBA.RequestTimeout=1", "com.ibm.CORBA.LocateRequestTimeout=1",
                              "com.ibm.CORBA.ConnectTimeout=1", "com.ibm.CORBA.FragmentTimeout=1");
            systemProperty("com.ibm.CORBA.LocateRequestTimeout", "2");
            systemProperty("com.ibm.CORBA.ConnectTimeout", "2");
            systemProperty("com.ibm.CORBA.FragmentTimeout", "2");
            orb = start(new String[] { "-ORBFragmentTimeout", "4", "-ORBInitialPort", "3456", "-ORBInitialHost", "boot.example" },
                        "com.ibm.CORBA.ConnectTimeout", "3", "com.ibm.CORBA.FragmentTimeout", "3",
                        "com.ibm.CORBA.FragmentSize", "100",
                        "com.ibm.CORBA.MaxGIOPMinor", "7",
                        "com.ibm.CORBA.ListenerPort", "port",
                        "com.ibm.CORBA.TransportMode", "bogus");
        } finally {
            // Done in finally, so a failing start does not leave the recorder installed and
            // logging switched on for other tests.
            Trc.logger(saved);
            ORBRas.isTrcLogging = savedOn;
        }

        // orb.properties < system properties < ORB.init properties < -ORB arguments
        assertEquals(1000, orb.getRequestTimeout());
        assertEquals(2000, orb.getLocateRequestTimeout());
        assertEquals(3000, orb.getConnectTimeout());
        assertEquals(4000, orb.getFragmentTimeout());
        assertTrue(rec.has("com.ibm.CORBA.FragmentTimeout", "Source: Command line args"));
        // -ORBInitialPort and -ORBInitialHost set org.omg.CORBA.ORBInitial*, read as the bootstrap port and host
        assertEquals("3456", orb.getProperty("org.omg.CORBA.ORBInitialPort"));
        assertEquals(3456, orb.getBootstrapPort());
        assertEquals("boot.example", orb.getBootstrapHost());

        // a size is rounded down to a multiple of 8, a value above its bound is brought back into range
        assertEquals(96, orb.getFragmentSize());
        // 100 is rounded down to 96, twelve times 8, and the trace quotes the new value.
        assertTrue(rec.has("com.ibm.CORBA.FragmentSize", "'96", "rounded down to multiple of 8"));
        assertEquals(2, orb.getMaxGIOPMinor());
        assertTrue(rec.has("com.ibm.CORBA.MaxGIOPMinor", "reduced to max permitted value"));
        // a value that is no number or no known mode is reported as an error and the default is kept
        assertEquals(0, orb.getListenerPort());
        assertTrue(rec.has("ERROR: com.ibm.CORBA.ListenerPort", "Requested value='port'"));
        // "bogus" is no known mode, so the default leaves the channel framework unused.
        assertFalse(orb.useChannelFramework());
        assertTrue(rec.has("Invalid value (bogus)", "com.ibm.CORBA.TransportMode"));
    }
}
