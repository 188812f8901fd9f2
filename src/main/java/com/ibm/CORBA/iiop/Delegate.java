package com.ibm.CORBA.iiop;

/**
 * An object reference delegate that can hand out the servant it stands for when the object lives
 * in this ORB.
 */
public interface Delegate
{
    /** The servant behind this reference, or null when it is not local. */
    Object getCorbaServant();
}
