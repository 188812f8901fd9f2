package com.ibm.CORBA.iiop;

import org.omg.CORBA.Current;

/**
 * Creates the Current object that resolve_initial_references answers for its registered id.
 */
public interface CurrentCreator {
    /**
     * Returns the Current that is handed out for the registered id.
     */
    Current create_current();
}
