/*
 * Wraps a byte array as a user key whose equality and hash follow the array contents, and whose
 * text form shows the bytes in hex.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A user key held as a plain byte array. Equal bytes make equal keys.
 */
public class UserKeyImpl implements UserKey, Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    public UserKeyImpl(byte[] bytes)
    {
        // A null array becomes an empty one, so the other methods need no null check.
        this.bytes = (bytes == null) ? new byte[0] : bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public boolean equals(Object o)
    {
        return (o instanceof UserKeyImpl) && Arrays.equals(bytes, ((UserKeyImpl) o).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("UserKey[");
        // Each byte becomes two lowercase hex digits; masking with 0xF removes the sign bits, so
        // byte -1 gives 15 twice, "ff".
        for (int i = 0; i < bytes.length; i++)
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        return sb.append(']').toString();
    }
}
