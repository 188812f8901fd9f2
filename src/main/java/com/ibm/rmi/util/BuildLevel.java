/*
 * Supplies the fixed build identifier that Version exposes as BUILD.
 */
package com.ibm.rmi.util;

public final class BuildLevel {
    public static String getValue() {
        return "orb50" + "-" + "20060221";
    }
}
