package com.ibm.rmi.util;

/**
 * Helpers shared by the ORB's streams, adapters and requests.
 */
public final class Utility {
    public static final String LINE_SEP = System.getProperty("line.separator");

    private Utility() {
    }
}
