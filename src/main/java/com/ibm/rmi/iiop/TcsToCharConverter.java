package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * Converts characters received in a transmission code set to Java chars. Byte-oriented code sets
 * (char data) are decoded from octets; wide code sets (wchar data) arrive as 16-bit units that the
 * stream assembles in the order needToSwap gives.
 */
public final class TcsToCharConverter
{
    /**
     * One cache per GIOP version group, because needToSwap depends on preGIOP12. The get and put
     * are not atomic together, so two threads may build equal converters and the last put wins.
     */
    private static final Hashtable converters = new Hashtable();
    private static final Hashtable preGIOP12Converters = new Hashtable();

    private final int codeSet;
    private final Charset charset;
    private final boolean byteOriented;
    private final int maxBytesPerChar;
    private final boolean preGIOP12;

    private TcsToCharConverter(int codeSet, Charset charset, boolean preGIOP12)
    {
        this.codeSet = codeSet;
        this.preGIOP12 = preGIOP12;
        this.charset = charset;
        this.byteOriented = !CodeSetMapping.isWide(codeSet);
        this.maxBytesPerChar = CodeSetMapping.maxBytesPerChar(codeSet, charset);
    }

    /** The converter for an OSF code set id; MARSHAL if the code set is not supported. */
    public static TcsToCharConverter getConverter(int codeSet)
    {
        return getConverter(codeSet, false);
    }

    /** The converter for data of GIOP 1.0/1.1 (preGIOP12) or of a later version. */
    public static TcsToCharConverter getConverter(int codeSet, boolean preGIOP12)
    {
        Hashtable converters = preGIOP12 ? preGIOP12Converters : TcsToCharConverter.converters;
        Integer key = Integer.valueOf(codeSet);
        TcsToCharConverter converter = (TcsToCharConverter) converters.get(key);
        if (converter == null)
        {
            Charset charset = CodeSetMapping.getCharset(codeSet);
            if (charset == null)
                throw new MARSHAL("No converter for code set 0x" + Integer.toHexString(codeSet),
                        MinorCodes.NO_CHAR_CONVERTER_1, CompletionStatus.COMPLETED_NO);
            converter = new TcsToCharConverter(codeSet, charset, preGIOP12);
            converters.put(key, converter);
        }
        return converter;
    }

    public boolean isByteOriented()
    {
        return byteOriented;
    }

    public int getMaxBytesPerChar()
    {
        return maxBytesPerChar;
    }

    /** True if the 16-bit units of this code set are low byte first in a stream of that order. */
    public boolean needToSwap(boolean littleEndian)
    {
        return CodeSetMapping.needToSwap(codeSet, littleEndian, preGIOP12);
    }

    /** Decodes octets of this code set. */
    public char[] convertFromByte(byte[] bytes)
    {
        if (codeSet == CodeSetMapping.ISO_8859_1)
        {
            char[] chars = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++)
                chars[i] = (char) (bytes[i] & 0xff);
            return chars;
        }
        try
        {
            // A new decoder is made on each call because CharsetDecoder keeps state and this
            // converter is shared. REPORT turns malformed or unmappable input into MARSHAL instead
            // of replacement chars.
            CharBuffer cb = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            char[] chars = new char[cb.remaining()];
            cb.get(chars);
            return chars;
        }
        catch (CharacterCodingException e)
        {
            MARSHAL m = new MARSHAL("Malformed data for code set 0x" + Integer.toHexString(codeSet),
                    MinorCodes.CHARACTER_MALFORMED_1, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    /**
     * Converts 16-bit units of a wide code set, assembled in the order needToSwap gives, to Java
     * chars. A leading UTF-16 byte order mark is dropped; a reversed one means the units were
     * assembled in the wrong order, and they are swapped back.
     */
    public char[] convertFromChar(char[] units, boolean littleEndian)
    {
        // Only UTF-16 data is checked for a byte order mark. A single unit is returned as it
        // stands, even if it is a mark.
        if (codeSet != CodeSetMapping.UTF_16 || units.length < 2)
            return units;
        boolean swap;
        if (units[0] == '\uFEFF')
            swap = false;
        else if (units[0] == '\uFFFE')
            swap = true;
        else
            return units;
        char[] chars = new char[units.length - 1];
        for (int i = 0; i < chars.length; i++)
        {
            char c = units[i + 1];
            chars[i] = swap ? (char) (((c & 0xff) << 8) | ((c >>> 8) & 0xff)) : c;
        }
        return chars;
    }

    public String toString()
    {
        return "TcsToCharConverter[0x" + Integer.toHexString(codeSet) + " " + charset.name() + "]";
    }
}
