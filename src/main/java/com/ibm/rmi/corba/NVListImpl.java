/*
 * Holds NamedValueImpl entries in the order they were added, in an ArrayList. Every add method
 * creates a fresh NamedValueImpl, with a new Any from the ORB unless add_value supplies one,
 * appends it and returns it. item and remove reject any index outside 0..count()-1 with Bounds.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * A parameter list of named values.
 */
public class NVListImpl extends NVList {
    private final org.omg.CORBA.ORB orb;
    private final List items;

    public NVListImpl(org.omg.CORBA.ORB orb, int count) {
        this.orb = orb;
        // count is only an initial capacity, and the list starts empty either way. A negative
        // count is clamped to 0 so the ArrayList constructor does not throw.
        items = new ArrayList(Math.max(count, 0));
    }

    public int count() {
        return items.size();
    }

    public NamedValue add(int flags) {
        // The entry gets an empty name.
        return add_value("", orb.create_any(), flags);
    }

    public NamedValue add_item(String name, int flags) {
        return add_value(name, orb.create_any(), flags);
    }

    public NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        items.add(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        return (NamedValue) items.get(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= items.size())
            throw new Bounds();
        items.remove(index);
    }
}
