package com.ibm.rmi.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;

/**
 * The run-time code base of this ORB: describes the value classes it sends (their codebase, full
 * value description and bases) to a receiver that asks through SendingContext::CodeBase. One
 * instance serves the partners of one repository id form (old or new SUID ids).
 */
public class FVDCodeBaseImpl {

    private static final String CLASS = FVDCodeBaseImpl.class.getName();

    /** Descriptions already built, by repository id. */
    private final Hashtable<String, FullValueDescription> fvds = new Hashtable<String, FullValueDescription>();

    private final Hashtable<String, String[]> bases = new Hashtable<String, String[]>();

    /**
     * Set by setPartnerVersion. The caches are not cleared then, so entries built before a call
     * keep the earlier id form.
     */
    private boolean oldSUID = false;

    public FVDCodeBaseImpl() {
    }

    /**
     * Records the version of the partner ORB this code base serves; it decides the form of the
     * repository ids in the descriptions.
     */
    public void setPartnerVersion(short major, short minor, short extended) {
        oldSUID = PartnerVersionUtil.useOldSUID(major, minor);
    }

    public String implementation(String x) {
        String codebase = javax.rmi.CORBA.Util.getCodebase(classFor(x));
        // A class with no codebase gives an empty string, never null.
        return codebase == null ? "" : codebase;
    }

    public String[] implementations(String[] x) {
        String[] result = new String[x.length];
        for (int i = 0; i < x.length; i++)
            result[i] = implementation(x[i]);
        return result;
    }

    public FullValueDescription meta(String x) {
        FullValueDescription result = fvds.get(x);
        if (result == null) {
            // Built on a cache miss. Two threads may both build it; the Hashtable keeps the last
            // one put.
            result = ValueUtility.translate(null, classFor(x), oldSUID);
            fvds.put(x, result);
        }
        if (ORBRas.isTrcLogging)
            Trc.info("meta " + x + " -> " + result.id, CLASS, "meta:70");
        return result;
    }

    public FullValueDescription[] metas(String[] x) {
        FullValueDescription[] result = new FullValueDescription[x.length];
        for (int i = 0; i < x.length; i++)
            result[i] = meta(x[i]);
        return result;
    }

    public String[] bases(String x) {
        String[] result = bases.get(x);
        if (result == null) {
            ArrayList<String> list = new ArrayList<String>();
            // Walks up while the superclass is Serializable, nearest first, excluding the class
            // itself. Example: C extends B extends A, where A implements Serializable, gives ids
            // of B then A.
            for (Class<?> c = classFor(x).getSuperclass();
                 c != null && Serializable.class.isAssignableFrom(c); c = c.getSuperclass())
                list.add(RepositoryId.createForJavaType(c, oldSUID));
            result = list.toArray(new String[list.size()]);
            bases.put(x, result);
        }
        return result;
    }

    private static Class<?> classFor(String repId) {
        try {
            // Any failure to map the id to a class becomes NO_IMPLEMENT with the cause kept.
            return RepositoryId.cache.getId(repId).getClassFromType();
        } catch (Exception e) {
            NO_IMPLEMENT ni = new NO_IMPLEMENT("No local class for " + repId,
                                               MinorCodes.MISSING_LOCAL_VALUE_IMPL,
                                               CompletionStatus.COMPLETED_MAYBE);
            ni.initCause(e);
            throw ni;
        }
    }
}
