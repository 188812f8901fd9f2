/*
 * Holds one threading choice for a POA as a CORBA policy object that always reports the thread
 * policy type.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * The POA thread policy (policy type {@link THREAD_POLICY_ID#value}). Immutable, so destroy has
 * nothing to release.
 */
public class ThreadPolicyImpl extends LocalObject implements ThreadPolicy {
    private static final long serialVersionUID = 0L;

    private final ThreadPolicyValue value;

    public ThreadPolicyImpl(ThreadPolicyValue value) {
        this.value = value;
    }

    public ThreadPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return THREAD_POLICY_ID.value;
    }

    public Policy copy() {
        // A new object with the same value, so the copy and the original can be destroyed
        // separately.
        return new ThreadPolicyImpl(value);
    }

    public void destroy() {
    }

    public String toString() {
        // Shows the value's integer code.
        return "ThreadPolicyImpl[" + value.value() + "]";
    }
}
