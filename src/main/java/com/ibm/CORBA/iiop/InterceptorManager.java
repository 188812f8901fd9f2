package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.Interceptor;

/**
 * The ORB's view of its portable interceptors, as returned by ORB.getInterceptorManager(). The
 * implementation (com.ibm.rmi.pi.InterceptorManager) also runs the ORB initializers and the
 * interception points; callers inside the ORB cast to it for those.
 */
public abstract class InterceptorManager {

    /** True once a client request interceptor is registered. */
    public abstract boolean haveClientInterceptors();

    /** True once a server request interceptor is registered. */
    public abstract boolean haveServerInterceptors();

    /** All registered interceptors (client, server and IOR), in registration order. */
    public abstract Interceptor[] getInterceptors();
}
