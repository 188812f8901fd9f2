/*
 * Carries one IdAssignmentPolicyValue for a POA. PolicyFactoryImpl makes it from a create_policy
 * Any, and Policies makes one holding SYSTEM_ID when the POA's policy list lacks this type.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicyValue;

/**
 * The POA id assignment policy (policy type {@link ID_ASSIGNMENT_POLICY_ID#value}). Immutable, so destroy has
 * nothing to release.
 */
public class IdAssignmentPolicyImpl extends LocalObject implements IdAssignmentPolicy {
    private static final long serialVersionUID = 0L;

    private final IdAssignmentPolicyValue value;

    public IdAssignmentPolicyImpl(IdAssignmentPolicyValue value) {
        this.value = value;
    }

    public IdAssignmentPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return ID_ASSIGNMENT_POLICY_ID.value;
    }

    public Policy copy() {
        // A new wrapper over the same enum constant, so the copy reports the same value and type
        // as the original.
        return new IdAssignmentPolicyImpl(value);
    }

    public void destroy() {
    }

    public String toString() {
        // Prints the enum's int from value.value(), not its name.
        return "IdAssignmentPolicyImpl[" + value.value() + "]";
    }
}
