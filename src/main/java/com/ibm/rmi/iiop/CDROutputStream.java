package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.DisconnectedDelegate;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.io.ValueUtility;
import com.ibm.rmi.util.IdentityHashtable;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.SequentialByteBuffer;
import com.ibm.rmi.util.buffer.SimpleByteBuffer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.SimpleTimeZone;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.Principal;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueOutputStream;

import sun.util.calendar.ZoneInfo;

/**
 * Internal ORB implementation class. CORBA data types are serialized into
 * GIOP-formatted byte arrays by the write operations of this class.
 * Sequential byte and simple byte buffer classes are provided for storing the
 * resulting byte array; which to use is determined dynamically by the ORB
 * fragment size setting.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream 
                             implements DataOutputStream, ValueOutputStream, PartnerVersion {

    private static final String CLASS = CDROutputStream.class.getName();

    private static final byte PAD_BYTE = (byte)0xBD;

    /**
     * Use the interop object to interact with strategies that vary per
     * vendor/version ORB in the field.
     */
    public final Interop interop;

    /**
     * Encoding type, big- or little-endian.
     */
    protected boolean littleEndian;

    /**
     * Base offset from beginning of stream (e.g. when reading
     *    the body of a message, base offset = 12, the size of the
     *    message header).  These offsets are used for both alignment
     *    and chunk size purposes.
     */
    protected int offset;
		
   /**
    * The buffer to use to construct the byte array
    */
    protected ByteBuffer byteBuf;

   /**
    * The ORB that created this stream.
    */
    protected org.omg.CORBA.ORB orb;

    /**
     * When creating a new chunk, the size needs to be updated.
     * blockSizePosition refers to the position of the 4 byte in the
     * stream that stores the block length.
     */
    private ByteBuffer.Position blockSizePosition = null;

    /**
     * Flag indicates at the next marshaled datum, if it is not a value
     * itself, marked as a chunk.
     */
    protected boolean startNewChunk;

    /**
     * Flag is set when the chunk size is being writen.  The stream doesn't
     *    chunk the 4 byte size of a chunk.  If we're in the process of
     *    marshaling the size, the datum should not be marked as a chunk.
     */
    protected boolean writingChunkMarker;

    /**
     * True when the next write must first align to 8 bytes.  Reset
     *    after the padding is writen to the stream.
     */    
    private boolean paddingPending = false;
    
    /**
     * TCS negotiated char Transmission Code Set
     */
    protected int tcsChar = -1; // -1 means not yet taken from the connection

    /**
     * TCS negotiated wchar Transmission Code Set
     */
    protected int tcsWChar = -1;

    /**
     * Converter from char to specified char code set
     */
    protected CharToTcsConverter tcsCConverter = null;

    /**
     * Converter from wchar to specified wchar code set
     */
    protected CharToTcsConverter tcsWConverter = null;

    private static final int DEFAULT_BUFFER_SIZE = 1024;

    private static final String kWriteMethod = "write";	

   /**
    * When writing objects of variable length, sometimes the same codebase
    *    URL is written several times.  To save bandwidth, the codebaseCache
    *    in the indirection table stores the offset in the stream of the
    *    codebase string.  If another object of the same type is written
    *    again, the value offset is writen in place of the actual string.
    */
    private Hashtable codebaseCache = null;

    // the table used to store values during marshaling
    private IdentityHashtable valueCache = null;

    // the table used to store repository ids during marshaling
    private Hashtable repositoryIdCache = null;
	
    /**
     * The end flag number is used at the end of a value constructed type.
     * As the depth of nested values increases, the end flag
     * value is decremented.  Outer values must be marked with end flags of
     * lower values than inner values.  Whenever a value is writen, the 
     * end_flag variable needs to be decremented.
     */
    private int end_flag = 0;
    
    private boolean mustChunk = false;

    /**
     * Set by start_block. Cleared by end_block.
     */
    private boolean inBlock = false;

    /**
     * The position of the end flag tag that was last written
     */
    private ByteBuffer.Position endFlagPosition = null;

    /**
     * The valueHandler used for Java serialization of values.  If it was
     * taken from the ValueHandlerPool for a single write, it is returned
     * to the pool afterwards.
     */
    private ValueHandlerImpl valueHandler = null;

    /**
     * The first instance of a null typeCode is reserved for encoding an
     *   abstract base. (there may be many types with a null repository id
     *   and base, but only one of them will ever be linked into the optimised
     *   typecode encoding).
     */
    private int firstNullTc = -1;

    /**
     * Stream position of the first boxed string typeCode written by
     *   writeAnyOpt.
     */
    private int firstStringTc = -1;

    /**
     * The GIOP major/minor numbers
     */
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 2;

    // True for GIOP 1.0 and 1.1 encoding, which differs from 1.2 for
    // wide characters and does not support fragmentation.
    private boolean preGIOP12_CDR = false;

    /**
     * Set when fragmented message output has been requested.
     */
    private boolean fragmentable = false;

    /**
     * The actual fragSize used for a CDRoutputStream
     */
    protected int fragSize = 0;
    
    /**
     * Requested length set when the stream is created by an ORB to hold a 
     * pooled buffer.  If set, it overrides the default buffer length.
     */
    private int requestedBufLen = 0;

    /**
     * Extra bytes counted in a chunk length while an indirection is
     *   being written.
     */
    private int addIndirectionBytes = 0;

    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;
    
    private byte streamFormatVersion = 1;

    // cached marshaling things

    private boolean checkedOptimisedTCVersion = false;
    private boolean optimisedTCVersion;
    
    private  boolean checkedOldNullTC = false;
    private  boolean oldNullTC;
    
    private int oldSUID = -1;

    /**
     * prevMustChunk and currentObject are used to manage a single-level recursion.
     * prevMustChunk is used as a backup for mustChunk.
     * currentObject stores the current top level object being marshaled.
     */
    private boolean prevMustChunk = false;
    private Object currentObject = null;

	/**
	 * Unique object identifier for pending write.
	 */
	public static final Object PENDING_WRITE = new Object();

    /**
     * Fragment size offset (16 byte added when CFW is used)
     */
    private static final int cfwFragSizeOffset = 16;

    private boolean useCFW;
    
    private GIOPConnectionInfo connInfo = ConnectionInfoImpl.unconnected;

    /**
     * Creates a big-endian CDROutputStream bound to the supplied ORB.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb) {

        this(orb, false);
    }
    
    public CDROutputStream(org.omg.CORBA.ORB orb, byte major, byte minor) {
		this(orb,false);
		setGIOPVersion(major,minor,false);
    }
    
    /**
     * Binds this stream to the supplied ORB, with the specified endianness.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian) {
    	this(orb,littleEndian,0);
    }

    /**
     * Binds this stream to the supplied ORB, with the specified endianness.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, int bufLen) {
        this.orb = orb;
        this.littleEndian = littleEndian;
        this.requestedBufLen = bufLen;
        this.offset = 0;
        if (orb instanceof com.ibm.rmi.ORB){
            interop = ((com.ibm.rmi.ORB)orb).getInterop(this);
            useCFW = ((com.ibm.rmi.ORB)orb).useChannelFramework();            
        } else {
            // Empty strategy object, to avoid null pointer exceptions, if user
            // creates their own stub against our impl classes ...
            interop = Interop.NO_IBM_ORB;
            useCFW = false;
        }
    }

    /**
     * Creates a stream bound to the supplied ORB using the given char and
     *    wchar transmission code sets.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb, int tcsChar, int tcsWChar) {

        this(orb, false);

        setCodeSets(tcsChar, tcsWChar);
    }

    /**
     * Creates a stream that is not bound to an ORB.
     */
    public CDROutputStream() {
        // Empty strategy object, to avoid null pointer exceptions, if user
        // creates their own stub against our impl classes ...
        interop = Interop.NO_IBM_ORB;
    }

    /**
     * Creates a stream that continues at the current offset of the
     * specified CDROutputStream, sharing its type map and GIOP version.
     */
    public CDROutputStream(CDROutputStream that) {
    
        // The new stream keeps the source's endianness and type map, so TypeCode indirections stay
        // valid across both streams.
        this (that.orb, that.littleEndian);
        
        this.typeMap = that.getTypeMap();

		// put a dummy endianness
		that.alignAndReserve(4,0); // a chunk closed at a fragment boundary here counts no extra bytes: the length goes in the next chunk
        this.offset = that.get_offset(true) + 4;
        
        // propagate all GIOPVersion information
        this.setGIOPVersion(that.GIOPMajor, that.GIOPMinor, false);

    }

	void setConnectionInfo(GIOPConnectionInfo info) {

		connInfo = info;
	}
			
    /**
     * Sets the IIOP major and minor versions, the partner ORB versions and
     * the stream format version. This method should be called only after
     * the creation of the stream and before any data has been written to it. 
     *
     * @param major IIOP major version.
     * @param minor IIOP minor version.
     * @param partnerMajor major version of the partner ORB.
     * @param partnerMinor minor version of the partner ORB.
     * @param partnerExtended extended version of the partner ORB.
     * @param streamFormatVersion the stream format version; applied only
     *        when it is 1 or 2.
     */
    public void setGIOPVersions(byte major, byte minor,
                                short partnerMajor, short partnerMinor,
                                short partnerExtended,
                                byte streamFormatVersion){
        this.partnerMajor = partnerMajor;
        this.partnerMinor = partnerMinor;
        this.partnerExtended = partnerExtended;
        // The GIOP version is applied before the explicit format version, so a valid argument here
        // overrides the one chosen from the partner version.
        setGIOPVersion(major, minor, false);                    // override the fragmentable flags
        if(streamFormatVersion > 0 && streamFormatVersion <= 2){
            setStreamFormatVersion(streamFormatVersion);
        }
    }
		    
    /**
     * Sets the GIOP version of this stream without fragmentation.
     */
    public void setGIOPVersion(byte major, byte minor){

    	setGIOPVersion(major, minor, false);
    }
    	
    /**
     * Set the GIOP Version, specifying whether fragmentation can be performed if appropriate
     * (Note that valid use of fragmentation is GIOP 1.2 ONLY)
     */    		   
    public void setGIOPVersion(byte major, byte minor, boolean fragmentable) {

        // Only GIOP 1.0 to 1.2 are accepted. Anything else is logged and rejected with BAD_PARAM
        // before any field changes.
        if(major == 1 && minor <= 2){
            this.GIOPMajor = major;
            this.GIOPMinor = minor;

            // GIOP 1.0 and 1.1 cannot fragment, so the requested flag is ignored and fragSize is
            // cleared.
            if(major == 1 && minor <=1){
               preGIOP12_CDR = true;
               this.fragmentable = false;   // Doesn't support fragmentation
    	   fragSize = 0;
            } else {
               preGIOP12_CDR = false;
               this.fragmentable = fragmentable;
            }
            // The stream format version depends on the partner ORB version. This reads the
            // partner version lazily from the connection, so the connection info should be set
            // before this call.
            if(PartnerVersionUtil.useStreamFormat2(getPartnerMajor(),
                                                   getPartnerMinor())){
                setStreamFormatVersion((byte)2);
            } else {
                setStreamFormatVersion((byte)1);
            }
        } else {
            BAD_PARAM problem = new BAD_PARAM("Invalid GIOP level: "+major+"."+minor);
            ORBRas.orbTrcLogger.exception(4104L,
												CDROutputStream.this,
                                                "setGIOPVersion:380",
                                                problem);
            throw problem;
        }
    }

    public byte getGIOPMajor() {
        return GIOPMajor;
    }
    
    public byte getGIOPMinor() {
        return GIOPMinor;
    }

    /**
     * Sets the stream format version used when writing values.
     */
    public void setStreamFormatVersion(byte formatVersion){
        this.streamFormatVersion = formatVersion;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8208L,
                    CDROutputStream.this,
                    "setStreamFormatVersion:431",
                    "custom stream format=" + this.streamFormatVersion);
        } 
    }

    /**
     * This method returns the major part of the version of the ORB
     * running on the other side of this stream, taken lazily from the
     * connection info unless it was set explicitly.
     */
    public short getPartnerMajor(){
        // -1 marks "not yet known". The value is fetched from the connection once and cached,
        // including whatever the unconnected default returns.
        if(partnerMajor == -1){
            partnerMajor= this.connInfo.getPartnerMajor();
        }
        return partnerMajor;
    }

    /**
     * This method returns the minor part of the version of the ORB
     * running on the other side of this stream, taken lazily from the
     * connection info unless it was set explicitly.
     */
		public short getPartnerMinor(){
        if(partnerMinor == -1){
            partnerMinor = this.connInfo.getPartnerMinor();
        }
        return partnerMinor;
    }

    /**
     * This method returns the extended part of the version of the ORB
     * running on the other side of this stream, taken lazily from the
     * connection info unless it was set explicitly.
     */
		public short getPartnerExtended(){
        if(partnerExtended == -1){
            partnerExtended = this.connInfo.getPartnerExtended();
        }
        return partnerExtended;
    }

    /**
     * Establishes character codesets in use for this message.  Invoked when
     * this stream may be used to record encapsulated data.
     */
	public void setCodeSets(int tcsChar, int tcsWChar) {

		// The converters are cleared so the next char or wchar write builds one for the new code
		// set.
		this.tcsChar = tcsChar;
		this.tcsWChar = tcsWChar;

		// allow these converters to be recreated, in case
		// any data has been written out using them ...
		tcsCConverter = null;
		tcsWConverter = null;
	}

    /**
     * Get the char codeset for this stream.
     */
	public int getCharCodeSet() {

		return tcsChar;
	}
	
    /**
     * Get the wchar codeset for this stream.
     */
	public int getWCharCodeSet() {

		return tcsWChar;
	}

    /**
     * Stream positions of TypeCodes already written.
     */
		private Hashtable typeMap = null;
	public void addTypePosition(TypeCodeImpl tc,int pos){
       if(typeMap == null)
			typeMap = new Hashtable(16);
		typeMap.put(tc,new Integer(pos));
	}

	public int getTypePosition(TypeCodeImpl tc){
       if(typeMap == null)
			return -1;
       Object res = typeMap.get(tc);
		if(res != null)
			return ((Integer)res).intValue();
		else
			return -1;
	}

    
    public void enableLargeDataBufferPool() {
    }

    public void disableLargeDataBufferPool() {
    }

    public void releaseBuffer() {
        if (byteBuf != null) {
            byteBuf.reset(); 
        }
    }    

    /**
     * Creates a new typemap if one doesn't already exist.
     */
    private Hashtable getTypeMap(){
       if(typeMap == null)
			typeMap = new Hashtable(16);
		return typeMap;
    }
	
	    /**
     * Returns the bytes written to the buffer, or an empty array if no
     *    buffer has been allocated.
     */
    public byte[] toByteArray() {
        // With no buffer yet allocated, this returns an empty array and no buffer is created.
        return (null == byteBuf) ? ByteBuffer.ZERO_BYTE_ARRAY : byteBuf.toByteArray();
    }
		
    /**
     * Set the padding pending flag.
     */
    void setPaddingPending() {
        paddingPending = true;
    }

    /**
     * Clear the padding pending flag.
     */
    void clearPaddingPending() {
        paddingPending = false;
    }

    /**
     * Return the current paddingPending state.
     */
    boolean isPaddingPending() {
        return paddingPending;
    }

    /**
     * Align to 8 bytes if padding is pending.
     */
    void checkPadding() {
        // The flag is cleared before aligning, because align and recordBodyPosition may write and
        // would otherwise re-enter here.
        if (paddingPending) {
            paddingPending = false;
            align(8);			
            recordBodyPosition();            
        }
    }

		protected void recordBodyPosition(){}
    
    /**
     * Write out the indicated number of pad bytes.
     */
    private void pad(int n) {
    	for (int i = 0; i < n; i++){
            byteBuf.write(PAD_BYTE);
    	}
    }    

    /**
     * Calculates the number of pad bytes necessary to pad a byte position
     * to a properly aligned octant, then writes the pad bytes to the byte
     * buffer.
     */
    final void align(int n) {
    	
   		if (n > 1) {
        if (byteBuf == null) {
				allocateBuffer();
			} else {
				// Alignment is relative to the buffer's write offset, not the base offset, and n
				// must be a power of two for the mask to work. Example: write offset 13, n = 8
				// gives 13 & 7 = 5, so 3 pad bytes bring it to 16. A null buffer is only allocated
				// here, because a fresh buffer starts at offset 0 and is already aligned.
				int remainder = byteBuf.getWriteOffset() & (n - 1);
				if (remainder != 0) {
					pad(n - remainder);
				}
			}
    	}
    }

    /**
     * Aligns to a byte boundry, reserves space in the stream (sending a
     * fragment if needed) then returns the number of elements of the
     * specified size that can be written now.
     */
    private final int alignAndReserve(int alignment, int n) {
        int maxChunkElements = 0;

        if (byteBuf != null) {
            align(alignment);
        } else {
            allocateBuffer();
        }

        // Calculate the number of elements that will fit in the buffer.
        int spaceRemaining = byteBuf.getAvailableSpace();
        // If not even one aligned element fits, the current buffer is flushed as a fragment and
        // the free space is measured again in the new buffer.
        if (alignment > spaceRemaining) {
            completeFragment(n);
            spaceRemaining = byteBuf.getAvailableSpace();
        }
        // This is 1 when at least one element of this alignment fits and 0 otherwise, so array
        // loops that call this write at most one element per call. Example: alignment 4 with 100
        // bytes free gives min(4, 100) / 4 = 1.
        maxChunkElements = Math.min(alignment, spaceRemaining) / alignment;

        return maxChunkElements;
    }

    private final void completeFragment(int n){
        // Inside an open chunk, the chunk is closed at the fragment boundary. n is counted as
        // extra bytes in its length, and phantom keeps inBlock set. startNewChunk then makes the
        // next datum open a fresh chunk in the new fragment.
        if (inBlock && !startNewChunk && !writingChunkMarker){
            //
            // A chunk has been started but we know that there is not enough room
            // in the remainder of the buffer to contain at least one of the remaining
            // elements.  Therefore, we must end the block now by calculating the length
            // of the current buffer up to this point and send a fragment.
            //
            end_block(n, true);
            sendFragment();
            startNewChunk = true;    
        } else {
            sendFragment();
            // While a chunk length is being written, that length must land in the new buffer, so
            // its position is taken again there after 4-byte alignment.
            if (writingChunkMarker){
                // allocate continues before writing chunk size,
                // but after sending fragment
                align(4);
                blockSizePosition = byteBuf.getWritePosition();
            }
        }

        // Once the buffer is emptied, we must obviously throw away our positions
        endFlagPosition = null;
    }

    /**
     * Allocate the byteBuf
     * Don't allocate unfragmentable messages as chunks.
     */
    private final void allocateBuffer() {
 
        fragSize = 0;
               
        // Fragment buffers are sized to the ORB fragment size, and a negative setting is treated
        // as no fragmentation. Other streams use a growable buffer of the requested or default
        // length.
        if(fragmentable && orb != null) {
            fragSize = ((ORB)orb).getFragmentSize();
            if(fragSize < 0) fragSize = 0; // just to be on the safe side
        }

        if(fragSize > 0) {
            // Only allocate the amount of buffer required
            byteBuf = new SimpleByteBuffer (useCFW ? fragSize - cfwFragSizeOffset : fragSize);
        }
        else {         
            int defaultLength = requestedBufLen > 0 ? requestedBufLen : DEFAULT_BUFFER_SIZE;
            byteBuf = new SequentialByteBuffer(useCFW ? defaultLength - cfwFragSizeOffset : defaultLength);
        }
    }

    /**
     * Only subclasses that can send fragments override this. Reaching the base version means the
     * fixed-size buffer overflowed, and that is reported as MARSHAL.
     */
    protected void sendFragment(){
       	// Streams that can send fragments override this method;
        // all others must not need to fragment.
       	throw new MARSHAL("OutputStream fragmentation error",
       	                  MinorCodes.UNSPECIFIED_MARSHAL_57,
       	                  CompletionStatus.COMPLETED_NO);
    }

    /**
     * Marshal endianness to stream.
     */
    public final void putEndian() throws SystemException {
        write_boolean(littleEndian);
    }

    /**
     * indicates if the stream is in little-endian mode.
     */
	public final boolean littleEndian() {

		return littleEndian;
	}

    /**
     * Create a CDRInputStream wrapper from the current buffer contents.
     */
    public InputStream create_input_stream() {
        byte[] bytes = toByteArray();	
       return new CDRInputStream(orb, bytes, bytes.length, littleEndian);
    }

    // long double is not supported.
    public void write_longdouble(double l) {
        throw new NO_IMPLEMENT("Long Double Not Implemented" + " (3)", MinorCodes.LONG_DOUBLE_NOT_IMPLEMENTED_3, CompletionStatus.COMPLETED_MAYBE);
    }

    // helpers for value types

    private void checkChunkStart() {
        // The length slot is written as a placeholder 0, and end_block patches it later.
        // check=false together with writingChunkMarker keeps this write from starting another
        // chunk or from being closed by completeFragment.
        if (startNewChunk) {
            writingChunkMarker = true;
            startNewChunk = false;
            // java treats long same as GIOP ulong size.
            blockSizePosition = write_long(0, false, true);
            writingChunkMarker = false;
            inBlock = true;
        }
    }

    /* Primitives */

    /**
     * Writes an octet to the byte buffer.
     */
    public void write_octet(byte b) {
        write_octet(b,false);
    }

    ByteBuffer.Position write_octet(byte b,boolean pos) {
        ByteBuffer.Position blockPos=null;
        checkPadding();
        checkChunkStart();
        // A single octet needs no alignment, but it may still start a new fragment.
        alignAndReserve(1, 1);

        if(pos)
            blockPos = byteBuf.getWritePosition();
        byteBuf.write(b);
        return blockPos;
    }

    /**
     * Writes an octet to indicated position.
     */
    void write_octet(byte b, ByteBuffer.Position target) {
    	checkPadding();
    	byteBuf.write(b, target, 0);
    }

    public void write_boolean(boolean b) {
        write_boolean(b,false);
    }

    // Same as write_boolean, but can return the position on the stream
    public ByteBuffer.Position write_boolean(boolean b,boolean pos) {
        return write_octet(b ? (byte)1 : (byte)0,pos);
    }
    public void write_boolean(boolean b, ByteBuffer.Position target) {
        write_octet(b ? (byte)1 : (byte)0, target);
    }
		
	public void write_char(char c) {
		byte[] bytes;
		bytes = getTcsCConverter().convertToByte(new char[] { c });
		// An IDL char is exactly one octet, so a multi-byte encoding in the negotiated code set
		// cannot be sent.
		if (bytes.length > 1) {
			throw new DATA_CONVERSION(
				"Character doesn't map to negotiated "
					+ "transmission char set - "
					+ "(char) single IDL char > 1 byte when encoded in TCS",
				MinorCodes.CHARACTER_NOT_MAPPED,
				CompletionStatus.COMPLETED_NO);

		}
		write_octet(bytes[0]);
	}

    // write a wchar as two octets, low byte first when swapping
    private final void writeWchar(char c, boolean swap){
       if(swap) {
          write_octet((byte)(c&0xff));
          write_octet((byte)((c>>>8)&0xff));
       }else {
          write_octet((byte)((c>>>8)&0xff));
          write_octet((byte)(c&0xff));
       }
    }
		
    /**
     * Temporary storage for writing numeric data
     */
    private byte[] tempData = new byte[8];
    /**
     * inc = 1 stores the low byte first (little-endian), and inc = -1 fills from the end
     * (big-endian). Example: 0x1234 in 2 bytes gives [0x34, 0x12] little-endian and [0x12, 0x34]
     * big-endian. target null means an append, otherwise an overwrite at that position.
     */
    private final void writeNumber(long n, int numBytes, int inc, ByteBuffer.Position target) {
    	int i, end;
    	if (inc == 1) {
    		i = 0;
    		end = numBytes;
    	} else {
			i = (numBytes - 1);
			end = -1;
    	}
        for (; i!=end; i += inc) {
            tempData[i]= (byte)(n & 0x00ff);
            n >>>= 8;
        }
		byteBuf.write(tempData, 0, numBytes, target, 0);
    }
    
    /**
     * Write a short to the byte buffer.
     */
    private final void writeShort(int n, boolean littleEndian) {
        checkPadding();
        // Masking to 16 bits drops sign extension, so (short)-1 is written as 0xFFFF.
        writeNumber(n & 0x0000FFFF, 2, littleEndian ? 1 : -1, null);        
    }

    /**
     * Write an int to the byte buffer in the stream's byte order.
     */
    private final void writeLong(int n, boolean littleEndian) {
        checkPadding();
        writeLong(n, littleEndian, null);
    }

    /**
     * Write an int to the byte buffer.
     */
    private final void writeLong(int n, boolean littleEndian, ByteBuffer.Position target) {
        // Masking to an unsigned long keeps negative ints from sign-extending into the upper
        // bytes, which are not written anyway.
        writeNumber(n & 0xFFFFFFFFL, 4, littleEndian ? 1 : -1, target);        
    }

    /**
     * Write a long to the byte buffer.
     */
    private final void writeLongLong(long n, boolean littleEndian) {
        checkPadding();
        writeNumber(n, 8, littleEndian ? 1 : -1, null);
    }

    // wide character and string value handling - get at character
    //  level, not byte level !!!
    //
    // NB.  This implementation treats the encoded value as a 16 bit integer.
    //      This means that surrogates, if present, are not surrogate pairs.
    public void write_wchar(char c) {
        CharToTcsConverter converter = getTcsWConverter();
        char[] chars = converter.convertToChar(new char[]{c}, littleEndian);
        boolean swap = converter.needToSwap(littleEndian);
        int length = chars.length;
        
        // Before GIOP 1.2, a wchar is one fixed 2-byte unit, so a character needing more units is
        // rejected. From 1.2 on, each wchar is preceded by its length in octets.
        if(preGIOP12_CDR) {
           if(length > 1) throw 
	  			new DATA_CONVERSION("Character doesn't map to negotiated " +
                                        "transmission char set - " +
                                        "(wchar) single IDL char > 1 byte " + 
	  								    "when encoded in TCS", 
                                        MinorCodes.CHARACTER_NOT_MAPPED, 
                                        CompletionStatus.COMPLETED_NO);

           alignAndReserve(2,2);
        } else
           write_octet((byte)(length*2)); // write the length in bytes

        for (int i = 0; i < length; i++)
             writeWchar(chars[i], swap);
    }
	
    public void write_short(short s) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(2, 2);
        writeShort(s, littleEndian);
    }

    /**
     * Written the same way as a short; the bit pattern is unchanged.
     */
    public void write_ushort(short s) {
        write_short(s);
    }

    public void write_long(int l) {
        write_long(l, true);
    }

    public void write_long(int l, boolean check) {
        write_long(l, check, false);
    }

    void write_long(int l, ByteBuffer.Position target) {
        writeLong(l, littleEndian, target);
    }

    ByteBuffer.Position write_long(int l , boolean check, boolean pos) {
        ByteBuffer.Position blockPos = null;
        checkPadding();
        if(check)
            checkChunkStart();
        
        alignAndReserve(4, 4);
        if(pos)
            blockPos = byteBuf.getWritePosition();
        writeLong(l, littleEndian);
        return blockPos;
    }    

    /**
     * Written the same way as a long; the bit pattern is unchanged.
     */
    public void write_ulong(int l) {
        write_long(l);
    }

    public void write_longlong(long l) {
        checkPadding();
        checkChunkStart();
        alignAndReserve(8, 8);
        writeLongLong(l, littleEndian);
    }

    /**
     * Written the same way as a longlong; the bit pattern is unchanged.
     */
    public void write_ulonglong(long l) {
        write_longlong(l);
    }

    /**
     * Stores the float in a 4 byte ulong.
     */
    public void write_float(float f) {
        write_long(Float.floatToIntBits(f));
    }

    public void write_double(double d) {
        write_longlong(Double.doubleToLongBits(d));
    }

    public void write_string(String s) {
        if(s == null)
            throw new BAD_PARAM("Null Param" + " (2) - string", MinorCodes.NULL_PARAM_2, CompletionStatus.COMPLETED_MAYBE);

        // Conversion happens before any reservation, so a DATA_CONVERSION leaves nothing written
        // for this string.
        byte bytes[] = getTcsCConverter().convertToByte(s.toCharArray());
        int count = bytes.length;

        checkPadding();
        checkChunkStart();
        alignAndReserve(4, 4 + count+1);		

        // The length includes the terminating NUL. Example: "abc" is written as length 4, the
        // bytes a b c, then 0.
        writeLong(count+1, littleEndian);
        int i=0, available;
        while (i < count){
            int nElements = count - i +1;
            available = alignAndReserve(1, nElements);
            // The loop writes only the count data bytes. When the reservation would cover the
            // terminator too, one element is held back for the final write below.
            if ((available + i) == count+1) { available -= 1;}
				byteBuf.write(bytes, i, available);
				i += available;
        }

        available = alignAndReserve(1,1);
        byteBuf.write((byte) 0);
    }	

    public void write_wstring(String s) {
        if(s == null)
            throw new BAD_PARAM("Null Param" + " (3) - wstring", MinorCodes.NULL_PARAM_3, CompletionStatus.COMPLETED_MAYBE);        

        int available;
        int i = 0;
        
        CharToTcsConverter converter = getTcsWConverter();
        char[] chars = converter.convertToChar(s.toCharArray(), littleEndian);
        boolean swap = converter.needToSwap(littleEndian);

        int length = chars.length;
        int byteLength = length * 2;
        // Before GIOP 1.2, the length is a character count including a terminating wide NUL. From
        // 1.2 on, it is a byte count with no terminator. Example: "ab" gives 3 (plus 0x0000 at the
        // end) in 1.1 and 4 in 1.2.
        if(preGIOP12_CDR) {
           write_long(length + 1);
        } else {
           checkPadding();
           checkChunkStart();
           alignAndReserve(4, 4 + length * 2);
           writeLong(byteLength, littleEndian);
        }

        for (i = 0; i < length;) {
             int nElements = length - i;
             available = alignAndReserve(2, nElements * 2);
             for (int j=0; j < available; i++, j++)
                 writeShort(chars[i], swap);
        }
        // write a null at the end
        if(preGIOP12_CDR)
           write_short((short)0);
    }

    /* Arrays */
    public void write_octet_array(byte[] a, int offset, int length){
        
        write_octet_array(a,offset,length,true);

    }

    public void write_octet_array(byte[] a, int offset, int length, boolean check) {

        // The whole length is reserved, so fragment decisions see the full array.
        writeOctetArrayPiece(a, offset, length, check, length);
       
    }

    // Mostly same as write_octet_array, but caller specifies the
    // number of bytes to reserve, to support writes with fragmentation.

    public void writeOctetArrayPiece(byte[] a, int offset, int length, 
									   boolean check, int maxLength) {

        if(a == null)
            throw new BAD_PARAM("Null Param" + " (4) - octet array", MinorCodes.NULL_PARAM_4, CompletionStatus.COMPLETED_MAYBE);        

        if(length > 0) {
           checkPadding();
           if(check)
              checkChunkStart();

           int available;
           int i = 0;
           while (i < length) {
                 // maxLength may exceed length, so later pieces of a larger write are counted in
                 // the reservation.
                 int nElements = maxLength - i; 
                 available = alignAndReserve(1, nElements);
                 available = Math.min(available,length - i);

                 byteBuf.write (a, offset + i, available);
                 i += available;
           }
        }
    }

    /**
     * Writes a Principal to the byte buffer
     */
    public void write_Principal(Principal p){

        // A Principal is its name as an octet sequence: the length, then the bytes.
        write_long(p.name().length);
        write_octet_array(p.name(), 0, p.name().length);
    }

    /**
     * Writes an Any.
     */
    public void write_any(Any any){
 
       if (any == null)
	    throw new BAD_PARAM("Null Param" + " (5) - any", MinorCodes.NULL_PARAM_5, CompletionStatus.COMPLETED_MAYBE);                

        write_TypeCode(any.type());
        any.write_value(this);
    }

    /**
     * Writes a TypeCode.
     */
    public void write_TypeCode(TypeCode value){

        if (value == null) 
	        throw new BAD_PARAM("Null Param" + " (6) - TypeCode", MinorCodes.NULL_PARAM_6, CompletionStatus.COMPLETED_MAYBE);                
        
		if (value instanceof TypeCodeImpl) { 
			((TypeCodeImpl)value).write_value(this);
		}else {
			TypeCodeImpl impl = new TypeCodeImpl(orb,value);
			impl.write_value(this); 
		}
    }

    /**
     * Write an Any with type optimisation.
     * Objects of the same type following the first will be coded to indicate
     *    that fact, without specifying the type codes again.
     */
    public void writeAnyOpt(Object any){

        boolean useVersion = isOptimisedTCVersion();

      if(any instanceof String) {
          writeStringAnyOpt((String)any,useVersion);
          return;
	   }

      if(any==null) {
          writeNullAnyOpt(useVersion);
          // A null Any is handled before autoConnect, which is only applied to real objects.
          return;
      }

	  any = Utility.autoConnect(any, orb, false);

      // Allow use of connection to establish additional type information
 	   TypeCodeImpl tcchk = (TypeCodeImpl)ValueUtility.getTypeCode(orb,any,this);

	   // When the optimised encoding is on, a TypeCode already written in this stream is replaced
	   // by an indirection to its first position.
	   if(useVersion){
        // check to see if we have an indirection location
        int pos = getTypePosition(tcchk);
        if(pos != -1)
        	writeIndirection(pos);
        else
			tcchk.write_value(this);
	   } else {
			tcchk.write_value(this);
	   }

       // Only value, boxed value, object reference and abstract interface kinds are supported
       // here; anything else is BAD_PARAM.
       int kind = tcchk.kind().value();
	   if(kind==TCKind._tk_value) {
           write_value((Serializable)any);
       }
       else if(kind==TCKind._tk_value_box) {
            write_value((Serializable)any);
       }
	   else if(kind==TCKind._tk_objref) {
            write_Object((org.omg.CORBA.Object)any);
       }
       else if(kind==TCKind._tk_abstract_interface) {
            write_abstract_interface(any);
       }
       else {
            throw new BAD_PARAM("Unexpected type for any",
                                               MinorCodes.UNSPECIFIED_MARSHAL_44, CompletionStatus.COMPLETED_NO);
       }
    }

    /**
     * Same as writeAnyOpt, but returns the object that was written or
     *    PENDING_WRITE if a value write still has to be completed.
     */
    public Object fast_writeAnyOpt(Object any){
        boolean useVersion = isOptimisedTCVersion();
        if(any instanceof java.lang.String) {
           writeStringAnyOpt((String)any,useVersion);
           return any;
        }

        if(any==null) {
           writeNullAnyOpt(useVersion);
           return any;
        }

        any = Utility.autoConnect(any, orb, false);

        // Allow use of connection to establish additional type information
        TypeCodeImpl tcchk = (TypeCodeImpl)ValueUtility.getTypeCode(orb,any,this);
        if(useVersion){
           // check to see if we have an indirection location
           int pos = getTypePosition(tcchk);
           if(pos != -1)
           	writeIndirection(pos);
           else
				tcchk.write_value(this);
		  } else {
				tcchk.write_value(this);
        }

        int kind = tcchk.kind().value();
        if(kind==TCKind._tk_value)
           return fast_write_value((Serializable)any);
        else if(kind==TCKind._tk_value_box)
           return fast_write_value((Serializable)any);
        else if(kind==TCKind._tk_objref) {
           write_Object((org.omg.CORBA.Object)any);
           return any;
        } else if(kind==TCKind._tk_abstract_interface) {
           return fast_write_abstract_interface(any);
        } else {
           throw new BAD_PARAM("Unexpected type for any",
                                              MinorCodes.UNSPECIFIED_MARSHAL_50, CompletionStatus.COMPLETED_NO);
        }
    }


    public static TypeCodeImpl boxStringTC = new TypeCodeImpl(null,
                                   TCKind._tk_value_box,RepositoryId.createForJavaType(java.lang.String.class),
                                   "", TypeCodeImpl.get_primitive_tc(TCKind._tk_wstring));
    
    /**
     * Special case of writing string Anys so as to take advantage of Value Type optimisation.
     */
    private void writeStringAnyOpt(String str,boolean useVersion) {
          // The first string Any writes the boxed-string TypeCode and remembers its position.
          // Later ones point back to it only when the optimised encoding is in use.
          if(useVersion && firstStringTc != -1) {
                  writeIndirection(firstStringTc);
          } else {
                  firstStringTc = boxStringTC.writeValueOpt(this);
          }
          write_value(str);

    }

    public static TypeCodeImpl abstractBaseTC = TypeCodeImpl.get_primitive_tc(TCKind._tk_abstract_interface);

    /**
     * Special case of writing null Anys so as to take advantage of Value Type optimisation.
     */
    private void writeNullAnyOpt(boolean useVersion) {
		// A null Any reuses the first null TypeCode by indirection. Partners needing the old form
		// get a tk_value TypeCode and a null value instead of an abstract interface.
		if(useVersion && firstNullTc != -1) {
			writeIndirection(firstNullTc);
			write_abstract_interface(null);
        } else if(useOldNullTC ()){
            TypeCodeImpl tcchk = TypeCodeImpl.get_primitive_tc(TCKind.tk_value);
            firstNullTc = tcchk.writeValueOpt(this);    // record location of first null tc
					write_value((java.io.Serializable)null);
        } else {
            firstNullTc = abstractBaseTC.writeValueOpt(this);
            write_abstract_interface(null);
        }
    }

	public void writeIndirection(int position) {
		// An indirection refers back to an earlier position in the stream.
		checkPadding();
		checkChunkStart();

		//
		// Write the indirection tag
		//
		addIndirectionBytes = 4;
		alignAndReserve(4, 4);

		// -1 is the indirection tag. The following long is a negative offset from its own position
		// back to the earlier item.
		writeLong(-1, littleEndian);

		addIndirectionBytes = 0;
		alignAndReserve(4, 4);
		// get_offset() is taken after alignment, so the offset is measured from the offset field
		// itself. Example: target 100 and field at 140 give -40.
		writeLong(position - get_offset(), littleEndian);

	}

	/**
	 * Write a reference to the byte buffer.
	 */
	public void write_Object(org.omg.CORBA.Object object) {

		// null is sent as the null IOR, never as an error.
		if (object == null) {
			IOR.NULL.write(this);
			return;
		}

		// Local objects have no IOR and cannot cross the wire.
		if (object instanceof LocalObject) {
			throw new MARSHAL(
				object.getClass() + " is a LocalObject and " + "cannot be marshalled",
				MinorCodes.CANNOT_MARSHAL_LOCAL_OBJECT,
				CompletionStatus.COMPLETED_MAYBE);
		}

        if (object instanceof DynamicStub)
                object = ((DynamicStub)object).getStub();

		Delegate delegate = null;
		ClientSubcontract contract = null;
		com.ibm.CORBA.iiop.IOR ior = null;

		// We may already have connected it ...
		ObjectImpl objimpl = (ObjectImpl)object;
		try {
			delegate = objimpl._get_delegate();
			if (delegate instanceof ClientSubcontract) {
				contract = (ClientSubcontract)delegate;
				ior = contract.marshal();
			} else if ( ORBRas.isTrcLogging ){
                if ( !( delegate instanceof DisconnectedDelegate )) {
                    // DisconnectedDelegate is not traced; the code below
                    // connects the object.
                    ORBRas.orbTrcLogger.trace(8208L,
                                                CDROutputStream.this,
                                                "write_Object:1333",
                                                "Received a non-IBM delegate of type: "
                                                + (delegate == null ? "null" : delegate.getClass().getName()) );
                }
            }
		} catch (BAD_OPERATION ex) { // null delegate
		} catch (Exception ex) {
			ORBRas.orbTrcLogger.exception(4104L,
                                                         CDROutputStream.this,
														 "write_Object:1343",
														 ex);
		}

		// An object without a client subcontract is first connected to this ORB, then its delegate
		// is read again. Stubs that fail to connect raise MARSHAL with the cause attached.
		if (contract == null) {

			// An unconnected object ... 
			if(object instanceof Stub) {
				try {
					((Stub)object).connect(orb);
				} catch (RemoteException ex) {
                    ORBRas.orbTrcLogger.exception(4104L,
                                                                 CDROutputStream.this,
																 "write_Object:1356",
																 ex);                                                  
					MARSHAL mar = new MARSHAL(object.getClass() +
                      " is a CORBA Stub, no IOR: servant was not " + "connected to ORB",
									  MinorCodes.UNSPECIFIED_MARSHAL_36,                           
									  CompletionStatus.COMPLETED_MAYBE);
					mar.initCause (ex);
					throw mar;
				}

			} else {
				((com.ibm.rmi.corba.ORB)orb).internalConnect(object);
			}

			delegate = objimpl._get_delegate();
            contract = (ClientSubcontract)delegate;
        }

		// Marshal the IOR obtained from the contract
 		if(ior == null)  {
  			// For client callbacks, the IOR is built from this connection's local host and port
  			// instead of the object's own marshal form.
  			if(contract.isClientCallback())
 				ior = contract.getCallbackIOR(this.connInfo.getLocalHost(),
												this.connInfo.getLocalPort());
 			else ior = contract.marshal();
		}
		ior.write(this);    	    
	}

    public void write_abstract_interface(Object obj) {

        if( fast_write_abstract_interface_as_Object(obj) ){
            return;
        }
        else {
		    try {
                // Might have one of any type.
                write_value((java.io.Serializable)obj);
            } catch(java.lang.ClassCastException cce) {
                ORBRas.orbTrcLogger.exception(4104L,
                                                             CDROutputStream.this,
							"write_abstract_interface:1400",
							cce);                                            
                // A serializable object that still failed the cast is rethrown unchanged. Only
                // non-serializable ones become the CORBA not-serializable error.
                if(obj instanceof Serializable) {
                   throw cce;
				}
                Utility.throwNotSerializableForCorba(obj.getClass().getName());
            }
        }		     
    }

    /**
     * Used by write_abstract and writeAnyOpt(). If the object is a CORBA
     * object with a connected delegate, writes it as an object reference and
     * returns true; otherwise marks the data as a value and returns false.
     */
    private boolean fast_write_abstract_interface_as_Object(Object obj){
        
        // The leading boolean is the abstract interface discriminator: true is an object reference
        // and false is a value. A disconnected delegate is sent as a value.
        if(obj != null && obj instanceof org.omg.CORBA.Object) {
            // careful if a dynamic stub
            if(obj instanceof DynamicStub)
                    obj = ((DynamicStub)obj).getStub();
            ObjectImpl oimpl = (ObjectImpl)obj;
            try {
                Delegate del = oimpl._get_delegate();
                if(!(del instanceof DisconnectedDelegate)){
                    write_boolean(true);   // mark as object non-value
                    write_Object(oimpl);
                    return true;
                }
            } catch(BAD_OPERATION ex){}                       
        }

        write_boolean(false);  // mark as value type
        return false;
    }

    /**
     * Writes an abstract interface either as an object reference or as a
     * value.  Returns the object written or PENDING_WRITE.
     */
    public Object fast_write_abstract_interface(Object obj){
        return
            fast_write_abstract_interface_as_Object(obj) ? obj : fast_write_value((java.io.Serializable)obj);
    }


    /**
     * The class argument is ignored.
     */
    public void write_value(Serializable value,Class id) {
         write_value(value);
    }

    public void write_value(Serializable value,String id) {

        // Strings, classes, ValueBase and IDLEntity values finish inside fast_write_value. Only
        // PENDING_WRITE continues here, with the header already written and the object in
        // currentObject.
        if(fast_write_value(value,id) != PENDING_WRITE)
            return;

	    boolean cleanupValueHandler = false;
        try {
            // Get the value handler!
            if(valueHandler == null) {
                cleanupValueHandler = true;
                valueHandler = ValueHandlerPool.getValueHandler();
            }

            // prevMustChunk was saved by fast_write_value before this value changed mustChunk. The
            // value handler may write nested values that overwrite it, so it is read first.
            boolean oldMustChunk = this.prevMustChunk;
            valueHandler.writeValue(this,(Serializable)currentObject,streamFormatVersion);

            post_fast_write_value(oldMustChunk);

        } catch(OutOfMemoryError ex) {
            ORBRas.orbTrcLogger.trace(4104L,
                                                     CDROutputStream.this,
                                                     "write_value:1482",
                                                     ex.toString(), ex);

            throw new NO_MEMORY("Unable to write value : " + ex.getMessage(),
							MinorCodes.MARSHAL_NO_MEMORY_4,
							CompletionStatus.COMPLETED_NO);
        } finally {
	       if (cleanupValueHandler) {
			    ValueHandlerPool.returnValueHandler(valueHandler);
			    valueHandler = null;
            }
        }
    }

    /**
     * Writes a value with no repository id given.
     */
    public void write_value(Serializable value) {
        write_value(value,(String)null);
    }

    /**
     * Close out the custom write sequence.
     */
    public void post_fast_write_value(boolean oldMustChunk) {
        // Close out the custom write sequence.
        if(mustChunk) {
            // A chunked value closes its last chunk and writes a positive end tag. Unchunked
            // values only adjust end_flag for old-depth partners.
            end_block();
            this.writeEndTag(true);
        }
        else
            writeEndTag(false);
        
        // restore chunking after custom marshal
        this.mustChunk = oldMustChunk;
        
        // if outer was chunked, must start a new block
        // before next value's ValueTag
        if(mustChunk)
            start_block();
    }

    /**
     * Writes a value if it can be written directly, otherwise writes its
     * header and returns PENDING_WRITE.
     */
    public Object fast_write_value(Serializable value) {
        return fast_write_value(value, null);
    }

    private Object fast_write_value_internal(Serializable value,String repId) {
        // A null value is the 4-byte null tag 0.
        if(value==null) {
            write_long(0);
            return value;
        }

        // Identity lookup: the same instance written earlier in this stream becomes an
        // indirection, which also keeps cycles from recursing.
        if(valueCache != null) {
            Integer indirection = (Integer)this.valueCache.get(value);
            if (indirection != null) {
                this.writeIndirection(indirection.intValue());
                return value;
            } // if
        } // if
                        
        // Remember state of mustChunk over indirections
        boolean oldMustChunk = this.mustChunk;

        // Before writing new chunked value, cleanup pending values
        if(inBlock) 
            end_block();
        
        // Handle the optimized value types -- string, class, value base, idlentity.        
        if(value instanceof java.lang.String) {
            writeString((String)value);
        } else if(value instanceof java.lang.Class) {
            if ( repId == null ) 
                writeClass(RepositoryId.kClassDescValueRepID, (Class) value);
            else 
                writeClass(repId,(Class) value);
        } else if(value instanceof ValueBase) {            
            Class cls = value.getClass();
            writeValueBase((ValueBase)value, cls); 
        } else if(value instanceof IDLEntity) {            
            writeIDLEntity ((IDLEntity)value);
        }
        else{
            // All other values have to be completed by the caller.
            return PENDING_WRITE;
        }

        post_fast_write_value(oldMustChunk);
        return value;
    }

    /**
     * Writes a value if it can be written directly, otherwise writes its
     * header, remembers the object in currentObject and returns
     * PENDING_WRITE.
     */
  public Object fast_write_value(Serializable value,String repId) {

    // For partners needing the old time zone form, a ZoneInfo is sent as a SimpleTimeZone. If the
    // zone has no rules, one is built from its raw offset and ID.
    if(value != null &&
           value instanceof ZoneInfo &&
           PartnerVersionUtil.needOldTimeZone(getPartnerMajor())){
           SimpleTimeZone newTimeZone = 
                   ((ZoneInfo)value).getLastRuleInstance();
           if(newTimeZone == null) {
              newTimeZone =
                      new SimpleTimeZone(((ZoneInfo)value).getRawOffset(),
                          ((ZoneInfo)value).getID());
           }
           value = newTimeZone;
     }

        // Shortcut range of valuetypes.
        Object temp = fast_write_value_internal(value,repId);
        if(temp != PENDING_WRITE) {
            return temp;
        }
        else {
            // Value is Java serializable, externalizable, or custom marshal.
            // prevMustChunk keeps the previous chunking state for
            // the custom marshal code.
            prevMustChunk = this.mustChunk;

            Class cls = value.getClass();
            // An array's header and repository ID are written here. Its elements are written later
            // by the caller through currentObject.
            if (cls.isArray()) {
                if(mustChunk) {
                	// Write the value tag
                	updateIndirectionTable(writeValueTag(true, false,
                                         Util.getCodebase(cls)), value,value);
					writeRepositoryId(RepositoryId.createSequenceRepID(cls, getOldSUID()));
                    start_block();
                    // Each chunked value lowers end_flag so that its end tag is more negative than
                    // the tags of values nested inside it.
                    end_flag--;

                }
                else {
                        // Write the value tag
                        updateIndirectionTable(writeValueTag(false, false,
                                             Util.getCodebase(cls)), value,value);
						writeRepositoryId(RepositoryId.createSequenceRepID(cls, getOldSUID()));
                        if(useOldNestingDepths())
                           end_flag--;
                 } // else
                 this.currentObject = value;
                 return PENDING_WRITE;
            }
            else {
                // Find and use the "right" class instance to write, resolve writeReplace        
                Serializable valueSer = value;
                ObjectStreamClass osc = ObjectStreamClass.lookup(cls);
                // writeReplace may return another object, null, or one of the directly writable
                // types. Each case is handled before the header for cls is written.
                valueSer = (Serializable)osc.writeReplace(valueSer);        
                if(valueSer != value) {
                    if(valueSer==null) {
                        // A writeReplace result of null is sent as a null value.
                        write_long(0);
                        return valueSer; // special null object
                    } else {
                        Class orgCls = cls;
                        cls = valueSer.getClass();
                        if(cls != orgCls) {
                           if(ORBRas.isTrcLogging)
                                  ORBRas.orbTrcLogger.trace(8208L,
                                                            CDROutputStream.this,
							       "fast_write_value:1658",
							       orgCls.getName(), cls.getName());
                            osc = ObjectStreamClass.lookup(cls);
                        } // if
                        Object temp2 = fast_write_value_internal(valueSer,repId);
                        if(temp2 != PENDING_WRITE) {
                            return temp2;
                        } // if
                     } // else
                } // if

                // A class with custom IDL marshaling is always chunked, so receivers can skip its
                // custom data.
                if(osc.isCustomIDL()) mustChunk=true;

                if(mustChunk) {
                    // The value tag offset is recorded for both the replacement and the original
                    // instance, so either one later becomes an indirection.
                    updateIndirectionTable(writeValueTag(true, false, 
                                              Util.getCodebase(cls)), valueSer,value);

                    writeRepositoryId(RepositoryId.createForJavaType(cls, getOldSUID()));
                					
                    end_flag--;
                    start_block();
                }
                else {
                    updateIndirectionTable(writeValueTag(false, false, 
                                              Util.getCodebase(cls)), valueSer,value);

                    writeRepositoryId(RepositoryId.createForJavaType(cls, getOldSUID()));
 
                	if(useOldNestingDepths())
                      end_flag--;
                } // if else

                this.currentObject = valueSer;
                return PENDING_WRITE;
            }            

        } // if else
    } // fast_write_value

    /**
     * Writes a boxed value using the supplied helper.
     */
    public void write_value(Serializable value, BoxedValueHelper factory){
        
        try {
            if(value==null) {
                write_long(0);
                return; // special null object
            }

            // A boxed value already written in this stream becomes an indirection, and the helper
            // is not called.
            if(valueCache != null && valueCache.containsKey(value)) {
                this.writeIndirection(
                	       ((Integer)this.valueCache.get(value)).intValue());
                return;
            } // fi

            boolean oldMustChunk = this.mustChunk;

			if(mustChunk) {
				if(inBlock)
					end_block();

                int indirection = writeValueTag(true, false,Util.getCodebase(value.getClass())); 
                // The helper's repository ID is used instead of one derived from the class.
                writeRepositoryId(factory.get_id());
                updateIndirectionTable(indirection,value,value);
				
                start_block(); // start block for data wrapper and obj
                end_flag--;
            }
            else{

                int indirection = writeValueTag(false, false,Util.getCodebase(value.getClass()));
                writeRepositoryId(factory.get_id());

                updateIndirectionTable(indirection, value,value);

                if(useOldNestingDepths())
                    end_flag--;
            }
 
       	       factory.write_value(this,value);
                                      
            post_fast_write_value(oldMustChunk);
                
        } catch(OutOfMemoryError ex) {
            ORBRas.orbTrcLogger.trace(4104L,
                                                    CDROutputStream.this,
                                                    "write_value (Serializable, org.omg.CORBA.portable.BoxedValueHelper):1752",
                                                    ex.toString(), ex);                                            
            throw new NO_MEMORY("Unable to write " + "value : " + ex.getMessage(),
						MinorCodes.MARSHAL_NO_MEMORY_5,
						CompletionStatus.COMPLETED_NO);                        
        }
    }

    public int get_offset(){
        return get_offset(false);
    }

    /**
     * Current position in bytes, including the base offset.
     */
    public int get_offset(boolean before) {

        int result = offset;
        if (byteBuf != null) {
            // before=true lets a pending chunk marker be written first, so the returned offset is
            // that of the next datum and not of the chunk length.
            if (before) checkChunkStart();

            // Offsets include the base offset, so positions stay comparable after reset() and in
            // encapsulations.
            result += byteBuf.getWriteOffset();
        }

        return result;
    }

    /**
     * Start a chunk block.
     */
    public void start_block() {

 	    checkPadding();
        align(4);

        // The 4-byte length slot is only remembered here. checkChunkStart writes it just before
        // the next datum.
        blockSizePosition = byteBuf.getWritePosition();
	    startNewChunk =  true;
	    inBlock = true;
    }

    /**
     * ends block, calculates size and writes to blockSizePosition
     */
   public void end_block() {
        end_block(0, false);
   }

   /**
	* Ends block, calculates size and writes to blockSizePosition
	*/
   public void end_block(int extra, boolean phantom) {
        // This is a no-op outside a block, so callers may call end_block defensively before
        // writing a new value.
        if (!inBlock) return;

        // if phantom - still in block, but ending real writes
        if(!phantom){

            inBlock = false;
            // If no datum followed start_block, the length slot was never written, so nothing is
            // patched and no empty chunk appears on the wire.
            if (startNewChunk) { // don't write out 0 length chunks
                blockSizePosition = null;
                startNewChunk = false;
                return;
            }
        }

        // size includes size of buffered data
	    startNewChunk = false;

        // The length counts from just after the 4-byte length slot up to the write offset plus
        // extra. Example: slot at 20 and write offset 60 give 60 - 24 = 36. addIndirectionBytes
        // adds 4 while an indirection tag is being reserved.
        int index = extra + byteBuf.getWriteOffset();
        int blockLength = index - (blockSizePosition.getOffset() + 4) + addIndirectionBytes;
        write_long(blockLength, blockSizePosition);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                         CDROutputStream.this,
                                         "end_block (int, boolean):1827",
                                         "start block index_hex "+Integer.toHexString(blockSizePosition.getOffset() + offset)
                                                  +" blockLength_hex "+Integer.toHexString(blockLength));

        blockSizePosition = null;
	}

    /**
     * Writes a chunked value tag and repository id, then starts a block.
     */
    public void start_value(String repId) {
        // start_value always produces a chunked value, closing any open chunk before the value
        // tag.
        end_block();
        mustChunk = true;
                                   
    	writeValueTag(true, false, null);
        					
        writeRepositoryId(repId);
        start_block(); // start block for data wrapper and obj
        end_flag--;

    }

    public void end_value() {
        end_block();
        writeEndTag(true);
        // A new block is opened after the end tag because the enclosing value is still chunked.
        start_block();
    }
	
    /**
     * Returns the ORB passed into the stream instance at creation time.
     */	
    public org.omg.CORBA.ORB orb() {
        return orb;
    }
    
   /** 
     * Lazily gets the transmission code set to use for characters
     *    from the connection info.
     */
	private int getTcsC() {

        if (tcsChar == -1){
            tcsChar = this.connInfo.getCharCodeSet();
        } 
        
		return tcsChar;
	}
	
	/**
     * Lazily gets the transmission code set to use for wchar
     *    from the connection info.
     */
	private int getTcsW() {

        if (tcsWChar == -1) {

            tcsWChar = this.connInfo.getWCharCodeSet();

            // The code set falls back from the connection value to the ORB default, and then to a
            // fixed default. So 0 never survives, although getTcsWConverter still checks for it.
            if(tcsWChar==0 && orb instanceof ORB) {
            	tcsWChar = ((ORB)orb).getWCharDefault();
            }
            // Default to UCS-2 when nothing was negotiated.
            if(tcsWChar==0) tcsWChar = CodeSetMapping.UCS_2;
        }
        return tcsWChar;
    }
	
    /**
     * Lazilly returns the converter to use for converting characters to
     *    byte strings.
     */
    private CharToTcsConverter getTcsCConverter() {

        if (tcsCConverter == null) {

            int codeSet = getTcsC();

            // Substitute ISO 8859-1 if 0 received
            if (codeSet == 0) {
            	codeSet = CodeSetMapping.ISO_8859_1;
            }
	
            tcsCConverter = CharToTcsConverter.getConverter(codeSet);
            
            // A char code set must be byte oriented, since each IDL char is written as octets.
            if(!tcsCConverter.isByteOriented()) {
                throw new INTERNAL ("non-byte-oriented char code set specified",
                                        MinorCodes.INVALID_CHAR_CODESET_1,
                                        CompletionStatus.COMPLETED_NO);
            }            
        }
	
        return tcsCConverter;
    }

    /**
     * Lazilly returns the converter to use for converting wchar characters to
     *    byte strings.
     */
    private CharToTcsConverter getTcsWConverter() {

        if (tcsWConverter == null) {
           // If they are trying to write a wchar, but they didn't
           // negotiate wchar support, then throw an exception here.
           int codeSet = getTcsW();
           if (codeSet == 0){
              throw new INV_OBJREF("wchar code set support not specified",
                                       MinorCodes.CODE_SET_REQUIRED,
                                       CompletionStatus.COMPLETED_NO);
           }
	
           tcsWConverter = CharToTcsConverter.getConverter(codeSet, preGIOP12_CDR);
	
           // A wchar code set must not be byte oriented, since wchars are written as 16-bit units.
           if(tcsWConverter.isByteOriented()) {
	           throw new INTERNAL ("byte-oriented wchar code set specified",
		                         MinorCodes.INVALID_WCHAR_CODESET_1,
		                         CompletionStatus.COMPLETED_NO);
           }
	    }
        return tcsWConverter;
    }
    
    /**
     *    Return whether the optimised TypeCode encoding may be used, either
     *       because the ORB always uses it or because the partner supports it.
     */
   public boolean isOptimisedTCVersion() {
        
        // The decision is computed once per stream and then cached. An ORB flag can force the
        // optimised encoding regardless of the partner.
        if(!checkedOptimisedTCVersion){
            if (orb instanceof ORB && ((ORB)orb).getAlwaysUseOMG4796()){
                optimisedTCVersion = true;
            } else {
                optimisedTCVersion = PartnerVersionUtil.isOptimisedTCVersion(getPartnerMajor(),
                                                                 getPartnerMinor());
            }
            checkedOptimisedTCVersion = true;
        }
        return optimisedTCVersion;
    }
    
    /**
     *    Return whether the partner needs the old null TypeCode encoding.
     */
    protected boolean useOldNullTC(){
        if(!checkedOldNullTC){
            oldNullTC = PartnerVersionUtil.useOldNullTC(getPartnerMajor(),
                                             getPartnerMinor());
            checkedOldNullTC = true;
        }
        return oldNullTC;
    }

    /* ARRRAYS */

		// ensure an alignment of 1
    public void write_boolean_array(boolean[] a, int offset, int length) {
        if (a == null)
            throw new BAD_PARAM("Null Param" + " (7) - boolean array", MinorCodes.NULL_PARAM_7, CompletionStatus.COMPLETED_MAYBE);        

        if (length > 0) {
            checkPadding();
            checkChunkStart();

            int available;
            int i = 0;
            while (i < length) {
                int nElements = length - i;

                available = alignAndReserve(1, nElements);
                for (int j=0; j < available; i++,j++) {
                    write_boolean(a[offset + i],null);
                }
            }
        }
    }

    public void write_char_array(char[] a, int offset, int length) {

        if (a == null) 
            throw new BAD_PARAM("Null Param" + " (8) - char array", MinorCodes.NULL_PARAM_8, CompletionStatus.COMPLETED_MAYBE);        
	
        CharToTcsConverter c2btc = getTcsCConverter();
        // convert the data in a bulk fashion
        byte[] byteData;

		// if pos==0 and length == a.len, convert a
		// otherwise, we need to create a new array
		// ie. the conversion always considers the entire array,
		// so we need to materialize a new array in this case
        if(offset == 0 && length == a.length) { // special case
            byteData = c2btc.convertToByte(a);
        } else {
            char[] temp = new char[length];
            System.arraycopy(a, offset, temp, 0, length);
            byteData = c2btc.convertToByte(temp);
        }

        // each char must encode to a single byte
        if(byteData.length > length) 
           throw new DATA_CONVERSION("Character doesn't map to negotiated " + "transmission char set",
                    MinorCodes.CHARACTER_NOT_MAPPED,
                    CompletionStatus.COMPLETED_NO);

        int nElts = 0, i = 0;
        if (length > 0) {
			checkPadding();
	        checkChunkStart();

            while (i < length) {
                   nElts = length - i;
                   int nElements = alignAndReserve (1, nElts);
                   byteBuf.write (byteData, i, nElements);
                   i += nElements;
            }
        }
    }
    
    public void write_wchar_array (char[] a, int offset, int length) {

        if (a == null)
              throw new BAD_PARAM("Null Param" + " (9) - wchar array", MinorCodes.NULL_PARAM_9, CompletionStatus.COMPLETED_MAYBE);

        CharToTcsConverter converter = getTcsWConverter();
        boolean swap = converter.needToSwap(littleEndian);

        int available;

        if(preGIOP12_CDR) {

           char[] chars;

		   // if pos==0 and length == a.len, convert a
		   // otherwise, we need to create a new array
		   // ie. the conversion always considers the entire array,
		   // so we need to materialize a new array in this case
           if(offset == 0 && a.length == length) { // special case
              chars = converter.convertToChar(a, littleEndian);
           } else {
              char[] temp = new char[length];
              System.arraycopy(a, offset, temp, 0, length);
              chars = converter.convertToChar(temp, littleEndian);
           }

           if(chars.length > length) 
              throw new DATA_CONVERSION("Character doesn't map to negotiated " +
                                        "transmission char set - wchar array",
                    MinorCodes.CHARACTER_NOT_MAPPED,
                    CompletionStatus.COMPLETED_NO);

           if (length > 0) {
              available = alignAndReserve(2, length * 2);
           }

           int i=0;
           for (int j = 0; j < length; j++) {
              writeWchar(chars[i], swap);
              i++;
		   }
        }
        else {
           int currIndx = 0;

           // Each wchar takes one length octet plus 2 bytes per unit. length*3 fits the one-unit
           // case, and the buffer doubles when a char converts to more units. Example: 2 chars
           // start with a 6-byte buffer.
           byte[] cMaxChar = new byte[length*3];
		   // each wchar is written as a length octet followed by its bytes;
		   // expand buffer by a factor of 2 if necessary
           for (int i = 0; i < length; i++) {
                char[] chars = converter.convertToChar(new char[]{a[offset + i]}, littleEndian);
 
                if (currIndx + chars.length * 2 + 1 > cMaxChar.length) { // +1 for the len
					byte[] tmp = cMaxChar;
					cMaxChar = new byte[tmp.length * 2];
					System.arraycopy(tmp, 0, cMaxChar, 0, tmp.length);
           		}

                // store the len in octets
                cMaxChar[currIndx++] = (byte) (chars.length * 2);

                for (int j = 0; j < chars.length; j++) {
                    if (swap) {
                        cMaxChar[currIndx++] = (byte) (chars[j] & 0xff);
                        cMaxChar[currIndx++] = (byte) ((chars[j] >>> 8) & 0xff);
                    } else {
                        cMaxChar[currIndx++] = (byte) ((chars[j] >>> 8) & 0xff);
                        cMaxChar[currIndx++] = (byte) (chars[j] & 0xff);
                    }
                }
           }
           // single call to write the entire byte array
           write_octet_array(cMaxChar, 0, currIndx);
        }
    }

    // ensure an alignment of 2
    public void write_short_array(short[] a, int offset, int length) {
        if (a == null) 
            throw new BAD_PARAM("Null Param" + " (10) - short_array", MinorCodes.NULL_PARAM_10, CompletionStatus.COMPLETED_MAYBE);

        if (length > 0) {
            checkPadding();
            checkChunkStart();

            int available;
            int i = 0;
            int thisIndex;

            while (i < length) {
                int nElements = (length-i)*2;			   

                available = alignAndReserve (2, nElements);
                for (int j=0; j < available; i++, j++) {
                    thisIndex = offset + i;
                    writeShort(a[thisIndex], littleEndian);
                }
            }
        }
    }

    // ensure an alignment of 2
    public void write_ushort_array (short[] a, int offset, int length) {

        write_short_array(a, offset, length);
    }

    // ensure an alignment of 4
    public void write_long_array (int[] a, int offset, int length) {
        if (a == null) 
            throw new BAD_PARAM("Null Param" + " (11) - ushort_array", MinorCodes.NULL_PARAM_11, CompletionStatus.COMPLETED_MAYBE);

        if (length > 0) {
            checkPadding();
            checkChunkStart();

            int available;
            int i = 0;
            int thisIndex;

            while (i < length) {
                int nElements = (length-i)*4;

                available = alignAndReserve (4, nElements);
                for (int j=0; j < available; i++,j++) {
                    thisIndex = offset + i;
                    writeLong(a[thisIndex], littleEndian);
                }
            }
        }
    }

    // ensure an alignment of 4
    public void write_ulong_array (int[] a, int offset, int length) {

        write_long_array(a, offset, length);
    }

    // ensure an alignment of 8
    public void write_longlong_array (long[] a, int offset, int length) {
        if (a == null) 
            throw new BAD_PARAM("Null Param" + " (12) - ulong_array", MinorCodes.NULL_PARAM_12, CompletionStatus.COMPLETED_MAYBE);

        if (length > 0) {
            checkPadding();
            checkChunkStart();

            int available;
            int i = 0;
            int thisIndex;

            while (i < length) {
                int nElements = (length-i)*8;

                available = alignAndReserve (8, nElements);
                for (int j=0; j < available; i++,j++) {
                    thisIndex = offset + i;
                    writeLongLong(a[thisIndex], littleEndian);
                }
            }
        }
    }

    // ensure an alignment of 8
    public void write_ulonglong_array (long[] a, int offset, int length) {

        write_longlong_array (a, offset, length);
    }

    // ensure an alignment of 4
    public void write_float_array (float[] a, int offset, int length) {
        if (a == null)
            throw new BAD_PARAM("Null Param" + " (13) - ulonglong_array", MinorCodes.NULL_PARAM_13, CompletionStatus.COMPLETED_MAYBE);


        if (length > 0) {
            checkPadding();
            checkChunkStart();

            int available;
            int i = 0;
            int thisIndex;

            while (i < length) {
                int nElements = (length-i)*4;
                available = alignAndReserve (4, nElements);
                for (int j=0; j < available; i++,j++) {
                    thisIndex = offset + i;
                    writeLong(Float.floatToIntBits(a[thisIndex]), littleEndian);
                }
            }
        }
    }

    // ensure an alignment of 8
    public void write_double_array (double[] a, int offset, int length){
        if (a == null) 
            throw new BAD_PARAM("Null Param" + " (14) - double_array", MinorCodes.NULL_PARAM_14, CompletionStatus.COMPLETED_MAYBE);


        if (length > 0) {
            checkPadding();
            checkChunkStart();

            int available;
            int i = 0;
            int thisIndex;

            while (i < length) {
                int nElements = (length-i)*8;
                available = alignAndReserve(8, nElements);
                for (int j=0; j < available; i++,j++) {
                    thisIndex = offset + i;
                    writeLongLong(Double.doubleToLongBits(a[thisIndex]), littleEndian);
                }
            }
        }
    }

    public void write_string_array (String[] a, int offset, int length){
        if (a == null)  
            throw new BAD_PARAM("Null Param" + " (15) - string_array", MinorCodes.NULL_PARAM_15, CompletionStatus.COMPLETED_MAYBE);


        // Elements are written one by one. A null element raises BAD_PARAM after earlier elements
        // were already written.
        for (int i = 0; i < length; i++){
            write_string (a[i+offset]);
        }
    }

    public void write_any_array (Any[] a, int offset, int length){

        for (int i = 0; i < length; i++) {
            write_any (a[i+offset]);
        }
    }
		
    /**
     * Resets the buffer for reuse; the base offset advances by the bytes
     * written so far.
     */
		public final void reset() {

        if (byteBuf != null) {
 			// The base offset advances by the bytes already written, so later offsets and
 			// alignment continue from the logical stream position. The end tag state is cleared
 			// with the buffer.
 			offset += byteBuf.getWriteOffset();

            byteBuf.reset();

            end_flag = 0;
            endFlagPosition = null;
        }
	}
	
    /**
     * Flushes the current buffer contents to the specified OutputStream.
     * Note that this is an extension to the CORBA specification.
     *
     * @param os the output stream to receive the byte buffer contents.
     */
	public void writeTo(OutputStream os) throws IOException {

		if (byteBuf != null) {
        	byteBuf.flushTo(os);		
		}
	}

    /**
     * Flushes the current buffer contents to the specified CORBA OutputStream.
     * Note that this is an extension to the CORBA specification.
     *
     * @param os the output stream to receive the byte buffer contents.
     */
	public void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream os) {

		if (byteBuf != null) {
        	byteBuf.flushTo(os);		
		}
	}
	
    /**
     * Returns the current size of the byte buffer.
     */
    public int getSize() {

        return (null == byteBuf ? 0 : byteBuf.getSize());
    } 

    public boolean getPrevMustChunk(){
        return this.prevMustChunk;
    }
    
    public Serializable getCurrentObject(){
        return (Serializable)this.currentObject;
    }
    
   /**
	* Use old suid behaviour ?
	*/
    public boolean getOldSUID(){
        // -1 means undecided. The partner version is checked once, and 1 or 0 is cached.
        if(oldSUID == -1){
            if(PartnerVersionUtil.useOldSUID(
                                             getPartnerMajor(),
                                             getPartnerMinor()
                                             )
               ) oldSUID = 1; else oldSUID = 0;
        }

        return (oldSUID == 1 );
    }
	
    protected byte[] getBuffer() {

        return toByteArray();
    }
		
    public ByteBuffer getByteBuffer() {
        return byteBuf;
    }

    public static int getDefaultBufferSize () { 
        return DEFAULT_BUFFER_SIZE; 
    }

    /**
     * Stack trace elements are not cached for partners needing the old Throwable form, so repeated
     * instances are written in full instead of by indirection.
     */
    private final void updateValueCache (int pos,Object rep) {
        // Stack trace elements are not cached when the partner needs the
        // old Throwable format.
        if (!((rep instanceof StackTraceElement[]
               || rep instanceof StackTraceElement)
              && PartnerVersionUtil.needOldThrowable(getPartnerMajor(),getPartnerMinor()))){
            // Add to value type indirection table.
            valueCache.put(rep, new Integer(pos));
        }

    }

    private final void updateIndirectionTable(int pos,Object rep,Object rep2) {

        if(valueCache == null) valueCache = new IdentityHashtable();
        updateValueCache(pos,rep);
        // A replaced object is cached under both the replacement and the original, both mapping to
        // the same tag position.
        if(rep2 != rep) {
           // Case of REplaced Object...
           updateValueCache(pos,rep2);
        }
    }

    private final void writeRepositoryId(String id) {

		// Under the alternative encoding the ID is unescaped before caching and is converted with
		// the char code set. The shared byte-array cache is used only for the standard Latin-1
		// form.
		boolean altEnc = interop.useAlternativeRepIDEncoding.inUse();
		if(altEnc) {
			id = RepositoryId.unescape(id);
		}

        // A repository ID already written in this stream becomes an indirection to its length
        // field.
        if(repositoryIdCache != null && repositoryIdCache.containsKey(id)) {

            writeIndirection(((Integer)repositoryIdCache.get(id)).intValue());
            return;
        }

		byte[] repIDData = null;

		if(!altEnc) {
			repIDData = RepositoryId.getByteArray(id);

			if (repIDData == null){
					// Ensure length 1 - the last position gets a zero for free.
					int byteLength = id.length()+1;

					repIDData = new byte[byteLength];

					// Take the bytes from the char array of the id, do not use
					// str.getBytes(), since that assumes the default converter,
					// which may not be LATIN 1.
					char[] cs = id.toCharArray(); 
					for (int i = 0; i < cs.length; ++i){
						// Repository IDs are written one byte per char, so any char above 0xFF is
						// rejected as INTERNAL before anything is written.
						if (cs[i] > 0xFF) {
							throw new INTERNAL("Tried to marshal a " +
								"Repository ID containing characters that are not " + 
								"part of the ISO Latin-1 character set. Repository " + 
								"ID=" + id,
								MinorCodes.INVALID_REPID_CHARS,
								CompletionStatus.COMPLETED_NO);
							
						}
						repIDData[i] = (byte)cs[i];
					}
					
					// This is the NUL terminator counted in byteLength. Example: an ID of 10 chars
					// is written as length 11.
					repIDData[byteLength-1] = 0; 

				RepositoryId.setByteArray(id, repIDData);
			}
		} else {
			byte[] bytes = getTcsCConverter().convertToByte(id.toCharArray());
			repIDData = new byte[bytes.length+1];
			System.arraycopy(bytes, 0, repIDData, 0, bytes.length);
			repIDData[repIDData.length-1] = 0;
		}

        int numBytes = repIDData.length;
        checkPadding();
        checkChunkStart();
        alignAndReserve(4, 4+ numBytes ); // length + repid
        writeLong(numBytes, littleEndian);

        if(repositoryIdCache==null)
            repositoryIdCache = new Hashtable();

        // The recorded position is the length field, 4 bytes before the current offset, because
        // indirections must point at the start of the string.
        int cpos = this.get_offset() - 4; // record the position of the length
        repositoryIdCache.put(id,new Integer(cpos));

        // check=false: chunk start was already handled before the length, and the ID bytes must
        // stay in the same chunk as it.
        write_octet_array(repIDData, 0, repIDData.length,false);
    }

		private void write_codebase(String codebase,int pos){
			// A codebase already written in this stream becomes an indirection. pos is the offset
			// where the string's length is about to go.
			if(codebaseCache!=null && codebaseCache.containsKey(codebase)) {
				writeIndirection(((Integer)codebaseCache.get(codebase)).intValue());
			} else {
				write_string(codebase);
				if(codebaseCache==null)
					codebaseCache = new Hashtable();
				codebaseCache.put(codebase,new Integer(pos));
			}
		}

		/**
		 * The returned index is the offset of the value tag itself, and value indirections point
		 * there. The codebase follows the tag when one is given.
		 */
		private final int writeValueTag(boolean isChunked, boolean noRepId, String codebase) {
				// Write the value tag ...
				int tag = 0;
				int index = 0;
				if (isChunked && noRepId) {
					if(codebase == null){
						tag = RepositoryId.kPreComputed_StandardRMIChunked_NoRep;
						write_long(tag); // Style. should be ulong.
						// get_offset(true) is read after write_long, so subtracting 4 gives the
						// tag's position.
						index = get_offset(true) - 4;
					} else {
						tag = RepositoryId.kPreComputed_CodeBaseRMIChunked_NoRep;
						write_long(tag); // Style. should be ulong.
						index = get_offset(true) - 4;
						write_codebase(codebase,get_offset());
					}
				} else if (isChunked) {
					if(codebase == null){

						tag = RepositoryId.kPreComputed_StandardRMIChunked;
						write_long(tag); // Style. should be ulong.
					  	index = get_offset(true) - 4;
					  	
					}else {
						tag = RepositoryId.kPreComputed_CodeBaseRMIChunked;
						write_long(tag); // Style. should be ulong.
						index = get_offset(true) - 4;
						write_codebase(codebase,get_offset());
					} 

				} else { // not chunked
					if(codebase == null){

						tag = RepositoryId.kPreComputed_StandardRMIUnchunked;
						write_long(tag); // Style. should be ulong.
						index = get_offset(true) - 4;
					}else {
						tag = RepositoryId.kPreComputed_CodeBaseRMIUnchunked;
						write_long(tag); // Style. should be ulong.
						index = get_offset(true) - 4;
						write_codebase(codebase,get_offset());
					} 
				}

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                       CDROutputStream.this,
                                       "writeValueTag:2485",
                                       "write value tag "+Integer.toHexString(tag)+" index_hex "
                                          +Integer.toHexString(index));
				return index;

		}
		
		/**
     * Writes an IDLEntity value to the stream as a chunked value, using the
     * write method of its generated Helper class.
     */
    private void writeIDLEntity(IDLEntity value) {
        try {

        // IDL entities are always chunked. The generated Helper class is found through the value
        // class's loader and codebase, and its static write method is invoked reflectively.
        mustChunk = true;
        Class valueClass = value.getClass();
        String repID = RepositoryId.createForJavaType(valueClass);
        String codebase = Util.getCodebase(valueClass);

    			// Write the value tag
                updateIndirectionTable(writeValueTag(true, false, codebase),value,value);

                writeRepositoryId(repID);

                end_flag--;
                start_block();
               
			try {

                // Use the helper class to write the data ...
                ClassLoader loader = valueClass == null ? null : valueClass.getClassLoader ();
                final Class helperClass = Utility.loadClassForClass (valueClass.getName() + "Helper",
                                                                            codebase,
                                                                            loader,
                                                                            valueClass,
																			loader);

                final Class[] ptypes = { org.omg.CORBA.portable.OutputStream.class, valueClass };
                final Method method = (Method)AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws NoSuchMethodException {
                            return helperClass.getMethod(kWriteMethod, ptypes);
                        }
                    }
                );

                Object[] args = new Object[] { this, value };

                // Now make the call to write out the value
                method.invoke(null, args);

            } catch (ClassNotFoundException cnfe) {
					ORBRas.orbTrcLogger.exception(4104L,
											CDROutputStream.this,
											"writeIDLEntity:2538",
											cnfe);
                MARSHAL mar = new MARSHAL("ClassNotFoundException :" + cnfe.getMessage(),
                                      MinorCodes.UNSPECIFIED_MARSHAL_37,
                                      CompletionStatus.COMPLETED_NO);
                mar.initCause(cnfe);
                throw mar;
			} catch (PrivilegedActionException pae) {
				Exception e = pae.getException ();
				ORBRas.orbTrcLogger.exception(4104L,
											CDROutputStream.this,
											"writeIDLEntity:2555",
											e);
                MARSHAL mar = new MARSHAL("PrivilegedActionException :" + e.getMessage(),
                                      MinorCodes.UNSPECIFIED_MARSHAL_38,
                                      CompletionStatus.COMPLETED_NO);
                mar.initCause(e);
                throw mar;
            } catch (IllegalAccessException iae) {
					ORBRas.orbTrcLogger.exception(4104L,
											CDROutputStream.this,
											"writeIDLEntity:2571",
											iae);
				MARSHAL mar = new MARSHAL("IllegalAccessException :" + iae.getMessage(),
                                      MinorCodes.UNSPECIFIED_MARSHAL_39,
				                      CompletionStatus.COMPLETED_NO);
				mar.initCause(iae);
				throw mar;
			} catch (InvocationTargetException ite) {
				Throwable t = ite.getTargetException();

				// ThreadDeath is always propagated unchanged.
				if (t instanceof ThreadDeath) {
					throw (ThreadDeath)t;
				}

				// Whatever the helper's write throws becomes MARSHAL with the cause attached.
				if (t instanceof Exception) {
					ORBRas.orbTrcLogger.exception(4104L,
											CDROutputStream.this,
											"writeIDLEntity:2592",
											(Exception)t);
				} else {
					ORBRas.orbTrcLogger.trace(4104L,
									CDROutputStream.this,
									"writeIDLEntity:2598",
									t.getMessage(), t);
				}
				MARSHAL mar = new MARSHAL("InvocationTargetException:" + t.getMessage(),
                                      MinorCodes.UNSPECIFIED_MARSHAL_40,
                                      CompletionStatus.COMPLETED_NO);
				mar.initCause(t);
				throw mar;
			} 
        } catch(Throwable t) {
            // Any throwable, including checked ones, leaves unchanged through rethrow.
            throw rethrow(t);
        }
    }

    /**
     * Writes an IDL value type using its own marshaling: a StreamableValue,
     * a CustomValue, or otherwise its helper.
     */
    private void writeIDLValue(Serializable value, String rep_id) {
        // Either we have a StreamableValue or a CustomValue or a BoxedValueBase.

        if (value instanceof StreamableValue) {
            ((StreamableValue)value)._write(this);
        }
	    else if (value instanceof CustomValue) {
			((CustomValue)value).marshal(this);
        }
	    else {
			Utility.getHelper (value.getClass(), null, rep_id).write_value (this, value);
		}
    }

    /**
     * Writes the end tag.
     */
    private void writeEndTag(boolean positive) {
        if(positive) {

            // If the last end tag was written just before, overwrite it in place.
			if(endFlagPosition != null && endFlagPosition.getOffset() == (byteBuf.getWriteOffset() - 4)) {
				write_long(end_flag,endFlagPosition);
			} else {
				endFlagPosition = write_long(end_flag,true,true);
            }

            // For newer partners, end_flag rises only after a chunked value. Partners using the
            // old nesting depths raise it after every value, matching the decrement on entry.
            if(!useOldNestingDepths())
               end_flag++;
        }

        // Partners using the old nesting depths increment for every value.
        if(useOldNestingDepths())
           end_flag++;
    }
		
        private void writeClass(String repId,Class clz) {

        if(mustChunk) {
            updateIndirectionTable(writeValueTag(true, false, null), clz,clz);
			
		//
		// write either the given repository id or the class desc rep ID
		//
            if(repId != null)
                writeRepositoryId(repId);
            else
                writeRepositoryId(RepositoryId.kClassDescValueRepID);

            start_block();
            end_flag--;

	    Utility.writeClassValue(this,clz);
        }
        else {
            // Write the value tag
            updateIndirectionTable(writeValueTag(false, false, null), clz,clz);

			//
			// write either the given repository id or the class desc rep ID
			//

            if(repId != null)
                writeRepositoryId(repId);
            else
                writeRepositoryId(RepositoryId.kClassDescValueRepID);

            if(useOldNestingDepths())
                end_flag--;

			Utility.writeClassValue(this,clz);   

        } // if

    }
		

    private final void writeString(String str) {

        if(mustChunk) {
                updateIndirectionTable(writeValueTag(true, false, null),str,str);
				// Strings are sent as wide-string boxed values with a fixed repository ID,
				// whatever the stream's char code set.
				writeRepositoryId(RepositoryId.kWStringValueRepID);
                start_block();
                end_flag--;

				// Write the wrapper
				write_wstring(str);
        }
        else {

            // Write the value tag
                updateIndirectionTable(writeValueTag(false, false, null),str,str);
				writeRepositoryId(RepositoryId.kWStringValueRepID);

                if(useOldNestingDepths())
                    end_flag--;

                // Write the value.
				write_wstring(str);

        } // if

    }

		private void writeValueBase(ValueBase value, Class cls) {
			mustChunk = true;
			updateIndirectionTable(writeValueTag(true, false, Util.getCodebase(cls)), value,value);
			// The first truncatable ID is used as the repository ID. The value always writes as
			// chunked.
			String mostTruncated = (value._truncatable_ids())[0];

			writeRepositoryId(mostTruncated);

			start_block();
			end_flag--;
			writeIDLValue (value, mostTruncated);
		}
 
    /**
     * Write pertinant information out for this exception
     */
    public void writeSystemException(SystemException sysEx) {
						
        Utility.writeSystemException(sysEx, this);
    }

    /************************** org.omg.CORBA.DataOutputStream interface *************/
    /**
     * Write an Abstract.
     */
    public void write_Abstract(java.lang.Object value){
        write_abstract_interface(value);
    }

    /**
     * Write a Value.
     */
    public void write_Value(java.io.Serializable value){
        write_value(value);
    }

 		// DataOutputStream repository id.
 		private static String _id = "IDL:omg.org/CORBA/DataOutputStream:1.0";
 		private static String[] _ids = {_id};

 		private static final long serialVersionUID = 0L;

 		public String[] _truncatable_ids(){
 			 return _ids;
 	  }

	public void printBuffer(){
		if(byteBuf != null){
			System.out.println(byteBuf.toString());
		}
	}	

    // Cached marshal rules 
   
  protected boolean haveCheckedOldNestingDepths = false;
  protected boolean useOldNestingDepths=false;

   protected boolean useOldNestingDepths(){
        // This is decided once per stream from the partner version and must not change mid-stream,
        // or end tags would not match their values.
        if(!haveCheckedOldNestingDepths){
            useOldNestingDepths= 
                PartnerVersionUtil.useOldNestingDepths(
                                                       getPartnerMajor(),
                                                       getPartnerMinor()
                                                       );
            haveCheckedOldNestingDepths = true;
		}

        return (useOldNestingDepths);
	}   

   public boolean isFragmentable() { return fragmentable; }

    // The stream will not be used any longer after close()
    // is called.
    public void close() throws IOException {
        // The internal buffer remains available to be written
        // to any alternate OutputStream.
        typeMap = null;
        currentObject = null;
        if (valueCache != null) {
            valueCache.clear();
            valueCache = null;
        }
        if (valueHandler != null) {
            valueHandler.reset();
            valueHandler = null;
        }
    }
    
    // not support serialization of CDROutputStream.
    private void writeObject(ObjectOutputStream outObjStream)
        throws IOException {
        // Streams cannot be serialized. Any attempt is recorded and then fails.
        NotSerializableException nse
            = new NotSerializableException(this.getClass().getName());
        Trc.ffdc(nse,CLASS,"writeObject:2812");
        throw nse;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast lets a checked throwable be thrown without being declared. The
        // RuntimeException return type only lets callers write "throw rethrow(t)".
        throw ((T) t);
    }
}
