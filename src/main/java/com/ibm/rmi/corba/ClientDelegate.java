/*
 * Acts as the client-side delegate through which stubs send CORBA requests to one remote object.
 * It tracks the target as three IORs: ior, the first-set initialIOR, and a locatedIOR that a
 * locate request, a location forward or the WLM plugin (through piCurrent) can replace.
 * createRequest builds a request. invoke(ClientRequest) sends it, runs the client interceptors,
 * reads reply service contexts and loops over forwards, addressing-mode replies and retryable
 * failures; invoke(Object, OutputStream) then turns the final reply into a stream, an
 * ApplicationException or a thrown system exception. When a resend needs a rebuilt request, invoke
 * parks it in a per-thread table and throws RemarshalException, and the next createRequest on that
 * thread takes it back with its target and retry count. setOrb only sets up the WLM plugin and the
 * locate flag when an IOR is already present, so unmarshal has to run before it for those to take
 * effect.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 *
 * When the client accesses a remote object, the stub delegates
 * requests to an instance of this class.  This is the default
 * delegate.  The application-level code can provide an alternate
 * implementation.
 */

public class ClientDelegate
        extends
            com.ibm.rmi.corba.ClientSubcontract
        implements
            com.ibm.CORBA.iiop.ClientSubcontract {

    /**
     * The ORB to which this delegate belongs.
     */
    protected ORB orb;

    /**
     * IOR from the current server location.
     */
    protected IOR ior;

    /**
     * IOR used when first initialized.
     */
    protected IOR initialIOR;

    /**
     * IOR of the located target.
     */
    protected IOR locatedIOR;

    /**
     * Per-delegate state for resending after a MARSHAL reply with minor code 0: 0 means no such
     * resend yet, 1 means one remarshal has been asked for, 2 means no more. It is never reset, so
     * the state carries over to every later call on this delegate.
     */
    private int suidRetry;

    /**
     * Non-null only after setOrb found a plugin and its initialize returned true; every WLM branch
     * in this class tests this field and then relies on piCurrent, which is set in the same step.
     */
    private WLMPlugin WLMClient = null;
    /**
     * Holds this delegate's current WLM target through getIOR and setIOR; it is only assigned when
     * the WLM plugin initializes, so it stays null whenever WLMClient is null.
     */
    private CurrentImpl piCurrent;

    // boolean to determine if a LocateRequest needs to be sent
    private boolean needLocateRequest = false;
    // boolean to determine if the client is properly "wired"
    private boolean isDirect = false;

    /**
     * Marshal encapsulates any data
     * needed to re-create the client delegate
     * on another ORB instance.
     */
    @Override
    public IOR marshal() {
        // Returns the ior field, not locatedIOR or initialIOR, so a target reached by locate,
        // forward or WLM is not carried over to another ORB; is_equivalent compares against this
        // same value.
        return ior;
    }

    /**
     * Unmarshal initializes the client delegate
     * given the output from marshal.
     */
    @Override
    public void unmarshal(IOR ior) {
        // Resets the target state to a single IOR; initialIOR only takes it if none is set yet, so
        // a delegate unmarshalled twice keeps its first initial IOR.
        this.ior = ior;
        setInitialIOR(ior);
        this.locatedIOR = ior;

        // Clearing isDirect makes the next setOrb read the ORB's locate-request setting again
        // instead of skipping it.
        this.isDirect = false;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger
                    .trace(
                           8208L,
                           traceThis,
                           "unmarshal:262",
                           "ior and locatedIOR=",
                           (ior == null ? null : ior.stringify()),
                           ior);
        }
    }

    /**
     * returns the initialIOR
     */
    public IOR getInitialIOR() {
        return this.initialIOR;
    }

    /**
     * Set the initialIOR if it isn't already set.
     */
    public void setInitialIOR(IOR ior) {
        // The first value wins: later calls from invoke and the WLM paths leave an existing
        // initialIOR unchanged, while a null argument leaves it unset so a later call can still
        // fill it.
        if (this.initialIOR == null) {
            this.initialIOR = ior;
        }

    }

    /**
     * locatedIOR()
     */
    @Override
    public final IOR locatedIOR() {
        // With the WLM plugin active, the IOR held in piCurrent for this delegate takes priority;
        // a null from it, or no plugin at all, falls back to the locatedIOR field.
        IOR wlmIOR = null;
        if (null != this.WLMClient) {
            wlmIOR = this.piCurrent.getIOR(this);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "locatedIOR:308", "<piCurrent.getIOR", wlmIOR);
            }
        }

        //copy non-null ior
        if (wlmIOR == null) {
            wlmIOR = this.locatedIOR;
        }

        return wlmIOR;
    }

    /**
     * setOrb()
     */
    @Override
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {

        // The cast requires this package's ORB subclass; any other ORB fails with
        // ClassCastException before any setup is done.
        this.orb = (ORB)orb;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "setOrb (ORB):337");
        }

        // WLM and locate setup need a target, so they are skipped when no IOR has been
        // unmarshalled yet; the PMI plugin and the retry settings below are read either way.
        if (ior != null) {
            // A plugin set up by an earlier setOrb is kept, so calling this again does not
            // initialize a new plugin from the new ORB.
            if (this.WLMClient == null) {
                this.WLMClient = orb.getWLMPlugin();
                if (this.WLMClient != null) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "setOrb (ORB):353", ">WLMClient.initialize");
                    }
                    // If initialize returns false the plugin is dropped and piCurrent stays unset,
                    // so this delegate then sends every request down the non-WLM paths.
                    if (this.WLMClient.initialize(this, ior)) {
                        this.piCurrent =
                                        (
                                        (InterceptorManager)orb
                                                        .getInterceptorManager())
                                        .getPICurrent();
                    } else {
                        this.WLMClient = null;
                    }

                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "setOrb (ORB):368", "<WLMClient.initialize", piCurrent);
                    }
                }
            } else {
                ORBRas.orbTrcLogger.trace(4104L, traceThis, "setOrb (ORB):382", "WLMClient already initialized");
            }

            // Once a locate has shown the located IOR to be equivalent to ior, isDirect is true
            // and no more locates are asked for; otherwise the ORB's setting decides whether the
            // first request sends one.
            if (!isDirect) {
                // we won't know until after 1st invocation
                needLocateRequest = orb.getLocateRequest();
            }

        }

        // Null when the ORB has no PMI plugin, which turns off the marshalling-time stamp in
        // createRequest and the report in invoke.
        this.pmiServer = orb.getPMIServer();

        // Until this runs both retry settings are zero, which means no retries in invoke or
        // _createRequest and no sleeping between attempts.
        setRetries();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "setOrb (ORB):401");
        }

    }

    /**
     * setRetries()
     */
    private final void setRetries() {
        // The count bounds both the attempt loop in _createRequest and the retryable-exception
        // resends in invoke; the delay is in milliseconds, as it goes straight to Thread.sleep.
        this.requestRetriesCount = orb.getRequestRetriesCount();
        this.requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * invoke()
     */
    @Override
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        // Sends the request and loops until a reply needs no resend. Each pass runs the client
        // interceptors, reads service contexts and may pick a new target from a location forward,
        // an addressing-mode reply, a retryable system exception, the WLM plugin or an
        // interceptor's ForwardRequest. A new target is either sent again in place with reInvoke
        // or handed back through threadCache and RemarshalException when the request must be
        // rebuilt. Returns null for one-way requests, otherwise the last response, which may still
        // carry a system exception for the caller to throw.
        Throwable pending = null;
        ClientResponse response = null;
        ClientRequestImpl clientRequest = (ClientRequestImpl)request;
        IOR redirectedIor = null;
        // Once an addressing-mode reply sets this it stays true for the rest of the call, so every
        // later resend in the same call is remarshalled rather than reinvoked.
        boolean needsAddressingMode = false;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "invoke:438");
        }

        for (;;) {
            // Both are cleared on each pass so a target or failure from the previous attempt
            // cannot cause another resend.
            redirectedIor = null;
            pending = null;
            try {
                try {
                    // Anything thrown here or by request.invoke is caught as pending rather than
                    // escaping, so the interceptors' receive points below still run for the failed
                    // send.
                    clientRequest.throwInterceptorException();

                    response = request.invoke();
                } catch (Throwable th) {
                    pending = th;
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:455", "Caught Throwable_1", th);
                    // ---------------------
                    if (th instanceof ThreadDeath) {
                        // ThreadDeath leaves at once so thread termination is never turned into a
                        // pending send error.
                        throw (ThreadDeath)th;
                    }
                    // ---------------------
                }

                // Runs the receive interception points, then rethrows pending: a RuntimeException
                // or ForwardRequest as it is, anything else as UNKNOWN. A SystemException from
                // here lands in the catch below; any other RuntimeException leaves invoke.
                intercept(request, response, pending);

                // One-way requests stop after interception: no reply is inspected, so no forward,
                // retry or service context handling happens, and with WLM only postInvoke runs.
                if (request.isOneWay()) {
                    if (this.WLMClient != null) {
                        IOR nextIOR = this.piCurrent.getIOR(this);
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:471", ">WLMClient.postInvoke", nextIOR);
                        }
                        this.WLMClient.postInvoke(this, nextIOR);
                        this.setInitialIOR(nextIOR);
                    }
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:482", "one-way");
                    }
                    return null;
                }

                // Runs before the resend checks, so the connection records the partner's codebase
                // and version from this reply even when the request is then sent again.
                consumeServiceContexts(response);

                try {
                    // The response must be an IIOPInputStream here; a failed cast or lookup is
                    // only traced and the reply is still handled.
                    Connection conn = ((IIOPInputStream)response).getConnection();

                    // The connection is checked first, so a connection already marked is not
                    // marked again by later replies on it.
                    if (conn != null && !conn.isPostInitialRequestContexts()
                                    && !response.isLocationForward()
                                    && !((ClientResponseImpl)response).isNeedsAddressingMode()
                                    && (!response.isSystemException() || response.getSystemException().completed == CompletionStatus.COMPLETED_YES)
                                    && !this.ior.isBootstrap()) {
                        // set "post initial context" if response was reply to a non-bootstrap, non-retry request,
                        // not needsAddressingMode, not a redirect, and, if system exception, not marked completed=NO

                        conn.setPostInitialRequestContexts();
                    }
                } catch (Throwable th2) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:508", "Caught Throwable_2", th2);
                    // ---------------------
                    if (th2 instanceof ThreadDeath) {
                        throw (ThreadDeath)th2;
                    }
                    // ---------------------
                }

                // Check to see if we should resend the request.

                if (response.isLocationForward()) {
                    // A forward reply is resent to the IOR it carries; a null forwarded IOR ends
                    // the loop and returns the forward reply, which the stub-level invoke turns
                    // into RemarshalException.
                    redirectedIor = response.getForwardedIOR();
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis,
                                                  "invoke:521",
                                                  "isLocationForward to",
                                                  (redirectedIor == null ? null : redirectedIor.stringify()),
                                                  redirectedIor);
                    }
                    if (WLMClient != null) {
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:531", ">piCurrent.setIOR");
                        }
                        // Under WLM the forward target goes to piCurrent, which locatedIOR() reads
                        // first, instead of to the locatedIOR field.
                        piCurrent.setIOR(this, redirectedIor);
                    } else {
                        // with WLM installed, the locatedIOR can get reset after we just set
                        // it in the client delegate as the result of the redirect.  So don't
                        // overwrite it here.
                        this.locatedIOR = redirectedIor;
                    }
                    // Only fills initialIOR if this delegate had none yet, so the first target
                    // ever used stays recorded.
                    this.setInitialIOR(redirectedIor);
                } else if (((ClientResponseImpl)response).isNeedsAddressingMode()) {
                    ((IIOPInputStream)response).getConnection().setAddressingDisposition(((ClientResponseImpl)response).getAddressingDisposition());
                    // The connection now uses the disposition the server asked for; the same
                    // target from locatedIOR() is sent again, and because needsAddressingMode is
                    // set the resend always goes through RemarshalException so the request is
                    // marshalled anew.
                    needsAddressingMode = true;
                    redirectedIor = locatedIOR();

                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L,
                                                  traceThis,
                                                  "invoke:548",
                                                  "isNeedsAddressingMode",
                                                  redirectedIor);
                    }
                    this.setInitialIOR(redirectedIor);
                } else if (response.isSystemException()) {
                    // Without WLM the delegate runs its own bounded retries; with WLM the plugin
                    // decides whether and where to send again.
                    SystemException sex = response.getSystemException();
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:558", "isSystemException", sex.toString());
                    }
                    // Allow WLM to take control of retries
                    if (WLMClient == null) {

                        // Example: with requestRetriesCount 2 and every attempt failing with
                        // COMM_FAILURE marked COMPLETED_NO, the retry count goes 0, 1, 2 and the
                        // third failure fails the 2 < 2 test, so the request is sent three times
                        // and the last response is returned with its exception. The count travels
                        // with remarshalled requests through createRequest, so it bounds retries
                        // across remarshals as well.
                        if (request.getRetryCount() < this.requestRetriesCount
                            && exceptionIsRetryable(sex)) {

                            request.incRetryCount();

                            // Retries go back to the unmarshalled ior rather than locatedIOR, so a
                            // located or forwarded target is not reused for the retry.
                            redirectedIor = this.ior;

                            // just send a locate request if the connection that died was just an existing
                            // connection
                            if (this.ior != null && !isDirect) {
                                // A locate request is turned on again unless an earlier locate
                                // proved ior to be the direct target; when it is on, the resend
                                // below is remarshalled so that createRequest can locate first.
                                needLocateRequest = orb.getLocateRequest();
                            }

                            // NO_PERMISSION retries are sent at once; the other retryable failures
                            // wait requestRetriesDelay milliseconds first.
                            if (this.requestRetriesDelay > 0 && !(sex instanceof org.omg.CORBA.NO_PERMISSION)) {
                                if (ORBRas.isTrcLogging) {
                                    ORBRas.orbTrcLogger
                                                    .trace(
                                                           8208L,
                                                           traceThis,
                                                           "invoke:621",
                                                           "Sleeping: Delay("
                                                                           + this.requestRetriesDelay
                                                                           + ")");
                                }
                                _CDSleep(this.requestRetriesDelay);
                            }
                        }

                    } else {
                        // The plugin gets the current WLM target and the exception and returns the
                        // next target, or null to give up; on null the response goes back with its
                        // system exception and, unlike the normal exit below, postInvoke is not
                        // called.
                        IOR nextIOR = this.piCurrent.getIOR(this);
                        this.setInitialIOR(nextIOR);

                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger
                                            .trace(8208L, traceThis, "invoke:570", ">WLMClient.handleRemoteException", nextIOR);
                        }
                        redirectedIor = this.WLMClient.handleRemoteException(this, nextIOR, sex);
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger
                                            .trace(
                                                   8208L,
                                                   traceThis,
                                                   "invoke:581",
                                                   "<WLMClient.handleRemoteException",
                                                   (redirectedIor == null ? null : redirectedIor.stringify()),
                                                   redirectedIor);
                        }

                        if (null == redirectedIor) {
                            if (ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:591");
                            }
                            return response;
                        } else {
                            if (ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:598", ">piCurrent.setIOR", redirectedIor);
                            }
                            // The new target is stored in piCurrent so locatedIOR() and the next
                            // WLM request use it as well.
                            piCurrent.setIOR(this, redirectedIor);
                            // note:  connection start state will not get reset
                        }
                    }
                }
            } // try
            catch (ForwardRequest fr) {
                // In this try only intercept declares ForwardRequest, so this is an interceptor's
                // redirect; its object is turned into an IOR and resent like a location forward,
                // but the target is stored in neither locatedIOR nor piCurrent.
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:635", fr.toString());
                }
                // Must be request interceptor
                redirectedIor = orb.objectToIOR(fr.forward);
                this.setInitialIOR(redirectedIor);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger
                                    .trace(
                                           8208L,
                                           traceThis,
                                           "invoke:644",
                                           "ForwardRequest to",
                                           (redirectedIor == null ? null : redirectedIor.stringify()),
                                           redirectedIor);
                }
                // note:  connection start state will not get reset with wlm
            } catch (SystemException sys) {
                // This catch covers system exceptions from interception and from the post-reply
                // steps, not failures reported inside a reply.
                ORBRas.orbTrcLogger.exception(4104L, traceThis, "invoke:651", sys);
                // handle WLM Errors
                if (WLMClient == null) {
                    // Without WLM no retry is tried for exceptions thrown here, even retryable
                    // ones, and the retry count is left untouched.
                    throw sys;
                } else {
                    // With WLM the plugin may give another target for the thrown exception; a null
                    // target rethrows it, anything else is resent like the other redirects.
                    IOR nextIOR = this.piCurrent.getIOR(this);
                    this.setInitialIOR(nextIOR);

                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger
                                        .trace(8208L, traceThis, "invoke:660", ">WLMClient.handleRemoteException", nextIOR);
                    }
                    redirectedIor = this.WLMClient.handleRemoteException(this, nextIOR, sys);
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger
                                        .trace(
                                               8208L,
                                               traceThis,
                                               "invoke:671",
                                               "<WLMClient.handleRemoteException",
                                               (redirectedIor == null ? null : redirectedIor.stringify()),
                                               redirectedIor);
                    }
                    if (null == redirectedIor) {
                        throw sys;
                    }
                    piCurrent.setIOR(this, redirectedIor);
                    // note:  connection start state will not get reset
                }
            }
            // No new target means the reply is final: a normal reply, a user exception, or a
            // system exception that is not retried.
            if (redirectedIor == null) {
                break;
            }

            // A rebuilt request is needed when a locate must run first, the addressing disposition
            // changed, the body is not fully marshalled, or a fragmented request has already sent
            // its first fragment; otherwise the existing marshalled request is sent to the new
            // target in place.
            if (needLocateRequest || needsAddressingMode || !clientRequest.isMarshalComplete()
                || (clientRequest.isFragmentable() && clientRequest.isFirstFragSent())) {
                // The retry IOR and the request are parked under the current thread; the next
                // createRequest on this thread removes the entry and takes its target and retry
                // count, so the rebuilt request continues where this one stopped.
                request.setRetryIOR(redirectedIor);
                threadCache.put(Thread.currentThread(), request);
                throw new RemarshalException();
            }

            ((ClientRequestImpl)request).reInvoke(redirectedIor);
        }

        // Only completed calls reach this point, so WLM postInvoke is told the target that finally
        // answered.
        if (this.WLMClient != null) {
            IOR nextIOR = this.piCurrent.getIOR(this);
            this.setInitialIOR(nextIOR);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:728", ">WLMClient.postInvoke", nextIOR);
            }
            this.WLMClient.postInvoke(this, nextIOR);
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:737");
        }

        return response;

    }

    /**
     * invoke()
     */
    @Override
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream os) throws ApplicationException, RemarshalException {
        // Sends through invoke(ClientRequest) and turns the final response into what a stub
        // expects: the reply stream to read results from, an ApplicationException for a user
        // exception, a thrown system exception, or RemarshalException when the stub must rebuild
        // and resend.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger
                            .entry(
                                   4100L,
                                   traceThis,
                                   "invoke:774",
                                   (self == null ? null : self.getClass()),
                                   (os == null ? null : os.getClass()));
        }

        // As per above we can only handle this type
        ClientRequest request = (ClientRequest)os;

        // RemarshalException from the inner invoke passes straight through to the stub.
        ClientResponse response = invoke(request);

        // Report the time spent marshalling the request to PMI.
        if (pmiServer != null) {
            // Measured from the stamp set in createRequest until after the reply has arrived, so
            // the reported time in milliseconds also covers sending and waiting, not only
            // marshalling.
            long totalReqTime = System.currentTimeMillis();
            pmiServer.postRequestMarshalling(totalReqTime - request.getMarshalStartTime());
        }

        // One-way requests release the output buffer and return null, as there is no reply stream.
        if (request.isOneWay()) {

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:795", "one-way");
            }

            ((ClientRequestImpl) os).releaseBuffer();

            return null;
        }

        // Does this request have a system exception?
        if (response.isSystemException()) {

            // A system exception may carry the server's Java exception in an UnknownExceptionInfo
            // context; when present it is decoded and thrown wrapped in UnknownException instead
            // of the system exception itself.
            SystemException s_ex = response.getSystemException();
            ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:808", "Received SystemException ", s_ex);
            // UnknownExceptionInfo service context
            ServiceContext svc_ctx =
                            response.getServiceContext(org.omg.IOP.UnknownExceptionInfo.value);

            if (svc_ctx != null) {
                byte[] context_data = svc_ctx.getContextData();
                Connection c = null;
                try {
                    c = ((IIOPInputStream)response).getConnection();
                } catch (Throwable t) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:825", "Caught Throwable ", t);
                    // ---------------------
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath)t;
                    }
                    // ---------------------
                }
                // The context data is read as its own CDR encapsulation on the reply's connection,
                // using the reply's GIOP version; consumeEndian runs first because an
                // encapsulation begins with its byte-order flag.
                CDRInputStream s = com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB)orb, context_data, context_data.length, c);

                ((com.ibm.rmi.iiop.CDRInputStream)s).setGIOPVersion(response.getGIOPMajor(), response.getGIOPMinor(), true);
                s.consumeEndian();
                Throwable th = null;

                try {
                    th = (Throwable)s.read_value();
                    if (th != null) {
                        ORBRas.orbTrcLogger
                                        .trace(4104L, traceThis, "invoke:850", "Throwable from UnknownExceptionInfo ", th);
                    }

                    // The system exception's message, when non-empty, replaces the decoded
                    // throwable's own detail message.
                    String msg = s_ex.getMessage();
                    if (msg != null && msg.length() > 0) {
                        setDetailMessage(th, msg);
                    }

                } catch (ThreadDeath t) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:867", "Caught ThreadDeath", t);
                    throw t;
                } catch (Throwable t) {
                    // If the throwable cannot be read, the original system exception is thrown in
                    // its place; ThreadDeath is caught separately above so it is never swallowed
                    // here.
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:875", "Caught Throwable ", t);
                    throw s_ex;
                }
                throw new UnknownException(th);
            }

            // if some kind of MARSHAL failure occurred and the partner uses old repository ids,
            // return special status so client can re-try with old repository id

            if (s_ex instanceof MARSHAL && s_ex.minor == 0 && suidRetry < 2) {

                // The MARSHAL case applies only while suidRetry is below 2, so after it reaches 2
                // such exceptions are always thrown as they are.
                PartnerVersion info = null;
                try {
                    // The connection serves as the PartnerVersion source; a null connection leaves
                    // suidRetry unchanged, so a later MARSHAL on this delegate can still try.
                    info = ((IIOPInputStream)response).getConnection();
                } catch (Exception e) {
                    ORBRas.orbTrcLogger.exception(4104L, traceThis, "invoke:900", e);
                    // A failed connection lookup rules out this resend for the delegate from now
                    // on.
                    suidRetry = 2;
                }

                if (info != null) {
                    // Only the first such MARSHAL can ask for a remarshal, and only when
                    // PartnerVersionUtil.useOldRepID accepts the partner's version; a second one,
                    // or a partner that does not qualify, moves suidRetry to 2 and the exception
                    // is thrown.
                    if (suidRetry == 0 && PartnerVersionUtil.useOldRepID(info.getPartnerMajor(), info.getPartnerMinor())) {
                        suidRetry = 1;
                        throw new RemarshalException();
                    }
                    suidRetry = 2;
                }
            }
            throw s_ex;
        }

        // Is this request a user exception?
        else if (response.isUserException()) {
            // The id comes from peekUserExceptionId and the reply itself is handed over as the
            // stream from which the stub reads the exception.
            throw new ApplicationException(response.peekUserExceptionId(), (InputStream)response);
        } else if (response.isLocationForward()) {
            // Reached when invoke(ClientRequest) returned a forward reply without resending it,
            // which happens when the forwarded IOR was null; the stub then rebuilds the request.
            throw new RemarshalException();
        } else {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:928");
            }
            ((ClientRequestImpl) os).releaseBuffer();

            // For a normal reply the output buffer is released and the reply object itself is the
            // input stream for results.
            return (InputStream)response;
        }
    }

    /**
     * setDetailMessage()
     */
    private void setDetailMessage(Throwable exception, String message) {
        // Writes Throwable's private detailMessage field by reflection inside a privileged block
        // and restores the field's accessibility flag afterwards; any failure, including a null
        // throwable, is only traced and the throwable keeps its old message.
        final Throwable th = exception;
        final String newMessage = message;
        @SuppressWarnings("unused")
        Object o = AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    Field field = Throwable.class.getDeclaredField("detailMessage");
                    boolean wasAccessible = field.isAccessible();
                    field.setAccessible(true);
                    field.set(th, newMessage);
                    field.setAccessible(wasAccessible);
                } catch (Exception e) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "setDetailMessage:954", "Caught Exception ", e);
                }
                return null;
            }
        });
    }

    /**
     * intercept()
     */
    private void intercept(ClientRequest request, ClientResponse response, Throwable pending) throws ForwardRequest {

        // Reports the outcome of one send to the client interceptors, then rethrows any pending
        // send error. A reply's own system or user exception is only shown to the interceptors, as
        // pending stays null for it, so this throws only for a send failure or an interceptor's
        // error.
        InterceptorManager iManager = (InterceptorManager)orb.getInterceptorManager();
        if (iManager.haveClientInterceptors()) {

            ClientRequestInfoImpl requestInfo = ((ClientRequestImpl)request).getClientRequestInfo();

            // The reply is attached before any interception point runs so they can read it; it is
            // null when the send itself failed.
            requestInfo.setReply(response);

            // Loop in case of an exception thrown inside the interceptor

            for (;;) {
                // Each pass picks the exception to report: a pending error first, else the reply's
                // system exception, else a placeholder for a user-exception reply, else none.
                Throwable ex = pending;

                // Calculate the exception

                if (ex == null && response != null) {
                    if (response.isSystemException()) {
                        ex = response.getSystemException();
                    } else if (response.isUserException()) {
                        // The empty anonymous subclass only marks that a user exception arrived;
                        // it is passed to setException for the receive-exception points and makes
                        // the completion fix below use COMPLETED_YES.
                        ex = new UserException() {};
                    }
                }

                // Each pass either finishes and breaks out, or throws and repeats with the
                // interceptor's error as the new pending exception, so the loop runs for as long
                // as interception keeps throwing.
                try {
                    if (ex == null) {
                        // A forward reply with no exception goes to the receive-other points with
                        // a null forward target; one-way requests also go there, and every other
                        // exception-free reply to the receive-reply points.
                        if (response != null && response.isLocationForward()) {
                            requestInfo.setLocationForward(null);
                            iManager.iterateReceiveOther(requestInfo);
                        } else if (request.isOneWay()) {
                            iManager.iterateReceiveOther(requestInfo);
                        } else {
                            iManager.iterateReceiveReply(requestInfo);
                        }
                    } else if (ex instanceof ForwardRequest) {
                        // A ForwardRequest can only come from pending; its target is recorded, the
                        // receive-other points run, and it stays pending so intercept rethrows it
                        // at the end.
                        requestInfo.setLocationForward(((ForwardRequest)ex).forward);
                        iManager.iterateReceiveOther(requestInfo);
                    } else {
                        requestInfo.setException(ex);
                        iManager.iterateReceiveException(requestInfo);
                    }

                    break; // interception successfully completed
                } catch (Throwable intercept_error) {
                    // Example: a reply failed with TRANSIENT marked COMPLETED_NO and an
                    // interceptor throws NO_PERMISSION; the new exception is given COMPLETED_NO,
                    // becomes pending, and the next pass reports it to the receive-exception
                    // points.
                    if (ex != null && intercept_error instanceof SystemException) {
                        // For convenience, take the completion status from
                        // the original exception, if any.

                        if (ex instanceof SystemException) {
                            // If system exception, set the completion status
                            // to that of the original exception.

                            ((SystemException)intercept_error).completed = ((SystemException)ex).completed;
                        } else if (ex instanceof UserException) {
                            // If user exception, then the request completed,
                            // and the user code has processed the exception.

                            ((SystemException)intercept_error).completed = CompletionStatus.COMPLETED_YES;
                        }
                    }

                    // The interception resulted in an exception. Original
                    // exception, if any, is discarded, and the latest is
                    // taken as more up to date and more relevant. We recompute
                    // another pending exception and suspend interception

                    pending = intercept_error;
                }
            }

        }

        // Runs whether or not interceptors exist, so a send failure is always rethrown here:
        // unchecked exceptions and ForwardRequest as they are, any other Throwable, Errors
        // included, as UNKNOWN with COMPLETED_MAYBE.
        if (pending != null) {
            if (pending instanceof RuntimeException) {
                throw (RuntimeException)pending;
            } else if (pending instanceof ForwardRequest) {
                throw (ForwardRequest)pending;
            } else {
                ORBRas.orbTrcLogger.trace(4104L, traceThis, "intercept:1046", pending.toString(), pending);

                throw new UNKNOWN("Unexpected exception found while rethrowing pending exception after processing client-side response interceptor: "
                                  + pending.getMessage(), MinorCodes.UNEXPECTED_IN_PROCESSING_CLIENTSIDE_INTERCEPTOR, CompletionStatus.COMPLETED_MAYBE);
            }
        }

    }

    /**
     * Consume any service context we understand.
     */
    public final void consumeServiceContexts(ClientResponse response) {
        // Records what the partner sent in the reply's service contexts on its connection;
        // contexts with other ids are ignored, and when there is no connection the contexts are
        // still decoded but nothing is stored.
        ServiceContext[] svc_ctx_list = response.getServiceContextList();
        // The response has to be an IIOPInputStream here; unlike in invoke, a failed cast
        // propagates to the caller.
        Connection c = ((IIOPInputStream)response).getConnection();

        // Service contexts are not processed when the channel framework is in use.
        if (c != null && orb.useChannelFramework()) {
            return;
        }

        for (int i = 0; i < svc_ctx_list.length; i++) {
            switch (svc_ctx_list[i].getId()) {
                // sending context run time: the partner's codebase
                case org.omg.IOP.SendingContextRunTime.value: {
                    // The context holds an encapsulated IOR for the partner's codebase, read after
                    // its byte-order flag into a fresh IOR and kept on the connection.
                    byte codeBase[] = svc_ctx_list[i].getContextData();
                    CDRInputStream s = orb
                                    .newInputStream(codeBase, codeBase.length);
                    s.consumeEndian();

                    IOR ref = com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB)orb);

                    ref.read(s);

                    if (c != null) {
                        c.setCodeBaseRef(ref);
                    }
                    break;
                }

                // partner ORB version
                case 1229081874: {
                    byte ver[] = svc_ctx_list[i].getContextData();
                    CDRInputStream s = orb.newInputStream(ver, ver.length);
                    s.consumeEndian();

                    // The data holds a byte-order value followed by one packed ulong, which
                    // PartnerVersionUtil splits into the major and minor parts stored on the
                    // connection.
                    short byteOrder = s.read_ushort();
                    int value = s.read_ulong();

                    short major = PartnerVersionUtil.unpackMajor(value);
                    short minor = PartnerVersionUtil.unpackMinor(value);

                    if (c != null) {
                        if (value == 0) {
                            // No version sent: assume the oldest partner ORB
                            c.setPartnerVersion(PartnerVersionUtil.getORB11(), ((short)0), byteOrder);
                        } else {
                            c.setPartnerVersion(major, minor, byteOrder);
                        }
                    }

                    break;

                }
                default:
                break;
            }
        }
    }

    /**
     * createRequest()
     */
    @Override
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        // The boolean is passed on in the one-way position of _createRequest, so true here builds
        // a one-way request.
        return createRequest(self, operation, responseExpected, null);
    }

    @Override
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected, Request request) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger
                            .entry(4100L, traceThis, "createRequest:1190", (self == null ? null : self.getClass()), operation);
        }

        // A request parked in threadCache for this thread marks a remarshal: its retry count and
        // retry IOR replace the defaults of zero and the locatedIOR field, and the entry is
        // removed so the next request on this thread starts fresh.
        int retryCount = 0;

        IOR target = this.locatedIOR;
        boolean inRetry = false;

        ClientRequest retryRequest = (ClientRequest)threadCache.remove(Thread.currentThread());
        if (retryRequest != null) {
            retryCount = retryRequest.getRetryCount();
            target = retryRequest.getRetryIOR();
            inRetry = true;
        }

        ClientRequest cr = null;

        // With WLM the plugin chooses the target unless this is a retry; without it a locate
        // request may first replace the target.
        if (this.WLMClient != null) {
            cr = _createRequest_WLM(self, target, operation, responseExpected, request, inRetry);
        } else {
            cr = _createRequest(self, target, operation, responseExpected, request);
        }
        // Copying the count onto the new request lets invoke's retry limit count attempts across
        // remarshals, not per request object.
        cr.setRetryCount(retryCount);

        // Remember when marshalling started, for PMI.
        if (pmiServer != null) {
            // Read by invoke(Object, OutputStream) to report the marshalling time to the PMI
            // plugin.
            cr.setMarshalStartTime(System.currentTimeMillis());
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "createRequest:1231");
        }
        return cr;
    }

    /**
     * releaseReply
     */
    public final void releaseReply(ClientResponse response, String callerInfo, Exception ex) throws WrongTransaction, SystemException {
    }

    /**
     * releaseReply
     */
    @Override
    public final void releaseReply(org.omg.CORBA.Object self, InputStream is) {

    }

    /**
     * is_equivalent()
     */
    @Override
    public final boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object obj) {
        // Unwraps a DynamicStub to its stub, treats a shared delegate as equal, and otherwise
        // compares IORs only with another ClientDelegate, using this delegate's ior against the
        // other's marshal() result.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger
                            .entry(
                                   4100L,
                                   traceThis,
                                   "is_equivalent:1285",
                                   (self == null ? null : self.getClass()),
                                   (obj == null ? null : obj.getClass()));
        }

        if (obj == null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1294", "false");
            }
            return false;
        }

        ObjectImpl objimpl;

        if (obj instanceof DynamicStub) {
            objimpl = ((DynamicStub)obj).getStub();
        } else {
            objimpl = (ObjectImpl)obj;
        }

        ClientSubcontract that = (ClientSubcontract)objimpl._get_delegate();
        if (that == this) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1310", "true");
            }
            return true;
        }

        if (!(that instanceof ClientDelegate)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1318", "false");
            }
            return false;
        }

        // Both sides use the unmarshalled ior, so targets reached through locate, forward or WLM
        // play no part in the comparison.
        boolean eq = ior.isEquivalent(that.marshal());
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1327", String.valueOf(eq));
        }
        return eq;
    }

    /**
     * hash()
     */
    @Override
    public final int hash(org.omg.CORBA.Object self, int max) {
        // Derived from the stringified ior and folded into 0..max: hashCode 17 with max 4 gives 17
        // % 5 = 2, while a negative max is raised to 0, which makes the result 0 for any hash.
        int hash = ior.stringify().hashCode();

        if (max < 0) {
            max = 0;
        }
        if (hash < 0) {
            hash = -hash;
        }

        return hash % (max + 1);
    }

    /**
     * duplicate()
     */
    @Override
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // No reference count is kept here, so duplicating returns the same object and release does
        // nothing.
        return self;
    }

    /**
     * release()
     */
    @Override
    public final void release(org.omg.CORBA.Object self) {
    }

    /**
     * create_request()
     */
    @Override
    public final Request create_request(org.omg.CORBA.Object self, Context ctx, String op, NVList args, NamedValue result) {
        // Builds a dynamic invocation request bound to this ORB and target; this overload leaves
        // the exception and context lists null.
        return new RequestImpl(orb, self, ctx, op, args, result, null, null);
    }

    /**
     * request()
     */
    @Override
    public Request request(org.omg.CORBA.Object self, String op) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger
                            .entry(4100L, traceThis, "request:1418", (self == null ? null : self.getClass()), op);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "request:1424");
        }
        // Only the operation name is set; context, arguments, result and both lists are left null.
        return new RequestImpl(orb, self, null, op, null, null, null, null);
    }

    /**
     * orb()
     */
    @Override
    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    /**
     * create_request()
     */
    @Override
    public final Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result, ExceptionList exceptions, ContextList contexts) {
        return new RequestImpl(orb, self, ctx, operation, args, result, exceptions, contexts);
    }

    /**
     * get_interface_def()
     */
    @Override
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger
                            .entry(4100L, traceThis, "get_interface_def:1482", (self == null ? null : self.getClass()));
        }

        // The _interface operation asks the server for the interface definition; the false
        // argument makes it a two-way request.
        ClientRequest cr = createRequest(self, "_interface", false);

        try {
            ClientResponse response = invoke(cr);

            if (response.isSystemException()) {
                // A system exception in the reply is thrown to the caller rather than read as an
                // object.
                throw response.getSystemException();
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "get_interface_def:1498");
            }
            return response.read_Object();
        } catch (RemarshalException re) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "get_interface_def:1506", re.toString());
            }
        }

        // After a remarshal the call starts over; createRequest then finds the parked request for
        // this thread and reuses its target and retry count.
        return get_interface_def(self);
    }

    // checks the requested type id against the IOR's type id and the stub's ids
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self, String typ_id) {

        // self must be an ObjectImpl, since its repository ids are fetched before either check
        // runs.
        String ids[] = ((ObjectImpl)self)._ids();

        // The IOR's type id is checked first, then each id the stub declares; a match on either
        // answers without contacting the server.
        if (typ_id.equals(this.ior.getTypeId())) {
            return true;
        }

        for (int i = 0; i < ids.length; i++) {
            if (typ_id.equals(ids[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * is_a()
     */
    @Override
    public boolean is_a(org.omg.CORBA.Object self, String typ_id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_a:1545", typ_id, (self == null ? null : self.getClass()));
        }

        // See if the exposed stub methods are enough.
        if (is_a_byRepid(self, typ_id)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_a:1555", "true");
            }
            return true;
        }

        // Only when neither id source matches is the server asked, possibly answered from this
        // delegate's cache.
        boolean b = is_a_byServer(self, typ_id);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_a:1563", String.valueOf(b));
        }
        return b;
    }

    /**
     * is_a_byServer()
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object self, String typ_id) {

        // isACache is shared by all delegates and only maps type ids to positions; whether the
        // answer was true or false is kept per delegate in isATrues and isAFalses, so one
        // delegate's answers never answer another's. A position found in neither list means this
        // delegate has not asked yet.
        int index = isACache.indexOf(typ_id);
        if (index > -1) {
            for (int jj = 0; jj < numTrues; jj++) {
                if (index == isATrues[jj]) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, traceThis, "is_a_byServer:1585", "cached true");
                    }
                    return true;
                }
            }
            for (int jj = 0; jj < numFalses; jj++) {
                if (index == isAFalses[jj]) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, traceThis, "is_a_byServer:1595", "cached false");
                    }
                    return false;
                }
            }
        }

        // The _is_a request carries the type id as its only argument and, being two-way, expects a
        // boolean reply.
        ClientRequest cr = createRequest(self, "_is_a", false);

        cr.write_string(typ_id);

        try {

            ClientResponse response = invoke(cr);

            if (response.isSystemException()) {
                throw response.getSystemException();
            }

            boolean b = response.read_boolean();
            // The answer is cached with the position found above, or -1 for a new id, which
            // addDestStringToCache then resolves.
            addDestStringToCache(typ_id, b, index);
            return b;

        } catch (RemarshalException re) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "is_a_byServer:1623", re.toString());
            }
        }

        // After a remarshal the whole check repeats through is_a, local checks included;
        // createRequest then picks up the request parked for this thread.
        return is_a(self, typ_id);
    }

    /**
     * Records one server answer for this delegate; the per-delegate lists are guarded by this
     * method's lock on the delegate, the shared id list by its own lock.
     */
    private synchronized void addDestStringToCache(String typ_id, boolean b, int index) {
        // A new id is appended, and its position becomes the cached index. The shared cache is
        // locked so that another thread's id cannot come in between, or be appended twice.
        if (index == -1) {
            synchronized (isACache) {
                index = isACache.indexOf(typ_id);
                if (index == -1) {
                    isACache.addElement(typ_id);
                    index = isACache.size() - 1;
                }
            }
        }
        if (b) {
            if (numTrues == isATrues.length) {
                // With a full list of 10 the new length is 10 * 3 / 2 + 1 = 16, then 25, then 38;
                // existing entries are copied before the new index is written.
                int[] newIndices = new int[(numTrues * 3) / 2 + 1];
                System.arraycopy(isATrues, 0, newIndices, 0, isATrues.length);
                isATrues = newIndices;
            }
            isATrues[numTrues++] = index;
        } else {
            if (numFalses == isAFalses.length) {
                int[] newIndices = new int[(numFalses * 3) / 2 + 1];
                System.arraycopy(isAFalses, 0, newIndices, 0, isAFalses.length);
                isAFalses = newIndices;
            }
            isAFalses[numFalses++] = index;
        }
    }

    /**
     * non_existent()
     */
    @Override
    public boolean non_existent(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "non_existent:1679", (self == null ? null : self.getClass()));
        }

        // OBJECT_NOT_EXIST or OBJ_ADAPTER answer true whether they come in the reply or are thrown
        // by the send; any other system exception is traced and thrown.
        try {
            ClientRequest cr = createRequest(self, "_non_existent", false);
            ClientResponse response = invoke(cr);

            if (response.isSystemException()) {
                // A reply's system exception thrown below also passes through the SystemException
                // catch, which tests the same two types again.
                SystemException sysEx = response.getSystemException();

                if (sysEx instanceof org.omg.CORBA.OBJECT_NOT_EXIST) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1695", sysEx.toString());
                    }
                    return true;
                } else if (sysEx instanceof org.omg.CORBA.OBJ_ADAPTER) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1705", sysEx.toString());
                    }
                    return true;
                }
                ORBRas.orbTrcLogger.exception(4104L, traceThis, "non_existent:1713", sysEx);
                throw sysEx;
            }
            boolean b = response.read_boolean();
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "non_existent:1723", String.valueOf(b));
            }
            return b;
        } catch (RemarshalException re) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1732", re.toString());
            }
            // A remarshal repeats the whole call, which reuses the request parked for this thread.
            boolean b = non_existent(self);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "non_existent:1739", String.valueOf(b));
            }
            return b;
        } catch (SystemException se) {
            if (se instanceof org.omg.CORBA.OBJECT_NOT_EXIST) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1750", se.toString());
                }
                return true;
            } else if (se instanceof org.omg.CORBA.OBJ_ADAPTER) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1760", se.toString());
                }
                return true;
            }
            ORBRas.orbTrcLogger.exception(4104L, traceThis, "non_existent:1768", se);
            throw se;
        }
    }

    /**
     * request()
     */
    @Override
    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "request:1807", operation, (self == null ? null : self.getClass()));
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "request:1814");
        }
        // The stub's responseExpected flag is negated into the one-way position of createRequest,
        // so false here builds a one-way request.
        return (OutputStream)createRequest(self, operation, !responseExpected);
    }

    /**
     * is_local()
     */
    @Override
    public boolean is_local(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_local:1839", (self == null ? null : self.getClass()));
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_local:1846", "false");
        }
        // Always false: this delegate never reports its target as local.
        return false;
    }

    /**
     * This delegate is never a client callback.
     */
    @Override
    public boolean isClientCallback() {
        return false;
    }

    /**
     * get_codebase()
     */
    @Override
    public final String get_codebase(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "get_codebase:1876", (self == null ? null : self.getClass()));
        }
        String codebase = null;
        // Null when no IOR has been set, otherwise the codebase taken from the IOR.
        if (ior != null) {
            codebase = ior.getCodebase();
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "get_codebase:1889", codebase);
        }
        return codebase;
    }

    /**
     * toString()
     */
    @Override
    public final String toString() {
        // The stringified ior serves as the text form of the reference; before unmarshal this
        // returns null.
        if (ior != null) {
            return ior.stringify();
        }
        return null;
    }

    /**
     * Filled from the ORB by setRetries; both stay zero, meaning no retries and no delay, until
     * setOrb runs.
     */
    private int requestRetriesCount = 0;
    private int requestRetriesDelay = 0;

    /**
     * Set from the ORB in setOrb; null turns off the PMI timing.
     */
    private PMIPlugin pmiServer;
    /**
     * Maps a thread to the request it must rebuild after RemarshalException: invoke puts the entry
     * and the next createRequest on the same thread removes it. Hashtable methods are
     * synchronized, so threads sharing this delegate can use it at the same time.
     */
    private Hashtable threadCache = new Hashtable(1);

    /**
     * Taken from the superclass's toString, not this class's IOR-based override, so trace entries
     * name the instance the same way before and after the IOR changes.
     */
    private final String traceThis = super.toString();

    /**
     * Sends a locate request for the unmarshalled ior and adopts the answer as locatedIOR;
     * isDirect records whether the answer is equivalent to ior, and when it is, later retries do
     * not turn locates back on. The flag is tested again under the delegate's lock, so a caller
     * that finds it already cleared keeps its own target.
     */
    private final synchronized IOR locate(ClientGIOP clientGIOP, IOR newIOR) {
        if (needLocateRequest) {

            // isDirect is cleared for the duration, so a failed locate leaves it false and
            // needLocateRequest still set, and the next attempt locates again.
            isDirect = false;
            locatedIOR = clientGIOP.locate(ior, this);
            isDirect = ior.isEquivalent(locatedIOR);
            needLocateRequest = false;
            newIOR = locatedIOR;
        }
        return newIOR;
    }

    /**
     *
     * createRequest()
     *
     * createRequest
     *
     * Create a request from the code gen interface.
     *
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object self, IOR newIOR, String operation, boolean oneWay, Request r) {
        // Tries to build the request up to requestRetriesCount + 1 times; after a retryable
        // failure the locate request may be turned back on and a delay may pass before the next
        // attempt, and the last failure or any non-retryable one is thrown.
        ClientGIOP clientGIOP = orb.getClientGIOP();

        // retry up to requestRetriesCount times on retryable exceptions
        for (int i = 0; i <= this.requestRetriesCount; i++) {
            try {
                if (needLocateRequest) {
                    newIOR = locate(clientGIOP, newIOR);
                }
                return clientGIOP.createRequest(newIOR, operation, oneWay, self, this, r);
            } catch (RuntimeException ex) {
                // Example with requestRetriesCount 2: attempts run at i = 0, 1 and 2, and a
                // retryable failure at i = 2 fails the i < 2 test and is thrown, so the loop only
                // ends by return or throw.
                if (i < this.requestRetriesCount && exceptionIsRetryable(ex)) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "_createRequest:1948", ex.toString());
                    }

                    // A proven direct target needs no new locate; otherwise the ORB setting
                    // decides, and when it is set the next attempt locates again and replaces
                    // newIOR.
                    needLocateRequest = isDirect ? false : orb.getLocateRequest();
                    if (this.requestRetriesDelay > 0 && !(ex instanceof org.omg.CORBA.NO_PERMISSION)) {
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger
                                            .trace(
                                                   8208L,
                                                   traceThis,
                                                   "_createRequest:1957",
                                                   "Sleeping: Delay("
                                                                   + this.requestRetriesDelay
                                                                   + ")");
                        }
                        _CDSleep(this.requestRetriesDelay);
                    }
                }
                else {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exception(4104L, traceThis, "_createRequest:1969", ex);
                    }
                    throw ex;
                }
            }
        }

        // not possible?
        org.omg.CORBA.INTERNAL ie = new org.omg.CORBA.INTERNAL("Reached unreachable code: requestRetriesCount=" + this.requestRetriesCount);

        // Reached only when requestRetriesCount is negative, since the loop body then never runs.
        ORBRas.orbTrcLogger.exception(4104L, traceThis, "_createRequest:1982", ie);
        throw ie;
    }

    /**
     * _createRequest_WLM()
     */
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self, IOR newIOR, String operation, boolean oneWay, Request r, boolean retryFlag) {

        // Chooses the target through the WLM plugin and builds the request, asking the plugin for
        // another target after each SystemException until it returns null.
        ClientRequest clientReq = null;

        ClientGIOP clientGIOP = orb.getClientGIOP();
        // The IOR held in piCurrent is this delegate's current WLM target; it also fills
        // initialIOR if that is still empty.
        IOR nextIOR = piCurrent.getIOR(this);
        this.setInitialIOR(nextIOR);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, "_createRequest_WLM:2004", "<piCurrent.getIOR nextIOR", nextIOR);
        }

        if (!retryFlag) // if not for a retry, get next target
        {
            // A fresh request asks the plugin for its next target, starting from the current one
            // or, when none is held yet, from locatedIOR; a retry skips this and uses the IOR
            // already in piCurrent, so the retry IOR passed in only matters when that is null.
            if (nextIOR != null) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "_createRequest_WLM:2014", ">WLMClient.getNextTarget nextIOR");
                }
                nextIOR = this.WLMClient.getNextTarget(this, nextIOR);
            } else {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L,
                                              traceThis,
                                              "_createRequest_WLM:2024",
                                              ">WLMClient.getNextTarget locatedIOR",
                                              locatedIOR);
                }
                this.setInitialIOR(locatedIOR);
                nextIOR = this.WLMClient.getNextTarget(this, locatedIOR);
            }

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger
                                .trace(
                                       8208L,
                                       traceThis,
                                       "_createRequest_WLM:2035",
                                       ">piCurrent.setIOR nextIOR",
                                       (nextIOR == null ? null : nextIOR.stringify()),
                                       nextIOR);
            }
            // The chosen target is written back to piCurrent, where invoke and locatedIOR() read
            // it.
            piCurrent.setIOR(this, nextIOR);

        }

        if (nextIOR == null) // if still null, must be first time and not through WLM
        {

            // The caller's target, the locatedIOR field or a retry IOR, is the last fallback.
            nextIOR = newIOR;
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger
                                .trace(
                                       8208L,
                                       traceThis,
                                       "_createRequest_WLM:2048",
                                       "nextIOR from targetIOR",
                                       (nextIOR == null ? null : nextIOR.stringify()),
                                       nextIOR);
            }
        }

        // Depending on policy this may loop indefinitely
        boolean retry = true;
        // Only SystemException leads to another attempt; other exceptions from createRequest
        // propagate unchanged.
        while (retry) {
            retry = false;
            try {
                clientReq = clientGIOP.createRequest(nextIOR, operation, oneWay, self, this, r);

            } catch (SystemException sys) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger
                                    .trace(
                                           8208L,
                                           traceThis,
                                           "_createRequest_WLM:2064",
                                           ">WLMClient.handleRemoteException nextIOR",
                                           nextIOR,
                                           sys.toString());
                }
                // The plugin returns the next target for this failure, or null to stop, in which
                // case the exception is thrown to createRequest's caller.
                nextIOR = this.WLMClient.handleRemoteException(this, nextIOR, sys);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger
                                    .trace(
                                           8208L,
                                           traceThis,
                                           "_createRequest_WLM:2074",
                                           "<WLMClient.handleRemoteException nextIOR",
                                           (nextIOR == null ? null : nextIOR.stringify()),
                                           nextIOR);
                }

                if (null == nextIOR) {
                    throw sys;
                }
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "_createRequest_WLM:2086", ">piCurrent.setIOR nextIOR");
                }
                piCurrent.setIOR(this, nextIOR);
                retry = true;

            }
        }

        return clientReq;
    }

    /**
     * _CDSleep()
     */
    private void _CDSleep(int delay) {
        // An interrupt ends the wait early and the caller goes ahead with its retry; the interrupt
        // is only traced.
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // interrupted -- continue
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "_CDSleep:2111", "Interrupted Sleep", e.toString());
            }
        }
    }

    /**
     * exceptionIsRetryable()
     */
    private static boolean exceptionIsRetryable(RuntimeException ex) {
        // Retryable means the exception is marked COMPLETED_NO, so the operation did not run, and
        // is a COMM_FAILURE, TRANSIENT, NO_RESOURCES or NO_PERMISSION; TRANSIENT with
        // COMPLETED_MAYBE, for example, is not retried, and a RuntimeException that is not a
        // SystemException never is.
        if (ex instanceof SystemException) {
            SystemException systemException = (SystemException)ex;
            if (systemException.completed == CompletionStatus.COMPLETED_NO) {
                if (ex instanceof org.omg.CORBA.COMM_FAILURE
                    || ex instanceof org.omg.CORBA.TRANSIENT
                    || ex instanceof org.omg.CORBA.NO_RESOURCES
                    || ex instanceof org.omg.CORBA.NO_PERMISSION) {
                    return true;
                }
            }
        }
        return false;
    }

    // isA cache holds the repository ids; isATrues/isAFalses hold indices into it

    private static Vector<String> isACache = new Vector<String>();
    /**
     * Positions in isACache that this delegate's server answered true; only the first numTrues
     * entries are in use and the array grows when full.
     */
    private int[] isATrues = new int[10];
    private int numTrues = 0;
    /**
     * Positions answered false, kept the same way with numFalses as the count in use.
     */
    private int[] isAFalses = new int[10];
    private int numFalses = 0;

}
