package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.portable.Delegate;

/**
 * A stringified IOR ("IOR:" followed by the hex of a CDR encapsulation of the IOR), or an IOR
 * object, turned into an object reference.
 */
public class IorURL implements ObjectURL
{
    /** The encapsulated IOR (endian octet first); null when made from an IOR object. */
    private byte[] data;

    private IOR ior;

    /**
     * Parses an "IOR:" string.
     */
    public IorURL(String s)
    {
        // Skips the four characters of "IOR:"; Character.digit accepts hex digits in either case.
        String hex = s.substring(4).trim();
        // Each byte needs two digits, so empty or odd-length text is refused before decoding.
        if (hex.length() == 0 || (hex.length() & 1) != 0)
            throw new DATA_CONVERSION("Bad stringified IOR length " + hex.length(),
                                      MinorCodes.BAD_STRINGIFIED_IOR_LEN, CompletionStatus.COMPLETED_NO);
        data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new DATA_CONVERSION("Bad hex digit in stringified IOR at " + (4 + 2 * i),
                                          MinorCodes.BAD_HEX_DIGIT, CompletionStatus.COMPLETED_NO);
            // For example the digits "a5" give the byte 0xA5.
            data[i] = (byte) ((hi << 4) | lo);
        }
    }

    public IorURL(IOR ior, ORB orb)
    {
        this.ior = ior;
    }

    public boolean isIOR()
    {
        return true;
    }

    /**
     * Returns the object reference: a local object when the IOR names one of this ORB's objects,
     * else a stub (of the type id's stub class when one is found) with a client delegate, null for
     * the null IOR.
     */
    public org.omg.CORBA.Object resolve(ORB orb)
    {
        byte[] bytes = data;
        if (bytes == null)
        {
            if (ior.is_nil())
                return null;
            // An IOR that already has a client delegate is wrapped in a stub directly, without the
            // round trip below.
            if (ior instanceof com.ibm.rmi.IOR && ((com.ibm.rmi.IOR) ior).getDelegate() instanceof Delegate)
                return new com.ibm.org.omg.CORBA._ObjectStub((Delegate) ((com.ibm.rmi.IOR) ior).getDelegate());
            CDROutputStream out = new CDROutputStream(orb);
            // The endian octet goes first, giving the same layout as parsed data, so consumeEndian
            // below reads it for both.
            out.putEndian();
            ior.write(out);
            bytes = out.toByteArray();
        }
        CDRInputStream in = new CDRInputStream(orb, bytes, bytes.length);
        in.consumeEndian();
        return in.read_Object();
    }

    public String toString()
    {
        return (ior != null) ? ior.stringify() : "IOR:(" + data.length + " bytes)";
    }
}
