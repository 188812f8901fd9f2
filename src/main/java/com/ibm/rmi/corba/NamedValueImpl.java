package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

/**
 * A named value of a DII or DSI parameter list: name, value and ARG_IN / ARG_OUT / ARG_INOUT flag.
 */
public class NamedValueImpl extends NamedValue {
    private final String name;
    private final Any value;
    private final int flags;

    /**
     * The orb is not kept. The Any is stored as given, so changes made through value() change this
     * item.
     */
    public NamedValueImpl(org.omg.CORBA.ORB orb, String name, Any value, int flags) {
        this.name = name;
        this.value = value;
        this.flags = flags;
    }

    public String name() {
        return name;
    }

    public Any value() {
        return value;
    }

    public int flags() {
        return flags;
    }
}
