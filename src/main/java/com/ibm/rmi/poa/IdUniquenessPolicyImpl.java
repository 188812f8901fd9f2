/*
 * Carries one IdUniquenessPolicyValue for a POA. PolicyFactoryImpl makes it from an Any, or
 * Policies makes it with UNIQUE_ID when none is given, and Policies refuses USE_DEFAULT_SERVANT
 * unless this holds MULTIPLE_ID.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IdUniquenessPolicyValue;

/**
 * The POA id uniqueness policy (policy type {@link ID_UNIQUENESS_POLICY_ID#value}). Immutable, so destroy has
 * nothing to release.
 */
public class IdUniquenessPolicyImpl extends LocalObject implements IdUniquenessPolicy {
    private static final long serialVersionUID = 0L;

    private final IdUniquenessPolicyValue value;

    public IdUniquenessPolicyImpl(IdUniquenessPolicyValue value) {
        this.value = value;
    }

    public IdUniquenessPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return ID_UNIQUENESS_POLICY_ID.value;
    }

    public Policy copy() {
        // A new wrapper over the same enum constant, with the same value and type.
        return new IdUniquenessPolicyImpl(value);
    }

    public void destroy() {
    }

    public String toString() {
        // Prints the enum's int, not its name.
        return "IdUniquenessPolicyImpl[" + value.value() + "]";
    }
}
