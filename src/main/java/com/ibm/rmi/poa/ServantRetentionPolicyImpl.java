/*
 * Holds one servant retention choice for a POA as a CORBA policy object that always reports the
 * servant retention policy type.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * The POA servant retention policy (policy type {@link SERVANT_RETENTION_POLICY_ID#value}). Immutable, so destroy has
 * nothing to release.
 */
public class ServantRetentionPolicyImpl extends LocalObject implements ServantRetentionPolicy {
    private static final long serialVersionUID = 0L;

    private final ServantRetentionPolicyValue value;

    public ServantRetentionPolicyImpl(ServantRetentionPolicyValue value) {
        this.value = value;
    }

    public ServantRetentionPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return SERVANT_RETENTION_POLICY_ID.value;
    }

    /**
     * The copy holds the same value object and nothing else, so it behaves exactly like the
     * original.
     */
    public Policy copy() {
        return new ServantRetentionPolicyImpl(value);
    }

    public void destroy() {
    }

    public String toString() {
        // value() of the value object is its integer code, so the text shows a number rather than
        // a name.
        return "ServantRetentionPolicyImpl[" + value.value() + "]";
    }
}
