package com.ibm.CORBA.iiop;

/**
 * An outgoing request: the stream the stub marshals into, sent by invoke().
 */
public interface ClientRequest extends Request {
    /** Sends the request; null for a one-way call. */
    ClientResponse invoke();

    /**
     * How many times the request has been sent again.
     */
    int getRetryCount();

    /** Returns the count before the increment. */
    int incRetryCount();

    int setRetryCount(int value);

    /**
     * The IOR to send the request to when it is retried.
     */
    IOR getRetryIOR();

    void setRetryIOR(IOR value);

    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    void write_string(String value);
}
