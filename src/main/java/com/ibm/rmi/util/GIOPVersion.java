package com.ibm.rmi.util;

import com.ibm.rmi.corba.GIOPVersionProvider;

/**
 * A GIOP protocol version and the rules that depend on it.
 */
public final class GIOPVersion
{
    public static final GIOPVersion V1_0 = new GIOPVersion((byte) 1, (byte) 0);
    public static final GIOPVersion V1_1 = new GIOPVersion((byte) 1, (byte) 1);
    public static final GIOPVersion V1_2 = new GIOPVersion((byte) 1, (byte) 2);

    private final byte major;
    private final byte minor;

    private GIOPVersion(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }

    /** The shared instance for versions 1.0 to 1.2, a new one otherwise. */
    public static GIOPVersion getGIOPVersion(byte major, byte minor)
    {
        // Known versions map to the shared constants. Any other pair, e.g. 2.0, gets a fresh
        // instance, so compare versions with equals().
        if (major == 1)
        {
            switch (minor)
            {
                case 0:
                    return V1_0;
                case 1:
                    return V1_1;
                case 2:
                    return V1_2;
                default:
                    break;
            }
        }
        return new GIOPVersion(major, minor);
    }

    /**
     * GIOP 1.0 has no wchar code set negotiation: wide characters are sent on it only when the ORB
     * allows it (com.ibm.CORBA.DisableOMG3681).
     */
    public boolean allowSendingWideCharacters(org.omg.CORBA.ORB orb)
    {
        if (!isGIOP10())
            return true;
        // An ORB that cannot state its setting gets the strict rule: no wide characters on GIOP
        // 1.0.
        return orb instanceof GIOPVersionProvider && ((GIOPVersionProvider) orb).allowSendingGiop10Wchars();
    }

    public boolean allowReceivingWideCharacters(org.omg.CORBA.ORB orb)
    {
        if (!isGIOP10())
            return true;
        return orb instanceof GIOPVersionProvider && ((GIOPVersionProvider) orb).allowReceivingGiop10Wchars();
    }

    private boolean isGIOP10()
    {
        return major == 1 && minor == 0;
    }

    public boolean equals(Object o)
    {
        return o instanceof GIOPVersion && ((GIOPVersion) o).major == major && ((GIOPVersion) o).minor == minor;
    }

    public int hashCode()
    {
        // The minor is masked so that a negative byte does not spread sign bits over the major.
        // For example, 1.2 hashes to 0x0102.
        return (major << 8) | (minor & 0xff);
    }

    public String toString()
    {
        return major + "." + minor;
    }
}
