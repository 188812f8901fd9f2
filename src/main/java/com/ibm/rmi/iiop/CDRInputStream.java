package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.CacheTable;
import com.ibm.rmi.util.ClassInfo;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DynamicImplementation;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.Principal;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.PortableServer.Servant;
import org.omg.stub.java.rmi._Remote_Stub;

public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements DataInputStream, ValueInputStream, PartnerVersion
{
    private static final String CLASS = CDRInputStream.class.getName();

    /**
     * Name of the static read method looked up on a Helper class.
     */
    private static final String kReadMethod = "read";

    /**
     * Returned for zero-length strings. It is shared, so it must not be written to.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = {};

    /**
     * Upper bound for chunk lengths; blockLength holds this value when no chunk is being read.
     */
    private static final int maxBlockLength = 0x7fffff00;

    /**
     * Chosen once at construction from the ORB and never changed.
     */
    public final Interop interop;

    /**
     * True if the data in this stream is little endian.
     */

    protected boolean littleEndian;

    /**
     * The current read index into buf. Reads past size cause alignAndCheck to fetch more data or fail.
     */
    protected int index;

    /**
     * The end of the data in buf, which may lie before the end of the array.
     */
    protected int size;

    /**
     * Used to add to the actual index that gets returned in get_offset.
     */
    protected int offset;

    /**
     * The data to read.
     */
    protected byte buf[];

    /**
     * The ORB for this inputstream. Needed by some read_ types.
     */
    protected org.omg.CORBA.ORB orb;

    /**
     * The character code set to use for char, or -1 if it hasn't been set yet.
     */
    protected int tcsChar = -1;

    /**
     * The character code set to use for wchar, or -1 if it hasn't been set yet.
     */
    protected int tcsWChar = -1;

    /**
     * The char code set converter for char, or null if tcsChar has not been determined yet.
     */
    protected TcsToCharConverter tcsCConverter = null;

    /**
     * The char code set converter for wchar, or null if tcsWChar has not been determined yet.
     */
    protected TcsToCharConverter tcsWConverter = null;

    /**
     * Marker object for indication that no value was created on a read.
     *
     */
    public static final Serializable PENDING_READ = new PendingReadMarker();
    /**
     * A private class, so no value read from the stream can be this marker. Callers compare
     * against PENDING_READ by identity.
     */
    private static final class PendingReadMarker implements Serializable {};

    /**
     * Values already read, keyed by their stream offset, for resolving value indirections.
     */
    private Hashtable valueCache = null;

    /**
     * Stub class information cached per expected interface.
     */
    private static Hashtable interfaceToStubCache = new Hashtable();

    /**
     * Type ids whose stub class could not be loaded, shared by all streams.
     */
    private static Set missStubCache = Collections.synchronizedSet(new HashSet());

    /**
     * Cache recently used TypeCodes by their offset for handling indirection to an earlier typecode. This
     * hashtable is addressed by Integer objects representing the index of the start of a TypeCode, and
     * contains TypeCodes.
     */
    private Hashtable typeMap = null;

    /**
     * Cache used for repid indirection. When reading strings, if we encounter indirection, we look up
     * the string we are indirecting to in this cache. It is represented by a cache table containing the
     * actual strings read.
     */
    private CacheTable repositoryIdCache = null;

    /**
     * Cache used for codebase indirection. When reading strings, if we encounter indirection, we look up
     * the string we are indirecting to in this cache. It is represented by a cache table containing the
     * actual strings read.
     */
    private CacheTable codebaseCache = null;

    /**
     * IOR of the sending context's codebase, if known.
     */
    private IOR codeBaseServerIOR = null;

    private FVDCodeBaseDelegate cbDelegate = null;

    /**
     * The absolute index at which the current value chunk ends, or maxBlockLength when not in a chunk.
     */
    protected long blockLength = maxBlockLength;

    /**
     * The value of the end tag expected for the current nesting level. It is decremented when a
     * nested value is entered and incremented when its end tag is read.
     */
    private int end_flag = 0;

    /**
     * Current value of a valuetype indirection. Allows recursive unmarshalling to happen.
     */
    private int valueIndirection = 0;

    /**
     * Current value of a string indirection. Allows recursive unmarshalling to happen.
     */
    private int stringIndirection = 0;

    /**
     * Boolean indicating whether we are currently in the middle of reading a series of chunks.
     */
    private boolean isChunked = false;

    /**
     * Boolean indicating whether we were previously in the middle of reading a series of chunks. This is
     * used for recursive read_value processing.
     */
    private boolean prevIsChunked = false;

    /**
     * Boolean indicating whether we are currently in the middle of a custom marshaled value that is NOT
     * nested inside another custom marshaled value.
     */
    private boolean customStreamEnd = false;

    /**
     * The current chunkflag level of a nested custom marshaled value
     */
    private int customStreamLevel = 0;
    /**
     * Stack used for tracking nested start_value calls and the corresponding end_values.
     */
    private java.util.Stack customStreamStack = null;

    /**
     * -1 means not yet decided, 1 means the old SUID format and 0 means the current one.
     */
    private int oldSUID = -1;

    /**
     * ValueHandler used for recursive unmarshalling purposes. May be lazily initialized.
     */
    private ValueHandlerImpl valueHandler = null;

    protected boolean fragmentable = false;

    /**
     * Set directly or taken lazily from an IIOPInputStream by getConnection.
     */
    private Connection connection = null;

    public static final byte CON_TYPE_UNSPECIFIED = 0;
    public static final byte CON_TYPE_CLIENT = 1;
    public static final byte CON_TYPE_SERVER = 2;

    /**
     * Chooses the minor code used when wide character data is refused.
     */
    private byte connectionType = CON_TYPE_UNSPECIFIED;

    /**
     * GIOP 1.2 until setGIOPVersion is called.
     */
    private byte GIOPMajor = 1;

    private byte GIOPMinor = 2;

    /**
     * True for GIOP 1.0 and 1.1, which use the older wchar and wstring encoding and no
     * fragmentation.
     */
    private boolean preGIOP12_CDR = false;

    /**
     * -1 means not yet known; the getters fill these in from the connection.
     */
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    /**
     * 0 means not yet known.
     */
    private byte streamFormatVersion = 0;

    /**
     * Run-time codebase used when no codebase IOR is available; kept for further use.
     */

    private CodeBase runTimeCodeBase = null;

    /**
     * Repository id of the last value header read, kept for the value handler.
     */
    private String repositoryIDString = null;

    /**
     * Class of the last value header read. It is null when the class could not be loaded.
     */
    private Class valueClass = null;

    private ClassLoader streamClassLoader = null;

    /**
     * Kept so it can become the cause of a NO_IMPLEMENT from the value handler. It is cleared
     * after a successful read.
     */
    private ClassNotFoundException classNotFound = null;

    public CDRInputStream()
    {
        interop = Interop.NO_IBM_ORB;
    }

    public CDRInputStream(final org.omg.CORBA.ORB o, final byte[] dbuf, final int dsize)
    {
        this(o, dbuf, dsize, false);
    }

    public CDRInputStream(final org.omg.CORBA.ORB o, final byte[] dbuf, final int dsize, Connection conn)
    {
        this(o, dbuf, dsize, false);
        connection = conn;
    }

    /**
     * Constructor used when creating an InputStream from a buffer that is known in advance.
     */

    public CDRInputStream(final org.omg.CORBA.ORB o, final byte[] dbuf, final int dsize,
            final boolean littleEndian)
    {
        orb = o;
        this.littleEndian = littleEndian;
        size = dsize;
        buf = dbuf;
        offset = 0;
        if (o instanceof com.ibm.rmi.ORB)
            interop = ((com.ibm.rmi.ORB) o).getInterop(this);
        else
            interop = Interop.NO_IBM_ORB;
    }

    /**
     * Constructor used when creating an InputStream from a buffer that is known in advance.
     */
    public CDRInputStream(final org.omg.CORBA.ORB o, final byte[] dbuf, final int dsize, final int tcsc, final int tcsw)
    {
        // Hand off to the constructor which does the bulk of the
        // work.
        this(o, dbuf, dsize, false, tcsc, tcsw);
    }

    /**
     * Constructor used when creating an InputStream from a buffer that is known in advance.
     */

    public CDRInputStream(final org.omg.CORBA.ORB o, final byte[] dbuf, final int dsize,
            final boolean littleEndian, final int tcsc, final int tcsw)
    {

        // Hand off to the constructor which does the bulk of the
        // work.

        this(o, dbuf, dsize, littleEndian);
        setCodeSets(tcsc, tcsw);
    }

    /**
     * Returns a copy of this stream.
     */
    public com.ibm.CORBA.iiop.CDRInputStream dup()
    {
        return new CDRInputStream(this);
    }

    /**
     * Public constructor to make a duplicate from an existing CDRInputStream. The buffer and the read
     * position are shared with the given stream.
     *
     * @param in
     *            The input stream to duplicate.
     *
     */
    public CDRInputStream(final CDRInputStream in)
    {
        // Destination stream.
        littleEndian = in.littleEndian;
        // The index is copied, so the duplicate starts at the same place but then advances on its
        // own. The buffer array itself is shared.
        index = in.index;
        size = in.size;
        buf = in.buf;
        orb = in.orb;
        connection = in.connection;
        offset = in.offset;
        start = in.start;
        setGIOPVersion(in.GIOPMajor, in.GIOPMinor, in.fragmentable);

        // Converters are not copied, and setCodeSets leaves them to be created lazily. Value,
        // TypeCode, repository id and codebase caches start empty in the duplicate.
        setCodeSets(in.tcsChar, in.tcsWChar);

        interop = in.interop;
    }

    /**
     * Index in buf where this stream's data begins; alignment and get_offset count from it.
     */
    protected int start = 0;

    /**
     * Creates an encapsulation stream of the given size from the current position of the parent stream.
     */
    public CDRInputStream(CDRInputStream parent, int size)
    {
        // The initial size is an absolute index in the shared buffer: the parent's index plus
        // size.
        this(parent.getORB(), parent.buf, parent.mark() + size);
        // When the whole encapsulation lies in the parent's buffer it is read in place, and the
        // parent skips over it. Otherwise, for example across fragments, the bytes are copied into
        // a new array.
        if (parent.index + size <= parent.size)
        {
            this.start = parent.index;
            this.index = this.start;
            // offset keeps get_offset on the parent's numbering, so positions recorded here match
            // positions in the parent.
            this.offset = parent.get_offset();
            // setOffset sets the parent's read index, not its offset field.
            parent.setOffset(parent.mark() + size);
        }
        else
        {
            this.littleEndian = parent.littleEndian;
            this.buf = new byte[size];
            parent.read_octet_array(buf, 0, size);
            this.start = 0;
            this.index = 0;
            this.size = size;
            // After the copy the parent's offset is past the data, so subtracting size gives the
            // offset of its first byte.
            this.offset = parent.get_offset() - size;
        }
        // The TypeCode map is shared in both directions. Indirections here can reach types read in
        // the parent, and types read here become visible to the parent.
        this.typeMap = parent.getTypeMap();
        setGIOPVersion(parent.GIOPMajor, parent.GIOPMinor, parent.fragmentable);
    }

    public void setGIOPVersions(byte major, byte minor,
                                short partnerMajor,
                                short partnerMinor,
                                short partnerExtended)
    {
        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;

        setGIOPVersion(major, minor, false);
    }

    public void setGIOPVersion(byte major, byte minor)
    {
        setGIOPVersion(major, minor, false);
    }

    /**
     * Set the GIOP version for this connection. This influences the way chunking is handled.
     *
     * @param major
     *            The major version.
     * @param minor
     *            The minor version.
     * @param fragmentable
     *            Indicates if GIOP fragmentation is supported or not.
     *
     */
    public void setGIOPVersion(byte major, byte minor, boolean fragmentable)
    {
        this.GIOPMajor = major;
        this.GIOPMinor = minor;

        // GIOP 1.0 and 1.1 are never fragmentable here and use the older wchar and wstring
        // encoding.
        if (major == 1 && minor <= 1)
        {
            preGIOP12_CDR = true;
            this.fragmentable = false;
        }
        else
        {
            preGIOP12_CDR = false;
            this.fragmentable = fragmentable;
        }
    }

    /**
     * Allows the ORB to inform this stream what type of connection it came in through so it can decide
     * what message to raise if it encounters a wchar type. Values of connectionType are the CON_TYPE_
     * constants of this class.
     */
    public void setConnectionType(byte type)
    {
        connectionType = type;
    }

    /**
     * Raise an appropriate wchar runtime marshal for this connect type.
     *
     * @param msg
     *            The messages to set in the exception.
     */
    private void raiseWCharMarshal(String msg)
    {
        switch (connectionType)
        {
            case CON_TYPE_UNSPECIFIED:
                throw new MARSHAL(msg,
                        MinorCodes.INVALID_WCHAR_DATA_RECEIVED,
                        CompletionStatus.COMPLETED_NO);
            case CON_TYPE_CLIENT:
                throw new MARSHAL(msg,
                        MinorCodes.INVALID_DATA_FROM_SERVER,
                        CompletionStatus.COMPLETED_NO);
            case CON_TYPE_SERVER:
                throw new MARSHAL(msg,
                        MinorCodes.INVALID_DATA_FROM_CLIENT,
                        CompletionStatus.COMPLETED_NO);
            default:
                // An unknown connection type is traced, and nothing is thrown.
                ORBRas.orbTrcLogger.trace(4104L, this,
                        "raiseWCharMarshal:462",
                        "Invalid connectionType encountered: "
                                +
                                Integer.toString(connectionType));
        }

    }

    /**
     * @see CDRInputStream#getGIOPMajor()
     */

    public byte getGIOPMajor()
    {
        return GIOPMajor;
    }

    /**
     * @see CDRInputStream#getGIOPMinor()
     */

    public byte getGIOPMinor()
    {
        return GIOPMinor;
    }

    /**
     * @see com.ibm.rmi.iiop.CDRInputStream#getPartnerMajor()
     */
    public short getPartnerMajor()
    {
        // -1 means not yet known. The value from the connection, or 0 without one, is cached, so
        // it is looked up only once.
        if (this.partnerMajor == -1)
        {
            Connection connection = getConnection();
            if (connection != null)
                this.partnerMajor = connection.getPartnerMajor();
            else
                this.partnerMajor = 0;
        }
        return this.partnerMajor;
    }

    /**
     * @see com.ibm.rmi.iiop.CDRInputStream#getPartnerMinor()
     */
    public short getPartnerMinor()
    {
        if (this.partnerMinor == -1)
        {
            Connection connection = getConnection();
            if (connection != null)
                this.partnerMinor = connection.getPartnerMinor();
            else
                this.partnerMinor = 0;
        }
        return this.partnerMinor;
    }

    /**
     * @see com.ibm.rmi.iiop.CDRInputStream#getPartnerExtended()
     */
    public short getPartnerExtended()
    {
        if (this.partnerExtended == -1)
        {
            Connection connection = getConnection();
            if (connection != null)
                this.partnerExtended = connection.getPartnerExtended();
            else
                this.partnerExtended = 0;
        }
        return this.partnerExtended;
    }

    /**
     * @see com.ibm.rmi.iiop.CDRInputStream#getStreamFormatVersion()
     */
    public byte getStreamFormatVersion()
    {
        // 0 is not cached as a result, so the connection is asked again on every call while it
        // reports 0.
        if (streamFormatVersion == 0)
        {
            Connection connection = getConnection();
            if (connection != null)
                streamFormatVersion = connection.getStreamFormatVersion();
        }
        return streamFormatVersion;
    }

    /**
     * Supply a codebase ref for possible class loading.
     */

    public void setCodeBaseRef(IOR codeBaseRef)
    {
        codeBaseServerIOR = codeBaseRef;
    }

    /**
     * Set the char and wchar code sets of this stream and drop the cached converters.
     */

    public void setCodeSets(int tcsc, int tcsw)
    {
        tcsChar = tcsc;
        tcsWChar = tcsw;
        // The converters are dropped so the next read builds them for the new code sets.
        tcsCConverter = null;
        tcsWConverter = null;
    }

    public void setClassLoader(ClassLoader classLoader)
    {
        this.streamClassLoader = classLoader;
    }

    public ClassLoader getClassLoader()
    {
        return streamClassLoader;
    }

    /**
     * @see com.ibm.rmi.iiop.CDRInputStream#getCharCodeSet()
     */
    public int getCharCodeSet()
    {
        return tcsChar;
    }

    /**
     * @see com.ibm.rmi.iiop.CDRInputStream#getWCharCodeSet()
     */
    public int getWCharCodeSet()
    {
        return tcsWChar;
    }

    public org.omg.CORBA.ORB getORB()
    {
        return orb;
    }

    /**
     * Internal routine for sub-classes to get an IOR instance out.
     */
    protected com.ibm.rmi.IOR getIOR()
    {
        return new com.ibm.rmi.IOR((com.ibm.rmi.ORB) orb);
    }

    /**
     * Remember a typecode read at the given position for later indirections.
     */
    public void addTypeAtPosition(TypeCodeImpl type, int pos)
    {
        if (typeMap == null)
            typeMap = new Hashtable(16);
        // Keyed by the stream position where the TypeCode starts. A later type at the same
        // position replaces the earlier one.
        typeMap.put(new Integer(pos), type);
    }

    /**
     * Support for moving back to a typecode and unmarshalling it ("Indirected typecodes in unions and
     * typedefs").
     */
    public TypeCodeImpl getTypeAtPosition(int pos)
    {
        if (typeMap == null)
            return null;
        return (TypeCodeImpl) typeMap.get(new Integer(pos));
    }

    /**
     * Get the type map from this stream. Returns a new hashtable if this CDRInputStream is not type
     * mapped.
     */
    private Hashtable getTypeMap()
    {
        if (typeMap == null)
            typeMap = new Hashtable(16);
        return typeMap;
    }

    /**
     * Internal: called when doing the initial buffer allocate. Used to detect optimization options; i.e.
     * a CDRInput/OutputStream pair using the same buffer.
     *
     * @return true if this stream was originally created from the given output stream
     */
    public boolean wasCreatedFrom(CDROutputStream out)
    {
        // Compares buffer identity, not content.
        return out != null && out.getBuffer() == this.buf;
    }

    // -----------------------------------------------------------
    // Input methods not in CDRInputStream
    // -----------------------------------------------------------

    /**
     * Wrapper around alignAndCheck(align, size, atom) using count as both alignment and atom size.
     */

    public final int alignAndCheck(int count, int size)
    {
        return alignAndCheck(count, size, count);
    }

    /**
     * Makes sure the stream is aligned to align and that at least atom bytes can be read, fetching
     * the next fragment or growing the buffer if needed. It returns how many whole atoms of the
     * size bytes asked for lie in the current buffer, so callers loop until everything is read.
     * align must be a power of two because it is used as a mask.
     */
    final int alignAndCheck(final int align, final int size, final int atom)
    {
        // Nothing may be read after a null custom value.
        if (customStreamEnd)
            throw new MARSHAL("No more custom marshaled data", MinorCodes.CUSTOM_MARSHAL_STREAM_END,
                    CompletionStatus.COMPLETED_MAYBE);

        // Chunking has precedence over fragments.
        // blockLength == maxBlockLength when we are not reading
        // any block data.
        int written = size;
        // chunked records whether a chunk was open on entry, before start_block below may replace
        // or close it. The custom data check further down depends on this earlier state.
        boolean chunked = blockLength < maxBlockLength;

        // If we have read all of the current block, start the next one.
        if (blockLength == index)
        {
            // When the current chunk is used up, the next chunk length, if there is one, is read
            // before aligning. The alignment then applies to the data after that length.
            blockLength = maxBlockLength;
            start_block();
        }

        if (align > 1)
        {
            // Alignment is counted from start, not from the array, so an encapsulation that begins
            // partway into a shared buffer aligns from its own first byte. Example: start 8, index
            // 13, align 4 gives rest 1, and index moves to 16.
            int mask = align - 1;
            int rest = (index - start) & mask;
            if (rest != 0)
                index += align - rest;
        }

        // A zero size only aligns and reports no atoms.
        if (size == 0)
            return 0;

        // Are we reading custom Data?
        if (customStreamLevel != 0)
        {
            // Inside custom marshaled data, an atom may not cross the end of the open chunk.
            if (blockLength < maxBlockLength)
            {
                if (index + atom > blockLength)
                    throw new MARSHAL("Not enough custom marshaled data in chunk",
                            MinorCodes.CUSTOM_MARSHAL_STREAM_END, CompletionStatus.COMPLETED_MAYBE);
            }
            else
            {
                // No chunk is open although one was open on entry, and no nested value is deeper
                // than the custom level. The custom data has run out, so nothing more may be read.
                if (chunked && (customStreamLevel <= end_flag))
                    throw new MARSHAL("Not enough custom marshaled data in enclosure",
                            MinorCodes.CUSTOM_MARSHAL_STREAM_END, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        if (index + atom > this.size)
        {
            if (fragmentable)
            {
                // blockLength is an absolute index in buf. After the next fragment moves index,
                // blockLength is rebased so the same number of chunk bytes remain. Example: chunk
                // end 120 and index 100, then the new fragment puts index at 12, giving 32.
                int indexTemp = index;
                getNextBuffer();
                // if we were reading a chunk, update our block length with
                // what the new fragment brought in.
                if (blockLength != maxBlockLength)
                    blockLength = (blockLength - indexTemp) + index;
            }

            else
            {

                grow(align, size);
            }
        }
        if (index + size > this.size)
        {
            written = this.size - index;
        }

        // written is capped to what the buffer holds, and a trailing partial atom is dropped.
        // Example: 7 bytes left with atom 2 returns 3.
        return (written - (written % atom)) / atom;
    }

    /**
     * Fetch the next fragment. The default implementation always throws a MARSHAL.
     */
    public void getNextBuffer()
    {
        throw new MARSHAL("InputStream fragmentation error", MinorCodes.UNSPECIFIED_MARSHAL_58,
                CompletionStatus.COMPLETED_NO);
    }

    /**
     * Changed the size and/or index to reflect more input. This is called by alignAndCheck when a read
     * goes past the end of the stream. This version says no more data.
     *
     * @param align
     *            the alignment of the start point.
     * @param size
     *            the number of bytes requested.
     */
    protected void grow(int align, int size)
    {
        throw new MARSHAL("Read beyond end of input stream", MinorCodes.CANNOT_GROW,
                CompletionStatus.COMPLETED_NO);
    }

    public void setOffset(int offset)
    {
        index = offset;
    }

    public final void consumeEndian()
    {
        // The flag octet sets the byte order for all later multi-byte reads. Nonzero means
        // little-endian.
        littleEndian = read_boolean();
    }

    // -----------------------------------------------------------
    // Low level input methods
    // -----------------------------------------------------------

    public final double read_longdouble()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("long double not implemented (2) - no such type in java",
                MinorCodes.LONG_DOUBLE_NOT_IMPLEMENTED_2, CompletionStatus.COMPLETED_MAYBE);
    }

    public final boolean read_boolean()
    {
        // Any nonzero octet reads as true.
        return read_octet() != 0;
    }

    public final char read_char()
    {
        // A char is one byte, decoded through the char code set converter.
        alignAndCheck(1, 1);
        byte b[] = { buf[index++] };
        return getTcsCConverter().convertFromByte(b)[0];
    }

    public final char read_wchar()
    {
        int atoms;

        // Some GIOP versions do not allow wide characters at all, and the error raised depends on
        // the connection type.
        if (!(GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowReceivingWideCharacters(orb)))
        {
            raiseWCharMarshal("wchar not supported in GIOP 1.0");
        }

        TcsToCharConverter tcsW = getTcsWConverter();

        boolean needToSwap = tcsW.needToSwap(littleEndian);

        // From GIOP 1.2 on, each wchar is preceded by a one-octet byte count instead.
        if (preGIOP12_CDR)
        {
            // Before GIOP 1.2 a wchar is a fixed, aligned two byte value
            atoms = 2;
            alignAndCheck(2, atoms);
        }
        else
        {
            // Read the length.
            atoms = read_octet();
        }

        // The announced length is checked before any allocation.
        if (atoms > tcsW.getMaxBytesPerChar())
        {
            throw new MARSHAL("wchar length " + atoms + " exceeds expected max "
                    + tcsW.getMaxBytesPerChar() + " octets per char",
                    MinorCodes.UNSPECIFIED_MARSHAL_63, CompletionStatus.COMPLETED_NO);
        }

        char[] charBuf = new char[atoms / 2];

        for (int i = 0; i < charBuf.length; ++i)
        {
            int first = read_octet() & 0xff;
            int second = read_octet() & 0xff;

            // Assemble the char in the byte order of the partner
            if (needToSwap)
            {
                // needToSwap means the bytes arrive in the opposite order to what the converter
                // expects, so the first byte is the low byte.
                charBuf[i] = (char) (second << 8 | first);
            }
            else
            {
                charBuf[i] = (char) (first << 8 | second);
            }
        }

        // Only the first char of the converted result is returned.
        return tcsW.convertFromChar(charBuf, littleEndian)[0];
    }

    public final byte read_octet()
    {
        byte ret;
        // Read 1 byte
        alignAndCheck(1, 1);

        ret = buf[index++];

        // The next chunk length is read as soon as a chunk is used up, so a chunk boundary is
        // never left pending after a single octet.
        if (blockLength == index)
        {
            blockLength = maxBlockLength;
            start_block();
        }
        return ret;
    }

    public final short read_short()
    {
        alignAndCheck(2, 2);
        int first, second;
        // Example: bytes 0x12 0x34 read as 0x1234 big-endian and as 0x3412 little-endian.
        if (littleEndian)
        {
            first = (buf[index++] << 0) & 0xff;
            second = (buf[index++] << 8) & 0xff00;
        }
        else
        {
            second = (buf[index++] << 8) & 0xff00;
            first = (buf[index++] << 0) & 0xff;
        }

        return (short) (first | second);
    }

    public final short read_ushort()
    {
        return read_short();
    }

    public final int read_long()
    {
        alignAndCheck(4, 4);
        int b0, b1, b2, b3;

        if (littleEndian)
        {
            b0 = buf[index++] & 0xff;
            b1 = buf[index++] & 0xff;
            b2 = buf[index++] & 0xff;
            b3 = buf[index++] & 0xff;
        }
        else
        {
            b3 = buf[index++] & 0xff;
            b2 = buf[index++] & 0xff;
            b1 = buf[index++] & 0xff;
            b0 = buf[index++] & 0xff;
        }
        // The bytes are masked before shifting so sign extension cannot leak into the higher
        // bytes.
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    public final int read_ulong()
    {
        return read_long();
    }

    public final long read_longlong()
    {
        // Aligns to 8 first, so the two read_long calls need no further padding.
        alignAndCheck(8, 8);

        long lb0, hb0;

        if (littleEndian)
        {
            // Little-endian data has the low word first. Masking keeps its sign from filling the
            // high word.
            lb0 = read_long() & 0xffffffffL;
            hb0 = ((long) read_long()) << 32;
        }
        else
        {
            hb0 = ((long) read_long()) << 32;
            lb0 = read_long() & 0xffffffffL;
        }
        return lb0 | hb0;
    }

    public final long read_ulonglong()
    {
        return read_longlong();
    }

    public final float read_float()
    {
        int i = read_long();
        return Float.intBitsToFloat(i);
    }

    public final double read_double()
    {
        long i = read_longlong();
        return Double.longBitsToDouble(i);
    }

    /**
     * Read the given number of octets. The result grows with the data actually present in the stream,
     * so the length announced by the partner is not allocated in advance.
     */
    private byte[] readOctets(int length)
    {
        // A negative count is rejected before anything is allocated.
        if (length < 0)
            throw new MARSHAL("Invalid octet count " + length, 1229125858,
                    CompletionStatus.COMPLETED_NO);

        // The initial capacity is at most the bytes left in this buffer, with a floor of 32, never
        // just the announced length. Example: 1,000,000 announced with 200 left starts at 200.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(
                Math.min(length, Math.max(size - index, 32)));
        int read = 0;
        while (read < length)
        {
            // Each round copies only what the current buffer holds. alignAndCheck fetches more
            // data or fails when the buffer runs out.
            int possible = alignAndCheck(1, length - read);
            out.write(buf, index, possible);
            index += possible;
            read += possible;
        }
        return out.toByteArray();
    }

    private final byte[] readBytesForString(boolean getIndirection)
    {
        byte[] c;
        int wholeLength = read_long();

        if (getIndirection)
        {
            // -1 marks an indirection
            if (wholeLength == -1)
                return null;
            // The position of the length field is recorded so the string can be the target of a
            // later indirection.
            stringIndirection = get_offset() - 4;
        }

        // A zero length has no terminator and yields the shared empty array.
        if (wholeLength == 0)
            return EMPTY_BYTE_ARRAY;

        // The length counts the terminating null. Example: a length of 6 reads 5 bytes and then
        // skips the null.
        if (wholeLength < 0)
            throw new MARSHAL("Invalid string length " + wholeLength, 1229125858,
                    CompletionStatus.COMPLETED_NO);

        // The length includes the terminating \0
        c = readOctets(wholeLength - 1);

        // Skip the terminating \0 that is in the stream
        read_octet();
        return c;
    }

    /**
     * Read a repository Id or an indirection marker. With the alternative repository id encoding the
     * char code set is used and the result is escaped.
     */
    protected final String readRepIdOrIndirection()
    {
        String ret;
        byte[] bytes = readBytesForString(true);

        // null means an indirection marker was read, and the caller must read the offset that
        // follows.
        if (bytes == null)
            return null;
        if (bytes.length == 0)
            return "";

        // The alternative encoding decodes with the negotiated char code set and escapes the
        // result. Otherwise ISO 8859-1 is used whatever the char code set is.
        if (interop.useAlternativeRepIDEncoding.inUse())
        {
            TcsToCharConverter csc = getTcsCConverter();
            ret = RepositoryId.escape(new String(csc.convertFromByte(bytes)));
        }
        else
        {
            // Otherwise the repository id is decoded with the ISO 8859-1 converter.
            TcsToCharConverter conv = TcsToCharConverter.getConverter(CodeSetMapping.ISO_8859_1);
            ret = new String(conv.convertFromByte(bytes));
        }
        return ret;
    }

    /**
     * Read a string; if handleIndirection is set, an indirection marker makes this return null.
     */
    protected final String readStringOrIndirection(boolean handleIndirection)
    {
        String ret;

        byte[] bytes = readBytesForString(handleIndirection);

        if (bytes == null)
            return null;
        else if (bytes.length == 0)
            return "";

        TcsToCharConverter tcsC = getTcsCConverter();
        ret = new String(tcsC.convertFromByte(bytes));
        return ret;
    }

    /**
     * @see org.omg.CORBA.portable.InputStream#read_string()
     */
    public final String read_string()
    {
        return readStringOrIndirection(false);
    }

    public SystemException readSystemException()
    {
        return Utility.readSystemException(this);
    }

    /**
     * Read the user exception id without moving the read position.
     */
    public String peekUserExceptionId()
    {
        String answer;

        // The id is read and the index restored, so the exception can still be read in full
        // afterwards.
        int mark = mark();
        answer = read_string();
        reset(mark);
        return answer;
    }

    public final String read_wstring()
    {
        int length;
        int atoms;

        if (!(GIOPVersion.getGIOPVersion(getGIOPMajor(), getGIOPMinor()).allowReceivingWideCharacters(orb)))
        {
            raiseWCharMarshal("wstring not supported in GIOP 1.0");
        }

        // Example: before GIOP 1.2, a length of 4 chars gives 6 bytes of data plus a two-byte
        // null. From GIOP 1.2 on, a length of 6 bytes gives 3 chars and no null.
        if (preGIOP12_CDR)
        {
            // length is in chars, including the terminating null char
            length = read_long();
            if (length == 0)
                return "";
            atoms = (length - 1) * 2;
        }
        else
        // length is in bytes
        {
            length = read_long();
            if (length == 0)
                return "";
            atoms = length;

        }
        // A negative length is rejected before the char array is allocated.
        if (length < 0)
            throw new MARSHAL("Invalid wstring length " + length, 1229125858,
                    CompletionStatus.COMPLETED_NO);

        char[] charBuf = new char[atoms / 2];
        int pos = 0;
        int max;
        int possible;

        TcsToCharConverter tcsW = getTcsWConverter();

        boolean needToSwap = tcsW.needToSwap(littleEndian);

        while (pos < charBuf.length)
        {
            max = (charBuf.length - pos) * 2;
            // alignAndCheck counts two-byte atoms, so possible is a char count bounded by what
            // remains in this buffer.
            possible = alignAndCheck(2, max);
            if (needToSwap)
            {
                for (int i = 0; i < possible; ++i)
                {
                    int first = buf[index++] & 0xff;
                    int second = buf[index++] & 0xff;
                    charBuf[pos++] = (char) ((second << 8) + (first << 0));
                }
            }
            else
            {
                for (int i = 0; i < possible; ++i)
                {
                    int first = buf[index++] & 0xff;
                    int second = buf[index++] & 0xff;
                    charBuf[pos++] = (char) ((first << 8) + (second << 0));
                }
            }
        }

        // Only pre-GIOP 1.2 strings carry a terminating null char.
        if (preGIOP12_CDR)
            read_short(); // skip the terminating null char

        return new String(tcsW.convertFromChar(charBuf, littleEndian));
    }

    /**
     * Efficiently read an array of bytes. This is a block copy and does not invoke read_octet().
     *
     * @param buffer
     *            the buffer to receive the bytes. This buffer must be of size length and be initialized.
     * @param offset
     *            an offset into the buffer to start writing.
     * @param length
     *            the length of the array to read.
     *
     * @exception BAD_PARAM
     *                if the buffer is null.
     */
    public final void read_octet_array(byte buffer[], int offset, int length)
    {
        if (buffer == null)
            throw new BAD_PARAM("NULL_PARAM (17) - Null encountered reading octet array",
                    MinorCodes.NULL_PARAM_17, CompletionStatus.COMPLETED_NO);

        int ok;
        int r = offset;
        while (r < length + offset)
        {
            // alignAndCheck may grant fewer bytes than asked for when the buffer ends, so the copy
            // loops.
            ok = alignAndCheck(1, length + offset - r);
            System.arraycopy(buf, index, buffer, r, ok);
            index += ok;
            r += ok;
        }

    }

    /**
     * Read a Principal.
     *
     * @return the value.
     */

    public Principal read_Principal()
    {
        // The octet count comes first. A negative count makes readOctets throw.
        int len = read_long();

        byte[] barray = readOctets(len);

        Principal ret = new PrincipalImpl();
        ret.name(barray);
        return ret;
    }

    /**
     * Read a TypeCode.
     *
     * @return the value.
     */

    public TypeCode read_TypeCode()
    {
        return TypeCodeImpl.readTypeCode(this, null);
    }

    /**
     * Read an Any: its TypeCode followed by its value.
     *
     * @return the value.
     *
     *
     */

    public org.omg.CORBA.Any read_any()
    {
        // The TypeCode comes first in the stream and decides how the value is read.
        org.omg.CORBA.Any ret = orb.create_any();

        // Use the read_value
        ret.read_value(this, TypeCodeImpl.readTypeCode(this, null));

        return ret;
    }

    // WARNING: This method should match the code in readAnyOpt(). The only difference in the cases
    // should be the method called to read the value.
    public Object fast_readAnyOpt()
    {
        Object obj;

        // peek at the type code for optimization possibility
        int kind = TypeCodeImpl.readTypeCode(this, null).kind().value();

        // Determine if any optimizations apply
        switch (kind)
        {
            // The TypeCode is consumed, not peeked. Only these four kinds can be returned as plain
            // objects, and any other kind is a MARSHAL.
            case org.omg.CORBA.TCKind._tk_value:
                obj = fast_read_value();
                break;
            case org.omg.CORBA.TCKind._tk_value_box:
                obj = fast_read_value();
                break;
            case org.omg.CORBA.TCKind._tk_objref:
                obj = read_Object();
                break;
            case org.omg.CORBA.TCKind._tk_abstract_interface:
                obj = fast_read_abstract_interface();
                break;
            default:
                throw new MARSHAL("Unexpected type in any", MinorCodes.UNSPECIFIED_MARSHAL_49,
                        CompletionStatus.COMPLETED_NO);
        }
        return obj;
    }

    // WARNING: This method should match the code in fast_readAnyOpt(). The only difference in the cases
    // should be the method called to read the value.
    public Object readAnyOpt()
    {
        Object obj;

        // peek at the type code for optimization possibility
        int kind = TypeCodeImpl.readTypeCode(this, null).kind().value();

        // Determine if any optimizations apply
        switch (kind)
        {
            // Same kinds as fast_readAnyOpt, but values are read fully instead of possibly
            // returning PENDING_READ.
            case org.omg.CORBA.TCKind._tk_value:
                obj = read_value();
                break;
            case org.omg.CORBA.TCKind._tk_value_box:
                obj = read_value();
                break;
            case org.omg.CORBA.TCKind._tk_objref:
                obj = read_Object();
                break;
            case org.omg.CORBA.TCKind._tk_abstract_interface:
                obj = read_abstract_interface();
                break;
            default:
                throw new MARSHAL("Unexpected type " + kind + " in any", MinorCodes.UNSPECIFIED_MARSHAL_43,
                        CompletionStatus.COMPLETED_NO);
        }
        return obj;
    }

    /**
     * Read an object.
     *
     * @return the value.
     *
     *
     *
     */
    public org.omg.CORBA.Object read_Object()
    {
        return read_Object(null);
    }

    /**
     * Read an object.
     *
     * @param expectedClass
     *            the expected stub class or interface, or null.
     *
     * @return the value.
     *
     *
     */

    public org.omg.CORBA.Object read_Object(Class expectedClass)
    {
        com.ibm.rmi.IOR ior = getIOR();
        ior.read(this);
        // Without a hint, or with an ObjectImpl hint, the reference is made directly without using
        // the stub cache.
        if (expectedClass == null || ObjectImpl.class.isAssignableFrom(expectedClass))
        {
            return newObjRef(ior, expectedClass, null);
        }
        // else we need to:
        // 1) match the type hint to all known subclasses
        // 2) find a class for the type id if no match
        // 3) if stub: set ClassInfo for type hint to result
        else
        {
            // DynamicStub classes are cached under their first interface.
            if (DynamicStub.class.isAssignableFrom(expectedClass))
            {
                // Force cache by interface only
                expectedClass = expectedClass.getInterfaces()[0];
            }

            // check type system for a stub class
            Object stub = null;
            boolean matched = false;
            boolean isMiss = true;
            String codebase = ior.getCodebase();
            String id = ior.getTypeId();
            // The static cache is shared by all streams. It maps an expected interface to a chain
            // of ClassInfo entries, matched on codebase, type id and class loader.
            ClassInfo info = (ClassInfo) interfaceToStubCache.get(expectedClass);
            if (info != null)
            {
                isMiss = false;
                do
                {
                    matched = info.matches(null, codebase, id, streamClassLoader);
                    if (!matched)
                    {
                        // Stop at the last entry so a new one can be appended to it
                        if (info.next() == null)
                            break;
                        info = info.next();
                    }
                }
                while (!matched);
            }
            if (matched)
            {
                // Use the cached Stub class
                stub = newObjRef(ior, info.getActualClass(), expectedClass);
            }
            else
            {
                // No match - must check the codebase
                stub = newObjRef(ior, null, expectedClass);
                // Only loaded stubs are cached. A first miss creates a new chain; otherwise the
                // entry is appended after the last one, where the loop above stopped.
                if (stub != null)
                {
                    ClassInfo newInfo = new ClassInfo(stub.getClass(), null, codebase, id, streamClassLoader);
                    if (isMiss)
                    {
                        interfaceToStubCache.put(expectedClass, newInfo);
                    }
                    else
                    {
                        info.next(newInfo);
                    }
                }
            }

            return (org.omg.CORBA.Object) PortableRemoteObject.narrow(stub,
                    expectedClass);
        }
    }

    /**
     * Internal routine to create an object reference for the given IOR, preferring a local object if one
     * exists.
     */
    protected org.omg.CORBA.Object newObjRef(com.ibm.rmi.IOR ior, Class stubClass, Class hint)
    {
        // A nil IOR reads as null.
        if (ior.is_nil())
            return null;

        Profile profile = ior.getProfile();
        ObjectKey key = profile.getObjectKeyObject();

        // A local object in this ORB is preferred to a remote stub.
        if (orb instanceof ORB)
        {
            org.omg.CORBA.Object local = ((ORB) orb).lookupLocalObject(stubClass,
                    hint, ior, key);
            if (local != null)
                return loadLocalStub(local, stubClass, hint, ior);
        }

        return loadStub(ior, stubClass,
                ((com.ibm.rmi.SubcontractRegistry) ((com.ibm.rmi.ORB) orb).getSubcontractRegistry())
                        .getClientSubcontract(ior),
                hint);
    }

    /**
     * Internal
     */
    protected org.omg.CORBA.Object loadLocalStub(org.omg.CORBA.Object local, Class stubClass,
            Class hint, IOR ior)
    {
        // Servants are returned without a stub.
        if ((local instanceof InvokeHandler) || (local instanceof DynamicImplementation)
                || ((local instanceof Servant)))
        {
            // POA servant or DynamicImplementation
        }
        else if (local.getClass() != stubClass
                && !ClassInfo.isCompatible(local.getClass(), hint, streamClassLoader))
        {
            // A local object with an incompatible class is replaced by its delegate's servant, and
            // a stub is loaded for that servant below.
            local = (org.omg.CORBA.Object) ((com.ibm.CORBA.iiop.Delegate) ((ObjectImpl) local)._get_delegate())
                    .getCorbaServant();
        }
        else
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "loadLocalStub:1261",
                        "returning compatible stub:" + local.getClass().getName()
                                + ", CL:" + local.getClass().getClassLoader());
            return local;
        }
        org.omg.CORBA.Object stub = Utility.loadStub(local, stubClass, hint, ior.getCodebase(), false);

        if (stub != null)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1287", "returning stub:"
                        + stub.getClass().getName() + ", CL:" + stub.getClass().getClassLoader());
            return stub;
        }

        if (local instanceof Tie)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1296",
                        "failed to load stub, throwing MARSHAL");
            throw new MARSHAL("Read Object Exception (2)", MinorCodes.READ_OBJECT_EXCEPTION_2,
                    CompletionStatus.COMPLETED_NO);
        }
        else
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "loadLocalStub:1312",
                        "failed to load stub, returning IDL servant:" + local.getClass());
            return local;
        }
    }

    /**
     * Internal. Load a remote stub.
     */
    protected ObjectImpl loadStub(com.ibm.rmi.IOR ior, Class stubClass, Delegate del, Class hint)
    {
        String key;

        // Do we have a stubClass?
        if (stubClass != null)
        {
            try
            {
                return newStub(stubClass, del);
            }
            catch (Throwable e)
            {
                if (e instanceof ThreadDeath)
                    throw (ThreadDeath) e;

                if (e instanceof ClassNotFoundException)
                {
                    if ( ORBRas.isTrcLogging ) {
                        ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadStub:1337", e.toString());
                    }
                }
                else if (e instanceof Exception)
                {
                    ORBRas.orbTrcLogger.exception(4104L, CLASS,
                            "loadStub:1342", (Exception) e);
                } else {
                    ORBRas.orbTrcLogger.trace(4104L,
                                CLASS, "loadStub:1346",
                                e.toString(), e);
                }
                throw new MARSHAL("READ_OBJECT_EXCEPTION (1) for stub class " + stubClass,
                        MinorCodes.READ_OBJECT_EXCEPTION_1, CompletionStatus.COMPLETED_NO);
            }
        }
        else
        {
            // Try to find a stub class for the type id of the IOR.
            key = ior.getTypeId();

            // Type ids whose stub class failed before are skipped, as is an empty type id.
            if (!missStubCache.contains(key) && key.length() > 0)
            {
                try
                {
                    Class stubclass = Utility.loadStubClass(key, ior.getCodebase(), hint, streamClassLoader);

                    return (newStub(stubclass, del));
                }
                catch (Throwable e)
                {

                    if (e instanceof ThreadDeath)
                        throw (ThreadDeath) e;

                    if (e instanceof ClassNotFoundException)
                    {
                        if ( ORBRas.isTrcLogging )
                            ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadStub:1369", e.toString());
                    }
                    else if (e instanceof Exception)
                    {
                        ORBRas.orbTrcLogger.exception(4104L, CLASS,
                                "loadStub:1373", (Exception) e);
                    } else {
                        ORBRas.orbTrcLogger.trace(4104L,
                                    CLASS, "loadStub:1377",
                                    e.toString(), e);
                    }

                    // Remembered for all streams. This class only adds to this set.
                    missStubCache.add(key);
                }
            }
        }

        // No stub class found; fall back to a generic stub.
        ObjectImpl ret;

        // RMI ids get the generic Remote stub and others the generic object stub. Either one gets
        // the delegate.
        if (key.startsWith("RMI:"))
        {
            ret = new _Remote_Stub();
        }
        else
        {
            ret = new _ObjectStub();
        }
        ret._set_delegate(del);
        return (ret);
    }

    /**
     * Signature of the stub constructor that takes the delegate.
     */
    private static Class[] delegateArgTypes = { Delegate.class };

    /**
     * Internal routine to instantiate a stub class and set its delegate.
     */
    protected static ObjectImpl newStub(Class stubClass, Delegate del) throws InstantiationException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        ObjectImpl ret = null;

        // Remote stubs are built with their no-arg constructor, and failures propagate.
        if (Remote.class.isAssignableFrom(stubClass))
        {
            ret = (ObjectImpl) stubClass.newInstance();
            ret._set_delegate(del);
            return ret;
        }

        try
        {
            ret = (ObjectImpl) stubClass.newInstance();
            ret._set_delegate(del);
        }
        catch (Throwable e)
        {
            if (e instanceof ThreadDeath)
                throw (ThreadDeath) e;

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, CLASS, "newStub:1441", e.toString());

            // Fall back to a constructor taking the delegate
            Object[] delegateArgs = { del };
            // Other stub classes may instead have a constructor that takes the Delegate.
            ret = (ObjectImpl) stubClass.getConstructor(delegateArgTypes).newInstance(delegateArgs);
        }

        return ret;
    }

    public Object read_abstract_interface()
    {
        return read_abstract_interface(null);
    }

    public java.lang.Object read_abstract_interface(Class clz)
    {
        //
        // Indicates whether value or object is marshaled
        //
        boolean isObject = read_boolean();
        // A leading boolean tells an object reference (true) from a value (false).
        if (isObject)
        {
            //
            // object -- delegate to read_Object, with optional hint value
            //
            return read_Object(clz);
        }
        //
        // Otherwise, value marshaled -- delegate to read_value.
        //
        return read_value();
    }

    /**
     * Reads any value. fast_read_value handles what it can, and the rest goes to a value handler
     * taken from the pool.
     */
    public Serializable read_value()
    {
        Serializable fastResult = fast_read_value();
        if (fastResult != PENDING_READ)
            return fastResult;

        // Saved before the handler runs, because nested reads inside it overwrite valueIndirection
        // and prevIsChunked.
        int oldIndirection = valueIndirection;
        // Record the previous chunking state
        boolean oldIsChunked = prevIsChunked;

        Serializable theObject;
        boolean closeVH = false;
        // A handler that is already set belongs to an outer read on this stream and is reused.
        // Only a handler borrowed here is returned, in the finally block.
        if (valueHandler == null)
        {
            closeVH = true;
            valueHandler = ValueHandlerPool.getValueHandler();

        }

        try
        {
            // valueClass and repositoryIDString are what fast_read_value left. valueClass is null
            // when the class could not be loaded.
            theObject = valueHandler.readValue(this, valueIndirection, valueClass, repositoryIDString,
                    null);
        }
        catch (CancelRequestException crex)
        {
            // Cancel requests pass through without being wrapped.
            throw crex;
        }
        catch (org.omg.CORBA.NO_IMPLEMENT nie)
        {
            Trc.ffdc(nie, CLASS, "read_value:1489");
            // The class load failure from fast_read_value is attached as the cause. It is then
            // cleared so it does not end up on a later, unrelated exception.
            if (classNotFound != null)
            {
                nie.initCause(classNotFound);
                classNotFound = null;
            }
            throw nie;
        }
        catch (Exception ex)
        {
            Trc.ffdc(ex, CLASS, "read_value:1496");
            MARSHAL marshal = new MARSHAL("Unable to read value from underlying bridge : "
                    + ex.getMessage(), MinorCodes.UNSPECIFIED_MARSHAL_21,
                    CompletionStatus.COMPLETED_NO);
            marshal.initCause(ex);
            throw marshal;
        }
        catch (OutOfMemoryError ex)
        {
            Trc.ffdc(ex.toString(), CLASS, "read_value:1504");
            NO_MEMORY noMem = new NO_MEMORY("Unable to read value from underlying bridge : "
                    + ex.getMessage(), MinorCodes.MARSHAL_NO_MEMORY_1, CompletionStatus.COMPLETED_NO);
            noMem.initCause(ex);
            throw noMem;
        }
        catch (Error ex)
        {
            Trc.ffdc(ex.toString(), CLASS, "read_value:1512");
            MARSHAL marshal = new MARSHAL("Unable to read value from underlying bridge : "
                    + ex.getMessage(),
                    MinorCodes.UNSPECIFIED_MARSHAL_22, CompletionStatus.COMPLETED_NO);
            marshal.initCause(ex);
            throw marshal;
        }
        finally
        {
            if (closeVH)
            {
                ValueHandlerPool.returnValueHandler(valueHandler);
                valueHandler = null;
            }
        }

        // The value handler may have changed this while reading; restore it for the caller.
        valueIndirection = oldIndirection;
        // Cached under the restored tag position, not whatever a nested read last set.
        addToValueCache(theObject);
        // The handler may leave unread data in a chunked value. post_fast_read_value skips that
        // data before reading the end tag.
        post_fast_read_value(oldIsChunked);

        return theObject;
    }

    /**
     * Reads the value header, and reads the value itself when this class can: wstring boxes, Class
     * values and IDL types. Otherwise it returns PENDING_READ with the tag, codebase and
     * repository id consumed and the first chunk opened. valueIndirection, repositoryIDString,
     * valueClass and prevIsChunked then describe the value, so the caller can finish it through
     * the value handler and post_fast_read_value.
     */
    public Serializable fast_read_value()
    {
        int tag = readValueTag();
        // A zero tag is the null value.
        if (tag == 0)
        {
            return null;
        }

        // Position just after the value tag
        int dataIndex = get_offset();

        // Position of the value tag
        int base = get_offset() - 4;

        // dataIndex is the position of the indirection offset, and the offset is relative to it.
        if (tag == 0xFFFFFFFF)
        {
            return readIndirection(dataIndex);
        }

        // The tag position is the key under which this value is cached, so later indirections can
        // find it.
        valueIndirection = base;

        Object theObject;

        // SAVE THE STATE OF WHAT WE WERE LAST WORKING ON
        // Record previously active chunking so can restore it when done.
        prevIsChunked = isChunked;
        // Also kept locally, because nested reads overwrite prevIsChunked.
        boolean oldChunked = isChunked;

        isChunked = RepositoryId.isChunkedEncoding(tag);

        // The codebase URL comes before the repository id in the stream, so it must be read first.
        String codeBase = null;
        if (RepositoryId.isCodeBasePresent(tag))
            codeBase = read_codebase_URL();

        switch (RepositoryId.getTypeInfo(tag))
        {
            case RepositoryId.kNoTypeInfo:
                repositoryIDString = RepositoryId.createForAnyType(null);
                break;
            case RepositoryId.kSingleRepTypeInfo:
                repositoryIDString = read_repositoryId();
                break;
            // With this type info the stream carries a list of repository ids, and
            // read_repositoryIds returns the first of them.
            case 6:
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x"
                        + Integer.toHexString(tag), MinorCodes.UNSPECIFIED_MARSHAL_28,
                        CompletionStatus.COMPLETED_NO);
        }

        // Opens the first chunk of a chunked value. For an unchunked value start_block does
        // nothing.
        start_block();
        // Adjust the nesting depth
        if (this.useOldNestingDepths())
            end_flag--;
        else if (isChunked)
            end_flag--;

        // If this is an idl.WstringValue, then
        // just return the String.
        if (repositoryIDString.equals(RepositoryId.kWStringValueRepID))
        {
            theObject = this.read_wstring();
        }
        else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID))
        { // single inheritance
            theObject = readClass(base);

        }
        else
        {

            RepositoryId repId = RepositoryId.cache.getId(repositoryIDString);

            if (!repId.isProxy())
            {
                try
                {
                    valueClass = repId.getClassFromType(codeBase, streamClassLoader);
                }
                catch (ClassNotFoundException e)
                {
                    // A failed class load is not fatal here, since the value handler may still
                    // read the value. classNotFound is kept so it can become the cause of a later
                    // NO_IMPLEMENT.
                    valueClass = null;
                    classNotFound = e;
                    Trc.warn(e, CLASS, "fast_read_value:1626");
                }
            }
            else
            {
                try
                {
                    valueClass = loadProxyClass(repositoryIDString);
                }
                catch (Exception e)
                {
                    Trc.warn(e, CLASS, "fast_read_value:1603");
                    valueClass = null;
                    if ( e instanceof ClassNotFoundException ) {
                        classNotFound = (ClassNotFoundException)e;
                    }
                }
            }

            // Non-IDL values are left to the value handler. So are IDL values whose class is
            // missing and whose id is not an IDL id.
            if (valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass))
            {

                if (!repId.isIDLType())
                {
                    // The value is left open. Caching and post_fast_read_value must be done by the
                    // caller.
                    return PENDING_READ;
                }
            }
            theObject = readIDLValue(base, repositoryIDString, valueClass, codeBase);
            // Finished reading OK, so clear the
            // classNotFound exception
            classNotFound = null;
        }
        addToValueCache(theObject);
        // Closes the value's chunk, consumes its end tag and resumes the enclosing chunk.
        post_fast_read_value2(oldChunked);

        return (Serializable) theObject;
    }

    public void addToValueCache(Object o)
    {
        addToValueCache(valueIndirection, o);
    }

    /**
     * Keyed by the stream offset of the value tag. Null values are not cached, and a later value
     * at the same offset replaces an earlier one.
     */
    public void addToValueCache(int objIndirection, Object o)
    {
        if (o == null)
            return;

        if (valueCache == null)
        {
            valueCache = new Hashtable();
        }

        valueCache.put(new Integer(objIndirection), o);
    }

    public boolean getOldSUID()
    {
        // -1 means not yet decided, 1 means use the old format and 0 means do not. It is decided
        // once from the partner version.
        if (this.oldSUID == -1)
        {
            // Determine if we should use the old SUID format.
            if (PartnerVersionUtil.useOldSUID(getPartnerMajor(), getPartnerMinor()))
                this.oldSUID = 1;
            else
                this.oldSUID = 0;
        }
        return this.oldSUID == 1;
    }

    /************************************************************************
     * The methods below expose the state of the last fast read.
     ************************************************************************/
    public boolean getPrevIsChunked()
    {
        return this.prevIsChunked;
    }

    public int getValueIndirection()
    {
        return this.valueIndirection;
    }

    public String getRepositoryIDString()
    {
        return this.repositoryIDString;
    }

    public Class getValueClass()
    {
        return this.valueClass;
    }

    /************************************************************************
     * The two methods below finish reading a value after a fast read.
     ************************************************************************/

    public void post_fast_read_value(boolean oldChunked)
    {
        if (isChunked)
            skipToEndOfValue();

        end_block();
        readEndTag();

        // Restore the flags.
        isChunked = oldChunked;

        start_block();
    }

    public void post_fast_read_value2(boolean oldChunked)
    {
        end_block();
        readEndTag();

        // Restore the flags.
        isChunked = oldChunked;

        start_block();
    }

    /**
     * The abstract interface read method as needed by the generated stubs.
     *
     * @return A suitable object representation. This will be an org.omg.CORBA.Object if the read entity
     *         was an object reference, otherwise a java.io.Serializable value of some kind, or
     *         PENDING_READ if the value still has to be read by the value handler.
     */

    public Object fast_read_abstract_interface()
    {
        return fast_read_abstract_interface(null);
    }

    public Object fast_read_abstract_interface(Class expectedClass)
    {
        boolean isObject = read_boolean();
        if (isObject)
        {
            return read_Object(expectedClass);
        }
        return fast_read_value();
    }

    /**
     * Read a serializable value of some kind, passing in the hinted class object. The repository id of
     * the hint is used if the value carries no type information.
     *
     * @exception org.omg.CORBA.MARSHAL
     *                if the value tag is not valid.
     */

    public Serializable fast_read_value(Class clz)
    {
        // Grab chunking information

        int tag = readValueTag();

        // Is the value null?, return null as is mandated.
        if (tag == 0)
        {
            return null;
        }

        // Position just after the value tag
        int data = get_offset();

        // Position of the value tag
        int base = get_offset() - 4;

        if (tag == 0xFFFFFFFF)
        {
            return readIndirection(data);
        }

        valueIndirection = base;

        String defaultRepid = null;

        if (clz != null)
            defaultRepid = RepositoryId.createForAnyType(clz);

        Object theObject;

        // SAVE THE STATE OF WHAT WE WERE LAST WORKING ON
        prevIsChunked = isChunked; // this is just here to be restored post recursion
        boolean oldChunked = isChunked;

        // Clear clear chunking flag.
        isChunked = false;

        // If chunking bit is set, add to chunk count.
        if (RepositoryId.isChunkedEncoding(tag))
            isChunked = true;

        String codeBase = null;
        if (RepositoryId.isCodeBasePresent(tag))
            codeBase = read_codebase_URL();

        switch (RepositoryId.getTypeInfo(tag))
        {
            case RepositoryId.kNoTypeInfo:
                // Without type info, the hint's repository id stands in. With no hint either, the
                // value cannot be identified.
                if (clz != null)
                    repositoryIDString = defaultRepid;
                else
                    throw new MARSHAL("Missing repId in RMI valuetype encoding",
                            MinorCodes.UNSPECIFIED_MARSHAL_23, CompletionStatus.COMPLETED_NO);
                break;
            case RepositoryId.kSingleRepTypeInfo:
                repositoryIDString = read_repositoryId();
                break;
            case 6:
                repositoryIDString = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag",
                        MinorCodes.UNSPECIFIED_MARSHAL_24, CompletionStatus.COMPLETED_NO);
        }

        start_block();
        // Adjust the nesting depth
        if (this.useOldNestingDepths())
            end_flag--;
        else if (isChunked)
            end_flag--;

        if (repositoryIDString.equals(RepositoryId.kWStringValueRepID))
        {
            // If this is an idl.WstringValue, then
            // just return the String.
            theObject = this.read_wstring();
        }
        else if (repositoryIDString.equals(RepositoryId.kClassDescValueRepID))
        { // single inheritance
            theObject = readClass(base);

        }
        else
        {
            RepositoryId repId = RepositoryId.cache.getId(repositoryIDString);

            // Start from the hinted class
            valueClass = clz;
            // valueClass starts as the hint. A proxy id loads a proxy class, and an IDL id without
            // a hint goes to the factory. Any other id resolves a class, unless the stream's id
            // equals the hint's.
            if (repId.isProxy())
            {
                try
                {
                    valueClass = loadProxyClass(repositoryIDString);
                }
                catch (Exception e)
                {
                    valueClass = null;
                    if (e instanceof ClassNotFoundException)
                    {
                        classNotFound = (ClassNotFoundException) e;
                    }
                    Trc.info(e, CLASS, "fast_read_value:1865");
                }
            }
            else if (valueClass == null && repId.isIDLType())
            {
                // Read in full here, and cached and closed just like on the normal path.
                theObject = readFactoryValue(base, repositoryIDString, valueClass, codeBase);
                addToValueCache(theObject);
                post_fast_read_value2(oldChunked);
                return (Serializable) theObject;
            }
            else if (valueClass == null || !defaultRepid.equals(repositoryIDString))
            {
                // Reached only with valueClass null or with a stream id that differs from the
                // hint's. Whenever valueClass is the hint, defaultRepid is set, so the equals call
                // above has a receiver.
                try
                {
                    valueClass = repId.getClassFromType(valueClass, codeBase, streamClassLoader);
                }
                catch (ClassNotFoundException e)
                {
                    classNotFound = e;
                    Trc.info(e, CLASS, "fast_read_value:1888");
                }
            }
            if (valueClass == null || !IDLEntity.class.isAssignableFrom(valueClass))
            {
                return PENDING_READ;
            }
            theObject = readIDLValue(base, repositoryIDString, valueClass, codeBase);

            // Finished reading OK, so clear the
            // classNotFound exception
            classNotFound = null;
        }
        addToValueCache(theObject);
        post_fast_read_value2(oldChunked);

        return (Serializable) theObject;
    }

    /**
     * API: Internal method. Skip past the existing data until you get to the end of the current value...
     * that is read all the value end chunks that you find until you get an end that is less than the
     * current nesting level (or the end of the block).
     *
     *
     */
    private void skipToEndOfValue()
    {
        // Finish the open chunk first so that the loop starts on a tag or a chunk length.
        if (this.blockLength != maxBlockLength)
            skipToEndOfChunk();

        for (;;)
        {
            int current = mark();
            int seekTag = read_long();

            // A negative tag not below end_flag is the end tag of this level or an enclosing one.
            // It ends the skip and is put back for readEndTag. Example: with end_flag -2, a tag of
            // -1 stops here.
            if (seekTag < 0 && seekTag >= end_flag)
            {
                reset(current);
                break;
            }
            else if (seekTag < end_flag)
            {
                // An end tag deeper than end_flag closes a nested value being skipped and is
                // simply consumed.
                continue;
            }
            else if (seekTag >= maxBlockLength)
            {
                // This is a nested value - skip all chunks until
                // you find the end of the nested value

                // Skip the nested Codebase, if any
                if (RepositoryId.isCodeBasePresent(seekTag))
                    read_codebase_URL();

                // Skip the nested RepID(s)
                switch (RepositoryId.getTypeInfo(seekTag))
                {
                    case RepositoryId.kNoTypeInfo:
                        // Do nothing.
                        break;
                    case RepositoryId.kSingleRepTypeInfo:
                        read_repositoryId();
                        break;
                    case 6:
                        read_repositoryIds();
                        break;
                    default:
                        throw new MARSHAL("Undefined type information value in value_tag 0x"
                                + Integer.toHexString(seekTag));
                }

                // Now go through the nested chunks.
                start_block();
                // Only the nested value's first chunk is skipped here. Its later chunks and its
                // end tag are handled by further rounds of this loop.
                skipToEndOfChunk();
                continue;
            }
            else
            {
                // A chunk length: step back and skip the chunk
                reset(current);

                // Any other value is taken as a chunk length. The four bytes are unread so that
                // start_block reads them as the next chunk.
                start_block();
                skipToEndOfChunk();

                continue;
            }
        }
    }

    /**
     * API: Gets out the remaining part of the current chunk. Does not start a new chunk. Will not do a
     * meaningful job of aligning.
     *
     *
     */
    private void skipToEndOfChunk()
    {
        // First lets see if we can seek to the end of the current block
        int bytesToSkip = (int) (blockLength - index);
        // Zero or less means index is already at or past the chunk end.
        if (bytesToSkip <= 0)
            return;

        // If we can skip to the end of the current buffer then do so.
        if (bytesToSkip < (size - index))
        {
            // The whole rest of the chunk lies in this buffer.
            index += bytesToSkip;
            return;
        }

        // Otherwise, call alignAndCheck to exhaust the fragmented chunk.
        int skipped = 0;
        // The chunk runs past this buffer, so alignAndCheck moves through the following fragments
        // one buffer at a time.
        while (skipped < bytesToSkip)
        {
            int atoms = bytesToSkip - skipped;
            // alignAndCheck is called only when the remainder reaches the buffer end. Otherwise
            // the remaining bytes are stepped over directly.
            if ((size - index) <= atoms)
            {
                // Use the minimum of atoms and current buffer space.
                atoms = alignAndCheck(1, atoms);
            }
            // Increase offset by number of bytes in current atom.
            index += atoms;
            skipped += atoms;
        }
    }

    /**
     * Read a serializable value, using the expected class as a hint. If the value cannot be read
     * directly, it is handed to the value handler.
     *
     * @exception org.omg.CORBA.MARSHAL
     *                when the stream does not follow a compatible repId or non-null valueTag.
     */
    public Serializable read_value(Class expectedClass)
    {
        Trc.begin1(expectedClass, CLASS, "read_value:1989");
        // PENDING_READ means the value header is consumed and the handler must read the body.
        Object theObject = fast_read_value(expectedClass);
        if (theObject == PENDING_READ)
        {
            // Declare all recursion safe variables outside the try block.

            int oldIndirection = valueIndirection;
            // Record the previous chunking state
            boolean oldIsChunked = prevIsChunked;

            boolean closeVH = false;
            if (valueHandler == null)
            {
                closeVH = true;
                valueHandler = ValueHandlerPool.getValueHandler();
            }

            // dispatch to value handler to acquire real object
            try
            {
                // oldIndirection is the tag position that fast_read_value set for this value.
                theObject = valueHandler.readValue(this, oldIndirection, valueClass, repositoryIDString,
                        null);
            }
            catch (CancelRequestException crex)
            {
                throw crex;
            }
            catch (org.omg.CORBA.NO_IMPLEMENT nie)
            {
                Trc.ffdc(nie, CLASS, "read_value:2012");
                // initCause
                if (classNotFound != null)
                {
                    nie.initCause(classNotFound);
                    classNotFound = null;
                }
                throw nie;
            }
            catch (Exception ex)
            {
                Trc.ffdc(ex, CLASS, "read_value:2019");
                MARSHAL marshal = new MARSHAL("Unable to read value from underlying bridge : "
                        + ex.getMessage(), MinorCodes.UNSPECIFIED_MARSHAL_25,
                        CompletionStatus.COMPLETED_NO);
                marshal.initCause(ex);
                throw marshal;
            }
            catch (OutOfMemoryError ex)
            {
                Trc.ffdc(ex.toString(), CLASS, "read_value:2027");
                NO_MEMORY noMem = new NO_MEMORY("Unable to read value from underlying bridge : "
                        + ex.getMessage(), MinorCodes.MARSHAL_NO_MEMORY_2, CompletionStatus.COMPLETED_NO);
                noMem.initCause(ex);
                throw noMem;
            }
            catch (Error ex)
            {
                Trc.ffdc(ex.toString(), CLASS, "read_value:2035");
                MARSHAL marshal = new MARSHAL("Unable to read value from underlying bridge : "
                        + ex.getMessage(),
                        MinorCodes.UNSPECIFIED_MARSHAL_26, CompletionStatus.COMPLETED_NO);
                marshal.initCause(ex);
                // The original error is passed on.
                throw ex;
            }
            finally
            {
                if (closeVH)
                {
                    ValueHandlerPool.returnValueHandler(valueHandler);
                    // null these out to prevent reuse.
                    valueHandler = null;
                }
            }

            // The value handler may have changed this while reading; restore it for the caller.
            valueIndirection = oldIndirection;

            addToValueCache(theObject);
            post_fast_read_value(oldIsChunked);

        }

        // A type mismatch is only traced. The object is still returned, and the caller's cast
        // decides.
        if (theObject != null && expectedClass != null)
        {
            // make assertion
            if (!expectedClass.isAssignableFrom(theObject.getClass()))
            {
                // Only logged; the instance is still returned
                Trc.ffdc("returning " + theObject.getClass().getName()
                        + ", CL:"
                        + theObject.getClass().getClassLoader()
                        + " is not assignable to:" + expectedClass.getName()
                        + ", CL:" + expectedClass.getClassLoader(), CLASS,
                        "read_value:2064");
            }
        }

        // Use the trace for the most derived class.
        Trc.complete(theObject == null ? null : theObject.getClass()
                .getName(),
                CLASS, "read_value:2069");
        return (Serializable) theObject;
    }

    /**
     * Read a serializable boxed-value.
     *
     * @param helper
     *            a BoxedValueHelper of the proper type. It is replaced if the stream names a different
     *            repository id.
     *
     * @exception org.omg.CORBA.MARSHAL
     *                if the value tag is not valid.
     */
    public Serializable read_value(BoxedValueHelper helper)
    {
        // Grab chunking information
        int tag = readValueTag();

        // Is the value null?, return null as is mandated.
        if (tag == 0)
        {
            return null;
        }

        // Position just after the value tag
        int data = get_offset();

        // Position of the value tag
        int base = get_offset() - 4;

        if (tag == 0xFFFFFFFF)
        {
            return readIndirection(data);
        }

        valueIndirection = base;

        String codeBase = null;

        // Set the flags to be restored
        boolean oldIsChunked = isChunked;

        // Clear clear chunking flag.
        isChunked = false;

        // If chunking bit is set, add to chunk count.
        if (RepositoryId.isChunkedEncoding(tag))
            isChunked = true;

        // Set the codebase if there is one present.
        if (RepositoryId.isCodeBasePresent(tag))
            codeBase = read_codebase_URL();

        String id;

        switch (RepositoryId.getTypeInfo(tag))
        {
            // No type info keeps the given helper.
            case RepositoryId.kNoTypeInfo:
                // Use the helpers version of the repository Id.
                break;
            case RepositoryId.kSingleRepTypeInfo:
                id = read_repositoryId();
                // The stream's repository id wins over the helper's. A different id selects
                // another helper by id and codebase.
                if (!id.equals(helper.get_id()))
                    helper = Utility.getHelper(null, codeBase, id);
                break;
            case 6:
                id = read_repositoryIds();
                if (!id.equals(helper.get_id()))
                    helper = Utility.getHelper(null, codeBase, id);
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x"
                        + Integer.toHexString(tag), MinorCodes.UNSPECIFIED_MARSHAL_27,
                        CompletionStatus.COMPLETED_NO);
        }

        start_block();
        // Adjust the nesting depth
        if (this.useOldNestingDepths())
            end_flag--;
        else if (isChunked)
            end_flag--;

        // Since unmarshalling a boxed-value is so simple, we do it right here.
        Object theObject = helper.read_value(this);
        // Finished reading OK
        addToValueCache(theObject);

        // The boxed value is read completely by the helper, so no skipping is needed before the
        // end tag.
        post_fast_read_value2(oldIsChunked);

        return (Serializable) theObject;
    }

    /**
     * Read the value into the existing instance.
     */
    public Serializable read_value(Serializable value)
    {
        // Cached before its fields are read, under the current valueIndirection. An indirection
        // inside the fields back to this value then resolves to the same instance.
        addToValueCache(value);

        if (value instanceof org.omg.CORBA.portable.StreamableValue)
        {
            ((org.omg.CORBA.portable.StreamableValue) value)._read(this);
        }
        else if (value instanceof org.omg.CORBA.portable.CustomValue)
        {
            CustomValue customValue = (org.omg.CORBA.portable.CustomValue) value;

            customValue.unmarshal(this);
        }
        return value;
    }

    /**
     * Read a serializable value of some kind, passing in the expected id for the value.
     *
     * @exception org.omg.CORBA.MARSHAL
     *                if the value tag is not valid.
     */
    public Serializable read_value(String expectedId)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "read_value:2171", expectedId);
        Object theObject;

        // Grab chunking information
        int tag = readValueTag();

        // Is the value null?, return null as is mandated.
        if (tag == 0)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2179", expectedId);
            return null;
        }

        // Position just after the value tag
        int data = get_offset();

        // Position of the value tag
        int base = get_offset() - 4;

        if (tag == 0xFFFFFFFF)
        {
            theObject = readIndirection(data);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2189", expectedId);
            return (Serializable) theObject;
        }

        valueIndirection = base;

        // Record previously active chunking so can restore it when done.
        boolean oldIsChunked = isChunked;

        // Clear clear chunking flag.
        isChunked = false;

        // If chunking bit is set, add to chunk count.
        if (RepositoryId.isChunkedEncoding(tag))
            isChunked = true;

        // Set the codebase if there is one present.
        String codeBase = null;
        if (RepositoryId.isCodeBasePresent(tag))
            codeBase = read_codebase_URL();

        String id;

        switch (RepositoryId.getTypeInfo(tag))
        {
            // Without type info, the caller's expected id names the factory.
            case RepositoryId.kNoTypeInfo:
                // Used the passed in expectedId
                id = expectedId;
                break;
            case RepositoryId.kSingleRepTypeInfo:
                id = read_repositoryId();
                break;
            case 6:
                id = read_repositoryIds();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag0x"
                        + Integer.toHexString(tag), MinorCodes.UNSPECIFIED_MARSHAL_20,
                        CompletionStatus.COMPLETED_NO);
        }

        start_block();
        // Adjust the nesting depth
        if (this.useOldNestingDepths())
            end_flag--;
        else if (isChunked)
            end_flag--;

        // Read the value through its factory.
        theObject = readFactoryValue(base, id, null, codeBase);
        // Finished reading OK
        addToValueCache(theObject);

        post_fast_read_value2(oldIsChunked);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "read_value:2245", expectedId);
        return (Serializable) theObject;
    }

    /**
     * Read a Class value from the stream.
     *
     * @return the Class object.
     */
    private Class readClass(int base)
    {
        // Reading the class value may read nested values that overwrite valueIndirection. It is
        // reset to base so the caller caches the Class under its own tag.
        Class serClass = Utility.readClassValue(this);

        // Restore the indirection of this value
        valueIndirection = base;

        return serClass;
    }

    /**
     * Read a value through its value factory.
     *
     * @return the object to return.
     */
    private Object readFactoryValue(int base, String type, Class compatibleClass, String codeBase)
    {
        Serializable obj;

        // The factory's read may read nested values, so valueIndirection is restored to this
        // value's tag afterwards.
        obj = Utility.getFactory(compatibleClass, codeBase, orb,
                type).read_value(this);
        // Restore the indirection of this value
        this.valueIndirection = base;
        return obj;
    }

    /**
     * Parameter types of the read method of a Helper class.
     */
    private final static Class[] argTypes = { org.omg.CORBA.portable.InputStream.class };

    private Object readBoxedIDLEntity(final Class hint, String codeBase)
    {
        try
        {
            //
            // The helper class is named after the hint class with 'Helper'
            // appended and is loaded using the hint's class loader and the
            // codebase.
            //

            final Class helperClass;
            try
            {

                // The helper's name is the hint's name with Helper appended, e.g. a.B becomes
                // a.BHelper.
                ClassLoader loader = (hint == null) ? null : hint.getClassLoader();
                String hintClassName = hint.getName();
                StringBuffer helperClassName = new StringBuffer(hintClassName);
                helperClassName.append("Helper");

                helperClass = Utility.loadClassForClass(helperClassName.toString(), codeBase, loader,
                        hint, loader);
            }
            catch (ClassNotFoundException cnf)
            {
                Trc.ffdc(cnf, CLASS, "readBoxedIDLEntity:2297");
                MARSHAL marshal = new MARSHAL(cnf.getMessage(), MinorCodes.UNSPECIFIED_MARSHAL_29,
                        CompletionStatus.COMPLETED_NO);
                marshal.initCause(cnf);
                throw marshal;
            }

            // getMethod runs privileged. A missing method arrives here as a
            // PrivilegedActionException.
            Method reader = (Method) AccessController
                    .doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws NoSuchMethodException
                        {
                            //
                            // read: one parameter of type
                            // org.omg.CORBA.portable.InputStream
                            //
                            return helperClass.getMethod(kReadMethod, argTypes);
                        }
                    });
            // read(InputStream) is static, so null is passed as the target.
            return reader.invoke(null, new Object[] { this });

        }
        catch (PrivilegedActionException pae)
        {
            Exception e = pae.getException();
            Trc.ffdc(e, CLASS, "readBoxedIDLEntity:2305");
            MARSHAL marshal = new MARSHAL(e.getMessage(), MinorCodes.UNSPECIFIED_MARSHAL_30,
                    CompletionStatus.COMPLETED_NO);
            marshal.initCause(e);
            throw marshal;
        }
        catch (IllegalAccessException iae)
        {
            Trc.ffdc(iae, CLASS, "readBoxedIDLEntity:2312");
            MARSHAL marshal = new MARSHAL(iae.getMessage(), MinorCodes.UNSPECIFIED_MARSHAL_31,
                    CompletionStatus.COMPLETED_NO);
            marshal.initCause(iae);
            throw marshal;
        }
        catch (InvocationTargetException ite)
        {
            //
            // ThreadDeath is passed on; anything else becomes a MARSHAL.
            //
            Throwable cause = ite.getTargetException();
            if (cause instanceof ThreadDeath)
                throw (ThreadDeath) cause;
            if (cause instanceof Exception)
            {
                Trc.ffdc((Exception) cause, CLASS, "readBoxedIDLEntity:2323");
            }
            else
            {
                Trc.warn(cause.getMessage(), CLASS, "readBoxedIDLEntity:2325");
            }
            MARSHAL marshal = new MARSHAL("InvocationTargetException:" + cause.getMessage(),
                    MinorCodes.UNSPECIFIED_MARSHAL_32, CompletionStatus.COMPLETED_NO);
            marshal.initCause(cause);
            throw marshal;
        }
    }

    /**
     * Read an IDL value. Without a hint the helper for the repository id is used; streamable and custom
     * values go through their factory; other value types use the hint's helper; anything else is read as
     * a boxed IDLEntity.
     */
    private Object readIDLValue(int base, String repositoryId, Class hint, String codeBase)
    {
        // Without a hint, the helper is found from the repository id and codebase.
        if (hint == null)
        {
            return Utility.getHelper(null, codeBase, repositoryId).read_value(this);
        }
        else if (StreamableValue.class.isAssignableFrom(hint) || CustomValue.class.isAssignableFrom(hint))
        {

            return readFactoryValue(base, repositoryId, hint, codeBase);
        }
        else if (org.omg.CORBA.portable.ValueBase.class.isAssignableFrom(hint))
        {
            // Use the hint defined Helper
            return Utility.getHelper(hint, codeBase, repositoryId).read_value(this);
        }
        // Not an IDL value type: read it as a boxed IDLEntity.
        return readBoxedIDLEntity(hint, codeBase);
    }

    /**
     * Do the actual read of an indirection. This is broken out so an error can be thrown if the indirection
     * is bogus. This should *never* happen, and implies a messed up offset, or a bad stream that you are
     * reading.
     */
    private Serializable readIndirection(int base)
    {
        // Get the stored value indirected from.
        Object cachedObject = null;

        // Get the indirection and compute absolute position.
        int loc = base + read_long();

        // Wrap the loc in an integer for our method calls.
        Integer location = new Integer(loc);

        // Try to fetch the cached value.
        if (this.valueCache != null)
            cachedObject = valueCache.get(location);

        // base is the offset of the indirection field, to which the signed offset is relative.
        // Example: tag at 96, field at 100 and offset -60 give 40, which must be the tag position
        // of a value already cached. An unknown position raises FastIndirectionException.
        if (cachedObject == null)
        {
            // Invalid indirection
            throw new FastIndirectionException(loc);
        }

        return (Serializable) cachedObject;
    }

    /**
     * Instead of asking for the chunk length and comparing against it each time, just check to make sure
     * that we have the next tag in the stream.
     */
    private void readEndTag()
    {
        // End tags are present only for chunked values.
        if (isChunked)
        {
            int oldIndex = this.mark();

            int endTag = read_long();
            // A different tag is put back, because one end tag may close several nested values and
            // the enclosing level must read it again. Example: end_flag -2 and tag -1: the -1 is
            // left in place, end_flag becomes -1, and the outer value's readEndTag then consumes
            // it.
            if (endTag != end_flag)
            {
                this.reset(oldIndex);
            }

            // Partners using old nesting depths are adjusted below.
            if (!useOldNestingDepths())
                end_flag++;
        }
        // For partners with old nesting depths every value counts, chunked or not, matching the
        // unconditional decrement in the value readers.
        if (useOldNestingDepths())
            end_flag++;
    }

    /**
     * Get the current index relative to the zero byte in the stream.
     */

    public int get_offset()
    {
        // Example: start 100, index 112 and offset 40 give 52.
        return (index - start) + offset;
    }

    /**
     * Start reading a custom marshaled value. A null value tag marks the end of the custom data.
     */
    public void start_value()
    {
        // Custom data starts with a value tag. Zero means there is no custom data. Otherwise only
        // a chunked tag with one repository id and no codebase is accepted.
        int beginTag = readValueTag();

        // Null value tag: no custom data
        if (beginTag == 0)
        {
            // READ NULL
            customStreamEnd = true;
            // Until end_value clears customStreamEnd, alignAndCheck refuses every read.
            return;
        }
        // A chunked value with a single repository id and no codebase
        else if (RepositoryId.isChunkedEncoding(beginTag)
                && RepositoryId.getTypeInfo(beginTag) == RepositoryId.kSingleRepTypeInfo
                && !(RepositoryId.isCodeBasePresent(beginTag)))
        {
            if (!(isChunked))
            {
                throw new MARSHAL(
                        "start_value called outside of chunked encoding",
                        MinorCodes.INVALID_CHUNK_STATE, CompletionStatus.COMPLETED_MAYBE);
            }
            else
            {
                read_repositoryId();

                // Start a new chunk
                start_block();
                // The custom data is one nesting level deeper, so its end tag equals the new
                // end_flag.
                end_flag--;

                // We need to store the current state. We use a Stack
                // to handle nested calls to start/endValue.
                if (customStreamStack == null)
                    customStreamStack = new java.util.Stack();

                // The outer level is stacked so that nested custom values get it back in
                // end_value. customStreamLevel then marks the level at which alignAndCheck limits
                // reads.
                customStreamStack.push(new Integer(customStreamLevel));
                customStreamLevel = end_flag;
            }
        }
        else
        {
            throw new MARSHAL("Invalid start_value valuetag: "
                    + Integer.toHexString(beginTag), MinorCodes.INVALID_START_VALUE,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * End the "Custom Marshalled" section of the ValueType stream.
     */
    public void end_value()
    {
        // A null start_value pushed nothing, so only the flag is cleared.
        if (customStreamEnd)
        {
            // READ NULL
            customStreamEnd = false;
            return;
        }

        // Restore stream to previous state.
        customStreamLevel = ((Integer) customStreamStack.pop()).intValue();

        // Skip whatever custom data was not read.
        skipToEndOfValue();
        // Custom data the reader left unread has already been skipped. The chunk, end tag and
        // outer chunk are then handled in that order.
        end_block();
        readEndTag();
        // Now start a new block for the previous endValue's...
        start_block();
    }

    /**
     * If chunked, read the next chunk length and set blockLength to the index where the chunk ends. If
     * what was read is not a chunk length, the read is backed off.
     */
    private void start_block()
    {
        // If we are not chunked now, there is no more chunk to start.
        if (!isChunked)
            return;

        // Set before the read_long so that alignAndCheck does not take the current index for a
        // chunk end and call start_block again.
        blockLength = maxBlockLength;

        blockLength = read_long();
        // Only a positive value below maxBlockLength is a chunk length. A value tag, a negative
        // end tag or a zero null tag is not.
        if (blockLength > 0 && blockLength < maxBlockLength)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "start_block:2466",
                        "start block index_hex " + Integer.toHexString(get_offset())
                                + " blocklength_hex " + Long.toHexString(blockLength));
            // blockLength becomes the absolute index where the chunk ends. Example: a length of 24
            // read with index then at 40 gives 64.
            blockLength += index;
        }
        else
        {
            // Back off this speculative read
            blockLength = maxBlockLength;
            // Steps back over the four bytes so the caller reads them again as a tag.
            index -= 4;
        }
    }

    /**
     * By the time we get here, we should be sitting just past the data of the current chunk. If not, a
     * MARSHAL is thrown.
     */
    private void end_block()
    {
        // Checks only when a chunk is open. The reader must have consumed exactly the chunk's
        // bytes, or a MARSHAL is thrown.
        if (blockLength != maxBlockLength)
        {
            if (blockLength == index)
            {
                // Set blockLength equal so next call will be false.
                blockLength = maxBlockLength;
            }
            else
            {
                throw new MARSHAL("Incorrect chunk length " + blockLength + " at offset " + index,
                        MinorCodes.INCORRECT_CHUNK_LENGTH, CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * Internal method used by valueHandler. Read the next value tag.
     */
    public int readValueTag()
    {
        int tag = read_long();
        // The indirection tag is not traced.
        if (tag != 0xffffffff)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "readValueTag:2499",
                        "read value tag " + Integer.toHexString(tag) + " index_hex " + Integer.toHexString(get_offset() - 4));
        }
        return tag;
    }

    /**
     * Get the ORB instance.
     */
    public org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    /**
     * Get the connection of this stream, taking it from the IIOPInputStream if not yet known.
     */
    private Connection getConnection()
    {
        if (connection != null)
            return connection;

        if (this instanceof IIOPInputStream)
            connection = ((IIOPInputStream) this) .getConnection();

        return connection;
    }

    /**
     * Get the CodeBase delegate. Manages the CodeBase and the CodeBase IOR
     */
    public CodeBase getFVDCodeBase()
    {
        if (cbDelegate == null)
        {
            Connection connection = getConnection();
            try
            {
                // A codebase reference from the connection replaces one set through
                // setCodeBaseRef.
                if (connection != null)
                    codeBaseServerIOR = connection.getCodeBaseRef();

                // Without a codebase IOR, use the run-time codebase of the value handler.
                if (codeBaseServerIOR == null)
                {
                    // runTimeCodeBase is cached but cbDelegate stays null, so every call asks the
                    // connection again.
                    if (runTimeCodeBase != null)
                        return runTimeCodeBase;

                    // This path needs valueHandler to be set; loadProxyClass borrows one around
                    // its call.
                    runTimeCodeBase = (CodeBase) valueHandler.getRunTimeCodeBase();
                    return runTimeCodeBase;
                }
                else
                {
                    if (connection != null)
                        cbDelegate = connection.getFVDCodeBase();
                    else
                        cbDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb,
                                codeBaseServerIOR);
                }

            }

            catch (ClassCastException e)
            {
                // A ClassCastException is traced and reported as having no codebase.
                ORBRas.orbTrcLogger.exception(4104L, CLASS,
                        "getFVDCodeBase:2563", e);
                return null;
            }
        }
        return cbDelegate;
    }

    /**
     * Get the char code sets to use. This information is inherintly connection-delegate specific.
     */
    private int getTcsC()
    {
        if (tcsChar != -1)
        {
            return tcsChar;
        }
        else
        {
            Connection connection = getConnection();
            if (connection != null)
            {
                tcsChar = connection.getCharCodeSet();
            }
            else
            {
                tcsChar = CodeSetMapping.ISO_8859_1;
            }
            return tcsChar;
        }
    }

    private int getTcsW()
    {
        if (tcsWChar != -1)
        {
            return tcsWChar;
        }
        else
        {
            Connection connection = getConnection();
            if (connection != null)
            {
                tcsWChar = connection.getWCharCodeSet();
                // Fall back to the ORB's wchar default if the connection has none.
                if (tcsWChar == 0 && ((ORB) orb).getWCharDefault() != 0)
                {
                    tcsWChar = ((ORB) orb).getWCharDefault();
                }
            }
            else
            {
                // Without a connection, UCS_2 is the wchar default.
                tcsWChar = CodeSetMapping.UCS_2;
            }

            // If we receive a code set of zero back, use a default
            // for partners that send no wchar code set.
            if (tcsWChar == 0)
            {
                // Check partner version
                if (PartnerVersionUtil.noWCharCodeset(getPartnerMajor(),
                        getPartnerMinor()))
                {
                    // For other partners the code set stays zero, and getTcsWConverter then throws
                    // BAD_PARAM.
                    tcsWChar = CodeSetMapping.UCS_2;
                }
            }

            return tcsWChar;
        }
    }

    /**
     * Get the converter for the char code set of this stream, creating and caching it on first use. A
     * code set of zero falls back to the default.
     */
    private TcsToCharConverter getTcsCConverter()
    {
        if (tcsCConverter != null)
        {
            return tcsCConverter;
        }
        else
        {
            // Default
            int tcsC = getTcsC();
            // A char code set of zero falls back to ISO 8859-1, and the converter is cached for
            // later reads.
            if (tcsC == 0)
                tcsC = CodeSetMapping.ISO_8859_1;

            tcsCConverter = TcsToCharConverter.getConverter(tcsC);
            // char data must use a byte-oriented code set.
            if (!tcsCConverter.isByteOriented())
            {
                throw new INTERNAL("non-byte-oriented char code set " + tcsC
                        + " specified", MinorCodes.INVALID_CHAR_CODESET_2,
                        CompletionStatus.COMPLETED_NO);
            }
            return tcsCConverter;
        }
    }

    /**
     * Get the translator used for wchars. If no wchar code set is known, a BAD_PARAM is thrown.
     */
    private TcsToCharConverter getTcsWConverter()
    {
        if (tcsWConverter != null)
        {
            return tcsWConverter;
        }
        else
        {
            int tcsW = getTcsW();
            // If no wchar codeset is passed, then it is erroneous
            if (tcsW == 0)
            {
                // A wchar code set of zero means none was negotiated, so any wchar or wstring read
                // fails.
                throw new BAD_PARAM(
                        "wchar transmission code not set in service context - Tcs wchar",
                        MinorCodes.NO_TRANSMISSION_CODE, CompletionStatus.COMPLETED_NO);
            }

            // The pre-GIOP 1.2 flag selects the converter for the older encoding.
            tcsWConverter = TcsToCharConverter.getConverter(tcsW, preGIOP12_CDR);
            // wchar data must not use a byte-oriented code set.
            if (tcsWConverter.isByteOriented())
            {
                throw new INTERNAL("byte-oriented wchar code set " + tcsW
                        + " specified", MinorCodes.INVALID_WCHAR_CODESET_2,
                        CompletionStatus.COMPLETED_NO);
            }
            return tcsWConverter;
        }
    }

    // -----------------------------------------------------------
    // Higher level input methods
    // -----------------------------------------------------------

    public final void read_boolean_array(boolean[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_boolean();
    }

    public final void read_char_array(char value[], int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_char();
    }

    public final void read_wchar_array(char value[], int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_wchar();
    }

    public final void read_short_array(short value[], int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_short();
    }

    public final void read_ushort_array(short value[], int offset, int length)
    {
        read_short_array(value, offset, length);
    }

    public final void read_long_array(int value[], int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_long();
    }

    public final void read_ulong_array(int value[], int offset, int length)
    {
        read_long_array(value, offset, length);
    }

    public final void read_longlong_array(long value[], int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_longlong();
    }

    public final void read_ulonglong_array(long value[], int offset, int length)
    {
        read_longlong_array(value, offset, length);
    }

    public final void read_float_array(float value[], int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_float();
    }

    public final void read_double_array(double value[], int offset, int length)
    {
        for (int i = 0; i < length; i++)
            value[i + offset] = read_double();
    }

    /**
     * Read an array of Anys, one read_any() per element.
     *
     * @param buffer
     *            the buffer to receive the values.
     * @param offset
     *            an offset into the buffer to start writing.
     * @param length
     *            the number of values to read.
     */
    public final void read_any_array(Any[] buffer, int offset, int length)
    {
        int r = 0;

        while (r < length)
        {
            buffer[r + offset] = read_any();
            r++;
        }
    }

    // -----------------------------------------------------------
    // Position management
    // -----------------------------------------------------------

    /**
     * Move the read index back to the start of the buffer; the bytes read so far are added to the offset.
     */
    public final void rewind()
    {
        // With start 0, get_offset keeps counting from where it was. Example: index 80 and offset
        // 0 become index 0 and offset 80, so get_offset is still 80.
        offset += index;
        index = start;
    }

    /**
     * @return if the index is at the end of the stream. In fragmentable or grow-able stream this may not
     *         be very meaningful.
     */
    public final boolean isAtEnd()
    {
        return index == size;
    }

    /**
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException
    {
        // Counts only the current buffer, not fragments still to come.
        return size - index;
    }

    /**
     * Returns the current read index.
     */
    public int mark()
    {
        // The raw index in buf, not get_offset. Pass it only to reset on this same stream.
        return index;
    }

    /**
     * Sets the read index to the given position.
     */
    public void reset(int position)
    {
        // Sets the raw index without any chunk or alignment bookkeeping.
        index = position;
    }

    /**
     * Load a proxy class implementing the interfaces the sending context lists for the repository id.
     *
     * @param repId
     *            the repository id of the value.
     * @return the proxy class, or null if no interfaces are listed.
     * @throws IOException
     *             if there is no sending context.
     */
    private Class loadProxyClass(String repId) throws ClassNotFoundException, IOException
    {
        boolean closeVH = false;

        // Borrowed only for getFVDCodeBase, whose run-time codebase path needs a value handler.
        if (valueHandler == null)
        {
            closeVH = true;
            valueHandler = ValueHandlerPool.getValueHandler();
        }

        CodeBase sendingContext;
        try
        {
            sendingContext = getFVDCodeBase();
        }
        finally
        {
            if (closeVH)
            {
                ValueHandlerPool.returnValueHandler(valueHandler);
                // null these out to prevent reuse.
                valueHandler = null;
            }
        }

        // Without a sending context the interfaces cannot be found, and the caller treats the
        // resulting IOException as a load failure.
        if (sendingContext == null)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadProxyClass:2764", "No sending context");
            throw new IOException("No sending context");
        }
        FullValueDescription desc = sendingContext.meta(repId);
        Class proxyClass = null;

        // With no interfaces listed no proxy can be made, and null is returned.
        if (desc.supported_interfaces != null)
        {
            Class[] ifaces = new Class[desc.supported_interfaces.length];
            for (int i = 0; i < desc.supported_interfaces.length; i++)
            {
                RepositoryId repid = RepositoryId.cache.getId(desc.supported_interfaces[i]);

                if (streamClassLoader != null)
                {
                    ifaces[i] = repid.getClassFromType(null, streamClassLoader);
                }
                else
                {
                    ifaces[i] = repid.getClassFromType();
                }
            }

            // The proxy class comes from the stream's class loader, or otherwise from the thread's
            // context class loader.
            if (streamClassLoader != null)
            {
                proxyClass = java.lang.reflect.Proxy.getProxyClass(streamClassLoader, ifaces);
            }
            else
            {
                proxyClass = java.lang.reflect.Proxy.getProxyClass(Thread.currentThread()
                        .getContextClassLoader(), ifaces);
            }
        }
        else
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, CLASS, "loadProxyClass:2797",
                        "No Interfaces available for the class");
            return null;
        }
        return proxyClass;
    }

    /**
     * Read the repository IDs from the input stream. This can either be an indirection, or a sequence
     * of them, of which the first is returned. The result is cached for later indirections.
     */
    private String read_repositoryIds()
    {
        String theRepositoryIdString = null;

        int count = read_long();
        // -1 in place of a count is an indirection to a list read earlier.
        if (count == -1)
        {
            // Get current position and the location to indirect to.
            int indirectTo = get_offset() + read_long();

            if (repositoryIdCache != null && repositoryIdCache.containsOrderedVal(indirectTo))
            {
                theRepositoryIdString = (String) repositoryIdCache.getKey(indirectTo);
            }
            else
                throw new MARSHAL("Unable to locate array of repository IDs from indirection " + indirectTo,
                        MinorCodes.UNSPECIFIED_MARSHAL_33, CompletionStatus.COMPLETED_NO);
        }
        else
        {
            // The list is cached under the position of its count.
            int position = get_offset() - 4;
            theRepositoryIdString = read_repositoryId();
            // Save the cost for lazy init if possible.
            if (repositoryIdCache == null)
                repositoryIdCache = new CacheTable(false);
            // The list is cached under the position of its count and mapped to its first id, which
            // is all an indirection to the list yields. The remaining ids are read only to move
            // past them.
            repositoryIdCache.put(theRepositoryIdString, position);

            // Skip over the rest.
            for (int i = 1; i < count; i++)
                read_repositoryId();
        }
        return theRepositoryIdString;
    }

    /**
     * Read a single repository ID string.
     */
    private final String read_repositoryId()
    {
        String theRepositoryIdString = readRepIdOrIndirection();

        if (theRepositoryIdString == null)
        {
            // The indirection offset is relative to its own position, which is taken before it is
            // read. Example: an offset field at 200 holding -40 points to 160, which must be the
            // length field of an id read earlier.
            int indirectTo = get_offset() + (read_long());

            // indirect if we actually did read an indirection.
            if (repositoryIdCache != null && repositoryIdCache.containsOrderedVal(indirectTo))
            {
                theRepositoryIdString = (String) repositoryIdCache.getKey(indirectTo);
            }
            else
            {
                throw new MARSHAL("RepID indirection @ " + (index - start),
                        MinorCodes.UNSPECIFIED_MARSHAL_34, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        else
        {
            // save the position, since we need it for indirection.
            if (repositoryIdCache == null)
                repositoryIdCache = new CacheTable(false);
            // stringIndirection was set by readBytesForString to this id's length field.
            repositoryIdCache.put(theRepositoryIdString, stringIndirection);
        }
        return theRepositoryIdString;
    }

    /**
     * Read an endcoded string codebase URL.
     */
    private final String read_codebase_URL()
    {
        // Codebase URLs are decoded with the char code set and have their own cache, separate from
        // repository ids.
        String theCodeBaseString = readStringOrIndirection(true);

        if (theCodeBaseString == null)
        {
            int indirectTo = get_offset() + (read_long());

            // indirect if we actually did read an indirection.
            if (codebaseCache != null && codebaseCache.containsVal(indirectTo))
            {
                theCodeBaseString = (String) codebaseCache.getKey(indirectTo);
            }
            else
            {
                throw new MARSHAL("Codebase indirection @ " + (index - start),
                        MinorCodes.UNSPECIFIED_MARSHAL_35, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        else
        {
            // save the position, since we need it for indirection.
            if (codebaseCache == null)
                codebaseCache = new CacheTable(false);
            // Keyed by the position of the URL's length field, so later codebase indirections can
            // find it.
            codebaseCache.put(theCodeBaseString, stringIndirection);
        }
        return theCodeBaseString;
    }

    // -----------------------------------------------------------
    // DataInputStream methods
    // -----------------------------------------------------------

    /**
     * @see org.omg.CORBA.DataInputStream#read_Abstract()
     */

    public Object read_Abstract()
    {
        return read_abstract_interface();
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_Value()
     */
    public Serializable read_Value()
    {
        return read_value();
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_any_array(org.omg.CORBA.AnySeqHolder, int, int)
     */

    public void read_any_array(org.omg.CORBA.AnySeqHolder value, int offset, int length)
    {
        read_any_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_boolean_array(org.omg.CORBA.BooleanSeqHolder, int, int)
     */

    public void read_boolean_array(org.omg.CORBA.BooleanSeqHolder value, int offset, int length)
    {
        read_boolean_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_char_array(org.omg.CORBA.CharSeqHolder, int, int)
     */
    public void read_char_array(org.omg.CORBA.CharSeqHolder value, int offset, int length)
    {
        read_char_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_wchar_array(org.omg.CORBA.WCharSeqHolder, int, int)
     */
    public void read_wchar_array(org.omg.CORBA.WCharSeqHolder value, int offset, int length)
    {
        read_wchar_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_octet_array(org.omg.CORBA.OctetSeqHolder, int, int)
     */

    public void read_octet_array(org.omg.CORBA.OctetSeqHolder value, int offset, int length)
    {
        read_octet_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_short_array(org.omg.CORBA.ShortSeqHolder, int, int)
     */

    public void read_short_array(org.omg.CORBA.ShortSeqHolder value, int offset, int length)
    {
        read_short_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_ushort_array(org.omg.CORBA.UShortSeqHolder, int, int)
     */

    public void read_ushort_array(org.omg.CORBA.UShortSeqHolder value, int offset, int length)
    {
        read_ushort_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_long_array(org.omg.CORBA.LongSeqHolder, int, int)
     */

    public void read_long_array(org.omg.CORBA.LongSeqHolder value, int offset, int length)
    {
        read_long_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_ulong_array(org.omg.CORBA.ULongSeqHolder, int, int)
     */

    public void read_ulong_array(org.omg.CORBA.ULongSeqHolder value, int offset, int length)
    {
        read_ulong_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_ulonglong_array(org.omg.CORBA.ULongLongSeqHolder, int, int)
     */

    public void read_ulonglong_array(org.omg.CORBA.ULongLongSeqHolder value, int offset, int length)
    {
        read_ulonglong_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_longlong_array(org.omg.CORBA.LongLongSeqHolder, int, int)
     */

    public void read_longlong_array(org.omg.CORBA.LongLongSeqHolder value, int offset, int length)
    {
        read_longlong_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_float_array(org.omg.CORBA.FloatSeqHolder, int, int)
     */

    public void read_float_array(org.omg.CORBA.FloatSeqHolder value, int offset, int length)
    {
        read_float_array(value.value, offset, length);
    }

    /**
     * @see org.omg.CORBA.DataInputStream#read_double_array(org.omg.CORBA.DoubleSeqHolder, int, int)
     */

    public void read_double_array(org.omg.CORBA.DoubleSeqHolder value, int offset, int length)
    {
        read_double_array(value.value, offset, length);
    }

    /**
     * The only truncatable id reported.
     */
    private static String _id = "IDL:omg.org/CORBA/DataInputStream:1.0";
    private static String _ids[] = { _id };

    /**
     * The check is done lazily, once, because the partner version may only be known after
     * construction.
     */
    protected boolean haveCheckedOldNestingDepths = false;
    protected boolean useOldNestingDepths = false;

    /**
     * Instances are not serialized; see writeObject.
     */
    private static final long serialVersionUID = 0;

    /** return the _truncatable_ids. */
    public String[] _truncatable_ids()
    {
        return _ids;
    }

    /**
     * Print the buffer. This is a general debugging hook.
     */
    public void printBuffer()
    {
        byte[] b = buf;
        int i = 0, j = 16;

        while (i < size)
        {
            int l = 0, c = 0;
            for (; c < j; c++)
            {
                int temp;
                // A partial last line is padded with 00 in the hex part, and only the real bytes
                // are printed as text.
                if (i + c >= size)
                    temp = 0;
                else
                {
                    temp = b[i + c];
                    ++l;
                }
                if (temp < 0)
                    temp = 256 + temp;

                String s = Integer.toHexString(temp);
                if (s.length() == 1)
                    s = "0" + s;
                System.out.print(s + " ");
            }

            System.out.println(new String(b, i, l));
            i += 16;
        }
    }

    protected boolean useOldNestingDepths()
    {
        // Decided once from the partner version and then reused for the stream's lifetime.
        if ( !haveCheckedOldNestingDepths ) {
            useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(getPartnerMajor(),getPartnerMinor());
            haveCheckedOldNestingDepths = true;
        }
        return useOldNestingDepths;
    }

    public int getSize()
    {
        // Like available, this counts only the bytes left in the current buffer.
        return size - index;
    }

    /***************************************************************************
     * Perform any cleanup that might be necessary.
     **************************************************************************/
    public void close() throws IOException
    {
        typeMap = null;
        tcsCConverter = null;
        tcsWConverter = null;

        if (valueCache != null)
        {
            valueCache.clear();
            valueCache = null;
        }

        // The stream must not be read after close.
        buf = null;
    }

    /**
     * Since we cannot serialize an InputStream, this method
     * always throws NotSerializableException.
     *
     * @param s ObjectOutputStream
     */

    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException
    {
        NotSerializableException nse = new NotSerializableException(this.getClass().getName());
        Trc.ffdc(nse, CLASS, "writeObject:3022");
        throw nse;
    }
}
