package com.ibm.org.omg.CORBA;

import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A plain stub for org.omg.CORBA.Object: the stub used for a reference whose type has no stub
 * class here.
 */
public class _ObjectStub extends ObjectImpl {

    /**
     * The only repository id, so this stub claims nothing more specific than CORBA::Object.
     */
    private static final String[] __ids = { "IDL:omg.org/CORBA/Object:1.0" };

    public _ObjectStub() {
    }

    public _ObjectStub(Delegate delegate) {
        _set_delegate(delegate);
    }

    public String[] _ids() {
        // A copy, so a caller cannot change the shared array.
        return __ids.clone();
    }
}
