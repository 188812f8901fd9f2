/*
 * Answers reference-level questions locally, from the object itself. The object is its own
 * duplicate, equivalence is identity, and the object is always reported as non-existent. Anything
 * that would need the ORB or a request throws a fresh OBJECT_NOT_EXIST with COMPLETED_NO.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Delegate of an object that was disconnected from its ORB. It has no IOR: the ORB connects such
 * an object again when a reference to it is needed, and any remote-style operation on it raises
 * OBJECT_NOT_EXIST. Local questions (identity, type ids) are answered from the object itself.
 */
public class DisconnectedDelegate extends org.omg.CORBA_2_3.portable.Delegate {
    /**
     * Root id that every object type inherits, so is_a answers true for it even when _ids() does
     * not list it.
     */
    private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

    /**
     * A new exception is built on each call, so each throw carries the stack of its own caller.
     */
    private static OBJECT_NOT_EXIST disconnected() {
        return new OBJECT_NOT_EXIST("Object is disconnected from the ORB", MinorCodes.SERVANT_NOT_FOUND_2,
                                    CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw disconnected();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    public boolean is_a(org.omg.CORBA.Object self, String repId) {
        if (OBJECT_ID.equals(repId))
            return true;
        // Requires self to be an ObjectImpl; its declared ids are matched by exact string
        // equality.
        String[] ids = ((ObjectImpl) self)._ids();
        for (int i = 0; i < ids.length; i++) {
            if (repId.equals(ids[i]))
                return true;
        }
        return false;
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        return true;
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object obj) {
        return self == obj;
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        // The mask keeps the identity hash non-negative, and the modulus keeps the result in
        // 0..max: with h = 10 and max = 3 the result is 10 % 4 = 2, and a max of zero or less
        // gives 0.
        int h = System.identityHashCode(self) & 0x7fffffff;
        return max <= 0 ? 0 : h % (max + 1);
    }

    public Request request(org.omg.CORBA.Object self, String operation) {
        throw disconnected();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
                                  NamedValue result) {
        throw disconnected();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
                                  NamedValue result, ExceptionList exceptions, ContextList contexts) {
        throw disconnected();
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        throw disconnected();
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream os) {
        throw disconnected();
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream is) {
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        throw disconnected();
    }

    public String get_codebase(org.omg.CORBA.Object self) {
        return null;
    }

    public String toString(org.omg.CORBA.Object self) {
        return "DisconnectedDelegate:" + self.getClass().getName();
    }
}
