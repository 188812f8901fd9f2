/*
 * Builds and parses the GIOP LocateRequest header, which names the object whose location is asked
 * for. The constructor from an IOR takes the IOR's profile and its object key. write() picks the
 * wire layout from the GIOP version and the addressing disposition. read() rebuilds the key,
 * profile or IOR from what arrived, and sets needsReAddressing when the target is a non-IIOP
 * profile, so the reply can ask for another addressing mode.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

/**
 * A GIOP LocateRequest header: request_id, then the object key (GIOP 1.0/1.1) or a target
 * address (GIOP 1.2: disposition 0 key, 1 profile, 2 IOR with the index of the profile used).
 */
public class LocateRequestMessage extends Message {
    private static final long serialVersionUID = 1L;

    private ObjectKey objectKey;
    private short addressingDisposition;
    private IOR ior;
    private Profile profile;
    private boolean needsReAddressing;

    /** For Externalizable. */
    public LocateRequestMessage() {
        setType(GIOPLocateRequest);
    }

    /** An empty header of the given version, to be filled by read(). */
    public LocateRequestMessage(byte major, byte minor) {
        super(major, minor);
        setType(GIOPLocateRequest);
    }

    /** A LocateRequest for the object target refers to; disposition is ignored before GIOP 1.2. */
    public LocateRequestMessage(byte major, byte minor, int requestId, com.ibm.CORBA.iiop.IOR target,
                                short addressingDisposition) {
        this(major, minor);
        this.requestId = requestId;
        this.ior = (IOR) target;
        this.profile = ior.getProfile();
        this.objectKey = profile.getObjectKeyObject();
        // Before GIOP 1.2 there is no disposition on the wire, so it is forced to 0. For example,
        // a GIOP 1.1 request given disposition 2 is still written as a bare object key.
        this.addressingDisposition = preGIOP12() ? 0 : addressingDisposition;
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    /** True when the target came as a profile this ORB could not use; answer with the mode needed. */
    public boolean needsReAddressing() {
        return needsReAddressing;
    }

    public void write(CDROutputStream os) throws SystemException {
        super.write(os);
        os.write_ulong(requestId);
        // In GIOP 1.2 the disposition short comes first. Cases 1 and 2 return early, while
        // disposition 0 falls through to the key form below.
        if (!preGIOP12()) {
            os.write_short(addressingDisposition);
            switch (addressingDisposition) {
                case 1: // ProfileAddr: tag 0 (IIOP), then the profile
                    os.write_long(0);
                    profile.write(os);
                    setHeaderWritten(true);
                    return;
                case 2: // ReferenceAddr: index of the profile used, then the IOR
                    // read() passes this index to setIIOPProfileIndex, so the receiver uses the
                    // same profile as the sender.
                    os.write_long(ior.getUsedProfileIndex());
                    ior.write(os);
                    setHeaderWritten(true);
                    return;
                default:
                    break;
            }
        }
        // The key goes out as a sequence<octet>: a ulong length, then the bytes. A 5-byte key
        // takes 4 octets for the length 5, then its 5 octets.
        byte[] key = objectKey.getBytes();
        os.write_ulong(key.length);
        os.write_octet_array(key, 0, key.length);
        setHeaderWritten(true);
    }

    public void read(InputStream is) throws SystemException {
        CDRInputStream in = (CDRInputStream) is;
        com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) in.getORB();

        // request_id was already consumed by the caller. Before 1.2 the disposition is taken as 0
        // (KeyAddr) without reading anything.
        addressingDisposition = preGIOP12() ? 0 : in.read_short();
        switch (addressingDisposition) {
            case 0: // KeyAddr
                objectKey = new ObjectKey(readOctets(in));
                break;
            case 1: // ProfileAddr
                // A nonzero tag means a profile of another protocol. Its data is read as an octet
                // sequence only to skip it, objectKey stays null, and needsReAddressing is set.
                if (in.read_long() == 0) {
                    profile = new Profile(orb);
                    profile.read(in);
                    objectKey = profile.getObjectKeyObject();
                } else {
                    readOctets(in); // a profile of another protocol: skipped
                    needsReAddressing = true;
                }
                break;
            case 2: // ReferenceAddr
                int index = in.read_long();
                ior = new IOR(orb);
                ior.read(in);
                // setIIOPProfileIndex returns null when the indexed profile is not IIOP, which
                // this code turns into INV_OBJREF.
                profile = ior.setIIOPProfileIndex(index);
                if (profile == null) {
                    throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile",
                                         MinorCodes.INVALID_INDEXED_PROFILE_1, CompletionStatus.COMPLETED_NO);
                }
                objectKey = profile.getObjectKeyObject();
                break;
            // An unknown disposition leaves the rest unparseable, so it is a MARSHAL error with
            // COMPLETED_NO.
            default:
                throw new MARSHAL("Unknown addressing disposition " + addressingDisposition,
                                  MinorCodes.UNSPECIFIED_MARSHAL_2, CompletionStatus.COMPLETED_NO);
        }
        // The body offset is taken after the whole target address has been read.
        setBodyOffset(in.get_offset());

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "read:140", "disposition=" + addressingDisposition + " key=" + objectKey);
    }

    private static byte[] readOctets(CDRInputStream in) {
        int len = in.read_long();
        // The length is checked before allocating. A negative length, or one larger than the
        // stream (say 0x7fffffff against a 200-byte stream), fails with MARSHAL instead of a huge
        // allocation or a read past the end.
        if (len < 0 || len > in.getSize()) {
            throw new MARSHAL("Bad octet sequence length 0x" + Integer.toHexString(len),
                              MinorCodes.UNSPECIFIED_MARSHAL_2, CompletionStatus.COMPLETED_NO);
        }
        byte[] b = new byte[len];
        in.read_octet_array(b, 0, len);
        return b;
    }

    /**
     * The profile is not serialized itself; readExternal must read these fields in the same order
     * and takes the profile back from the IOR.
     */
    public void writeExternal(ObjectOutput o) throws IOException {
        super.writeExternal(o);
        o.writeShort(addressingDisposition);
        o.writeObject(objectKey);
        o.writeBoolean(needsReAddressing);
        writeIOR(o, ior);
    }

    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException {
        super.readExternal(i);
        addressingDisposition = i.readShort();
        objectKey = (ObjectKey) i.readObject();
        needsReAddressing = i.readBoolean();
        ior = (IOR) readIOR(i);
        // When no IOR was serialized, profile stays null after deserialization.
        if (ior != null)
            profile = ior.getProfile();
    }
}
