/*
 * Carries one LifespanPolicyValue for a POA. PolicyFactoryImpl makes it from an Any, or Policies
 * makes it with TRANSIENT when none is given, and Policies.isPersistent reads it.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicyValue;

/**
 * The POA lifespan policy (policy type {@link LIFESPAN_POLICY_ID#value}). Immutable, so destroy has
 * nothing to release.
 */
public class LifespanPolicyImpl extends LocalObject implements LifespanPolicy {
    private static final long serialVersionUID = 0L;

    private final LifespanPolicyValue value;

    public LifespanPolicyImpl(LifespanPolicyValue value) {
        this.value = value;
    }

    public LifespanPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return LIFESPAN_POLICY_ID.value;
    }

    public Policy copy() {
        // A new wrapper over the same enum constant, with the same value and type.
        return new LifespanPolicyImpl(value);
    }

    public void destroy() {
    }

    public String toString() {
        // Prints the enum's int, not its name.
        return "LifespanPolicyImpl[" + value.value() + "]";
    }
}
