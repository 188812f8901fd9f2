/*
 * Gives each ORBInitializer its access to the ORB while the ORB starts.
 * InterceptorManager.runPreInit creates one instance and hands it to every pre_init and post_init,
 * and initComplete calls invalidate once they have run. Each operation checks the flag first, then
 * forwards either to the ORB or to the manager. Interceptors and slots go to the manager, which
 * collects them until initComplete publishes them.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.MinorCodes;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;


import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The ORBInitInfo handed to every ORBInitializer's pre_init and post_init. It is valid only while
 * the ORB initializes; afterwards each operation raises OBJECT_NOT_EXIST.
 */
final class ORBInitInfoImpl extends LocalObjectImpl implements ORBInitInfo {

    private final InterceptorManager manager;

    /**
     * Volatile, so a call on any thread sees the flag that invalidate cleared, without locking.
     */
    private volatile boolean valid = true;

    ORBInitInfoImpl(ORB orb, InterceptorManager manager) {
        super(orb);
        this.manager = manager;
    }

    /** Called when ORB initialization is complete. */
    void invalidate() {
        valid = false;
    }

    private void checkValid() {
        // Every public operation calls this first; once invalidated, no operation reaches the ORB
        // or the manager.
        if (!valid) {
            throw new OBJECT_NOT_EXIST("ORBInitInfo is only valid during ORB initialization",
                                       MinorCodes.PI_NOT_POST_INIT, CompletionStatus.COMPLETED_NO);
        }
    }

    public String[] arguments() {
        checkValid();
        String[] args = orbArguments();
        // A null list becomes an empty array, and a clone is returned so that an initializer that
        // edits the array cannot change the array the ORB holds.
        return (args == null) ? new String[0] : args.clone();
    }

    public String orb_id() {
        checkValid();
        String id = ((com.ibm.CORBA.iiop.ORB) orb).getORBId();
        // A missing ORB id is returned as an empty string instead of null.
        return (id == null) ? "" : id;
    }

    public CodecFactory codec_factory() {
        checkValid();
        try {
            return (CodecFactory) orb.resolve_initial_references("CodecFactory");
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // The lookup failure becomes INTERNAL, because codec_factory declares no checked
            // exception.
            throw new INTERNAL("CodecFactory not registered", MinorCodes.NO_CODEC_FACTORY, CompletionStatus.COMPLETED_NO);
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        checkValid();
        // A null name is rejected here, before it reaches the ORB.
        if (id == null) {
            throw new BAD_PARAM("null initial reference name", MinorCodes.NULL_PI_NAME, CompletionStatus.COMPLETED_NO);
        }
        try {
            ((com.ibm.CORBA.iiop.ORB) orb).register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // The ORB's InvalidName is turned into the PortableInterceptor InvalidName that this
            // interface declares, keeping its message.
            throw new InvalidName(e.getMessage());
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        checkValid();
        if (id == null) {
            throw new BAD_PARAM("null initial reference name", MinorCodes.NULL_PI_NAME, CompletionStatus.COMPLETED_NO);
        }
        try {
            return orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(e.getMessage());
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName {
        checkValid();
        // The manager raises DuplicateName when a non-empty name is already registered for the
        // same kind; unnamed interceptors may repeat.
        manager.addInterceptor(interceptor, InterceptorManager.CLIENT);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName {
        checkValid();
        manager.addInterceptor(interceptor, InterceptorManager.SERVER);
    }

    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName {
        checkValid();
        manager.addInterceptor(interceptor, InterceptorManager.IOR);
    }

    public int allocate_slot_id() {
        checkValid();
        // Ids count up from 0 in call order. At initComplete the total becomes PICurrent's slot
        // count, so all slots must be allocated before then.
        return manager.allocateSlotId();
    }

    public void register_policy_factory(int type, PolicyFactory policyFactory) {
        checkValid();
        orb.register_policy_factory(type, policyFactory);
    }
}
