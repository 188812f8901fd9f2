/*
 * Works out, when the class loads, the ORB's build and partner version strings and the running
 * JDK's level. The JDK level comes from the java.version system property and is split into four
 * numbers. These numbers back the comparison helpers, the trace output and checkVersions.
 * checkVersions rejects an ORB and JDK pair on opposite sides of the 1.4.0 line, and callers see
 * that failure as a CORBA INITIALIZE exception.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version {
    // Used in 'Trc' entries
    private static final String CLASS = Version.class.getName();

    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = BuildLevel.getValue();
    public static final String FULL = PROJECT_NAME + " build " + BUILD + " (SR1)";
    /**
     * The major part is written in hex and the minor part in decimal, so major 26 and minor 3 give
     * "1a:3".
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    /**
     * Read inside doPrivileged so that the property lookup runs with this class's own permissions.
     */
    private static final String sdkFullVersion = (String) AccessController.doPrivileged(new PrivilegedAction() { // NOI18N
                public Object run() {
                    String version = System.getProperty("java.fullversion");
                    if (version != null) {
                        // System.property java.fullversion value may include "\r\n" or "\n"
                        // Need to make sure we only display one newline character by matching both forms
                        version = version.replaceAll("\r?\n", Utility.LINE_SEP); //NOI18N
                    }
                    return version;
                }
            });

    /**
     * Static initializers run in textual order, so this must stay above the static block that
     * parses it; otherwise the matcher would see null.
     */
    private static final String sdkVersion = (String) AccessController.doPrivileged(new PrivilegedAction() { // NOI18N
                public Object run() {
                    return System.getProperty("java.version");
                }
            });

    /**
     * The four java.version parts, each 0 when the version string does not supply it.
     */
    private static final int sdkMajor;
    private static final int sdkMinor;
    private static final int sdkRev;
    private static final int sdkRel;

    static {
        // Takes a leading run of digits, then up to three more digit runs each set off by any
        // non-digit run, and ignores the rest. "1.4.2_05" gives 1, 4, 2, 5 and "9" gives 9, 0, 0,
        // 0.
        final Matcher m = Pattern.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*").matcher(sdkVersion);
        // A version that does not start with a digit fails here, and the class then fails to
        // initialize.
        if (!m.matches())
            throw new IllegalStateException(
                    "Unable to parse java.version: '" + sdkVersion + "' - expected format: '" + "major[.minor[.revision[.release]]]'");

        sdkMajor = Integer.parseInt(m.group(1));
        sdkMinor = (m.group(2) == null) ? 0 : Integer.parseInt(m.group(2));
        sdkRev = (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3));
        sdkRel = (m.group(4) == null) ? 0 : Integer.parseInt(m.group(4));
    }

    public static String asString() {
        return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }

    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    // Returns true if the current level of java is lower than the specified level
    public static boolean sdkVersionLowerThan(int major, int minor, int revision) {
        // Compares major, then minor, then revision, and ignores release. For JDK 1.4.2, (1,4,0)
        // gives false and (1,5,0) gives true, and equal levels give false.
        return (sdkMajor < major || (sdkMajor == major && (sdkMinor < minor || (sdkMinor == minor && sdkRev < revision))));
    }

    // Returns true if the current level of java is greater than the specified level
    public static boolean sdkVersionHigherThan(int major, int minor, int revision) {
        // Mirror of sdkVersionLowerThan, so a level equal to the argument gives false for both
        // methods.
        return (sdkMajor > major || (sdkMajor == major && (sdkMinor > minor || (sdkMinor == minor && sdkRev > revision))));
    }

    public static void logVersions() {
        Trc.info(FULL, CLASS, "logVersions:159"); // $NON-NLS-1$
        Trc.info(sdkFullVersion, CLASS, "logVersions:161"); // $NON-NLS-1$
        // Writes one trace entry holding all four parsed parts.
        Trc.info( //
                "SDK major=", Trc.str(sdkMajor) // $NON-NLS-1$
                , ", minor=", Trc.str(sdkMinor) // $NON-NLS-1$
                , ", revision=", Trc.str(sdkRev) // $NON-NLS-1$
                , ", release=", Trc.str(sdkRel), CLASS, "logVersions:165");
    }

    public static void checkVersions() {
        final short orbMajor = getVersionMajor();
        final short orbMinor = getVersionMinor();
        // Both mismatch branches throw inside this try, so each one is reported and turned into
        // the same CORBA exception.
        try {
            final String errorMsg = "Cannot use ORB '" + BUILD + "' with JDK '" + sdkVersion + "'";

            // An ORB at 1.4 or later needs JDK 1.4.0 or later, and an older ORB needs a JDK below
            // 1.4.0.
            if (PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor)) {
                // check to ensure we at least are at v1.4 or greater of the java level
                if (sdkVersionLowerThan(1, 4, 0)) {
                    System.err.println(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }
            } else {
                // Older ORB levels must run on a java level below v1.4
                if (!sdkVersionLowerThan(1, 4, 0)) {
                    System.err.println(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }
            }
        } catch (final IllegalStateException e) {
            Trc.ffdc(e, CLASS, "checkVersions:195"); // $NON-NLS-1$
            // The message has already gone to stderr and to ffdc. COMPLETED_NO marks that no work
            // was done before the failure.
            throw new INITIALIZE(e.toString(), MinorCodes.INCOMPATIBLE_JDK_VERSION, CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String[] args) {
        // Prints the full build and partner version line.
        System.out.println(MAIN);
    }
}
