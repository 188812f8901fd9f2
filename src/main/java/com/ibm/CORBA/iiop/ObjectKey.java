package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.UserKeyImpl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The object key carried in an IIOP profile and in every request.
 *
 * <p>Keys built by this ORB (see {@link #createSystemKey}) have the layout
 * <pre>
 *   octet[4] magic      AF AB CA FE
 *   long     scid       id of the server subcontract that dispatches the key
 *   long     serverId   server id of the ORB that made the key
 *   octet    kind       1 when a POA name follows, 0 otherwise
 *   [long length, octet[] POA name]   POAImpl.fullName() form: one length byte + name per level
 *   long length, octet[] user key
 * </pre>
 * all longs big-endian. Any other byte array (a corbaloc key such as "NameService", a key from
 * another ORB) is a foreign key: scid and server id -1, no POA name, the whole array is the user
 * key.
 */
public class ObjectKey implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final byte[] MAGIC = { (byte) 0xAF, (byte) 0xAB, (byte) 0xCA, (byte) 0xFE };

    /**
     * 4 magic + 4 scid + 4 server id + 1 kind byte, so 13 bytes come before the optional POA name.
     */
    private static final int HEADER = MAGIC.length + 4 + 4 + 1;

    private final byte[] bytes;

    private transient boolean parsed;
    private transient int scid;
    private transient int serverId;
    private transient byte[] poaName;
    private transient UserKey userKey;

    public ObjectKey(byte[] bytes)
    {
        // A null array becomes an empty key, so getBytes and length never see null. An empty key
        // parses as foreign, with an empty user key.
        this.bytes = (bytes == null) ? new byte[0] : bytes;
    }

    /**
     * Builds a system key for the given subcontract id, server id, POA name (null when the key
     * does not name a POA) and user key.
     */
    public static ObjectKey createSystemKey(int scid, int serverId, byte[] poaName, UserKey userKey)
    {
        byte[] user = (userKey == null) ? new byte[0] : userKey.getBytes();
        // For example, a 3-byte POA name and a 4-byte user key give 13 + (4 + 3) + (4 + 4) = 28
        // bytes. Without a POA name the length is 21.
        int len = HEADER + (poaName == null ? 0 : 4 + poaName.length) + 4 + user.length;
        byte[] b = new byte[len];
        System.arraycopy(MAGIC, 0, b, 0, MAGIC.length);
        int pos = putInt(b, MAGIC.length, scid);
        pos = putInt(b, pos, serverId);
        b[pos++] = (byte) (poaName == null ? 0 : 1);
        if (poaName != null)
        {
            pos = putInt(b, pos, poaName.length);
            System.arraycopy(poaName, 0, b, pos, poaName.length);
            pos += poaName.length;
        }
        pos = putInt(b, pos, user.length);
        System.arraycopy(user, 0, b, pos, user.length);
        return new ObjectKey(b);
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public int length()
    {
        return bytes.length;
    }

    /** Id of the server subcontract that made this key, -1 for a foreign key. */
    public int getSCID()
    {
        parse();
        return scid;
    }

    /** Server id of the ORB that made this key, -1 for a foreign key. */
    public int getServerId()
    {
        parse();
        return serverId;
    }

    /** The POA name in fullName() form (empty for the root POA), or null when the key names no POA. */
    public byte[] getPOAName()
    {
        parse();
        return poaName;
    }

    /** The user part of the key; the whole key for a foreign key. */
    public UserKey getUserKeyObject()
    {
        parse();
        return userKey;
    }

    /**
     * Parsing is lazy and runs once per instance under the lock. The parsed fields are transient,
     * so a deserialized key parses again from its bytes.
     */
    private synchronized void parse()
    {
        if (parsed)
            return;
        scid = -1;
        serverId = -1;
        poaName = null;
        userKey = null;
        // At least 17 bytes are needed: the header plus the user-key length. Anything shorter, or
        // without the magic, stays foreign.
        if (bytes.length >= HEADER + 4 && startsWithMagic())
        {
            int pos = MAGIC.length;
            int sc = getInt(pos);
            int sid = getInt(pos + 4);
            int kind = bytes[pos + 8];
            pos = HEADER;
            byte[] poa = null;
            // A kind byte other than 0 or 1 makes the whole key foreign.
            boolean ok = (kind == 0 || kind == 1);
            if (ok && kind == 1)
            {
                int plen = getInt(pos);
                pos += 4;
                // The POA length must be non-negative and leave room for the 4-byte user-key
                // length. This keeps copyOfRange and the next getInt inside the array.
                ok = plen >= 0 && plen <= bytes.length - pos - 4;
                if (ok)
                {
                    poa = Arrays.copyOfRange(bytes, pos, pos + plen);
                    pos += plen;
                }
            }
            if (ok && pos + 4 <= bytes.length)
            {
                int ulen = getInt(pos);
                pos += 4;
                // The user length must use up exactly the rest of the array. Trailing or missing
                // bytes leave scid, server id and POA name at -1/null.
                if (ulen == bytes.length - pos)
                {
                    scid = sc;
                    serverId = sid;
                    poaName = poa;
                    userKey = new UserKeyImpl(Arrays.copyOfRange(bytes, pos, pos + ulen));
                }
            }
        }
        // Any failed check ends here: the whole array becomes the user key.
        if (userKey == null)
            userKey = new UserKeyImpl(bytes);
        parsed = true;
    }

    private boolean startsWithMagic()
    {
        for (int i = 0; i < MAGIC.length; i++)
            if (bytes[i] != MAGIC[i])
                return false;
        return true;
    }

    private int getInt(int pos)
    {
        return ((bytes[pos] & 0xFF) << 24) | ((bytes[pos + 1] & 0xFF) << 16)
               | ((bytes[pos + 2] & 0xFF) << 8) | (bytes[pos + 3] & 0xFF);
    }

    private static int putInt(byte[] b, int pos, int v)
    {
        b[pos] = (byte) (v >>> 24);
        b[pos + 1] = (byte) (v >>> 16);
        b[pos + 2] = (byte) (v >>> 8);
        b[pos + 3] = (byte) v;
        return pos + 4;
    }

    /**
     * Equality and hash use only the raw bytes, so two keys with the same bytes are
     * interchangeable as map keys.
     */
    public boolean equals(Object o)
    {
        return (o instanceof ObjectKey) && Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(2 * bytes.length + 11);
        sb.append("ObjectKey[");
        for (int i = 0; i < bytes.length; i++)
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        return sb.append(']').toString();
    }
}
