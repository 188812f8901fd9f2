package com.ibm.CORBA.iiop;

/**
 * A parsed object URL, as made by ORB.createObjectURL: an "IOR:" string (com.ibm.rmi.corba.IorURL)
 * or a corbaloc / corbaname URL (com.ibm.rmi.corba.Corbaloc and its subclass Corbaname).
 */
public interface ObjectURL
{
    /** True for an "IOR:" URL, false for corbaloc and corbaname. */
    boolean isIOR();
}
