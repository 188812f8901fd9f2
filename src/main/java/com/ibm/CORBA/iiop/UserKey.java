package com.ibm.CORBA.iiop;

/**
 * The user part of an object key: the object id a POA or an application chose for the object.
 */
public interface UserKey
{
    /** Returns the key bytes. */
    byte[] getBytes();
}
