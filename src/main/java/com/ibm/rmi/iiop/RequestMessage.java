package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

/**
 * A GIOP Request header, which this class writes to and reads from a CDR stream and can also be
 * carried through Java serialization via writeExternal and readExternal.
 */
public final class RequestMessage extends Message implements com.ibm.CORBA.iiop.RequestMessage
{
    private ServiceContextList serviceContexts = new ServiceContextList();
    /**
     * Holds the list replaced by the last resetServiceContextList call, so that same() can compare
     * it with the current list.
     */
    private ServiceContext[] oldContexts = null;

    /**
     * Value of the responseFlag field when the responseExpected field
     * is set to true.
     */
    protected static final byte REQ_RESPONSE_FLAG_SYNC = 0x3;
    protected boolean responseExpected;
    protected byte responseFlag;

    protected ObjectKey objectKey;
    protected IOR initialIOR;
    protected IOR ior;
    protected Profile profile;
    protected String operation;
    protected Principal principal;

    /**
     * GIOP 1.2 added an addressing disposition. So, instead
     * of just the object key, a Request may specify profile
     * or IOR information.
     */
    protected short addressingDisposition;

    protected com.ibm.CORBA.iiop.ORB orb;

    /**
     * Set when the request was addressed by a profile that could not be
     * used directly, so the request has to be re-addressed.
     */
    protected boolean needsReAddressing;

    public RequestMessage(byte major, byte minor) {
        super(major, minor);
    }

    private RequestMessage(ServiceContext[] sc, int rID, boolean respExpected,
        String op, Principal princ, byte major, byte minor) {
        super(major, minor);
        setType(GIOPRequest);

        requestId = rID;
        responseExpected = respExpected;
        operation = op;
        principal = princ;
        setServiceContextList(sc);
    }

    /**
     * Create a new instance of RequestMessage.
     */
    public RequestMessage(ServiceContext[] sc, int rID, boolean respExpected,
                          com.ibm.CORBA.iiop.IOR initialIOR,
                          com.ibm.CORBA.iiop.IOR ior,
                          String op, Principal princ,
                          byte major, byte minor, short addressingDisposition) {
        // The private constructor sets the message type to Request and stores the service
        // contexts.
        this(sc, rID, respExpected, op, princ, major, minor);
        this.initialIOR = (IOR) initialIOR;
        this.ior = (IOR) ior;

        // The profile and object key are taken from the IOR only when one is given; otherwise
        // objectKey stays null until setObjectKey is called, and writing a key-addressed request
        // needs it.
        if (null != ior) {
            profile = (Profile) ior.getProfile();
            this.objectKey = profile.getObjectKeyObject();
        }

        this.addressingDisposition = addressingDisposition;
    }

    public RequestMessage () {}

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    public byte[] getObjectKey() {
        return objectKey.getBytes();
    }

    public void setObjectKey(ObjectKey key) {
        objectKey = key;
    }

    public void setObjectKey(byte[] key) {
        objectKey = new ObjectKey(key);
    }


    /** @see com.ibm.CORBA.iiop.RequestMessage#setOrb(com.ibm.CORBA.iiop.ORB) */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** @see com.ibm.CORBA.iiop.RequestMessage#getAdapterId() */
    public byte[] getAdapterId(){
        byte pName[] = objectKey.getPOAName();
        // The server id is passed as the bytes of its decimal string.
        return POAImpl.getId( objectKey.getSCID() == SubcontractRegistry.TRANSIENT_POA_ID, Integer.toString( objectKey.getServerId() ).getBytes(), pName);
    }

    public ServiceContext[] getServiceContextList(){
        return serviceContexts.get();
    }

    public void setServiceContextList(ServiceContext[] sc) {
        serviceContexts.set( sc );
    }

    public ServiceContextList getServiceContexts() {
        return serviceContexts;
    }

    public void setServiceContexts( ServiceContextList sc ) {
        serviceContexts = sc;
    }

    public ServiceContext getServiceContext(int scID){
        return serviceContexts.getServiceContext(scID);
    }

    public boolean setServiceContext(ServiceContext sc, boolean overwrite){
        return serviceContexts.add(sc, overwrite);
    }

    public void resetServiceContextList(ServiceContext[] sc){
        // Keep the previous list so that same() can tell whether the new one differs.
        oldContexts = getServiceContextList();
        setServiceContextList(sc);
    }

    public String getOperation(){
        return operation;
    }

    public Principal getPrincipal(){
        return principal;
    }



    public IOR getInitialIOR() {
        return initialIOR;
    }

    public IOR getIOR() {
        return ior;
    }

    public void setIOR(IOR ior) {
        this.ior =  ior;
    }


    /**
     * Reset the {@link Principal} in the RequestMessage.
     */
    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    public boolean isResponseExpected(){
        return responseExpected;
    }

    public void setRequestId(int id) {
        requestId = id;
    }

    /**
     * Let the caller know that this request has to be re-addressed.
     */
    public boolean needsReAddressing() {
        return needsReAddressing;
    }



    /**
     * Return a {@link ServerRequestImpl ServerRequestImpl}
     * based on the passed specs.
     *
     * @see Message#getStreamObject(ORB, Connection, byte[], int)
     */
    public IIOPInputStream getStreamObject(ORB orb, Connection conn, byte[] b, int boff)
        throws Exception {

        // The ORB and body offset are set before the stream is built, so ServerRequestImpl sees
        // this message already configured.
        setOrb( (com.ibm.CORBA.iiop.ORB) orb );
        bodyOffset=boff;
        return new ServerRequestImpl(conn, b, this, 0, boff);
    }


    /**
     * Create a {@link GIOPRequestContext GIOPRequestContext} object
     * for this request from the passed buffer.
     *
     * @see Message#flushToMessageContext(ByteBuffer)
     */
    public GIOPMessageContext flushToMessageContext(ByteBuffer b) throws Exception {
        msgContext =  new GIOPRequestContext( this, b );
        return msgContext;
    }

    /**
     * Create a {@link GIOPRequestContext GIOPRequestContext} object
     * for this request from the passed buffer.
     *
     * @see Message#createMessageContext(byte[])
     */
    public GIOPMessageContext createMessageContext(byte[] b) throws Exception {
        msgContext =  new GIOPRequestContext( this, b, getBodyOffset() );
        return msgContext;
    }


    /**
     * Answers whether an alignment context is needed to align the RequestBody on an 8 byte boundary.
     */
    private boolean needAlignmentContext(int offset) {
        int headerSize = -1;

        // This estimates where the request header will end if written at offset: the fixed fields,
        // the object key, the operation plus its terminating null, and the principal name, each
        // padded by alignToWordBoundary.
        headerSize = alignToWordBoundary(alignToWordBoundary(offset) + //includes pad from "offset" to now
                                         20 + //fixed-size header fields
                                         alignToWordBoundary(objectKey.length())+ //objectKeyLength(4) + key length
                                         alignToWordBoundary(operation.length()+1)+ //operation length (will include the null at the end)
                                         (principal==null? 0 : alignToWordBoundary(principal.name().length))); //principal length + principal name

        // An alignment context is needed only when the estimated end is not a multiple of 8.
        return headerSize%8 != 0;
    }

    /**
     * writes the GIOP message header & Request Header.
     * It is assumed that the ByteBuffer is allocated.
     */
    public void write(CDROutputStream os) throws SystemException {
        // The caller's code sets are saved here because the header is written with code sets
        // cleared, and they are put back once the body is about to follow.
        int cd = os.getCharCodeSet();
        int wcd = os.getWCharCodeSet();

        os.setCodeSets( 0, 0 );

        //  super's write invoked with the following data:
        //  GIOP header version    <--- Message
        //  GIOP byte order        <--- CDROutputStream
        //  GIOP message type     <--- Message
        //  GIOP message_size <--- CDROutputStream
        super.write(os);
        ServiceContext[] sc = getServiceContextList();

        if (preGIOP12()) {

            /* GIOPv1.1
             * ----------------------------------------------------
             *    ulong   request_id;
              *   boolean response_expected;
            *   sequence <octet> reserved;
            *   sequence <octet> object_key;
            *   string operation;
            *   Principal requesting_principle;
            */


            //mark the start of the requestHeader
            ByteBuffer.Position pos = os.getByteBuffer().getWritePosition();

            //Add the Service Contexts list to the I/O Stream
            if (sc != null) {
                //write out the length of the array first
                os.write_long( sc.length );

                //marshal each service context
                for (int i=0; i<sc.length; i++)
                    ((com.ibm.rmi.ServiceContext)sc[i]).write(os);

                // The context is added only after the real contexts are written, because the check
                // uses the current offset. The count passed is one more than the list length, and
                // pos marks the start of the list so the count written there can be corrected.
                if (needAlignmentContext(os.get_offset()))
                    addAlignmentContext(os, sc.length+1, pos);

            } else {
                //write empty length
                os.write_long( 0 );

                if (needAlignmentContext(os.get_offset()))
                    addAlignmentContext(os, 1, pos);
            }


            //add the Object Key to the I/O Stream (writing length of key included)
            os.write_long(requestId);
            // Before GIOP 1.2 the service context list comes first, then request_id,
            // response_expected, key, operation and principal. read() expects this same order.
            os.write_boolean(responseExpected);
            os.write_long( objectKey.length() );
            os.write_octet_array( objectKey.getBytes(), 0, objectKey.length() );
            // A null principal is written as a zero-length sequence, so read_Principal on the
            // other side still finds a length.
            os.write_string( operation );

            //add the len 0 principal (written as an octet sequence)
            if (principal != null)
                os.write_Principal(principal);
            else
                os.write_long(0);

        }
        else {

            /**
             * In a GIOP 1.2 message, the request is modeled
             * in the following structure:
             *   RequestHdr    struct RequestHeader_1_2<TargetAddr target> {
             *     requestId         ulong;
             *     response_flags   Octet;
             *     reserved          Octet[3];
             *     target           target_address;
             *                           ^^^^^
             *                       Addressing_Disposition
             *     operation         string;
             *     service_contexts   ServiceContextList;
             *   };
             *
             *  -- 3 bytes of reserved space follow the response flag. The
             *     response_flags octet is used to determine the message sync
             *     and message reliability.
             */

            //add the request ID
            os.write_long(requestId);

            //determine the response flag
            if ( responseExpected ) responseFlag = REQ_RESPONSE_FLAG_SYNC;

            //write the flags and 3 bytes of reserved space
            os.write_octet( responseFlag );
            // The three reserved octets must be written as zeros so that addressingDisposition
            // starts where the reader expects it.
            os.write_octet( (byte) 0x00 );
            os.write_octet( (byte) 0x00 );
            os.write_octet( (byte) 0x00 );

            //now write either the Object Key directly, or a profile, or an IOR
            os.write_short( addressingDisposition );
            // Each disposition must match the layout read() expects. A value other than 0, 1 or 2
            // writes nothing after the short.
            switch( addressingDisposition ) {
            case 0: // KeyAddr

                os.write_long( objectKey.length() );
                os.write_octet_array( objectKey.getBytes(), 0, objectKey.length() );
                break;

            // The zero long here is what read() checks before reading the profile inline; any
            // other value there makes the receiver skip the profile and set needsReAddressing.
            case 1: // ProfileAddr

                //a zero long, followed by the profile itself
                os.write_long( 0 );

                profile.write(os);
                break;

            // The used profile index goes before the IOR, and the receiver passes it to
            // setIIOPProfileIndex to choose the profile and object key.
            case 2: // ReferenceAddr

                //index of the used profile, followed by the IOR
                os.write_long( ior.getUsedProfileIndex() );

                /*  struct IOR {
                 *    string type_id;
                 *   ProfileBodies profiles;
                 *   };
                 */
                ior.write(os);
                break;
            }

            //add the operation
            os.write_string( operation );

            //add the Service Contexts list to the I/O Stream
            if (sc != null) {
                //add the Service Contexts; write out the length of the array first
                os.write_long( sc.length );
                //marshal each service context
                for (int i=0; i<sc.length; i++)
                    ((com.ibm.rmi.ServiceContext)sc[i]).write(os);
            } else {
                //write empty length
                os.write_long( 0 );
            }
        }

        //Now we have hit the end of the header; signal that the requestBody
        //still has to be aligned on an 8 byte boundary.
        os.setPaddingPending();

        //reset if changed.
        os.setCodeSets( cd, wcd );

        // The padding for the body is left pending, so the body writer puts its first field on an
        // 8-byte boundary.
        setHeaderWritten(true);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "write:488", "offset = " + getWriteOffset());
        }
    }

    public void read(InputStream is) throws SystemException {

        CDRInputStream in = (CDRInputStream)is;

        int cd = in.getCharCodeSet();
        int wcd = in.getWCharCodeSet();

        // Header strings are read with code sets cleared; the caller's sets are restored after the
        // header, before the body offset is recorded.
        in.setCodeSets( 0, 0 );

        int lenRcvServiceContexts=0;

        if (preGIOP12()) {
            /* GIOPv1.1
             * ----------------------------------------------------
             *   ulong   request_id;
              *   boolean response_expected;
            *   sequence <octet> reserved;
            *   sequence <octet> object_key;
            *   string operation;
            *   Principal requesting_principle;
            */

            lenRcvServiceContexts = is.read_long();

            //sanity check
            if ( lenRcvServiceContexts < 0 || lenRcvServiceContexts > in.getSize())
            {
                // Each length read from the wire is checked against the stream size before any
                // array is allocated, so a negative or oversized count fails as MARSHAL with
                // COMPLETED_NO.
                throw new MARSHAL("Encountered malformed request when reading request message (1): number of ServiceContexts=0x"+Integer.toHexString(lenRcvServiceContexts), MinorCodes.MARSHAL_NO_MEMORY_12, CompletionStatus.COMPLETED_NO);
            }

            //read the service contexts first
            com.ibm.rmi.ServiceContext[] sc =
                new com.ibm.rmi.ServiceContext[lenRcvServiceContexts];
            // The contexts are read before request_id because GIOP 1.0 and 1.1 place the list
            // first.
            for(int i=0; i<sc.length; i++) {
                sc[i] = new com.ibm.rmi.ServiceContext();
                sc[i].read(is);
            }
            setServiceContextList(sc);

            requestId = is.read_long();
            responseExpected = is.read_boolean();

            //now read in the object key, assuming it follows the request header
            int oklen = is.read_long();

            //sanity check
            if ( oklen < 0 || oklen > in.getSize())
            {
                throw new MARSHAL("Encountered malformed request when reading request message (2): ObjectKey length=0x"+Integer.toHexString(oklen), MinorCodes.MARSHAL_NO_MEMORY_13, CompletionStatus.COMPLETED_NO);
            }
            // The check above has already rejected negative lengths and lengths beyond the stream
            // size.
            byte[] ok = new byte[oklen];
            is.read_octet_array(ok, 0, oklen);
            objectKey = new ObjectKey(ok);

            operation = is.read_string();

            //and read in the Principle as an octet sequence
            principal = is.read_Principal();

        } else {

            /*
             *  RequestHdr    struct RequestHeader_1_2 {
             *    //(media between Message and RequestHdr)
             *    ulong            requestId;
             *    Octet            response_flags;
             *    Octet            reserved[3];
             *    short            addressing_disposition;
             *    //these following fields depend on target_address_disposi
             *    ObjectKey         object_key; for KeyAddr == addressing_disposition
             *                                  -- or --
             *    ProfileBody_1_1   profile; for ProfileAddr == addressing_disposition
             *                                  -- or --
             *    IOR               ior for ReferenceAddr == addressing_disposition
             *    string            operation;
             *    ServiceContexts   scl;
             *   };
             */


            //first read the response flag, and the 3 bytes of reserved space
            responseExpected = ( (is.read_octet() & 0x1)==0x1 );
            // Only the low bit of response_flags is used, so the value 0x3 written for a
            // synchronous request reads back as responseExpected true. The reserved octets are
            // read and discarded.
            is.read_octet(); is.read_octet(); is.read_octet();


            //now read in the 16 bit discriminator
            //  union switch (short) {
            //  case 0:
            //  KeyAddr (ObjectKey size-val)
            //  case 1:
            //    ProfileAddr (GIOP_Profile size-val)
            //  case 2:
            //    ReferenceAddr (GIOP_IOR size-val)
            //   };
            addressingDisposition = is.read_short();
            // An unknown disposition reads nothing here, so objectKey keeps its previous value and
            // the operation is read next.
            switch( addressingDisposition ) {

            case 0: // KeyAddr
                int index = is.read_long();

                //read in the object key, assuming it follows the request header
                //sanity check
                if ( index < 0 || index > in.getSize())
                {
                    throw new MARSHAL("Encountered malformed request while reading request message (3): ObjectKey length=0x"+Integer.toHexString(index), MinorCodes.MARSHAL_NO_MEMORY_14, CompletionStatus.COMPLETED_NO);
                }
                byte[] ok;
                // If the allocation itself fails, the OutOfMemoryError is reported as the same
                // MARSHAL, so a bad length never surfaces as an Error.
                try {
                    ok = new byte[index];
                } catch (OutOfMemoryError ex) {
                    throw new MARSHAL("Encountered malformed request while reading request message (3): ObjectKey length=0x"+Integer.toHexString(index), MinorCodes.MARSHAL_NO_MEMORY_14, CompletionStatus.COMPLETED_NO);
                }
                is.read_octet_array(ok, 0, index);
                objectKey = new ObjectKey( ok );
                break;

            case 1: // ProfileAddr

                index = is.read_long();
                // A zero value means the profile follows inline and its object key is used.
                if (index == 0) {
                    //just read a CDRInputStream in to the profile
                    //to preserve marshalling boundaries
                    profile = new Profile(orb);
                    // A CDRInputStream can read the profile in place. Other streams get the
                    // profile as a length-prefixed octet block that is parsed separately, so
                    // reading stays within that block.
                    if (is instanceof CDRInputStream) {
                	profile.read((CDRInputStream)is);
                    } else {
                        int len = is.read_long();
                        //sanity check
                        if ( len < 0 || len > in.getSize())
                        {
                            throw new MARSHAL("Encountered malformed request while reading request message (4): Profile length=0x"+Integer.toHexString(len), MinorCodes.MARSHAL_NO_MEMORY_15, CompletionStatus.COMPLETED_NO);
                        }
                        byte[] pos;
                        try {
                            pos = new byte[len];
                        } catch (OutOfMemoryError ex) {
                            throw new MARSHAL("Encountered malformed request while reading request message (4): Profile length=0x"+Integer.toHexString(len), MinorCodes.MARSHAL_NO_MEMORY_15, CompletionStatus.COMPLETED_NO);
                        }
                        is.read_octet_array(pos, 0, pos.length );
                        profile.read( new CDRInputStream(orb, pos, pos.length) );
                    }

                    objectKey = profile.getObjectKeyObject();
                }
                else {
                    //skip the profile data; the request has to be re-addressed
                    int len = is.read_long();
                    if ( len < 0 || len > in.getSize())
                    {
                        throw new MARSHAL("Encountered malformed request while reading request message (5): Profile length=0x"+Integer.toHexString(len), MinorCodes.MARSHAL_NO_MEMORY_16, CompletionStatus.COMPLETED_NO);
                    }
                    byte[] pos;
                    try {
                        pos = new byte[len];
                    } catch (OutOfMemoryError ex) {
                        throw new MARSHAL("Encountered malformed request while reading request message (5): Profile length=0x"+Integer.toHexString(len), MinorCodes.MARSHAL_NO_MEMORY_16, CompletionStatus.COMPLETED_NO);
                    }
                    is.read_octet_array(pos, 0, pos.length );
                    needsReAddressing = true;
                }
                break;

            case 2: // ReferenceAddr
                index = is.read_long();

                // The IOR is read whole; the index read before it picks the IIOP profile.
                ior = new IOR(orb);

                ior.read(is);

                profile = ior.setIIOPProfileIndex(index);

                // A missing or non-IIOP profile at that index fails with INV_OBJREF rather than
                // leaving objectKey unset.
                if (profile != null) {
                    objectKey = profile.getObjectKeyObject();
                }
                else
                    throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile",
                                   MinorCodes.INVALID_INDEXED_PROFILE_1,
                                   CompletionStatus.COMPLETED_NO);

                break;
            }

            operation = is.read_string();

            lenRcvServiceContexts = is.read_long();

            //read the service contexts
            //sanity check
            if ( lenRcvServiceContexts < 0 || lenRcvServiceContexts > in.getSize())
            {
                throw new MARSHAL("Encountered malformed request while reading request message (6): number of ServiceContexts=0x"+Integer.toHexString(lenRcvServiceContexts), MinorCodes.MARSHAL_NO_MEMORY_17, CompletionStatus.COMPLETED_NO);
            }
            com.ibm.rmi.ServiceContext[] sc;
            try {
                sc = new com.ibm.rmi.ServiceContext[lenRcvServiceContexts];
            } catch (OutOfMemoryError ex) {
                throw new MARSHAL("Encountered malformed request while reading request message (6): number of ServiceContexts=0x"+Integer.toHexString(lenRcvServiceContexts), MinorCodes.MARSHAL_NO_MEMORY_17, CompletionStatus.COMPLETED_NO);
            }
            for(int i=0; i<sc.length; i++) {
                sc[i] = new com.ibm.rmi.ServiceContext();
                sc[i].read(is);
            }
            setServiceContextList(sc);

            // The body starts on an 8-byte boundary unless the message ends with the header.
            if (!in.isAtEnd()) {
                in.alignAndCheck(8, 0);
            }
        }

        //reset if changed.
        in.setCodeSets( cd, wcd );

        // The body offset is recorded after alignment, so it points at the first body byte.
        setBodyOffset(in.get_offset());

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "read:676", this + " bodyOffset =" + bodyOffset);
        }
    }

    /**
     * Insert the object's bits into the ObjectOut.
     */
    public void writeExternal(ObjectOutput o) throws IOException {
        super.writeExternal( o );

        // Fields must be read back in exactly this order by readExternal.
        o.writeObject( operation );

        // A flag comes before the list, so a null list stays null after readExternal.
        if (serviceContexts==null) {
            o.writeBoolean( false );
        } else {
            o.writeBoolean( true );
            o.writeObject( serviceContexts );
        }

        o.writeBoolean( responseExpected );
        o.writeByte( responseFlag );

        // Pre-1.2 messages carry the object key and an optional principal here. A 1.2 message
        // carries the disposition short instead.
        if (preGIOP12()) {
            o.writeObject( objectKey );
            if (principal == null)
                o.writeBoolean( false );
            else {
                o.writeBoolean( true );
                o.writeObject( principal );
            }
        } else
      o.writeShort( addressingDisposition );

        // The addressing body is written as the disposition selects; readExternal mirrors this
        // switch.
        switch( addressingDisposition ) {
            case 0: // KeyAddr
                o.writeObject( objectKey ); break;
            case 1: // ProfileAddr
                writeProfile( o, profile ); break;
            case 2: // ReferenceAddr
                o.writeInt( ior.getUsedProfileIndex() ); writeIOR( o, ior ); break;
        }
    }

    /**
     * Read in the object's bits from the ObjectIn.
     */
    public void readExternal( ObjectInput i )
            throws IOException, ClassNotFoundException {

        // readExternal mirrors writeExternal: every read matches a write in the same order.
        super.readExternal(i);

        operation = (String) i.readObject();

        // The flag written by writeExternal says whether a list follows; otherwise the current
        // list is kept.
        if (i.readBoolean())
            serviceContexts = (ServiceContextList) i.readObject();

        responseExpected = i.readBoolean();
        responseFlag = i.readByte();

        if (preGIOP12()) {
            objectKey= (ObjectKey) i.readObject();
            if (i.readBoolean())
                principal = (Principal) i.readObject();
        } else
            addressingDisposition = i.readShort();

        // For ReferenceAddr the profile and key are recomputed from the stored index, and a
        // non-IIOP profile fails as it does in read().
        switch( addressingDisposition ) {
            case 0: // KeyAddr
                objectKey = (ObjectKey) i.readObject(); break;
            case 1: // ProfileAddr
                        profile = readProfile( i ); break;
            case 2: // ReferenceAddr
                int index = i.readInt();
                ior = (IOR) readIOR( i );
                profile = ior.setIIOPProfileIndex(index);
                if (profile != null) {
                    objectKey = profile.getObjectKeyObject();
                }
                else
                    throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile",
                                       MinorCodes.INVALID_INDEXED_PROFILE_1,
                                       CompletionStatus.COMPLETED_NO);

                break;
        }
    }

    protected boolean same(){
        // Compares the current contexts with those saved by resetServiceContextList; oldContexts
        // is null until that is called.
        return serviceContexts.isEqual(oldContexts);
    }
}
