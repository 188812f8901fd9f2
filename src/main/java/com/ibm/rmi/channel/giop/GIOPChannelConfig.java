/*
 * Holds a GIOP channel's property map and looks up, on first use, the ORB, its GIOP channel
 * plugin, the server GIOP implementation, the transport service and the connection table, caching
 * each in a field. The input buffer mode is read once, at construction, from the "SetInputBuffer"
 * property. Every other lookup goes through getOrb first. getOrb writes an ORB it gets from the
 * helper back into the property map. A missing ORB or plugin is recorded by FFDC and raised as an
 * Error.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.orb.ORBConfigConstants;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.TransportService;

import java.util.Map;

public class GIOPChannelConfig implements ORBConfigConstants {
    private static final String CLASS = GIOPChannelConfig.class.getName();

    public static String CONNECTION = "Connection";

    protected static final int USE_JIT_MODE = 1;
    protected static final int DO_NOT_SET_MODE = 2;
    protected static final int USE_ALLOCATE_MODE = 3;

    /**
     * Stays JIT unless the property names a recognised mode; setGIOPBufferMode only ever assigns
     * JIT or allocate mode.
     */
    private int             giopBufferMode = USE_JIT_MODE;
    private Map<String, Object>             giopProperty;
    private ORB             orb;
    private GIOPChannelPlugin giopPlugin;
    private ServerGIOP      giopImpl;
    private TransportService transportService;

    GIOPChannelConfig(Map<?, ?> properties) {
        // Keep the property map and read configuration from it on demand
        this.giopProperty = (Map<String, Object>) properties;
        setGIOPBufferMode();
    }


    GIOPChannelPlugin getGIOPChannelPlugin() {
        if (giopPlugin == null) {
            this.giopPlugin = (GIOPChannelPlugin) getOrb().getPlugin(GIOPChannelPlugin.class.getName());
        }
        // Reached when the ORB has no plugin registered under this name; nothing is cached, so
        // each later call repeats the lookup and throws again.
        if (giopPlugin == null) {
            String msg = "GIOPChannelPlugin not set on registered ORB";
            Trc.ffdc(msg, CLASS, "getGIOPPlugin:91");
            throw new Error(msg);
        }

        return giopPlugin;
    }


    ORB getOrb() {
        if (orb == null) {
            orb = (ORB)giopProperty.get("ORB");
            Trc.info("ORB from giopProperty=", orb, CLASS, "getOrb:107");


            if (orb == null) {
                orb = GIOPChannelHelper.getOrb();
                // Stores the helper's ORB so later lookups from the map find it; this needs a map
                // that accepts put.
                giopProperty.put("ORB", orb);
                Trc.info("ORB from GIOChannelHelper=", orb, CLASS,
                         "getOrb:113");
            }

            if (orb == null) {
                String msg = "ORB property not set and" +
                        "ORB not available from GIOPChannelHelper";
                Trc.ffdc(msg, CLASS, "getOrb:118");
                throw new Error(msg);
            }
            // Set here so getConnectionTable can normally skip its own transport service lookup.
            transportService = orb.getTransportService();
        }
        return orb;
    }


    private void setGIOPBufferMode() {
        String mode = (String)giopProperty.get("SetInputBuffer");
        // A missing property keeps the default; any value other than the two names, such as "X",
        // is traced and also keeps it.
        if (mode == null) return;

        if (mode.equals("USE_JIT")) {
            giopBufferMode = USE_JIT_MODE;
            return;
        }
        if (mode.equals("USE_ALLOCATE")) {
            giopBufferMode = USE_ALLOCATE_MODE;
            return;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace (4112L, this, "setGIOPBufferMode:145", "SetInputBuffer = "+mode+" not recognized - default is used");
    }

    int getGIOPBufferMode() {
        return giopBufferMode;
    }


    public synchronized GIOPConnectionTable getConnectionTable() {
        if (transportService == null) {
            transportService = getOrb().getTransportService();
        }

        return transportService.getConnectionTable();
    }

    public ServerGIOP getGIOPImpl() {
        if (giopImpl == null)
            giopImpl = getOrb().getServerGIOP();
        return giopImpl;
    }
}
