package com.ibm.CORBA.iiop;

/**
 * Lets a hosting J2EE container veto ORB operations; each check may throw NO_PERMISSION.
 * Absent, the ORB keeps it null.
 */
public interface J2EEContainerPlugin extends Plugin {
    /**
     * Returns normally to allow the shutdown.
     */
    void checkShutdown();

    void checkDestroy();

    void checkRegister_value_factory(String id);

    void checkUnregister_value_factory(String id);
}
