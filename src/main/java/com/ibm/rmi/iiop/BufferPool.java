package com.ibm.rmi.iiop;

/**
 * A named pool of byte arrays of one size (the fragment size or the large data buffer size),
 * made when those sizes differ from the default; it holds at most maxBuffers arrays.
 */
public class BufferPool
{
    private final String name;
    private final int bufferSize;
    private final int maxBuffers;

    public BufferPool(String name, int bufferSize, int maxBuffers)
    {
        this.name = name;
        this.bufferSize = bufferSize;
        this.maxBuffers = maxBuffers;
    }

    public String toString()
    {
        // For example, name "frag", size 1024 and limit 8 give "frag[1024 bytes, at most 8]".
        return name + "[" + bufferSize + " bytes, at most " + maxBuffers + "]";
    }
}
