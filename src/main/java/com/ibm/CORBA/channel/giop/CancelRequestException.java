package com.ibm.CORBA.channel.giop;

import java.io.IOException;

/**
 * The peer sent a GIOP CancelRequest for a request: what is still to be read or written for it
 * is dropped.
 */
public class CancelRequestException extends IOException
{
    /**
     * Fixed so the serialized form keeps matching as the class changes.
     */
    private static final long serialVersionUID = 1L;

    public CancelRequestException(String message)
    {
        super(message);
    }
}
