package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Carries a ForwardRequest raised by a server interceptor through code that cannot declare the
 * checked exception (DSI arguments(), createReply()). The dispatchers turn it into a
 * LOCATION_FORWARD reply to forward.forward.
 */
public class ForwardRequestWrapper extends RuntimeException {

    private static final long serialVersionUID = 0L;

    public final ForwardRequest forward;

    public ForwardRequestWrapper(ForwardRequest forward) {
        // The ForwardRequest is also the cause, so traces of the wrapper show it.
        super(forward);
        this.forward = forward;
    }
}
