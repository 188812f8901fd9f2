package com.ibm.CORBA.iiop;

/**
 * The client delegate type the transports and requests work with. Every delegate the ORB creates
 * for an object reference is one of these (or a subclass such as the POA's).
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate {
    /**
     * Adds nothing: this type lets the transports accept any delegate the ORB makes.
     */
    public ClientDelegate() {
    }
}
