package com.ibm.rmi;

/**
 * The server side of GIOP: where incoming requests are handed for processing.
 */
public interface ServerGIOP
{
    RequestHandler getRequestHandler();

    /**
     * Replaces the handler that incoming requests are handed to.
     */
    void setRequestHandler(RequestHandler handler);
}
