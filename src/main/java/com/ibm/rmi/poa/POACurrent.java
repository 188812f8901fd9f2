package com.ibm.rmi.poa;

import java.util.Stack;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.CurrentPackage.NoContext;

/**
 * PortableServer::Current of one ORB. Each thread has a stack of InvocationInfo; the POA pushes one
 * when it looks up a servant and pops it when the servant is returned. The innermost invocation is
 * on top.
 */
public class POACurrent extends LocalObject implements Current {
    private static final long serialVersionUID = 0L;

    private final transient ThreadLocal threadLocal = new ThreadLocal() {
        // Each thread gets its own empty Stack on first use, so a thread outside any invocation
        // sees NoContext rather than null.
        protected Object initialValue() {
            return new Stack();
        }
    };

    /** The thread-local whose value is this thread's Stack of InvocationInfo. */
    public ThreadLocal getThreadLocal() {
        return threadLocal;
    }

    /**
     * Every accessor goes through here, so each reads or changes only the innermost invocation; an
     * empty stack throws NoContext.
     */
    private InvocationInfo peek() throws NoContext {
        Stack s = (Stack) threadLocal.get();
        if (s.isEmpty())
            throw new NoContext();
        return (InvocationInfo) s.peek();
    }

    /** True when this thread is inside an invocation dispatched by a POA of this ORB. */
    public boolean isInInvocationContext() {
        // Unlike peek, this never throws; an empty stack just answers false.
        return !((Stack) threadLocal.get()).isEmpty();
    }

    public POA get_POA() throws NoContext {
        return peek().getPOA();
    }

    public byte[] get_object_id() throws NoContext {
        return peek().getObjectId();
    }

    public Servant get_servant() throws NoContext {
        return peek().getServant();
    }

    public void set_servant(Servant servant) throws NoContext {
        peek().setServant(servant);
    }

    public org.omg.CORBA.Object get_reference() throws NoContext {
        return peek().getReference();
    }

    public void set_reference(org.omg.CORBA.Object reference) throws NoContext {
        peek().setReference(reference);
    }

    /**
     * Marks that the innermost invocation owes a ServantLocator postinvoke; unSetPreInvokeCalled
     * clears the mark.
     */
    public void setPreInvokeCalled() throws NoContext {
        peek().setPreInvokeCalled(true);
    }

    public void unSetPreInvokeCalled() throws NoContext {
        peek().setPreInvokeCalled(false);
    }

    public boolean preInvokeHasBeenCalled() throws NoContext {
        return peek().isPreInvokeCalled();
    }
}
