package com.ibm.rmi.iiop;

import java.util.ArrayList;

/**
 * A named pool of byte arrays of one size (the fragment size or the large data buffer size), so
 * message buffers are reused instead of reallocated. At most maxBuffers free arrays are kept.
 */
public class BufferPool
{
    private final String name;
    private final int bufferSize;
    private final int maxBuffers;
    private final ArrayList free = new ArrayList();

    public BufferPool(String name, int bufferSize, int maxBuffers)
    {
        this.name = name;
        this.bufferSize = bufferSize;
        this.maxBuffers = maxBuffers;
    }

    public String getName()
    {
        return name;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    /** A free array of the pool's size, or a new one if none is free. */
    public synchronized byte[] getBuffer()
    {
        int n = free.size();
        return n > 0 ? (byte[]) free.remove(n - 1) : new byte[bufferSize];
    }

    /** Gives an array back; arrays of another size, or beyond the pool's capacity, are dropped. */
    public synchronized void returnBuffer(byte[] buffer)
    {
        if (buffer != null && buffer.length == bufferSize && free.size() < maxBuffers)
            free.add(buffer);
    }

    public String toString()
    {
        return name + "[" + bufferSize + " bytes, " + free.size() + "/" + maxBuffers + " free]";
    }
}
