/*
 * Turns an ORB.create_policy request for a POA policy type into the matching immutable policy
 * object. initialize registers a single instance for every POA type. create_policy checks that the
 * Any holds an enum, extracts it with that type's helper and wraps it, mapping extraction failures
 * to PolicyError codes. Policies later accepts the objects made here from a POA's policy list.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_POLICY_TYPE;
import org.omg.CORBA.BAD_POLICY_VALUE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.TCKind;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicyValueHelper;
import org.omg.PortableServer.IdUniquenessPolicyValueHelper;
import org.omg.PortableServer.ImplicitActivationPolicyValueHelper;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicyValueHelper;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicyValueHelper;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.ServantRetentionPolicyValueHelper;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicyValueHelper;

/**
 * Makes the seven POA policies (types 16 to 22) for ORB.create_policy. The Any holds the policy's
 * value enum.
 */
public class PolicyFactoryImpl extends LocalObject implements PolicyFactory {
    private static final long serialVersionUID = 0L;

    /**
     * Registers one factory with the ORB for each POA policy type.
     */
    public static void initialize(com.ibm.rmi.corba.ORB orb) {
        // The factory keeps no state, so one instance serves all seven types.
        PolicyFactoryImpl factory = new PolicyFactoryImpl();
        // Relies on the POA types forming one consecutive range, so each value from the first to
        // the last gets the factory.
        for (int type = THREAD_POLICY_ID.value; type <= REQUEST_PROCESSING_POLICY_ID.value; type++)
            orb.register_policy_factory(type, factory);
    }

    public Policy create_policy(int type, Any value) throws PolicyError {
        // The helpers read the Any without checking its type, so only an enum is let through.
        if (value == null || value.type().kind() != TCKind.tk_enum)
            throw new PolicyError(BAD_POLICY_TYPE.value);
        // An Any holding a different enum still passes the kind check, and its int is then read as
        // this type's value. For example, USE_SERVANT_MANAGER, the third
        // RequestProcessingPolicyValue, sent with THREAD_POLICY_ID is out of range for the two
        // ThreadPolicyValue constants and ends as BAD_POLICY_VALUE.
        try {
            switch (type) {
                case THREAD_POLICY_ID.value:
                    return new ThreadPolicyImpl(ThreadPolicyValueHelper.extract(value));
                case LIFESPAN_POLICY_ID.value:
                    return new LifespanPolicyImpl(LifespanPolicyValueHelper.extract(value));
                case ID_UNIQUENESS_POLICY_ID.value:
                    return new IdUniquenessPolicyImpl(IdUniquenessPolicyValueHelper.extract(value));
                case ID_ASSIGNMENT_POLICY_ID.value:
                    return new IdAssignmentPolicyImpl(IdAssignmentPolicyValueHelper.extract(value));
                case IMPLICIT_ACTIVATION_POLICY_ID.value:
                    return new ImplicitActivationPolicyImpl(ImplicitActivationPolicyValueHelper.extract(value));
                case SERVANT_RETENTION_POLICY_ID.value:
                    return new ServantRetentionPolicyImpl(ServantRetentionPolicyValueHelper.extract(value));
                case REQUEST_PROCESSING_POLICY_ID.value:
                    return new RequestProcessingPolicyImpl(RequestProcessingPolicyValueHelper.extract(value));
                // Reached for any type outside the seven POA types. This PolicyError is not caught
                // by the handlers below, so it leaves with BAD_POLICY_TYPE.
                default:
                    throw new PolicyError(BAD_POLICY_TYPE.value);
            }
        } catch (BAD_OPERATION ex) {
            // The Any holds no value.
            throw new PolicyError(BAD_POLICY_TYPE.value);
        } catch (BAD_PARAM ex) {
            // An enum value out of range for this policy.
            throw new PolicyError(BAD_POLICY_VALUE.value);
        }
    }
}
