package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The SendingContext code base (IDL:omg.org/SendingContext/CodeBase:1.0) that an ORB publishes in
 * service context 6, so that a receiver can ask the sender for the codebase and the full description
 * of the values it sends.
 */
public interface CodeBase extends org.omg.SendingContext.RunTime {

    /** Repository id of the interface. */
    String id = "IDL:omg.org/SendingContext/CodeBase:1.0";

    /** The codebase URL(s) for the value with the given repository id. */
    String implementation(String x);

    /**
     * One implementation result for each id in x.
     */
    String[] implementations(String[] x);

    /** The full description of the value with the given repository id. */
    FullValueDescription meta(String x);

    /**
     * One meta result for each id in x.
     */
    FullValueDescription[] metas(String[] x);

    /** Repository ids of the bases of the value with the given repository id, nearest first. */
    String[] bases(String x);
}
