package com.ibm.rmi.io;

/**
 * A small pool of value handlers: a stream takes one for the outermost value it writes or reads
 * (nested values reuse it) and gives it back afterwards.
 */
public final class ValueHandlerPool {

    private static final int MAX_POOLED = 16;

    private static final ValueHandlerImpl[] pool = new ValueHandlerImpl[MAX_POOLED];

    private static int pooled = 0;

    private ValueHandlerPool() {
    }

    public static ValueHandlerImpl getValueHandler() {
        synchronized (pool) {
            if (pooled > 0) {
                // Take from the top; clearing the slot keeps the pool from holding a handler it
                // has handed out.
                ValueHandlerImpl vh = pool[--pooled];
                pool[pooled] = null;
                return vh;
            }
        }
        return new ValueHandlerImpl();
    }

    public static void returnValueHandler(ValueHandlerImpl vh) {
        if (vh == null)
            return;
        // Reset outside the lock; when all 16 slots are full the handler is simply dropped.
        vh.reset();
        synchronized (pool) {
            if (pooled < MAX_POOLED)
                pool[pooled++] = vh;
        }
    }
}
