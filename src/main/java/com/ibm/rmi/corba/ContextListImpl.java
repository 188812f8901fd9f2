/*
 * Keeps context names in an insertion-ordered list; item and remove take a zero-based index and
 * throw Bounds outside 0..count()-1, and remove shifts later names down one place.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context names that a DII request sends.
 */
public class ContextListImpl extends ContextList {
    private final List contexts = new ArrayList();

    public ContextListImpl(org.omg.CORBA.ORB orb) {
    }

    public int count() {
        return contexts.size();
    }

    public void add(String ctx) {
        contexts.add(ctx);
    }

    /**
     * An index equal to count() is already out of range: with two names, item(2) throws Bounds.
     */
    public String item(int index) throws Bounds {
        if (index < 0 || index >= contexts.size())
            throw new Bounds();
        return (String) contexts.get(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= contexts.size())
            throw new Bounds();
        contexts.remove(index);
    }
}
