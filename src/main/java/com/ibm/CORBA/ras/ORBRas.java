package com.ibm.CORBA.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.rmi.ras.BufferedTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;

/**
 * Process-wide RAS state read by Trc and by every traced class. Until an ORB installs the
 * loggers of its RAS manager, trace goes to a BufferedTrcLogger that the ORB flushes later.
 */
public final class ORBRas {
    /** True while the trace logger logs; set by the logger's setLogging. */
    public static volatile boolean isTrcLogging = false;

    /**
     * Holds trace written before an ORB installs its RAS manager's logger, so that early trace can
     * be flushed later.
     */
    public static OrbTrcLogger orbTrcLogger = new BufferedTrcLogger();

    /**
     * Created here so messages can be logged before any ORB exists.
     */
    public static OrbMsgLogger orbMsgLogger = new DefaultORBRasManager().createOrbMsgLogger("IBM", "JDK", "ORB", "ORBRas");

    public static boolean isRunningInApplet = false;

    private ORBRas() {
    }
}
