package com.ibm.CORBA.channel.giop;

import com.ibm.rmi.iiop.ORB;

/**
 * Gives GIOP channels the ORB when their property bag names none: the ORB whose IIOP channel
 * plugin was initialized last.
 */
public final class GIOPChannelHelper
{
    /**
     * volatile, so an ORB set on one thread is seen by channels running on others.
     */
    private static volatile ORB orb;

    private GIOPChannelHelper()
    {
    }

    /** The registered ORB, or null. */
    public static ORB getOrb()
    {
        return orb;
    }

    /**
     * Replaces any earlier ORB: the last call wins.
     */
    public static void setOrb(ORB theOrb)
    {
        orb = theOrb;
    }
}
