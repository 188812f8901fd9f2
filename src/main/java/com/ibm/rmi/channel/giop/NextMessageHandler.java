package com.ibm.rmi.channel.giop;

/**
 * The reader of a GIOP connection as seen while one of its messages is being dealt with.
 */
public interface NextMessageHandler
{
    /**
     * Hands the reading of the next message to another thread.
     *
     * @return -1 when another thread now reads, 0 when this thread must go on reading.
     */
    int handleNextMessageEarly();

    /**
     * Waits on readerObj for more header data of the request.
     *
     * @return the GIOP message bytes read for it
     */
    byte[] getNextBuffer(int requestId, Object readerObj);
}
