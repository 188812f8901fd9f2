/*
 * Runs Version.main with System.out swapped for an in-memory stream, checks the single printed
 * line, then calls checkVersions, which must not throw.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {
    @Test
    public void versionCommandPrintsBuildAndPartnerVersion() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main cannot leave System.out redirected for later
            // tests.
            System.setOut(saved);
        }
        assertEquals("IBM Java ORB build orb50-20060221 (SR1) version 1500:1" + System.lineSeparator(), out.toString());
        Version.checkVersions(); // this ORB level on this JDK is accepted
    }
}
