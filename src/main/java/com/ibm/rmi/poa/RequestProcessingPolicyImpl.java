/*
 * Carries one RequestProcessingPolicyValue for a POA. PolicyFactoryImpl makes it from a
 * create_policy Any, and Policies makes one holding USE_ACTIVE_OBJECT_MAP_ONLY when the POA's list
 * lacks this type.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicyValue;

/**
 * The POA request processing policy (policy type {@link REQUEST_PROCESSING_POLICY_ID#value}). Immutable, so destroy has
 * nothing to release.
 */
public class RequestProcessingPolicyImpl extends LocalObject implements RequestProcessingPolicy {
    private static final long serialVersionUID = 0L;

    private final RequestProcessingPolicyValue value;

    public RequestProcessingPolicyImpl(RequestProcessingPolicyValue value) {
        this.value = value;
    }

    public RequestProcessingPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return REQUEST_PROCESSING_POLICY_ID.value;
    }

    /**
     * A new wrapper over the same immutable enum constant, so the copy reports the same value and
     * type.
     */
    public Policy copy() {
        return new RequestProcessingPolicyImpl(value);
    }

    public void destroy() {
    }

    public String toString() {
        // Shows value.value(), the enum's int, not its name.
        return "RequestProcessingPolicyImpl[" + value.value() + "]";
    }
}
