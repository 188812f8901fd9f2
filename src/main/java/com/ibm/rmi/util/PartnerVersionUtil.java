package com.ibm.rmi.util;

/**
 * The ORB's own version and the rules that depend on a partner ORB's version. A version is a
 * major and a minor short, packed into one int as major in the high 16 bits and minor in the
 * low 16 (the form sent in the partner-version service context and tagged component). A major
 * of 0 means the partner sent no version (another vendor's ORB): none of the rules for older
 * releases of this ORB apply to it.
 */
public final class PartnerVersionUtil {
    private static final short ORB11 = 0x1100;
    private static final short ORB14 = 0x1400;

    /** This ORB: major 0x1500, minor 1. */
    private static final short ORB_MAJOR = 0x1500;
    private static final short ORB_MINOR = 1;

    private PartnerVersionUtil() {
    }

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /** The version recorded for a partner that packed no version. */
    public static short getORB11() {
        return ORB11;
    }

    public static int pack(short major, short minor) {
        // The minor is masked so that a negative short cannot fill the major's bits. For example,
        // major 0x1500 and minor 1 pack to 0x15000001.
        return (major << 16) | (minor & 0xffff);
    }

    public static short unpackMajor(int version) {
        // Shifting with >>> and then casting returns the high 16 bits as the short that was
        // packed.
        return (short) (version >>> 16);
    }

    public static short unpackMinor(int version) {
        return (short) version;
    }

    /** A release of this ORB before 1.4. */
    private static boolean isOld(short major) {
        // Compared unsigned, so a major above 0x7fff is not read as negative and therefore old. A
        // major of 0 is excluded because it means another vendor.
        return major != 0 && (major & 0xffff) < ORB14;
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        // Unlike isOld, this has no exception for 0: a partner of major 0 is not 1.4 or greater.
        return (major & 0xffff) >= ORB14;
    }

    public static boolean needOldThrowable(short major, short minor) {
        return isOld(major);
    }

    public static boolean needOldTimeZone(short major) {
        return isOld(major);
    }

    public static boolean useOldNestingDepths(short major, short minor) {
        return isOld(major);
    }

    public static boolean useOldNullTC(short major, short minor) {
        return isOld(major);
    }

    public static boolean useOldSUID(short major, short minor) {
        return isOld(major);
    }

    public static boolean useOldRepID(short major, short minor) {
        return isOld(major);
    }

    /** Only ORB 1.1 sends wchar data with no wchar code set negotiated. */
    public static boolean noWCharCodeset(short major, short minor) {
        // Exact match: every other release and every other vendor uses wchar.
        return major == ORB11;
    }

    public static boolean useWChar(short major, short minor) {
        return !noWCharCodeset(major, minor);
    }

    public static boolean isOptimisedTCVersion(short major, short minor) {
        return !isOld(major);
    }

    public static boolean useStreamFormat2(short major, short minor) {
        return !isOld(major);
    }
}
