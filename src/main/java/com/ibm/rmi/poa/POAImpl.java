package com.ibm.rmi.poa;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

public final class POAImpl extends LocalObject implements POA, ObjectReferenceTemplate {
    private final static String CLASS = POAImpl.class.getName();

    // The ORB associated with this POA.
    private ORB orb;

    // The name of this POA.
    private String name;

    // The POA manager associated with this POA.
    private POAManagerImpl manager;

    // The parent this POA.
    private POAImpl parent;

    // The adapter activator associated with this POA.
    private AdapterActivator activator;

    // The servant manager associated with this POA.
    private ServantManager servantManager;

    // The default servant associated with this POA.
    private Servant defaultServant;

    // The policy objects associated with this POA.
    private Policies policies;

    // The active servants of this POA, keyed by object ID.
    private ActiveObjectMap activeObjectMap;

    // The children of this POA.
    private Hashtable children;

    // The server subcontract used by all the poas
    private GenericPOAServerSC subcontract;

    // The system-generated object ID Counter.
    private Integer sysIdCounter = new Integer(0);

    // The full name of this POA.
    private byte[] fullName = null;

    private String[] fullNameArray = null;

    // The POA's serverId
    private String serverId = null;

    // The ORBs orbId
    private String orbId = null;

    // Used to minimize the number of profile instantiations.
    private Profile templateProfile;

    // Used to create object references.
    private ObjectReferenceFactory currentFactory = this;

    // This POA's ID.
    private byte[] id = null;

    // The number of invocations in progress.
    private int nInvocations = 0;

    /**
     * Object to lock callers of adapter activator.
     */
    private Object adapterActivatorCV = new Object();

    /**
     * Flag indicating that a thread is currently making a call to an adapter activator.
     */
    private boolean isCallingAdapterActivator;

    /**
     * Object used to lock the POA when it is being destroyed. The condition is destroyed == true, and is blocked on by all
     * incoming invocations.
     */
    private Object destroyCV = new Object();

    /**
     * Flag indicating that the POA has been fully destroyed.
     */
    private boolean destroyed = false;

    /**
     * Flag indicating that the POA is currently being destroyed.
     */
    private boolean beingDestroyed = false;

    /**
     * Object used to maintain the POACurrent seen during this POA.
     */
    private POACurrent poaCurrent;

    /**
     * Object used to lock servant manager accesses.
     */
    private Object servantManagerCV = new Object();
    /*
     * This object table is used to store created object references. It is only semantically locked.
     */
    private ActiveObjectMap objRefs;

    /*
     * Tracks the requests in progress and the deactivations for each object ID.
     */
    private RequestTracker requestTracker = new RequestTracker();

    /**
     * Constructor is private ensuring that creation is handled through POAImpl.createRootPOA(). This constructor will call
     * initialize to finish it's initialization , thereby allowing the ROOT POA to also be created. This method only initializes
     * the main state, the policy and subcontract dependent state are initialized in the initialize() method.
     */
    private POAImpl(String name, POAManagerImpl manager, Policies policies, POAImpl parent, ORB orb) {
        this.name = name;
        this.manager = manager;
        this.policies = policies;
        this.parent = parent;
        this.orb = orb;

        initialize();
    }

    public static POAImpl createRootPOA(ORB orb) throws InvalidPolicy {
        PolicyFactoryImpl.initialize(orb);
        POAManagerImpl m = new POAManagerImpl(orb);
        // Only IMPLICIT_ACTIVATION is given explicitly; every other root policy is whatever
        // Policies picks when none is given.
        Policy[] policies = new Policy[1];
        policies[0] = new ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION);
        Policies p = new Policies(policies, orb);
        return new POAImpl("RootPOA", m, p, null, orb);

    }

    /**
     * @see POAImpl#POAImpl(String, POAManagerImpl, Policies, POAImpl, ORB)
     */
    private void initialize() {
        try {
            poaCurrent = (POACurrent) orb.resolve_initial_references("POACurrent");
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initialize:204", ex);
        }

        // activeObjectMap exists only under RETAIN. Every use of it is guarded by retainServants()
        // or a null check.
        if (policies.retainServants()) {
            activeObjectMap = new ActiveObjectMap(policies.isMultipleIds());
        }

        // objRefs exists under every policy, because references can be made without retained
        // servants.
        objRefs = new ActiveObjectMap(false);
        children = new Hashtable();

        // register this poa with the poa manager
        manager.addPOA(this);

        // determine which server subcontract to use
        if (!policies.isPersistent())
            subcontract = (GenericPOAServerSC) orb.getSubcontractRegistry().getServerSubcontract(SubcontractRegistry.TRANSIENT_POA_SLOT);
        else
            subcontract = (GenericPOAServerSC) orb.getSubcontractRegistry().getServerSubcontract(SubcontractRegistry.PERSISTENT_POA_SLOT);

    }

    public void initializeTemplateProfile() {
        templateProfile = new IOR(orb, "", subcontract.getServerIIOPProfile(), null, null, this).getProfile();
    }

    /**
     * Returns the policy object corresponding to the specified policy type PolicyType.
     */
    public Policy getPolicy(int policyType) {
        return policies.getPolicy(policyType);
    }

    protected synchronized boolean hasServantInMap(Servant s) {
        if (activeObjectMap != null)
            return activeObjectMap.contains(s);
        else
            return false;
    }

    /**
     * Internal non-CORBA create_POA method.
     * 
     * @see POA#create_POA(String, POAManager, Policy[])
     */
    final POA create_POA(String name, POAManagerImpl manager, Policies policies) throws AdapterAlreadyExists, InvalidPolicy {
        // Can't have sub calls until we are constructed
        if (beingDestroyed || destroyed)
            throw new BAD_INV_ORDER("Can't create POA: Parent POA has been destroyed", MinorCodes.POA_DESTROYED, CompletionStatus.COMPLETED_NO);

        // If this name is in use then things are very bad and we have to
        // scream and shout loudly.
        if (children.get(name) != null)
            throw new AdapterAlreadyExists();

        // If manager is null then we have to create a new default manager
        // otherwise we simply add to the passed manager.
        if (manager == null)
            manager = new POAManagerImpl(orb);
        else if (manager.getORB() != orb)
            throw new BAD_PARAM("The POAManager is associated with a different ORB than this POA", MinorCodes.WRONG_ORB,
                    CompletionStatus.COMPLETED_NO);

        // Create the POA and add it to our children.
        POAImpl newPOAImpl = new POAImpl(name, manager, policies, this, orb);
        // The template profile is built before the child is put in the table, so find_POA never
        // returns a child that cannot yet make references.
        newPOAImpl.initializeTemplateProfile();
        // Callers should hold this POA's lock, as the public create_POA does, so the name check
        // above and this put happen together.
        children.put(name, newPOAImpl);
        return newPOAImpl;
    }

    private synchronized void removeThreadInfo(byte[] id) {
        try {
            Stack s = (Stack) poaCurrent.getThreadLocal().get();
            // An empty stack means nothing was pushed for this thread, and that case is only
            // traced.
            s.pop();
        } catch (EmptyStackException ex) {
            // don't log as a FFDC - just trace
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "removeThreadInfo:282", ex.toString());
        }
    }

    /**
     * This method is called as part of the request preinvoke process to perform any necessary synchronization for the request.
     * It waits for an adapter activator call on the parent and for any destroy in progress, then counts the invocation and
     * enters the POA manager.
     * 
     * @exception POADestroyed Thrown if the POA has been destroyed.
     */
    private void enter() throws POADestroyed {
        // Wait for an adapter activator to finish activating us.
        if (parent != null && parent.isCallingAdapterActivator) {
            // A request for a child waits while its parent runs unknown_adapter, so it is not
            // dispatched into a POA the activator is still setting up.
            synchronized (parent.adapterActivatorCV) {
                while (parent.isCallingAdapterActivator) {
                    // Interrupts are swallowed and the wait resumes, so only the flag being
                    // cleared ends it.
                    try {
                        parent.adapterActivatorCV.wait();
                    } catch (InterruptedException iex) {
                    }
                }
            }
        }

        // beingDestroyed stays true until internalDestroy sets destroyed, so a request that
        // arrives during a destroy waits for it to end and then gets POADestroyed instead of
        // entering.
        synchronized (destroyCV) {
            //
            // Wait for any current destroy attempts to finish.
            //
            if (beingDestroyed) {
                while (!destroyed) {
                    try {
                        destroyCV.wait();
                    } catch (InterruptedException iex) {
                    }
                }
            }

            // If this POA has been destroyed then we throw an exception to
            // mark the outrage and get off the air immediately.
            if (destroyed)
                throw new POADestroyed();

            // Counted under destroyCV so the wait in internalDestroy sees every request that was
            // let in.
            nInvocations++;
        }

        // Lock the POA manager.
        manager.enter();
    }

    /**
     * This method is called as part of the request post-invoke flow. This merely marks that the request has completed and exits
     * from the POA Manager.
     * 
     * @see POAImpl#enter
     */
    private void exit() {
        // Counted down under destroyCV, as enter counts up, so no update is lost.
        synchronized (destroyCV) {
            nInvocations--;
            // If we are being destroyed by now nInvocations has become zero so we
            // need to signal the waiting destroyer.
            if (beingDestroyed && nInvocations == 0) {
                // Wakes internalDestroy, which waits on destroyCV until nInvocations is zero.
                destroyCV.notifyAll();
            }
        }
        manager.exit();
    }

    /**
     * This method sets a flag in the POA current to indicate that a preinvoke has been called for this request. This call should
     * always succeed because there is always a POACurrent. This need never be a synchronized method.
     */
    private void preInvokeCalled() {
        try {
            poaCurrent.setPreInvokeCalled();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "preInvokeCalled:339", ex);
            OBJ_ADAPTER oax = new OBJ_ADAPTER("No Context for PreInvoke", MinorCodes.POA_NOCONTEXT_FOR_PREINVOKE, CompletionStatus.COMPLETED_NO);
            oax.initCause(ex);
            throw oax;
        }
    }

    /**
     * Returns true if this request was preinvoked. This is used by various POA methods in order to determine whether a ServantLocator
     * parameter call has already been made.
     * 
     * @see POAImpl#preInvokeCalled
     */
    private boolean preInvokeHasBeenCalled() {
        try {
            return poaCurrent.preInvokeHasBeenCalled();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "preInvokeHasBeenCalled:360", ex);
            OBJ_ADAPTER oax = new OBJ_ADAPTER("No Context for Checking PreInvoke", MinorCodes.POA_NOCONTEXT_FOR_CHECKING_PREINVOKE, CompletionStatus.COMPLETED_NO);
            oax.initCause(ex);
            throw oax;
        }
    }

    /**
     * This method signals that a postinvoke has been called for this request.
     * 
     * @see POAImpl#preInvokeHasBeenCalled
     */
    private void postInvokeCalled() {
        try {
            poaCurrent.unSetPreInvokeCalled();
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "postInvokeCalled:381", ex);
            OBJ_ADAPTER oax = new OBJ_ADAPTER("No Context for PostInvoke", MinorCodes.POA_NOCONTEXT_FOR_POSTINVOKE, CompletionStatus.COMPLETED_NO);
            oax.initCause(ex);
            throw oax;
        }
    }

    /**
     * Check whether we can attempt to get a servant. We check these things in turn:
     * <ul>
     * <li>If using a raw ActiveObjectMap and the servant is present.
     * <li>If we have a ServantManager.
     * <li>If we have a DefaultServant.
     * </ul>
     */
    public boolean canGetServant(byte[] id) {
        // Follows the same order of checks as internalGetServant, but only reports whether a
        // lookup could succeed.
        if (policies.retainServants() && policies.useActiveMapOnly()) {
            return activeObjectMap.containsKey(id);
        } else if (policies.useServantManager()) {
            return servantManager != null;
        } else if (policies.useDefaultServant()) {
            return defaultServant != null;
        }
        return false;
    }

    /**
     * This method is called to get servant for this object ID. It may raise an exception in some cases. It also completes the
     * POACurrent context for this request.
     */
    public Servant getServant(byte[] objectId, CookieHolder cookie, String className) throws ForwardRequest, POADestroyed {
        // Every call that gets past enter() raises nInvocations, raises the request count for this
        // id under RETAIN, and pushes an InvocationInfo. returnServant must follow, even when this
        // method throws, or destroy keeps waiting for nInvocations to reach zero.
        enter();

        if (policies.retainServants())
            requestTracker.beginRequest(objectId);

        // Push info on the poa current stack to allow the POACurrent
        // operations to resolve correctly.
        Stack s = (Stack) poaCurrent.getThreadLocal().get();
        s.push(new InvocationInfo(this, objectId));

        // Get the servant.
        Servant servant = internalGetServant(objectId, cookie, className);

        // Store the Servant in a thread-local variable
        try {
            poaCurrent.set_servant(servant);

            // Create the object reference for the Servant and cache it
            // in POACurrent
            org.omg.CORBA.Object object = createReference(servant, objectId);
            poaCurrent.set_reference(object);
        } catch (NoContext ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getServant:431", ex);
        }
        return servant;
    }

    /**
     * This method is called to return a servant and perform necessary synchronization with RequestTracker. This is also the
     * cleanup method to uncache the POACurrent.
     */
    public void returnServant(byte[] objectId) {
        // Undoes getServant: it pops the InvocationInfo, leaves the POA and its manager, then ends
        // the tracked request.
        removeThreadInfo(objectId);
        exit();

        if (policies.retainServants())
            requestTracker.endRequest(objectId);
    }

    /**
     * Internal get servant method.
     */
    private Servant internalGetServant(byte[] id, CookieHolder cookie, String className) throws ForwardRequest, POADestroyed {
        Servant servant;

        if (policies.retainServants() && policies.useActiveMapOnly()) {
            // Only the active object map is consulted, so a missing servant
            // means the object is not activated.
            servant = (Servant) activeObjectMap.get(id);
            if (servant != null)
                return servant;
            else
                throw new OBJECT_NOT_EXIST("Servant is not activated", MinorCodes.SERVANT_NOT_ACTIVATED, CompletionStatus.COMPLETED_NO);
        }
        // If this poa has a ServantActivator, look in the map first and
        // incarnate the servant if it is not there.
        else if (policies.retainServants() && policies.useServantManager()) {
            servant = (Servant) activeObjectMap.get(id);
            if (servant != null)
                return servant;

            // Verify that a ServantManager is registered
            if (servantManager == null)
                throw new OBJ_ADAPTER("No servant manager is available", MinorCodes.BAD_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);

            // Incarnation and etherealization both hold servantManagerCV, so the activator is
            // never running both at once for this POA.
            synchronized (servantManagerCV) {
                // Check again, another thread may have incarnated it meanwhile.
                servant = (Servant) activeObjectMap.get(id);
                if (servant != null)
                    return servant;

                // This path is reached only under RETAIN, where set_servant_manager accepts only a
                // ServantActivator, so the cast holds.
                servant = ((ServantActivator) servantManager).incarnate(id, this);
                if (servant == null)
                    throw new OBJ_ADAPTER("Null servant returned by servant manager (1)", MinorCodes.SERVANT_IS_NULL, CompletionStatus.COMPLETED_NO);

                // Only check this if the POA uses unique IDs.
                if (policies.isUniqueIds() && activeObjectMap.contains(servant))
                    throw new OBJ_ADAPTER("Servant returned by servant manager is active", MinorCodes.SERVANT_IS_ACTIVE, CompletionStatus.COMPLETED_NO);

                // The servant is put in the map while servantManagerCV is still held, so the
                // second lookup above finds it for any thread that was waiting.
                activate(id, servant);
            }

        }
        // If this POA has a DefaultServant, use it when the servant is not
        // in the map.
        else if (policies.retainServants() && policies.useDefaultServant()) {
            servant = (Servant) activeObjectMap.get(id);
            if (servant != null)
                return servant;
            else if (defaultServant != null)
                servant = defaultServant;
            else
                throw new OBJ_ADAPTER("Null servant returned by servant manager (2)", MinorCodes.SERVANT_IS_NULL, CompletionStatus.COMPLETED_NO);
        }
        // If this POA doesn't have an ActiveObjectMap and it has a
        // ServantLocator, we get the preinvoked servant.
        else if (!policies.retainServants() && policies.useServantManager()) {
            if (servantManager == null)
                throw new OBJ_ADAPTER("No servant manager is available", MinorCodes.BAD_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);

            // Under NON_RETAIN, set_servant_manager accepts only a ServantLocator. The preinvoke
            // flag is set before the null check, so even a null servant leaves a postinvoke owed
            // for this request.
            servant = ((ServantLocator) servantManager).preinvoke(id, this, className, cookie);

            // Signal that the pre-invoke has been called
            preInvokeCalled();

            if (servant == null)
                throw new OBJ_ADAPTER("Null servant returned by servant manager (3)", MinorCodes.SERVANT_IS_NULL, CompletionStatus.COMPLETED_NO);

            setDelegate(servant, id);
        }
        // Finally, the only possible resort is the DefaultServant.
        else {
            if (defaultServant != null)
                servant = defaultServant;
            else
                throw new OBJ_ADAPTER("Null servant returned by servant manager (4)", MinorCodes.SERVANT_IS_NULL, CompletionStatus.COMPLETED_NO);
        }

        return servant;
    }

    /**
     * Called from the POAServerSC to invoke a postinvoke on a ServantLocator strategy if a preinvoke has been called on this
     * thread.
     * 
     * @see POAImpl#preInvokeHasBeenCalled
     */
    void postInvoke(Servant servant, byte[] id, CookieHolder cookie, String operation) {
        // Runs only when this thread recorded a preinvoke. Clearing the flag afterwards keeps a
        // second call for the same request from reaching postinvoke again.
        if (!policies.retainServants() && policies.useServantManager() && preInvokeHasBeenCalled()) {
            if (servantManager == null)
                return;
            if (!(servantManager instanceof ServantLocator))
                return;
            ((ServantLocator) servantManager).postinvoke(id, this, operation, cookie.value, servant);
            postInvokeCalled();
        }
    }

    void etherealizeAll() {
        etherealizeAll(false);
    }

    void etherealizeAll(boolean isManagerForcedAndPOADestroyed) {
        if (policies.retainServants() && policies.useServantManager() && servantManager != null) {
            Enumeration objects = activeObjectMap.keys();
            while (objects.hasMoreElements()) {
                byte[] id = (byte[]) objects.nextElement();
                etherealize(id, isManagerForcedAndPOADestroyed);
            }
        }
    }

    void etherealize(byte[] id, boolean isManagerForcedAndPOADestroyed) {
        Servant servant = null;
        try {
            // The check and the begin happen under the requestTracker lock, so only one thread
            // deactivates a given id at a time.
            synchronized (requestTracker) {
                if (requestTracker.inDeactivation(id))
                    return;

                requestTracker.beginDeactivation(id);
            }

            // Wait until all other invocations on this Servant have left the POA.
            requestTracker.waitForRequests(id);

            boolean hasMultipleIDs;
            synchronized (destroyCV) {
                // A normal etherealization stops once destroy has started. Only the etherealizeAll
                // call from internalDestroy passes true and goes on.
                if (!isManagerForcedAndPOADestroyed && (destroyed || beingDestroyed)) {
                    return;
                }

                objRefs.remove(id);
                servant = (Servant) activeObjectMap.remove(id);
                // Read after the removal, so it tells whether the servant still serves other ids.
                // The stub is purged only when it does not.
                hasMultipleIDs = activeObjectMap.hasMultipleIDs(servant);
            }

            etherealize_object(id, servant, true, hasMultipleIDs);
            if (servant != null && !hasMultipleIDs) {
                Utility.purgeStubForTie(servant);
            }

        } finally {
            requestTracker.endDeactivation(id);
        }

    }

    /**
     * This method creates a new POA with the specified name and an array of policies. If the POAManager is null, then this POA will
     * create a new POAManager for it's own use, otherwise it adds itself to the existing POAManager.
     */
    public synchronized POA create_POA(String name, POAManager manager, Policy[] policies) throws AdapterAlreadyExists,
            InvalidPolicy {
        return create_POA(name, (POAManagerImpl) manager, new Policies(policies, orb));
    }

    /**
     * Returns the POA child with the specified name. If the POA child with the specified name cannot be found, we have no choice
     * but to raise AdapterNonExistent to let the client know about the outrage. If an adapter activator is supplied, then we must
     * also use that in order to perform additional magic.
     */
    public POA find_POA(String name, boolean activate) throws AdapterNonExistent {
        return find_POA(name, activate, false);
    }

    /**
     * This method is a copy of find_POA except that it also takes an indication to enter the manager.
     * 
     * @see POAImpl#find_POA
     */
    protected POA find_POA(String name, boolean activate, boolean enter) throws AdapterNonExistent {
        // Attempt to find the POA child.
        POA child = (POA) children.get(name);
        if (child != null)
            return child;

        // With activate false or no activator, a missing child always ends in AdapterNonExistent.
        if (activate && activator != null) {
            // With enter true the call passes through the manager once, waiting wherever
            // manager.enter() would make a request wait, then leaves at once.
            if (enter) {
                try {
                    manager.enter();
                } finally {
                    manager.exit();
                }
            }

            // Wait for other activator calls to finish.
            synchronized (adapterActivatorCV) {
                while (isCallingAdapterActivator) {
                    try {
                        adapterActivatorCV.wait();
                    } catch (InterruptedException iex) {
                    }
                }

                // Another thread's activator may have created the child while this one was
                // waiting.
                POA activatedChild = (POA) children.get(name);
                if (activatedChild != null)
                    return activatedChild;

                // If we are here then we have to activate.
                isCallingAdapterActivator = true;

            }

            synchronized (destroyCV) {
                if (beingDestroyed || destroyed) {
                    synchronized (adapterActivatorCV) {
                        isCallingAdapterActivator = false;
                        adapterActivatorCV.notifyAll();
                    }
                    throw new TRANSIENT(MinorCodes.POA_DESTROYED_2, CompletionStatus.COMPLETED_NO);
                }
            }

            boolean adapterCreated;
            try {
                // The activator should now create a POA with this name.
                adapterCreated = activator.unknown_adapter(this, name);
            } catch (SystemException sx) {
                ORBRas.orbTrcLogger.exception(4104L, this, "find_POA:641", sx);
                OBJ_ADAPTER oax = new OBJ_ADAPTER(sx.toString(), MinorCodes.OBJ_ADAPTER_NOT_FOUND, CompletionStatus.COMPLETED_NO);
                oax.initCause(sx);
                throw oax;
            } finally {
                // The flag is cleared and waiters are woken even when unknown_adapter throws. This
                // releases other find_POA calls and requests waiting in a child's enter().
                synchronized (adapterActivatorCV) {
                    isCallingAdapterActivator = false;
                    adapterActivatorCV.notifyAll();
                }
            }

            // The activator reported failure, so the children table is not consulted.
            if (!adapterCreated)
                throw new AdapterNonExistent();

            // Return POA child.
            POA activatedChild = (POA) children.get(name);
            if (activatedChild != null)
                return activatedChild;
            // The POA was still not yet created so we throw
            // AdapterNonExistent.
            else
                throw new AdapterNonExistent();
        }
        throw new AdapterNonExistent();
    }

    /**
     * Lock the POA with respect to any activation or deactivation. Only do this if the POA is not already being deleted, and
     * follow that with waiting for all invocations to complete.
     */
    public void destroy(boolean etherealize, boolean wait_for_completion) {
        // A thread dispatched by a POA could end up waiting on its own invocation count, so
        // waiting for completion from such a thread is refused.
        if (wait_for_completion && manager.isInInvocationContext())
            throw new BAD_INV_ORDER("wait_for_completion is TRUE and the current thread is in an "
                    + "invocation context dispatched from some POA belonging to the " + "same ORB as this POA", MinorCodes.IN_INVOCATION_CONTEXT,
                    CompletionStatus.COMPLETED_NO);

        // Only the first caller sets beingDestroyed and runs internalDestroy. Later callers return
        // at once, or wait for destroyed when wait_for_completion is true, and a call after
        // destruction does nothing.
        synchronized (destroyCV) {
            if (beingDestroyed) {
                if (wait_for_completion) {
                    while (!destroyed) {
                        try {
                            destroyCV.wait();
                        } catch (InterruptedException iex) {
                        }
                    }
                    return;
                } else
                    return;
            }

            if (destroyed)
                return;

            beingDestroyed = true;
        }

        if (wait_for_completion) {
            internalDestroy(etherealize);
        } else {
            // Without wait_for_completion the destruction runs on a new thread and this call
            // returns at once. beingDestroyed is already set, so new requests and activations are
            // held off in the meantime.
            new Thread() {
                public void run() {
                    internalDestroy(etherealize);
                }
            }.start();
        }
    }

    private void internalDestroy(boolean etherealize) {
        // Destroy all children of this poa first.
        // cache poa array out of synchronization to prevent deadlock
        POAImpl[] dummy = new POAImpl[0];
        // Each child removes itself from this table through removeChild while it is destroyed, so
        // the loop walks a copy rather than the live table.
        POAImpl[] childArray;
        synchronized (children) {
            childArray = (POAImpl[]) children.values().toArray(dummy);
        }
        // Children are destroyed with wait_for_completion true, so all descendants are gone before
        // this POA releases its maps.
        for (int i = 0; i < childArray.length; i++)
            childArray[i].destroy(etherealize, true);

        // If this POA has a ServantManager then we give all the servants to
        // the manager.
        if (etherealize)
            etherealizeAll(true);

        // Release the object maps.
        if (activeObjectMap != null) {
            // Etherealization has already run by here, since it reads the servants from
            // activeObjectMap before the map is cleared.
            activeObjectMap.clear();
            activeObjectMap = null;
        }
        objRefs.clear();
        objRefs = null;

        // Attempt to remove ourselves from the parent.
        manager.removePOA(this);
        // Once removed from the parent, this POA is no longer returned by find_POA, and an adapter
        // activator may create a new POA of the same name.
        if (parent != null)
            parent.removeChild(name);

        // Wait for all invocations to finish.
        synchronized (destroyCV) {
            // Requests already let in are allowed to finish. destroyed is set only after the last
            // exit(), and notifyAll wakes both enter() and destroy() waiters.
            while (nInvocations > 0) {
                try {
                    destroyCV.wait();
                } catch (InterruptedException ex) {
                    // We don't need to know at this point.
                }
            }
            beingDestroyed = false;
            destroyed = true;
            destroyCV.notifyAll();
        }
    }

    protected void removeChild(String name) {
        children.remove(name);
    }

    /**
     * Returns the thread policy with a specified value. Being the lazy commoners that we are, we don't have any choice but to
     * instantiate a brand new policy.
     */
    public ThreadPolicy create_thread_policy(ThreadPolicyValue value) {
        return new ThreadPolicyImpl(value);
    }

    /**
     * Returns the lifespan policy with a specified value. Being the lazy commoners that we are, we don't have any choice but to
     * instantiate a brand new policy.
     */
    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue value) {
        return new LifespanPolicyImpl(value);
    }

    /**
     * Returns the id uniqueness policy with a specified value. Being the lazy commoners that we are, we don't have any choice
     * but to instantiate a brand new policy.
     */
    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value) {
        return new IdUniquenessPolicyImpl(value);
    }

    /**
     * Returns the id assignment policy with a specified value. Being the lazy commoners that we are, we don't have any choice
     * but to instantiate a brand new policy.
     */
    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value) {
        return new IdAssignmentPolicyImpl(value);
    }

    /**
     * Returns the implicit activation policy with a specified value. Being the lazy commoners that we are, we don't have any
     * choice but to instantiate a brand new policy.
     */
    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value) {
        return new ImplicitActivationPolicyImpl(value);
    }

    /**
     * Returns the servant retention policy with a specified value. Being the lazy commoners that we are, we don't have any
     * choice but to instantiate a brand new policy.
     */
    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value) {
        return new ServantRetentionPolicyImpl(value);
    }

    /**
     * Returns the request processing policy with a specified value. Being the lazy commoners that we are, we don't have any
     * choice but to instantiate a brand new policy.
     */
    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value) {
        return new RequestProcessingPolicyImpl(value);
    }

    /**
     * Returns the name of this POA.
     */
    public String the_name() {
        return name;
    }

    /**
     * Returns the parent of this POA.
     */
    public POA the_parent() {
        return parent;
    }

    /**
     * Returns the POA Manager passed in to the constructor when this POA was created.
     */
    public POAManager the_POAManager() {
        return manager;
    }

    /**
     * Returns the list of POA children. This list is generated on the fly, and is not live.
     */
    public POA[] the_children() {
        POA[] array = null;
        // The copy is made under the children lock so the array size matches the elements
        // enumerated.
        synchronized (children) {
            array = new POA[children.size()];
            int i = 0;
            Enumeration enums = children.elements();
            while (enums.hasMoreElements())
                array[i++] = (POA) enums.nextElement();
        }
        return array;
    }

    /**
     * Returns the internal ID associated with this POA. This uniquely identifies a POA within an ORB.
     */
    public byte[] id() {
        // Computed once and cached. The server id goes in as its decimal text, so server 12 adds
        // the bytes '1' and '2'.
        if (id == null) {
            byte[] sid = Integer.toString(orb.getServerId()).getBytes();
            id = getId(subcontract.isTransient(), sid, fullName());
        }
        return id;
    }

    /**
     * A transient id is the server id bytes followed by the full name, so server id text "12" and
     * full name {1,'A'} give {'1','2',1,'A'}. A persistent id is the full name alone and does not
     * depend on the server id.
     */
    public static byte[] getId(boolean isTransient, byte[] sid, byte[] poaName) {
        if (isTransient) {
            byte[] transientId = new byte[sid.length + poaName.length];
            System.arraycopy(sid, 0, transientId, 0, sid.length);
            System.arraycopy(poaName, 0, transientId, sid.length, poaName.length);
            return transientId;
        }

        return poaName;
    }

    /**
     * Returns the adapter activator associated with this POA.
     */
    public AdapterActivator the_activator() {
        return activator;
    }

    /**
     * Sets an adapter activator to the POA.
     */
    public void the_activator(AdapterActivator activator) {
        this.activator = activator;
    }

    /**
     * Returns the servant manager associated with this POA.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if this POA hasn't been configured to used ServantManagers.
     */
    public ServantManager get_servant_manager() throws WrongPolicy {
        if (!policies.useServantManager())
            throw new WrongPolicy();

        return servantManager;
    }

    /**
     * This method sets the servant manager used by this POA.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if this POA hasn't been configured to used ServantManagers.
     */
    public void set_servant_manager(ServantManager manager) throws WrongPolicy {
        // The manager can be set only once, and a second call fails even with the same manager.
        if (this.servantManager != null) {
            throw new BAD_INV_ORDER("The servant manager has already been set", MinorCodes.SERVANT_MANAGER_EXISTS, CompletionStatus.COMPLETED_NO);
        } else if (!policies.useServantManager())
            throw new WrongPolicy();
        else if (manager == null)
            throw new OBJ_ADAPTER("No servant manager is available", MinorCodes.BAD_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);

        // RETAIN needs a ServantActivator and NON_RETAIN a ServantLocator; internalGetServant and
        // etherealize_object cast on that basis.
        if (policies.retainServants()) {
            if (!(manager instanceof ServantActivator))
                throw new OBJ_ADAPTER("This servantManager is not a ServantActivator", MinorCodes.BAD_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);
        } else if (!(manager instanceof ServantLocator))
            throw new OBJ_ADAPTER("This servantManager is not a ServantLocator", MinorCodes.BAD_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);

        // Only runs once.
        this.servantManager = manager;
    }

    /**
     * This method returns the default servant of this POA.
     * 
     * @exception org.omg.PortableServer.POAPackage.NoServant
     *                Thrown if no default servant has been set.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if this POA hasn't been configured to used a default servant.
     */
    public Servant get_servant() throws NoServant, WrongPolicy {
        if (!policies.useDefaultServant())
            throw new WrongPolicy();
        else if (defaultServant == null)
            throw new NoServant();
        return defaultServant;
    }

    /**
     * This method sets the default servant with a new one.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if this POA hasn't been configured to used a default servant.
     */
    public void set_servant(Servant servant) throws WrongPolicy {
        if (!policies.useDefaultServant())
            throw new WrongPolicy();
        else
            defaultServant = servant;

        setDelegate(servant, "DefaultServant".getBytes());
    }

    /**
     * This method activates a servant with the POA. The servant is added to the activeObjectMap. A new ID is assigned by the POA.
     * The ID is returned for potential use by a client.
     * 
     * @exception org.omg.PortableServer.POAPackage.ServantAlreadyActive
     *                Thrown if unique IDs are in used and this servant has already been activated.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if the POA isn't configured to use SYSTEM_ID and RETAIN..
     * 
     * @see POA#activate_object
     */
    public synchronized byte[] activate_object(Servant servant) throws ServantAlreadyActive, WrongPolicy {
        // Requires SYSTEM_ID and RETAIN.
        if (!policies.isSystemAssignedIds() || !policies.retainServants())
            throw new WrongPolicy();

        synchronized (destroyCV) {
            // Fail if this POA is being or has been destroyed.
            if (destroyed || beingDestroyed)
                throw new OBJECT_NOT_EXIST("POA is destroyed");

            // With UNIQUE_ID a servant may be active under one id only. With MULTIPLE_ID the same
            // servant is activated again under a fresh id.
            if (policies.isUniqueIds() && activeObjectMap.contains(servant))
                throw new ServantAlreadyActive();

            byte[] id = newId();

            activate(id, servant);

            return id;
        }
    }

    /**
     * This method activates a servant with the POA, using a specified ID. The servant is added to the activeObjectMap.
     * 
     * @exception org.omg.PortableServer.POAPackage.ObjectAlreadyActive
     *                Thrown if this ID is already being used, even by the identical servant.
     * 
     * @exception org.omg.PortableServer.POAPackage.ServantAlreadyActive
     *                Thrown if the POA is using unique IDs and this servant is already on the POA.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if the POA isn't configured to use RETAIN policy.
     */
    public synchronized void activate_object_with_id(byte[] objectId, Servant servant) throws ObjectAlreadyActive,
            ServantAlreadyActive, WrongPolicy {
        // The RETAIN policy is needed.
        if (!policies.retainServants())
            throw new WrongPolicy();

        // An id still being deactivated is waited out first, so reactivating it does not overlap
        // the removal of the old servant.
        synchronized (requestTracker) {
            requestTracker.waitForDeactivation(objectId);

            synchronized (destroyCV) {
                // Fail if this POA is being or has been destroyed.
                if (destroyed || beingDestroyed)
                    throw new OBJECT_NOT_EXIST("POA is destroyed");

                // A duplicate id is refused even when the servant is the same.
                if (activeObjectMap.containsKey(objectId))
                    throw new ObjectAlreadyActive();

                if (policies.isUniqueIds() && activeObjectMap.contains(servant))
                    throw new ServantAlreadyActive();

                activate(objectId, servant);
            }
        }
    }

    /**
     * The delegate is set before the servant is put in the map, so a request that finds the
     * servant there sees it ready.
     */
    private final void activate(byte[] id, Servant servant) {
        setDelegate(servant, id);
        activeObjectMap.put(id, servant);
    }

    /**
     * Removes an existing object from the POA.
     * 
     * @exception org.omg.PortableServer.POAPackage.ObjectNotActive
     *                Thrown if the incoming ID is not known to the POA.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if the POA isn't configured for RETAIN.
     */
    public synchronized void deactivate_object(byte[] id) throws ObjectNotActive, WrongPolicy {
        if (!policies.retainServants())
            throw new WrongPolicy();

        // Under USE_SERVANT_MANAGER a removed servant is handed to the manager, so deactivation is
        // refused until one is set.
        if (policies.useServantManager() && servantManager == null)
            throw new OBJ_ADAPTER("No servant manager is available", MinorCodes.POA_NO_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);

        synchronized (requestTracker) {
            if (requestTracker.inDeactivation(id))
                return;

            synchronized (destroyCV) {
                // Fail if this POA is being or has been destroyed.
                if (destroyed || beingDestroyed)
                    throw new OBJECT_NOT_EXIST("POA is destroyed");

                if (!activeObjectMap.containsKey(id))
                    throw new ObjectNotActive();
            }

            requestTracker.beginDeactivation(id);

            // With requests still running on the id, or a servant manager to call, removal runs on
            // a separate daemon thread so this synchronized call does not block on them. The id
            // stays marked as in deactivation until that thread ends.
            if (requestTracker.hasRequests(id) || policies.useServantManager()) {
                // The thread is created inside doPrivileged, so permission checks stop at this
                // code's frame rather than the caller's.
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Thread daemon = new Thread() {
                            public void run() {
                                try {
                                    requestTracker.waitForRequests(id);

                                    boolean hasMultipleIDs;
                                    Servant servant;
                                    synchronized (destroyCV) {
                                        // If a destroy started in the meantime, the maps are left
                                        // to internalDestroy.
                                        if (destroyed || beingDestroyed)
                                            return;
                                        objRefs.remove(id);
                                        servant = (Servant) activeObjectMap.remove(id);
                                        if (servant == null)
                                            return;
                                        hasMultipleIDs = activeObjectMap.hasMultipleIDs(servant);
                                    }

                                    // Only ethereialize if there is a ServantManager
                                    if (policies.useServantManager() && servantManager != null)
                                        etherealize_object(id, servant, false, hasMultipleIDs);

                                    if (!hasMultipleIDs)
                                        Utility.purgeStubForTie(servant);
                                } finally {
                                    requestTracker.endDeactivation(id);
                                }
                            }
                        };
                        daemon.setDaemon(true);
                        daemon.setPriority(Thread.MAX_PRIORITY);
                        daemon.start();
                        return null;
                    }
                });
            } else {
                // There is nothing to wait for and no manager to call, so the entry is removed on
                // the calling thread.
                try {
                    Servant servant;
                    boolean hasMultipleIDs;
                    synchronized (destroyCV) {
                        if (destroyed || beingDestroyed)
                            return;
                        objRefs.remove(id);
                        servant = (Servant) activeObjectMap.remove(id);
                        hasMultipleIDs = activeObjectMap.hasMultipleIDs(servant);
                    }

                    // As on the daemon thread, the stub stays while the servant serves other ids.
                    if (servant != null && !hasMultipleIDs)
                        Utility.purgeStubForTie(servant);
                } finally {
                    requestTracker.endDeactivation(id);
                }
            }

        }
    }

    /**
     * Calls a servant activator to notify it that this servant should be etherealized.
     */
    private void etherealize_object(byte[] id, Servant servant, boolean isManagerForcedAndPOADestroyed, boolean hasMultipleIDs) {
        synchronized (servantManagerCV) {
            try {
                ((ServantActivator) servantManager).etherealize(id, this, servant, isManagerForcedAndPOADestroyed, hasMultipleIDs);
            } catch (Exception e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "etherealize_object:1034", e.toString());
            }
        }
    }

    private org.omg.CORBA.Object createReference(String repositoryId, byte[] id) {
        // References are cached by object id in objRefs, so repeated calls return the same object
        // until deactivation or etherealization removes the entry.
        ObjectImpl objectRef = (ObjectImpl) objRefs.get(id);
        if (objectRef == null) {
            // Create the object reference
            objectRef = (ObjectImpl) currentFactory.make_object(repositoryId, id);

            // Cache it in the POA
            objRefs.put(id, objectRef);
        }

        return objectRef;
    }

    /**
     * Only the first repository id from _all_interfaces is used.
     */
    private org.omg.CORBA.Object createReference(Servant servant, byte[] id) {
        ObjectImpl objectRef = (ObjectImpl) objRefs.get(id);
        if (objectRef == null) {
            // Get the repositoryId from the servant.
            // We can safely assume that servant._all_interfaces
            // will return this servant's own repositoryId first
            String[] strArray = servant._all_interfaces(this, id);

            // Create the object reference
            objectRef = (ObjectImpl) currentFactory.make_object(strArray[0], id);

            // Cache it in the POA
            objRefs.put(id, objectRef);
        }

        return objectRef;
    }

    private void setDelegate(Servant servant, byte[] id) {
        servant._set_delegate(new DelegateImpl(orb, this));
    }

    /**
     * Creates an object reference for the given repository ID and object ID.
     * 
     * @param repositoryId
     *            The String repositoryId to associate with this object.
     */
    public org.omg.CORBA.Object make_object(String repositoryId, byte[] objectID) {
        // Create the object reference
        ObjectImpl objectRef = new _ObjectStub();
        // Each reference gets its own clone of the template profile. templateProfile is set only
        // by initializeTemplateProfile; create_POA calls it for each child, and the root needs the
        // call before its first reference.
        objectRef._set_delegate(subcontract
                .createDelegate(repositoryId, fullName(), objectID, this, (Profile) templateProfile.clone()));
        return objectRef;
    }

    /**
     * Return the ID of the server.
     */
    public String server_id() {
        if (serverId == null) {
            serverId = String.valueOf(orb.getServerId());
        }
        return serverId;
    }

    /**
     * Return the ID of the ORB.
     */
    public String orb_id() {
        if (orbId == null) {
            orbId = orb.getORBId();
        }
        return orbId;
    }

    /**
     * Return this POA's fully-scoped name.
     */
    public String[] adapter_name() {
        // Unlike fullName, this includes the root's own name, so child "A" of the root gives
        // {"RootPOA", "A"}. The cached array is returned as is, so every caller gets the same
        // array.
        if (fullNameArray == null) {
            if (the_parent() != null) {
                String parentName[] = ((POAImpl) the_parent()).adapter_name();
                String myName[] = new String[1 + parentName.length];

                myName[myName.length - 1] = the_name();
                System.arraycopy(parentName, 0, myName, 0, parentName.length);
                fullNameArray = myName;
            } else {
                String myName[] = {the_name()};
                fullNameArray = myName;
            }
        }
        return fullNameArray;
    }

    /**
     * Set the current ObjectReferenceFactory for this POA. It will be used for subsequent servant activations.
     */
    public void setCurrentFactory(ObjectReferenceFactory currentFactory) {
        this.currentFactory = currentFactory;
    }

    /**
     * Create a reference for the specified repositoryID and a new system object id. This is only legal if the POA is using
     * SYSTEM_ID.
     */
    public org.omg.CORBA.Object create_reference(String repositoryId) throws WrongPolicy {
        if (!policies.isSystemAssignedIds())
            throw new WrongPolicy();

        return create_reference_with_id(newId(), repositoryId);
    }

    /**
     * Create a refernece for the specified reoisitory ID and user-supplied ID.
     */
    public org.omg.CORBA.Object create_reference_with_id(byte[] objectId, String repositoryId) {
        synchronized (destroyCV) {
            // Fail if this POA is being or has been destroyed.
            if (destroyed || beingDestroyed)
                throw new OBJECT_NOT_EXIST("POA is destroyed");
        }

        return createReference(repositoryId, objectId);
    }

    /**
     * Return the system or user-supplied ID for the specified servant. This can raise ServantNotActive or WrongPolicy depending on
     * the POA's policies.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if this POA isn't using RETAIN policy or if uniquely activated servants are needed but the POA has
     *                multiple IDs.
     * @exception org.omg.PortableServer.POAPackage.ServantNotActive
     *                Thrown if the servant cannot be found on this POA.
     * 
     * @see POA#servant_to_id
     */
    public synchronized byte[] servant_to_id(Servant servant) throws ServantNotActive, WrongPolicy {
        boolean contextFound = false;
        try {
            if (servant == poaCurrent.get_servant()) {
                contextFound = true;

                // Inside a request for this same servant, a default servant has no id of its own,
                // so the id being served is returned.
                if (policies.useDefaultServant() && servant == defaultServant)
                    return poaCurrent.get_object_id();
            }
        } catch (NoContext ex) {
            // No ctx.
        }

        // Outside such a context the call needs USE_DEFAULT_SERVANT, or RETAIN together with
        // UNIQUE_ID or IMPLICIT_ACTIVATION.
        if (!contextFound && !policies.useDefaultServant()
                && (!policies.retainServants() || (!policies.isUniqueIds() && !policies.isImplicitlyActivated())))
            throw new WrongPolicy();

        synchronized (destroyCV) {
            // Fail if this POA is being or has been destroyed.
            if (destroyed || beingDestroyed)
                throw new OBJECT_NOT_EXIST("POA is destroyed");

            if (policies.retainServants()) {
                if (policies.isUniqueIds() && activeObjectMap.contains(servant))
                    return activeObjectMap.getKey(servant);
                else if (policies.isImplicitlyActivated() && (policies.isMultipleIds() || !activeObjectMap.contains(servant))) {
                    // activate_object is synchronized on this and takes destroyCV, and this thread
                    // already holds both, so re-entry does not block. Under MULTIPLE_ID each call
                    // activates the servant again under a new id.
                    try {
                        return activate_object(servant);
                    } catch (ServantAlreadyActive ex) {
                        ORBRas.orbTrcLogger.exception(4104L, this, "servant_to_id:1186", ex);
                    }
                }
            }
        }

        throw new ServantNotActive();
    }

    /**
     * Return the system or user-supplied object reference for the specified servant. This can raise ServantNotActive or WrongPolicy
     * depending on the POA's policies.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if this POA isn't using RETAIN policy or if uniquely activated servants are needed but the POA has
     *                multiple IDs.
     * @exception org.omg.PortableServer.POAPackage.ServantNotActive
     *                Thrown if the servant cannot be found on this POA.
     * 
     * @see POA#servant_to_reference
     */
    public synchronized org.omg.CORBA.Object servant_to_reference(Servant servant) throws ServantNotActive, WrongPolicy {
        try {
            // Inside a request for this servant, the reference cached by getServant is returned
            // without any policy check.
            if (servant == poaCurrent.get_servant())
                return poaCurrent.get_reference();
        } catch (NoContext ex) {
            // No ctx.
        }

        if (!policies.retainServants() || (!policies.isUniqueIds() && !policies.isImplicitlyActivated()))
            throw new WrongPolicy();

        synchronized (destroyCV) {
            // Fail if this POA is being or has been destroyed.
            if (destroyed || beingDestroyed)
                throw new OBJECT_NOT_EXIST("POA is destroyed");

            if (policies.isUniqueIds() && activeObjectMap.contains(servant)) {
                return createReference(servant, activeObjectMap.getKey(servant));
            } else if (policies.isImplicitlyActivated() && (policies.isMultipleIds() || !activeObjectMap.contains(servant))) {
                try {
                    return createReference(servant, activate_object(servant));
                } catch (ServantAlreadyActive ex) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "servant_to_reference:1226", ex);
                }
            }
        }

        throw new ServantNotActive();
    }

    /**
     * Returns the servant associated with the incoming reference.
     * 
     * @exception org.omg.PortableServer.POAPackage.ObjectNotActive
     *                Thrown if the incoming ID is not known to the POA.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongAdapter
     *                Thrown if the reference does not refer to this POA.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if the POA isn't configured for RETAIN or USE_DEFAULT_SERVANT.
     */
    public Servant reference_to_servant(org.omg.CORBA.Object reference) throws ObjectNotActive, WrongAdapter, WrongPolicy {
        // With both RETAIN and USE_DEFAULT_SERVANT, the map is tried first and the default servant
        // is the fallback.
        if (!policies.retainServants() && !policies.useDefaultServant())
            throw new WrongPolicy();

        byte[] id = reference_to_id(reference);
        synchronized (destroyCV) {
            // Fail if this POA is being or has been destroyed.
            if (destroyed || beingDestroyed)
                throw new OBJECT_NOT_EXIST("POA is destroyed");

            if (policies.retainServants()) {
                Servant servant = (Servant) activeObjectMap.get(id);
                if (servant != null)
                    return servant;
            }
        }

        if (policies.useDefaultServant() && defaultServant != null)
            return defaultServant;
        else
            throw new ObjectNotActive();
    }

    /**
     * Returns the ID of the servant which is associated with the incoming reference.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongAdapter
     *                Thrown if the incoming reference does not come from this POA.
     */
    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter, WrongPolicy {
        // Get the object key associated with the stub delegate
        ObjectKey objectKeyObject = ((GenericPOAClientSC) ((ObjectImpl) reference)._get_delegate()).getObjectKeyObject();

        // A reference belongs to this POA only when the POA name in its key equals fullName() byte
        // for byte. The casts above need an ObjectImpl whose delegate is a GenericPOAClientSC, and
        // any other reference fails with ClassCastException.
        if (!Arrays.equals(objectKeyObject.getPOAName(), fullName()))
            throw new WrongAdapter();
        else
            return objectKeyObject.getUserKeyObject().getBytes();
    }

    /**
     * Returns the servant which is associated with the incoming ID.
     */
    public Servant id_to_servant(byte[] id) throws ObjectNotActive, WrongPolicy {
        if (!policies.retainServants() && !policies.useDefaultServant())
            throw new WrongPolicy();

        synchronized (destroyCV) {
            // Fail if this POA is being or has been destroyed.
            if (destroyed || beingDestroyed)
                throw new OBJECT_NOT_EXIST("POA is destroyed");

            if (policies.retainServants()) {
                Servant servant = (Servant) activeObjectMap.get(id);
                if (servant != null)
                    return servant;
            }
        }

        if (policies.useDefaultServant() && defaultServant != null)
            return defaultServant;
        else
            throw new ObjectNotActive();
    }

    /**
     * Returns the object reference of the servant which is associated with the incoming ID.
     * 
     * @exception org.omg.PortableServer.POAPackage.WrongPolicy
     *                Thrown if this POA is not using the RETAIN policy.
     * 
     * @exception org.omg.PortableServer.POAPackage.ObjectNotActive
     *                Thrown if the servant cannot be found for the ID.
     */
    public org.omg.CORBA.Object id_to_reference(byte[] id) throws ObjectNotActive, WrongPolicy {
        if (!policies.retainServants())
            throw new WrongPolicy();

        Servant servant;
        synchronized (destroyCV) {
            // Fail if this POA is being or has been destroyed.
            if (destroyed || beingDestroyed)
                throw new OBJECT_NOT_EXIST("POA is destroyed");

            servant = (Servant) activeObjectMap.get(id);
        }

        if (servant == null)
            throw new ObjectNotActive();

        return createReference(servant, id);
    }

    /**
     * Returns a new ID taken from the system ID counter.
     */
    private byte[] newId() {
        // Every id is four bytes from one counter shared by activate_object and create_reference.
        // It starts at 0 and rises by one per call, and after Integer.MAX_VALUE the int wraps to
        // negative values.
        byte[] sid = new byte[4];

        // Locked on this POA, not on sysIdCounter, which is replaced below.
        synchronized (this) {
            int val = sysIdCounter.intValue();

            Utility.intToBytes(val, sid, 0);

            sysIdCounter = new Integer(++val);
        }
        return sid;
    }

    /**
     * Returns the full name of this POA including all its parents.
     */
    public byte[] fullName() {
        // Builds the key-form name by appending a one-byte length and the name bytes to the
        // parent's full name, and the root adds nothing. Under the root, child "A" gives {1,'A'}
        // and its child "BC" gives {1,'A',2,'B','C'}. The result is cached after the first call.
        if (fullName == null) {
            byte[] name = new byte[0];

            POAImpl parent = (POAImpl) the_parent();
            if (parent != null) {
                byte[] parentName = parent.fullName();
                byte[] myName = the_name().getBytes();

                // Each name is stored after a one-byte length prefix.
                name = new byte[parentName.length + 1 + myName.length];
                System.arraycopy(parentName, 0, name, 0, parentName.length);
                // The prefix keeps only the low eight bits of the length, so a 300-byte name is
                // written with a prefix of 44.
                name[parentName.length] = new Integer(myName.length).byteValue();
                System.arraycopy(myName, 0, name, parentName.length + 1, myName.length);
            }
            fullName = name;
        }
        return fullName;

    }

    /**
     * Repository IDs of this type.
     */
    private static final String[] _type_ids = new String[] {"IDL:omg.org/PortableServer/POA:1.0"};

    private static final long serialVersionUID = 0L;

    public String[] _ids() {
        // A copy is returned so callers cannot change the shared array.
        return _type_ids.clone();
    }

    public String[] _truncatable_ids() {
        return _ids();
    }

    /**
     * POAs cannot be serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Every attempt to serialize a POA fails here, after the exception is recorded.
        NotSerializableException ex = new NotSerializableException(getClass().getName());
        Trc.ffdc(ex, CLASS, "writeObject:1355");
        throw ex;
    }
}
