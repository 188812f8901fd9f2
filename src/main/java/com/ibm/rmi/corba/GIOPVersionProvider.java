package com.ibm.rmi.corba;

/**
 * The GIOP settings of an ORB that the streams consult: whether wide characters may cross a GIOP
 * 1.0 connection, and the highest GIOP minor version to use.
 */
public interface GIOPVersionProvider
{
    boolean allowSendingGiop10Wchars();

    boolean allowReceivingGiop10Wchars();

    /**
     * Caps the minor version of GIOP 1.x messages; for example 2 permits up to 1.2.
     */
    byte getMaxGIOPMinor();
}
