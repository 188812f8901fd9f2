package com.ibm.rmi.corba;

/**
 * The transport mode of an ORB: the channel framework (CFW) or the pluggable socket transport.
 * The toString values of the modes are the accepted values of com.ibm.CORBA.TransportMode.
 */
public final class TransportPolicy
{
    /**
     * The constructor is private, so CFW and PLUGGABLE are the only instances and modes can be
     * compared with ==.
     */
    public static final Mode CFW = new Mode("CFW");

    public static final Mode PLUGGABLE = new Mode("Pluggable");

    /** The mode used unless the properties or the plugins choose another. */
    public static final Mode DEFAULT = PLUGGABLE;

    /**
     * volatile so a setMode is seen by other threads without locking.
     */
    private volatile Mode mode = DEFAULT;

    public Mode getMode()
    {
        return mode;
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;
    }

    public String toString()
    {
        return mode.toString();
    }

    /**
     * One transport mode.
     */
    public static final class Mode
    {
        private final String name;

        private Mode(String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }
}
