package com.ibm.rmi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The code set component of this ORB or of a partner's profile, and code set negotiation as
 * CORBA (Code Set Conversion) gives it.
 */
public class CodeSetComponentInfo extends com.ibm.CORBA.iiop.CodeSetComponentInfo
{
    private static final String CLASS = CodeSetComponentInfo.class.getName();

    /**
     * Code set ids from the OSF code set registry, as CORBA uses them.
     */
    public static final int ISO_8859_1 = 0x00010001;
    public static final int UCS_2 = 0x00010100;
    public static final int UTF_16 = 0x00010109;
    public static final int UTF_8 = 0x05010001;

    /** Fallback code sets when neither side can convert to the other's. */
    private static final int CHAR_FALLBACK = UTF_8;
    /**
     * Both fallbacks are accepted by validate even when this ORB does not list them, because
     * negotiate may pick them.
     */
    private static final int WCHAR_FALLBACK = UTF_16;

    /** Used when a partner's profile carries no code set component. */
    private static final CodeSetContext NO_COMPONENT_CONTEXT = new CodeSetContext(ISO_8859_1, 0);

    /**
     * Both components are replaced as a whole by read().
     */
    private CodeSetComponent forCharData;
    private CodeSetComponent forWCharData;

    /** The ORB defaults, ISO 8859-1 and UCS-2; read() replaces them with a partner's component. */
    public CodeSetComponentInfo()
    {
        this(ISO_8859_1, UCS_2);
    }

    /** An ORB's component for its native code sets, with the conversions this ORB supports. */
    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet)
    {
        // The native set is left out of the conversions. For example, a native UTF-8 char set gets
        // {ISO_8859_1} as its conversions.
        forCharData = new CodeSetComponent(charCodeSet, others(charCodeSet, new int[] { UTF_8, ISO_8859_1 }));
        forWCharData = new CodeSetComponent(wcharCodeSet, others(wcharCodeSet, new int[] { UTF_16, UCS_2 }));
    }

    public CodeSetComponentInfo(CodeSetComponent forCharData, CodeSetComponent forWCharData)
    {
        this.forCharData = forCharData;
        this.forWCharData = forWCharData;
    }

    /**
     * Keeps the order of supported and drops every entry equal to nativeCodeSet. The first pass
     * counts, so the array is exactly sized.
     */
    private static int[] others(int nativeCodeSet, int[] supported)
    {
        int n = 0;
        for (int i = 0; i < supported.length; i++)
            if (supported[i] != nativeCodeSet)
                n++;
        int[] result = new int[n];
        n = 0;
        for (int i = 0; i < supported.length; i++)
            if (supported[i] != nativeCodeSet)
                result[n++] = supported[i];
        return result;
    }

    public CodeSetComponent getForCharData()
    {
        return forCharData;
    }

    public CodeSetComponent getForWCharData()
    {
        return forWCharData;
    }

    public void read(InputStream in)
    {
        forCharData = new CodeSetComponent();
        forCharData.read(in);
        forWCharData = new CodeSetComponent();
        forWCharData.read(in);
    }

    public void write(OutputStream out)
    {
        forCharData.write(out);
        forWCharData.write(out);
    }

    public CodeSetContext negotiate(com.ibm.CORBA.iiop.CodeSetComponentInfo server)
    {
        // A partner without a component allows only ISO 8859-1 char data and no wchar data.
        if (server == null)
            return NO_COMPONENT_CONTEXT;
        int charCodeSet = negotiate(forCharData, server.getForCharData(), CHAR_FALLBACK);
        int wcharCodeSet = negotiate(forWCharData, server.getForWCharData(), WCHAR_FALLBACK);
        if (ORBRas.isTrcLogging)
            Trc.info("negotiated char=0x" + Integer.toHexString(charCodeSet) + " wchar=0x"
                    + Integer.toHexString(wcharCodeSet), CLASS, "negotiate:115");
        return new CodeSetContext(charCodeSet, wcharCodeSet);
    }

    /**
     * Client native if the server takes it, else server native if the client converts to it, else a
     * conversion code set both share, else the fallback (UTF-8, UTF-16) every ORB must take. A
     * server with no code set for the kind (native 0, no conversions) takes no data of it.
     */
    private static int negotiate(CodeSetComponent client, CodeSetComponent server, int fallback)
    {
        int clientNative = client.getNativeCodeSet();
        int serverNative = server.getNativeCodeSet();
        // Checked first, so that the fallback is never picked for a server that declared no code
        // set of this kind.
        if (serverNative == 0 && server.getConversionCodeSets().length == 0)
            return 0;
        // Example: client native UTF-8, server native ISO 8859-1 with conversion UTF-8 gives
        // UTF-8.
        if (server.supports(clientNative))
            return clientNative;
        if (client.isConversionCodeSet(serverNative))
            return serverNative;
        int[] conversions = client.getConversionCodeSets();
        for (int i = 0; i < conversions.length; i++)
        {
            // The first match in the client's conversion order wins.
            if (server.isConversionCodeSet(conversions[i]))
                return conversions[i];
        }
        return fallback;
    }

    /**
     * A code set of the context is acceptable if this ORB has it as native or conversion code set
     * or it is the fallback; 0 (none negotiated) is acceptable for wchar data.
     */
    public boolean validate(CodeSetContext context)
    {
        int c = context.getCharCodeSet();
        int w = context.getWCharCodeSet();
        boolean charOk = forCharData.supports(c) || c == CHAR_FALLBACK;
        // 0 means no wchar code set was negotiated; it is accepted for wchar only, never for char.
        boolean wcharOk = w == 0 || forWCharData.supports(w) || w == WCHAR_FALLBACK;
        return charOk && wcharOk;
    }

    public boolean equals(Object o)
    {
        // Equal only when both components are equal; hashCode combines the same two components.
        return o instanceof CodeSetComponentInfo && forCharData.equals(((CodeSetComponentInfo) o).forCharData)
                && forWCharData.equals(((CodeSetComponentInfo) o).forWCharData);
    }

    public int hashCode()
    {
        return forCharData.hashCode() * 31 + forWCharData.hashCode();
    }

    public String toString()
    {
        return "CodeSetComponentInfo[char: " + forCharData + ", wchar: " + forWCharData + "]";
    }
}
