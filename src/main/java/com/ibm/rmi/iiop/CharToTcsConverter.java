package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

/**
 * Converts Java chars to a transmission code set: octets for byte-oriented code sets (char data),
 * 16-bit units for wide code sets (wchar data), which the stream writes in the order needToSwap
 * gives. It agrees with TcsToCharConverter on that order.
 */
public final class CharToTcsConverter
{
    /**
     * Converters are cached per code set id, split by GIOP version because needToSwap differs for
     * UTF-16. Two threads may both build one for the same code set; the later put replaces the
     * earlier, and both behave alike.
     */
    private static final Hashtable converters = new Hashtable();
    private static final Hashtable preGIOP12Converters = new Hashtable();

    private final int codeSet;
    private final Charset charset;
    private final boolean byteOriented;
    private final boolean preGIOP12;

    private CharToTcsConverter(int codeSet, Charset charset, boolean preGIOP12)
    {
        this.codeSet = codeSet;
        this.preGIOP12 = preGIOP12;
        this.charset = charset;
        // False only for UCS-2 and UTF-16.
        this.byteOriented = !CodeSetMapping.isWide(codeSet);
    }

    /** The converter for an OSF code set id; MARSHAL if the code set is not supported. */
    public static CharToTcsConverter getConverter(int codeSet)
    {
        return getConverter(codeSet, false);
    }

    /** The converter for data of GIOP 1.0/1.1 (preGIOP12) or of a later version. */
    public static CharToTcsConverter getConverter(int codeSet, boolean preGIOP12)
    {
        Hashtable converters = preGIOP12 ? preGIOP12Converters : CharToTcsConverter.converters;
        Integer key = Integer.valueOf(codeSet);
        CharToTcsConverter converter = (CharToTcsConverter) converters.get(key);
        if (converter == null)
        {
            Charset charset = CodeSetMapping.getCharset(codeSet);
            // A decode-only charset is rejected here, so convertToByte never meets one.
            if (charset == null || !charset.canEncode())
                throw new MARSHAL("No converter for code set 0x" + Integer.toHexString(codeSet),
                        MinorCodes.NO_CHAR_CONVERTER_2, CompletionStatus.COMPLETED_NO);
            converter = new CharToTcsConverter(codeSet, charset, preGIOP12);
            converters.put(key, converter);
        }
        return converter;
    }

    public boolean isByteOriented()
    {
        return byteOriented;
    }

    /** True if the 16-bit units of this code set go low byte first in a stream of that order. */
    public boolean needToSwap(boolean littleEndian)
    {
        return CodeSetMapping.needToSwap(codeSet, littleEndian, preGIOP12);
    }

    /** Encodes chars in this code set; DATA_CONVERSION for a char the code set lacks. */
    public byte[] convertToByte(char[] chars)
    {
        // For ISO-8859-1 each char below 0x100 is its own byte ('é', 0xE9, becomes 0xE9). Anything
        // above is DATA_CONVERSION, never a replacement character.
        if (codeSet == CodeSetMapping.ISO_8859_1)
        {
            byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++)
            {
                if (chars[i] > 0xff)
                    throw notMapped(null);
                bytes[i] = (byte) chars[i];
            }
            return bytes;
        }
        try
        {
            // REPORT instead of the default REPLACE, so an unmappable char or an unpaired
            // surrogate fails instead of being silently substituted.
            ByteBuffer bb = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(chars));
            // Only the encoded bytes are copied out, not the whole buffer.
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            return bytes;
        }
        catch (CharacterCodingException e)
        {
            throw notMapped(e);
        }
    }

    /**
     * The 16-bit units of a wide code set for the chars: Java chars are UTF-16 units already, and
     * UCS-2 carries each char as one unit. No byte order mark is written.
     */
    public char[] convertToChar(char[] chars, boolean littleEndian)
    {
        // The same array comes back; byte order is left to the stream, which asks needToSwap.
        return chars;
    }

    private DATA_CONVERSION notMapped(Exception cause)
    {
        DATA_CONVERSION dc = new DATA_CONVERSION("Character doesn't map to code set 0x"
                + Integer.toHexString(codeSet), MinorCodes.CHARACTER_NOT_MAPPED, CompletionStatus.COMPLETED_NO);
        // Failures on the ISO-8859-1 path carry no cause.
        if (cause != null)
            dc.initCause(cause);
        return dc;
    }

    public String toString()
    {
        return "CharToTcsConverter[0x" + Integer.toHexString(codeSet) + " " + charset.name() + "]";
    }
}
