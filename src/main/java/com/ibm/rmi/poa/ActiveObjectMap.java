package com.ibm.rmi.poa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Map from object id to a servant or an object reference. Ids are compared by content. A reverse
 * map, by identity of the value, answers contains, getKey and hasMultipleIDs; with multi false
 * (UNIQUE_ID) a value is expected under one id only.
 */
public final class ActiveObjectMap {
    private final boolean multi;

    private final Map map = new HashMap();

    // value -> List of Key, by identity
    private final Map reverse = new IdentityHashMap();

    public ActiveObjectMap(boolean multi) {
        this.multi = multi;
    }

    /** Wraps a byte[] so that equal contents give equal keys (RequestTracker keys its ids the same way). */
    static final class Key {
        final byte[] id;

        Key(byte[] id) {
            this.id = id;
        }

        public int hashCode() {
            return Arrays.hashCode(id);
        }

        public boolean equals(Object o) {
            return o instanceof Key && Arrays.equals(id, ((Key) o).id);
        }
    }

    public synchronized void put(byte[] id, Object value) {
        // The id is cloned so that later changes to the caller's array cannot alter a stored key's
        // hash. Lookups use the array without copying.
        Key key = new Key(id.clone());
        Object old = map.put(key, value);
        // Replacing the value under an id drops that id from the old value's reverse list.
        if (old != null)
            unlink(old, key);
        // The same value under a further id is appended, whatever multi is. multi only sizes the
        // list.
        List ids = (List) reverse.get(value);
        if (ids == null) {
            ids = new ArrayList(multi ? 2 : 1);
            reverse.put(value, ids);
        }
        ids.add(key);
    }

    public synchronized Object get(byte[] id) {
        return map.get(new Key(id));
    }

    public synchronized Object remove(byte[] id) {
        Key key = new Key(id);
        Object value = map.remove(key);
        if (value != null)
            unlink(value, key);
        return value;
    }

    private void unlink(Object value, Key key) {
        List ids = (List) reverse.get(value);
        if (ids != null) {
            ids.remove(key);
            // Once the last id is gone the reverse entry goes too, so contains and hasMultipleIDs
            // turn false.
            if (ids.isEmpty())
                reverse.remove(value);
        }
    }

    public synchronized boolean containsKey(byte[] id) {
        return map.containsKey(new Key(id));
    }

    /** True when the value is in the map under at least one id. */
    public synchronized boolean contains(Object value) {
        return reverse.containsKey(value);
    }

    /** Returns an id the value is mapped under (the first one), or null. */
    public synchronized byte[] getKey(Object value) {
        List ids = (List) reverse.get(value);
        if (ids == null)
            return null;
        // Returns a copy, so callers cannot change the stored key.
        return ((Key) ids.get(0)).id.clone();
    }

    /**
     * True when the value is still mapped under some id. Callers ask right after removing one id
     * of the servant, to learn whether it still serves other ids.
     */
    public synchronized boolean hasMultipleIDs(Object value) {
        // True for a single remaining id as well, false for null.
        return value != null && reverse.containsKey(value);
    }

    /** A snapshot of the ids: later changes to the map do not affect the enumeration. */
    public synchronized Enumeration keys() {
        Vector v = new Vector(map.size());
        for (Iterator it = map.keySet().iterator(); it.hasNext();)
            v.addElement(((Key) it.next()).id.clone());
        return v.elements();
    }

    public synchronized void clear() {
        map.clear();
        reverse.clear();
    }
}
