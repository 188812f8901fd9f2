/*
 * Keeps the TypeCodes in the order they were added, in an ArrayList. item and remove first check
 * the index against the current size and throw Bounds for any index outside 0..count()-1. Removing
 * an entry shifts the later entries down by one.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions that a DII request may raise.
 */
public class ExceptionListImpl extends ExceptionList {
    /**
     * Not synchronized. add accepts duplicates and null TypeCodes as given.
     */
    private final List exceptions = new ArrayList();

    public int count() {
        return exceptions.size();
    }

    public void add(TypeCode tc) {
        exceptions.add(tc);
    }

    public TypeCode item(int index) throws Bounds {
        if (index < 0 || index >= exceptions.size())
            throw new Bounds();
        return (TypeCode) exceptions.get(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= exceptions.size())
            throw new Bounds();
        exceptions.remove(index);
    }
}
