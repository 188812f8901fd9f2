package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/** Told when an asynchronous write of a GIOP message has completed or failed. */
public interface GIOPWriteCompletedCallback
{
    void completeWrite(VirtualConnection vc, GIOPMessageContext msg);

    /**
     * Called in place of completeWrite when the write failed; e gives the cause.
     */
    void errorWrite(VirtualConnection vc, GIOPMessageContext msg, IOException e);
}
