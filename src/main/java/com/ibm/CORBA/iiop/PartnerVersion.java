package com.ibm.CORBA.iiop;

/**
 * The version of the ORB on the other side of a connection or stream. A major of 0 means the
 * partner sent no version (another vendor's ORB).
 */
public interface PartnerVersion
{
    short getPartnerMajor();

    short getPartnerMinor();

    /**
     * Extended version bits sent by the partner.
     */
    short getPartnerExtended();
}
