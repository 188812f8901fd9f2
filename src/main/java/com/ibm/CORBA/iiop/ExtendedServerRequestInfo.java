package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;

/**
 * Server request information offered to server interceptors beyond the standard
 * ServerRequestInfo: the raw request, the connection data and state-independent access to
 * service contexts.
 */
public interface ExtendedServerRequestInfo extends ServerRequestInfo {

    /** The target as an object reference (a servant target is turned into its reference). */
    org.omg.CORBA.Object getTarget();

    /** The GIOP request header. */
    RequestMessage getRequestMessage();

    /** The connection data of the connection the request came in on. */
    Object getConnectionData();

    /** True for a request that did not come over a connection. */
    boolean isLocal();

    /** The request service context with this id, or null (no state check). */
    ServiceContext getRequestServiceContext(int id);

    /** The reply service context with this id, or null (no state check). */
    ServiceContext getReplyServiceContext(int id);

    /** The reply service contexts added by interceptors, or null when none was added. */
    com.ibm.CORBA.iiop.ServiceContext[] getReplyServiceContextList();

    /** The system exception being sent; valid only in send_exception with a system exception. */
    SystemException getSystemException();
}
