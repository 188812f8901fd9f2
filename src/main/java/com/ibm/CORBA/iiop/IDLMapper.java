package com.ibm.CORBA.iiop;

/**
 * Maps the methods of a remote interface to their IDL operation names (Java-to-IDL).
 */
public interface IDLMapper {
}
