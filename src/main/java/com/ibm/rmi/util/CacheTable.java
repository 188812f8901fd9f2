package com.ibm.rmi.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-way table of strings read from a stream and the stream offsets they were read at, used to
 * resolve indirections to repository ids and codebases. A key may be recorded under more than one
 * offset (a repository id list is cached under the offset of its count and its first id under its
 * own offset); each offset names one key.
 */
public class CacheTable
{
    /** When set, a key keeps the first offset it was put under. */
    private final boolean uniqueKeys;

    private final Map keyToVal = new HashMap();

    private final Map valToKey = new HashMap();

    /** Highest offset recorded so far; offsets of one stream are recorded in increasing order. */
    private int maxVal = -1;

    public CacheTable(boolean uniqueKeys)
    {
        this.uniqueKeys = uniqueKeys;
    }

    public void put(Object key, int val)
    {
        Integer v = Integer.valueOf(val);
        // With uniqueKeys a repeated key keeps its first offset; otherwise the latest offset put
        // wins.
        if (!uniqueKeys || !keyToVal.containsKey(key))
            keyToVal.put(key, v);
        // Every offset is recorded, whichever offset the key keeps, so each one can still be
        // resolved.
        valToKey.put(v, key);
        if (val > maxVal)
            maxVal = val;
    }

    public boolean containsVal(int val)
    {
        return valToKey.containsKey(Integer.valueOf(val));
    }

    /**
     * As containsVal, for an indirection that must point backwards: an offset beyond the last one
     * recorded is refused without a lookup.
     */
    public boolean containsOrderedVal(int val)
    {
        // An offset ahead of the last recorded one cannot point backwards. For example, with
        // maxVal 40, val 48 is refused.
        return val <= maxVal && containsVal(val);
    }

    public Object getKey(int val)
    {
        return valToKey.get(Integer.valueOf(val));
    }
}
