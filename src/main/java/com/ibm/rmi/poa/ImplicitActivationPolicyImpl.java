/*
 * Carries one ImplicitActivationPolicyValue for a POA. PolicyFactoryImpl makes it from an Any, or
 * Policies makes it with NO_IMPLICIT_ACTIVATION when none is given, and Policies accepts
 * IMPLICIT_ACTIVATION only together with SYSTEM_ID and RETAIN.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.ImplicitActivationPolicyValue;

/**
 * The POA implicit activation policy (policy type {@link IMPLICIT_ACTIVATION_POLICY_ID#value}). Immutable, so destroy has
 * nothing to release.
 */
public class ImplicitActivationPolicyImpl extends LocalObject implements ImplicitActivationPolicy {
    private static final long serialVersionUID = 0L;

    private final ImplicitActivationPolicyValue value;

    public ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue value) {
        this.value = value;
    }

    public ImplicitActivationPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return IMPLICIT_ACTIVATION_POLICY_ID.value;
    }

    public Policy copy() {
        // A new wrapper over the same enum constant, with the same value and type.
        return new ImplicitActivationPolicyImpl(value);
    }

    public void destroy() {
    }

    public String toString() {
        // Prints the enum's int, not its name.
        return "ImplicitActivationPolicyImpl[" + value.value() + "]";
    }
}
