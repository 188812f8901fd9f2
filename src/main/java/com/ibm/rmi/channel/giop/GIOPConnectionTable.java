package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.transport.ConnectionTableImpl;

/**
 * The open GIOP connections of the channel transport of one ORB: those accepted by the inbound
 * chain (ServerConnectionKey) and those made by the outbound chain (GIOPConnectionKey, found
 * again for later requests to the same target). A connection leaves the table when it closes;
 * shutdown closes them all.
 */
public class GIOPConnectionTable extends ConnectionTableImpl
{
    public GIOPConnectionTable(ORB orb)
    {
        // The ORB passed in must also be a com.ibm.CORBA.iiop.ORB; any other type fails this cast
        // with ClassCastException.
        super((com.ibm.CORBA.iiop.ORB) orb, null);
    }
}
