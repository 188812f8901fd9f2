package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PartnerVersion;

/**
 * This interface defines methods to obtain information about the GIOP connection.
 */
public interface GIOPConnectionInfo extends PartnerVersion
{
    /**
     * Returns a single byte, so any stream format version reported for the connection fits in 0 to
     * 127 as a signed value.
     */
    byte getStreamFormatVersion();
    int getCharCodeSet();
    int getWCharCodeSet();
    IOR getCodeBaseRef();
    String getLocalHost();
    int getLocalPort();
}
