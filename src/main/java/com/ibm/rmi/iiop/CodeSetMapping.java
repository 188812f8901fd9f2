package com.ibm.rmi.iiop;

import java.nio.charset.Charset;

/**
 * Maps OSF code set registry ids to Java charsets and back.
 */
public final class CodeSetMapping
{
    public static final int ISO_8859_1 = 0x00010001;
    public static final int UCS_2 = 0x00010100;
    public static final int UTF_16 = 0x00010109;
    public static final int UTF_8 = 0x05010001;

    /** OSF code set id and the canonical Java charset name it maps to. */
    private static final Object[][] TABLE = {
        { Integer.valueOf(ISO_8859_1), "ISO-8859-1" },
        { Integer.valueOf(0x00010002), "ISO-8859-2" },
        { Integer.valueOf(0x00010003), "ISO-8859-3" },
        { Integer.valueOf(0x00010004), "ISO-8859-4" },
        { Integer.valueOf(0x00010005), "ISO-8859-5" },
        { Integer.valueOf(0x00010006), "ISO-8859-6" },
        { Integer.valueOf(0x00010007), "ISO-8859-7" },
        { Integer.valueOf(0x00010008), "ISO-8859-8" },
        { Integer.valueOf(0x00010009), "ISO-8859-9" },
        { Integer.valueOf(0x0001000f), "ISO-8859-15" },
        { Integer.valueOf(0x00010020), "US-ASCII" },
        { Integer.valueOf(UCS_2), "UTF-16BE" },
        { Integer.valueOf(UTF_16), "UTF-16" },
        { Integer.valueOf(UTF_8), "UTF-8" },
        { Integer.valueOf(0x00030010), "EUC-JP" },
        { Integer.valueOf(0x0004000a), "EUC-KR" },
        { Integer.valueOf(0x100204e4), "windows-1252" },
        { Integer.valueOf(0x10020025), "IBM037" },
    };

    private CodeSetMapping()
    {
    }

    /**
     * The code set for a Java encoding name or alias (e.g. "ISO8859_1", "UTF8", "UnicodeBig"), or 0
     * if it has none. "UCS2" names UCS-2, as for com.ibm.CORBA.ORBWCharDefault.
     */
    public static int mapFromJavaEncoding(String encoding)
    {
        // Null maps to 0, meaning no code set.
        if (encoding == null)
            return 0;
        String name = encoding.trim();
        // Checked before the charset lookup, because "UCS2" need not be a Java charset name.
        if (name.equalsIgnoreCase("UCS2") || name.equalsIgnoreCase("UCS-2"))
            return UCS_2;
        try
        {
            // The canonical name lets aliases such as "UTF8" match the table.
            // IllegalArgumentException covers both illegal and unsupported names.
            name = Charset.forName(name).name();
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
        // UTF-16LE goes to UCS-2, whose units follow the stream order, not a fixed big endian.
        if (name.equals("UTF-16LE"))
            return UCS_2;
        for (int i = 0; i < TABLE.length; i++)
        {
            // Linear search, ignoring case; the first matching row wins.
            if (((String) TABLE[i][1]).equalsIgnoreCase(name))
                return ((Integer) TABLE[i][0]).intValue();
        }
        return 0;
    }

    /** The Java charset name of a code set, or null if it has none. */
    public static String mapToJavaEncoding(int codeSet)
    {
        for (int i = 0; i < TABLE.length; i++)
        {
            if (((Integer) TABLE[i][0]).intValue() == codeSet)
                return (String) TABLE[i][1];
        }
        return null;
    }

    /** The Java charset of a code set, or null if it has none or the JVM lacks it. */
    static Charset getCharset(int codeSet)
    {
        String name = mapToJavaEncoding(codeSet);
        if (name == null)
            return null;
        try
        {
            // A table name may still be missing from the JVM; null then.
            return Charset.forName(name);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /** Code sets carried as 16-bit units. */
    static boolean isWide(int codeSet)
    {
        return codeSet == UCS_2 || codeSet == UTF_16;
    }

    /**
     * Byte order of the 16-bit units of a wide code set: before GIOP 1.2 they follow the byte order
     * of the stream; from 1.2 on UTF-16 is big endian unless a byte order mark says otherwise, and
     * UCS-2 still follows the stream.
     */
    static boolean needToSwap(int codeSet, boolean littleEndian, boolean preGIOP12)
    {
        // On a little-endian stream UCS-2 always swaps and UTF-16 swaps only before GIOP 1.2. A
        // big-endian stream never swaps.
        return littleEndian && (codeSet == UCS_2 || codeSet == UTF_16 && preGIOP12);
    }

    /** Largest number of octets one character takes in the code set. */
    static int maxBytesPerChar(int codeSet, Charset charset)
    {
        if (codeSet == UCS_2)
            return 2;
        // A supplementary character takes a surrogate pair, 4 octets in UTF-16. UCS-2 has no
        // pairs.
        if (codeSet == UTF_16)
            return 4;
        // The encoder gives a float, which is rounded up, so UTF-8's 3.0 gives 3.
        return (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
    }
}
