/*
 * Validates the policy list passed when a POA is created and resolves it into one value per POA
 * policy type. The constructor first files every given policy by type, refusing duplicates and
 * POA-type policies of the wrong interface. It then reads each POA value or takes its default,
 * stores default policy objects for the missing types, and finally checks the cross-policy rules.
 * After that the object only answers queries: getPolicy reads the map, and the boolean predicates
 * compare the resolved values.
 */
package com.ibm.rmi.poa;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * The policy set of one POA. Every POA policy type that is not given takes the spec default
 * (ORB_CTRL_MODEL, TRANSIENT, UNIQUE_ID, SYSTEM_ID, NO_IMPLICIT_ACTIVATION, RETAIN,
 * USE_ACTIVE_OBJECT_MAP_ONLY). Policies of other types are kept, so getPolicy can return them.
 */
public final class Policies {
    /**
     * Keyed by the Integer policy type. After construction it holds every given policy of any
     * type, plus a default object for each POA type that was not given.
     */
    private final Map policyMap = new HashMap();

    /**
     * Resolved POA values, whether given or defaulted; the predicates read these, never the map.
     */
    private final ThreadPolicyValue thread;
    private final LifespanPolicyValue lifespan;
    private final IdUniquenessPolicyValue uniqueness;
    private final IdAssignmentPolicyValue assignment;
    private final ImplicitActivationPolicyValue implicit;
    private final ServantRetentionPolicyValue retention;
    private final RequestProcessingPolicyValue processing;

    /**
     * @exception InvalidPolicy with the index of the first offending policy: a second policy of
     *                the same type, or a combination the POA specification forbids.
     */
    public Policies(Policy[] policies, ORB orb) throws InvalidPolicy {
        // Position of each POA policy in the caller's array, indexed by type, for the
        // InvalidPolicy reports at the end. Entries for types not given stay 0, but each rule
        // below fires only when the policy it blames was given, so the reported index always
        // points at a real entry.
        int[] index = new int[REQUEST_PROCESSING_POLICY_ID.value + 1];
        // A null array is treated like an empty one, so every POA policy takes its default.
        if (policies != null) {
            for (short i = 0; i < policies.length; i++) {
                int type = policies[i].policy_type();
                Integer key = new Integer(type);
                // Any repeated type is refused, POA or not; for example, two LifespanPolicy
                // objects at positions 0 and 3 give InvalidPolicy(3).
                if (policyMap.containsKey(key))
                    throw new InvalidPolicy(i);
                if (type >= THREAD_POLICY_ID.value && type <= REQUEST_PROCESSING_POLICY_ID.value) {
                    // Checks that the object implements the interface of its type, so the casts
                    // that read the values below cannot fail.
                    if (!isPOAPolicyClass(type, policies[i]))
                        throw new InvalidPolicy(i);
                    index[type] = i;
                }
                // Policies of other types are stored without checks, only so getPolicy can return
                // them.
                policyMap.put(key, policies[i]);
            }
        }

        Policy p;
        p = get(THREAD_POLICY_ID.value);
        thread = p == null ? ThreadPolicyValue.ORB_CTRL_MODEL : ((ThreadPolicy) p).value();
        p = get(LIFESPAN_POLICY_ID.value);
        lifespan = p == null ? LifespanPolicyValue.TRANSIENT : ((LifespanPolicy) p).value();
        p = get(ID_UNIQUENESS_POLICY_ID.value);
        uniqueness = p == null ? IdUniquenessPolicyValue.UNIQUE_ID : ((IdUniquenessPolicy) p).value();
        p = get(ID_ASSIGNMENT_POLICY_ID.value);
        assignment = p == null ? IdAssignmentPolicyValue.SYSTEM_ID : ((IdAssignmentPolicy) p).value();
        p = get(IMPLICIT_ACTIVATION_POLICY_ID.value);
        implicit = p == null ? ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION : ((ImplicitActivationPolicy) p).value();
        p = get(SERVANT_RETENTION_POLICY_ID.value);
        retention = p == null ? ServantRetentionPolicyValue.RETAIN : ((ServantRetentionPolicy) p).value();
        p = get(REQUEST_PROCESSING_POLICY_ID.value);
        processing = p == null ? RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY : ((RequestProcessingPolicy) p).value();

        // The missing POA policies are filled in, so getPolicy answers for every POA policy type.
        putDefault(THREAD_POLICY_ID.value, new ThreadPolicyImpl(thread));
        putDefault(LIFESPAN_POLICY_ID.value, new LifespanPolicyImpl(lifespan));
        putDefault(ID_UNIQUENESS_POLICY_ID.value, new IdUniquenessPolicyImpl(uniqueness));
        putDefault(ID_ASSIGNMENT_POLICY_ID.value, new IdAssignmentPolicyImpl(assignment));
        putDefault(IMPLICIT_ACTIVATION_POLICY_ID.value, new ImplicitActivationPolicyImpl(implicit));
        putDefault(SERVANT_RETENTION_POLICY_ID.value, new ServantRetentionPolicyImpl(retention));
        putDefault(REQUEST_PROCESSING_POLICY_ID.value, new RequestProcessingPolicyImpl(processing));

        // IMPLICIT_ACTIVATION needs SYSTEM_ID and RETAIN.
        if (isImplicitlyActivated() && (!isSystemAssignedIds() || !retainServants()))
            throw new InvalidPolicy((short) index[IMPLICIT_ACTIVATION_POLICY_ID.value]);

        // NON_RETAIN needs USE_DEFAULT_SERVANT or USE_SERVANT_MANAGER.
        if (!retainServants() && useActiveMapOnly())
            throw new InvalidPolicy((short) index[SERVANT_RETENTION_POLICY_ID.value]);

        // USE_DEFAULT_SERVANT needs MULTIPLE_ID.
        if (useDefaultServant() && !isMultipleIds())
            throw new InvalidPolicy((short) index[REQUEST_PROCESSING_POLICY_ID.value]);
    }

    /**
     * Only called with types from THREAD_POLICY_ID to REQUEST_PROCESSING_POLICY_ID, so the default
     * branch stands for REQUEST_PROCESSING_POLICY_ID alone.
     */
    private static boolean isPOAPolicyClass(int type, Policy p) {
        switch (type) {
            case THREAD_POLICY_ID.value:
                return p instanceof ThreadPolicy;
            case LIFESPAN_POLICY_ID.value:
                return p instanceof LifespanPolicy;
            case ID_UNIQUENESS_POLICY_ID.value:
                return p instanceof IdUniquenessPolicy;
            case ID_ASSIGNMENT_POLICY_ID.value:
                return p instanceof IdAssignmentPolicy;
            case IMPLICIT_ACTIVATION_POLICY_ID.value:
                return p instanceof ImplicitActivationPolicy;
            case SERVANT_RETENTION_POLICY_ID.value:
                return p instanceof ServantRetentionPolicy;
            default:
                return p instanceof RequestProcessingPolicy;
        }
    }

    /**
     * Boxes the type because the map is keyed by Integer; a missing type gives null.
     */
    private Policy get(int type) {
        return (Policy) policyMap.get(new Integer(type));
    }

    /**
     * Adds only when the type is absent, so a policy the caller gave is never replaced by its
     * default.
     */
    private void putDefault(int type, Policy p) {
        Integer key = new Integer(type);
        if (!policyMap.containsKey(key))
            policyMap.put(key, p);
    }

    /**
     * Returns the policy of the given type, or null when this POA has none of that type.
     */
    public Policy getPolicy(int type) {
        // For the seven POA types, the constructor's defaults make the result non-null; null can
        // come only for other types that were never given.
        return get(type);
    }

    /**
     * True only when PERSISTENT was given, since the default is TRANSIENT.
     */
    public boolean isPersistent() {
        return lifespan == LifespanPolicyValue.PERSISTENT;
    }

    public boolean isUniqueIds() {
        return uniqueness == IdUniquenessPolicyValue.UNIQUE_ID;
    }

    /**
     * IdUniquenessPolicyValue has two constants, so this is the opposite of isUniqueIds.
     */
    public boolean isMultipleIds() {
        return uniqueness == IdUniquenessPolicyValue.MULTIPLE_ID;
    }

    public boolean isSystemAssignedIds() {
        return assignment == IdAssignmentPolicyValue.SYSTEM_ID;
    }

    public boolean isImplicitlyActivated() {
        return implicit == ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION;
    }

    public boolean retainServants() {
        return retention == ServantRetentionPolicyValue.RETAIN;
    }

    /**
     * The three processing predicates each test one RequestProcessingPolicyValue constant; with
     * the default, useActiveMapOnly is the one that holds.
     */
    public boolean useActiveMapOnly() {
        return processing == RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY;
    }

    public boolean useDefaultServant() {
        return processing == RequestProcessingPolicyValue.USE_DEFAULT_SERVANT;
    }

    public boolean useServantManager() {
        return processing == RequestProcessingPolicyValue.USE_SERVANT_MANAGER;
    }

    /**
     * Prints the enum ints in a fixed order: thread, lifespan, uniqueness, assignment, implicit
     * activation, retention, processing.
     */
    public String toString() {
        return "Policies[" + thread.value() + "," + lifespan.value() + "," + uniqueness.value() + ","
               + assignment.value() + "," + implicit.value() + "," + retention.value() + "," + processing.value() + "]";
    }
}
