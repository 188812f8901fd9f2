package com.ibm.CORBA.channel.orb;

/** Property names of the channels of the ORB chains. */
public interface ORBConfigConstants
{
    /** Key of the ORB in the property bag of GIOP and ORB channels and in a connection's state map. */
    String ORB_PROPERTY = "ORB";

    /** TCP channel property: the address to listen on ("*" for all). */
    String TCP_HOSTNAME = "hostname";

    /** TCP channel property: the port to listen on (0 for one the system chooses). */
    String TCP_PORT = "port";
}
