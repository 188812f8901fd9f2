package com.ibm.rmi.util;

import java.util.IdentityHashMap;

/**
 * A table keyed by object identity, not equals(): two equal but distinct values written to a
 * stream are two values, and a value whose equals() recurses into a cycle is still usable as key.
 */
public class IdentityHashtable
{
    /**
     * Compares keys with == and hashes them by identity, never calling the key's equals or
     * hashCode.
     */
    private final IdentityHashMap map = new IdentityHashMap();

    public Object put(Object key, Object value)
    {
        return map.put(key, value);
    }

    public Object get(Object key)
    {
        return map.get(key);
    }

    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    public void clear()
    {
        map.clear();
    }
}
