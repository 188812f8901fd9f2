package com.ibm.CORBA.channel.giop;

import java.io.IOException;

/**
 * The peer sent a GIOP CloseConnection: the connection goes down, and requests it did not
 * answer may be sent again on a new connection.
 */
public class CloseConnectionMessageException extends IOException
{
    /**
     * Fixed, so serialized instances stay readable when the class is changed.
     */
    private static final long serialVersionUID = 1L;

    public CloseConnectionMessageException(String message)
    {
        super(message);
    }
}
