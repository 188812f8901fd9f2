package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;

/**
 * A corbaloc URL: <code>corbaloc:&lt;obj_addr&gt;[,&lt;obj_addr&gt;...][/&lt;key_string&gt;]</code>
 * with obj_addr <code>rir:</code> or <code>[iiop]:[major.minor@]host[:port]</code> (port 2809 and
 * version 1.0 by default). The key string may hold %xx escapes. rir: resolves through this ORB's
 * initial references ("NameService" when the key is empty); iiop addresses give a reference with
 * one IIOP profile to an address and the key. With several addresses they are tried in turn and the
 * reference goes through the first that answers (the last one's failure when none does).
 */
public class Corbaloc implements ObjectURL
{
    private static final String CLASS = Corbaloc.class.getName();

    /** Key used by rir: and corbaname: when the URL gives none. */
    public static final String DEFAULT_KEY = "NameService";

    private final String url;

    private boolean rir;

    private final ArrayList addresses = new ArrayList();

    private byte[] key;

    public Corbaloc(String s)
    {
        // Strips the scheme by length alone, so s must start with "corbaloc:".
        this(s, s.substring("corbaloc:".length()), false);
    }

    /**
     * Parses the part after the scheme. With defaultToNameService an empty key means
     * "NameService" (corbaname).
     */
    protected Corbaloc(String url, String body, boolean defaultToNameService)
    {
        this.url = url;
        int slash = body.indexOf('/');
        String addrList = (slash < 0) ? body : body.substring(0, slash);
        // Only the first '/' splits. For the body "iiop:h:1/a/b" the addresses are "iiop:h:1" and
        // the key is the bytes of "a/b".
        key = (slash < 0) ? new byte[0] : decode(body.substring(slash + 1));

        // The limit -1 keeps empty entries, as in "iiop:h,,". They match no branch below and are
        // skipped.
        String[] addrs = addrList.split(",", -1);
        for (int i = 0; i < addrs.length; i++)
        {
            String a = addrs[i];
            if (a.regionMatches(true, 0, "rir:", 0, 4))
            {
                // rir: takes no host and allows no other address, so "rir:x" and "rir:,iiop:h" are
                // both rejected.
                if (addrs.length > 1 || a.length() > 4)
                    throw new BAD_PARAM("rir: must be the only address: " + url,
                                        MinorCodes.INS_BAD_ADDRESS, CompletionStatus.COMPLETED_NO);
                rir = true;
            } else if (a.regionMatches(true, 0, "iiop:", 0, 5) || a.startsWith(":"))
            {
                // A bare ":" means iiop; the text after the protocol goes to IIOPAddrImpl.
                addresses.add(new IIOPAddrImpl(a.startsWith(":") ? a.substring(1) : a.substring(5)));
            } else if (ORBRas.isTrcLogging)
            {
                // Other protocols are skipped.
                Trc.info("unsupported corbaloc protocol: ", a, CLASS, "<init>:80");
            }
        }
        // Fails when every entry was empty or of an unsupported protocol.
        if (!rir && addresses.isEmpty())
            throw new BAD_PARAM("No usable address in " + url, MinorCodes.INS_BAD_ADDRESS,
                                CompletionStatus.COMPLETED_NO);
        // An iiop corbaloc keeps an empty key. Only rir: and corbaname fall back to "NameService".
        if (key.length == 0 && (rir || defaultToNameService))
            key = DEFAULT_KEY.getBytes();
    }

    /**
     * Decodes %xx escapes; other characters stand for their UTF-8 bytes.
     */
    protected static byte[] decode(String s)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '%')
            {
                // Both hex digits must be present. A trailing "%4" or "%zz" raises BAD_PARAM;
                // "%41" writes the single byte 0x41.
                int hi = (i + 2 < s.length()) ? Character.digit(s.charAt(i + 1), 16) : -1;
                int lo = (i + 2 < s.length()) ? Character.digit(s.charAt(i + 2), 16) : -1;
                if (hi < 0 || lo < 0)
                    throw new BAD_PARAM("Bad escape in " + s, MinorCodes.INS_BAD_SCHEME_SPECIFIC_PART,
                                        CompletionStatus.COMPLETED_NO);
                out.write((hi << 4) | lo);
                // Skips the two digits just consumed.
                i += 2;
            } else
            {
                byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    public boolean isIOR()
    {
        return false;
    }

    /**
     * Returns the object the URL names.
     */
    public org.omg.CORBA.Object resolve(ORB orb)
    {
        // rir: looks the key up as a UTF-8 string.
        String keyString = new String(key, java.nio.charset.StandardCharsets.UTF_8);
        if (rir)
        {
            try
            {
                return orb.resolve_initial_references(keyString);
            } catch (InvalidName e)
            {
                BAD_PARAM ex = new BAD_PARAM("No initial reference " + keyString + " for " + url,
                                             MinorCodes.INS_OTHER, CompletionStatus.COMPLETED_NO);
                ex.initCause(e);
                throw ex;
            }
        }
        SystemException failure = null;
        for (int i = 0; i < addresses.size(); i++)
        {
            IIOPAddrImpl addr = (IIOPAddrImpl) addresses.get(i);
            // An address with no host means localhost.
            String host = addr.getHost().length() == 0 ? "localhost" : addr.getHost();
            Profile profile = new Profile(orb, addr.getMajor(), addr.getMinor(), host, addr.getPort(),
                                          new ObjectKey(key));
            // The type id is empty, so the reference carries no repository id.
            IOR ior = new IOR(orb, "", profile);
            if (ORBRas.isTrcLogging)
                Trc.info(url, " -> ", ior, CLASS, "resolve:156");
            org.omg.CORBA.Object obj = new IorURL(ior, orb).resolve(orb);
            // A single address is returned without probing, so an unreachable host only shows up
            // at first use.
            if (addresses.size() == 1)
                return obj;
            try
            {
                // Forces contact with the address. A SystemException moves on to the next address.
                obj._non_existent();
                return obj;
            } catch (SystemException e)
            {
                if (ORBRas.isTrcLogging)
                    Trc.info(url, " address does not answer: ", e, CLASS, "resolve:173");
                failure = e;
            }
        }
        // Not null here: with two or more addresses, every pass through the loop either returned
        // or set failure. The last address's exception is thrown.
        throw failure;
    }

    public String toString()
    {
        return url;
    }
}
