/*
 * Holds the connection values that GIOP encoding needs, all fixed at construction. The partner
 * version is unpacked from the codebase IOR's profile and chooses stream format 2 or 1. The char
 * and wchar code sets are the result of negotiating the ORB's code sets with the profile's, and
 * the local host and port come from the connection context. The shared unconnected instance gives
 * default values for work done without a connection.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.util.PartnerVersionUtil;

public class ConnectionInfoImpl implements GIOPConnectionInfo {
    /**
     * Default object for callers without a connection, built by the private constructor.
     */
    public static final GIOPConnectionInfo unconnected = new ConnectionInfoImpl();

    private final int          charCodeSet;
    private final int          wcharCodeSet;
    private final String       localHost;
    private final int          localPort;
    private final short        partnerMajor;
    private final short        partnerMinor;
    private final short        partnerExtended;
    private       byte         streamFormatVersion;
    private IOR            codeBaseRef;

    public ConnectionInfoImpl(IOR codeBaseRef, ORB orb, GIOPConnectionContext context) {
        this.codeBaseRef = codeBaseRef;

        Profile profile = codeBaseRef.getProfile();

        int partnerVersion = profile.getPartnerVersion();

        partnerMajor = PartnerVersionUtil.unpackMajor(partnerVersion);
        partnerMinor = PartnerVersionUtil.unpackMinor(partnerVersion);
        partnerExtended = profile.getPartnerExtended();

        // PartnerVersionUtil decides, from the partner's major and minor version, whether format 2
        // is used; every other partner gets format 1.
        if(PartnerVersionUtil.useStreamFormat2(partnerMajor, partnerMinor)) {
            streamFormatVersion = 2;
        }
        else {
            streamFormatVersion = 1;
        }

        CodeSetComponentInfo codeSetComponentInfo = profile.getCodeSetComponentInfo();
        // The profile's code sets are negotiated against the ORB's own, and the agreed pair is
        // kept for this connection.
        CodeSetComponentInfo.CodeSetContext negotiated = orb.getCodeSetComponentInfo().negotiate(codeSetComponentInfo);

        charCodeSet = negotiated.getCharCodeSet();
        wcharCodeSet = negotiated.getWCharCodeSet();

        localHost = context.getLocalHost();
        localPort = context.getLocalPort();
    }

    /**
     * Defaults for the unconnected instance: no partner version, stream format 1, ISO 8859-1
     * chars, wchar code set 0 and local port -1.
     */
    private ConnectionInfoImpl() {
        codeBaseRef = null;

        partnerMajor = 0;
        partnerMinor = 0;
        partnerExtended = 0;

        streamFormatVersion = 1;

        charCodeSet = CodeSetMapping.ISO_8859_1;
        wcharCodeSet = 0;// Assume no wide chars
        localHost = "127.0.0.1";// Assume IPv4
        localPort = -1;// No real port
    }// constructor

    public int getCharCodeSet() {
        return charCodeSet;
    }// getCharCodeSet

    public int getWCharCodeSet() {
        return wcharCodeSet;
    }// getWCharCodeSet

    public String getLocalHost() {
        return localHost;
    }// getLocalHost

    public int getLocalPort() {
        return localPort;
    }// getLocalPort

    public short getPartnerMajor() {
        return partnerMajor;
    }// getPartnerMajor

    public short getPartnerMinor() {
        return partnerMinor;
    }// getPartnerMinor

    public short getPartnerExtended() {
        return partnerExtended;
    }// getPartnerExtended

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }// getStreamFormatVersion

    public IOR getCodeBaseRef() {
        return codeBaseRef;
    }// getCodeBaseRef

}// ConnectionInfoImpl
