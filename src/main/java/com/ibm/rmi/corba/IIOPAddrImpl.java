/*
 * Parses an address string once, in the constructor, into host, port and GIOP version fields that
 * the getters return unchanged. The constructor strips an optional case-insensitive "iiop:" scheme
 * and a leading "//". It then removes an optional "major.minor@" prefix and splits the host from
 * the port, either after a bracketed IPv6 literal or at the last colon. Every malformed part
 * raises BAD_PARAM with INS_BAD_ADDRESS and COMPLETED_NO.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * An IIOP address in corbaloc form: <code>[iiop:][//][major.minor@]host[:port]</code>, where host
 * may be an IPv6 literal in brackets. Also reads ORBListenEndpoints values ("host:port").
 * An absent host gives "", an absent port the default 2809, an absent version 1.0.
 */
public class IIOPAddrImpl
{
    public static final int DEFAULT_PORT = 2809;

    private String host = "";
    private int port = DEFAULT_PORT;
    private boolean defaultPort = true;
    private byte major = 1;
    private byte minor = 0;

    public IIOPAddrImpl(String addr)
    {
        // A null addr throws NullPointerException here, not BAD_PARAM.
        String s = addr.trim();
        if (s.regionMatches(true, 0, "iiop:", 0, 5))
            s = s.substring(5);
        if (s.startsWith("//"))
            s = s.substring(2);

        int at = s.indexOf('@');
        if (at >= 0)
        {
            String ver = s.substring(0, at);
            int dot = ver.indexOf('.');
            try
            {
                // A version without a dot, such as "1@host", goes to the same BAD_PARAM as an
                // unparsable number. Byte.parseByte also rejects parts above 127. "1.2@host" gives
                // major 1 and minor 2.
                if (dot < 0)
                    throw new NumberFormatException(ver);
                major = Byte.parseByte(ver.substring(0, dot));
                minor = Byte.parseByte(ver.substring(dot + 1));
            } catch (NumberFormatException e)
            {
                throw new BAD_PARAM("Bad IIOP version in address " + addr, MinorCodes.INS_BAD_ADDRESS,
                                    CompletionStatus.COMPLETED_NO);
            }
            s = s.substring(at + 1);
        }

        String portStr = null;
        if (s.startsWith("["))
        {
            int close = s.indexOf(']');
            if (close < 0)
                throw new BAD_PARAM("Bad IPv6 address " + addr, MinorCodes.INS_BAD_ADDRESS,
                                    CompletionStatus.COMPLETED_NO);
            // For "[::1]:2810" the host is "::1" and portStr is "2810". Text after the bracket
            // that does not start with a colon is rejected.
            host = s.substring(1, close);
            String rest = s.substring(close + 1);
            if (rest.startsWith(":"))
                portStr = rest.substring(1);
            else if (rest.length() > 0)
                throw new BAD_PARAM("Bad address " + addr, MinorCodes.INS_BAD_ADDRESS,
                                    CompletionStatus.COMPLETED_NO);
        } else
        {
            // The split uses the last colon, so "a:b:9" gives host "a:b" and port 9. An address
            // with no colon is all host.
            int colon = s.lastIndexOf(':');
            if (colon >= 0)
            {
                host = s.substring(0, colon);
                portStr = s.substring(colon + 1);
            } else
            {
                host = s;
            }
        }

        // An empty port, as in "host:", keeps the default 2809, and defaultPort stays true.
        if (portStr != null && portStr.length() > 0)
        {
            try
            {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e)
            {
                // Unparsable text becomes -1, so the range check below reports it with the same
                // exception as an out-of-range number such as 70000.
                port = -1;
            }
            if (port < 0 || port > 0xFFFF)
                throw new BAD_PARAM("Bad port in address " + addr, MinorCodes.INS_BAD_ADDRESS,
                                    CompletionStatus.COMPLETED_NO);
            defaultPort = false;
        }
    }

    /** The host, "" when the address names none. */
    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /** True when the address gives no port. */
    public boolean usingDefaultPort()
    {
        return defaultPort;
    }

    public byte getMajor()
    {
        return major;
    }

    public byte getMinor()
    {
        return minor;
    }

    public String toString()
    {
        return "iiop:" + major + "." + minor + "@" + host + ":" + port;
    }
}
