package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The code sets of an ORB as carried in the TAG_CODE_SETS component of a profile
 * (CONV_FRAME::CodeSetComponentInfo: a CodeSetComponent for char data, then one for wchar data),
 * and the negotiation of the transmission code sets (CONV_FRAME::CodeSetContext) from two of them.
 * read and write handle the struct only; the caller handles the encapsulation around it.
 */
public abstract class CodeSetComponentInfo
{
    /** Component body: ForCharData then ForWcharData. */
    public abstract void read(InputStream in);

    /**
     * Same order as read (char, then wchar), with no encapsulation around it.
     */
    public abstract void write(OutputStream out);

    public abstract CodeSetComponent getForCharData();

    public abstract CodeSetComponent getForWCharData();

    /**
     * Client side: the transmission code sets to use with a server that advertises the given
     * component (null when its profile has none).
     */
    public abstract CodeSetContext negotiate(CodeSetComponentInfo server);

    /** Server side: true if a client may send data in the code sets of the context. */
    public abstract boolean validate(CodeSetContext context);

    /** CONV_FRAME::CodeSetComponent: a native code set and the code sets it can convert to. */
    public static class CodeSetComponent
    {
        private int nativeCodeSet;
        private int[] conversionCodeSets;

        public CodeSetComponent()
        {
            // Native code set 0 and no conversions, until read fills them in.
            this(0, new int[0]);
        }

        public CodeSetComponent(int nativeCodeSet, int[] conversionCodeSets)
        {
            this.nativeCodeSet = nativeCodeSet;
            // A null list becomes empty, so the loops and write never meet null. The array is
            // kept, not copied, and getConversionCodeSets returns this same array.
            this.conversionCodeSets = conversionCodeSets == null ? new int[0] : conversionCodeSets;
        }

        public int getNativeCodeSet()
        {
            return nativeCodeSet;
        }

        public int[] getConversionCodeSets()
        {
            return conversionCodeSets;
        }

        /** True if the code set is the native one or a conversion code set. */
        public boolean supports(int codeSet)
        {
            // The native code set is checked first, then the conversion list.
            return codeSet == nativeCodeSet || isConversionCodeSet(codeSet);
        }

        public boolean isConversionCodeSet(int codeSet)
        {
            // A linear scan; duplicate entries do no harm.
            for (int i = 0; i < conversionCodeSets.length; i++)
            {
                if (conversionCodeSets[i] == codeSet)
                    return true;
            }
            return false;
        }

        public void read(InputStream in)
        {
            nativeCodeSet = in.read_ulong();
            // read_ulong returns a Java int, so a count of 2^31 or more is negative and the
            // allocation below throws NegativeArraySizeException.
            int length = in.read_ulong();
            // Replaces the previous list; nothing of it is kept.
            conversionCodeSets = new int[length];
            in.read_ulong_array(conversionCodeSets, 0, length);
        }

        public void write(OutputStream out)
        {
            out.write_ulong(nativeCodeSet);
            // The count, then the elements: the sequence layout that read expects.
            out.write_ulong(conversionCodeSets.length);
            out.write_ulong_array(conversionCodeSets, 0, conversionCodeSets.length);
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof CodeSetComponent))
                return false;
            CodeSetComponent that = (CodeSetComponent) o;
            // Order counts: the lists [0x2, 0x3] and [0x3, 0x2] are not equal.
            return nativeCodeSet == that.nativeCodeSet
                    && java.util.Arrays.equals(conversionCodeSets, that.conversionCodeSets);
        }

        public int hashCode()
        {
            // Built from the same fields as equals, so equal components hash alike.
            return nativeCodeSet ^ java.util.Arrays.hashCode(conversionCodeSets);
        }

        public String toString()
        {
            // For native 0x1 and conversions 0x2 and 0x3, this gives "native=0x1 conversion=[0x2
            // 0x3]".
            StringBuffer sb = new StringBuffer("native=0x").append(Integer.toHexString(nativeCodeSet))
                    .append(" conversion=[");
            for (int i = 0; i < conversionCodeSets.length; i++)
                sb.append(i == 0 ? "0x" : " 0x").append(Integer.toHexString(conversionCodeSets[i]));
            return sb.append(']').toString();
        }
    }

    /** CONV_FRAME::CodeSetContext: the transmission code sets for char and wchar data. */
    public static class CodeSetContext
    {
        /**
         * Both fields stay 0 until set by the constructor or by read.
         */
        private int charData;
        private int wcharData;

        public CodeSetContext()
        {
        }

        public CodeSetContext(int charData, int wcharData)
        {
            this.charData = charData;
            this.wcharData = wcharData;
        }

        public int getCharCodeSet()
        {
            return charData;
        }

        public int getWCharCodeSet()
        {
            return wcharData;
        }

        /**
         * Char first, then wchar; this class has no write.
         */
        public void read(InputStream in)
        {
            charData = in.read_ulong();
            wcharData = in.read_ulong();
        }

        public boolean equals(Object o)
        {
            return o instanceof CodeSetContext && ((CodeSetContext) o).charData == charData
                    && ((CodeSetContext) o).wcharData == wcharData;
        }

        public int hashCode()
        {
            // For example, char 1 and wchar 2 give 1 * 31 + 2 = 33.
            return charData * 31 + wcharData;
        }

        public String toString()
        {
            // Hex without padding: char 0x1 and wchar 0x10 print as "char=0x1 wchar=0x10".
            return "char=0x" + Integer.toHexString(charData) + " wchar=0x" + Integer.toHexString(wcharData);
        }
    }
}
