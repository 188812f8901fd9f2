/*
 * Builds Codec objects that turn Any values into CDR encapsulations and back, for the
 * ENCODING_CDR_ENCAPS encoding at versions 1.0 to 1.2. create_codec validates the requested
 * Encoding and passes its version to a CDREncapsCodec. That codec writes through the ORB's
 * CDROutputStream with a leading byte order octet, and reads through a CDRInputStream set to the
 * same version after consuming that octet. encode and decode carry the TypeCode inside the bytes,
 * while encode_value and decode_value carry only the value and need the TypeCode supplied. For
 * version 1.0, a recursive TypeCode walk rejects types that version cannot carry before anything
 * is written.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

/**
 * The CodecFactory registered as the "CodecFactory" initial reference. It makes codecs for the
 * CDR encapsulation encoding of GIOP 1.0, 1.1 and 1.2; the encapsulation begins with the byte
 * order octet, as service context and tagged component data do.
 */
public class CodecFactoryImpl extends LocalObjectImpl implements CodecFactory {

    private static final String CLASS = CodecFactoryImpl.class.getName();

    public CodecFactoryImpl(ORB orb) {
        super(orb);
    }

    public Codec create_codec(Encoding enc) throws UnknownEncoding {
        // Accepted encodings have format ENCODING_CDR_ENCAPS, major 1 and minor 0 to 2. A null
        // encoding, 1.3 or 2.0 all raise UnknownEncoding.
        if (enc == null || enc.format != ENCODING_CDR_ENCAPS.value || enc.major_version != 1
            || enc.minor_version < 0 || enc.minor_version > 2) {
            if (ORBRas.isTrcLogging) {
                Trc.info("unknown encoding ", enc == null ? null : (enc.format + " " + enc.major_version + "."
                                                                    + enc.minor_version), CLASS, "create_codec:52");
            }
            throw new UnknownEncoding();
        }
        // Each call returns a new codec bound to this factory's ORB and the requested version.
        return new CDREncapsCodec(orb, enc.major_version, enc.minor_version);
    }

    /** A codec over the ORB's CDR streams for one GIOP version. */
    private static final class CDREncapsCodec extends LocalObjectImpl implements Codec {

        private final byte major;
        private final byte minor;

        CDREncapsCodec(ORB orb, byte major, byte minor) {
            super(orb);
            this.major = major;
            this.minor = minor;
        }

        public byte[] encode(Any data) throws InvalidTypeForEncoding {
            checkEncodable(data);
            CDROutputStream os = new CDROutputStream(orb, major, minor);
            // The byte order octet goes first; input() consumes it before reading.
            os.putEndian();
            // write_any writes the TypeCode followed by the value, which decode reads back with
            // read_any.
            os.write_any(data);
            byte[] bytes = os.toByteArray();
            // The bytes are taken with toByteArray before releaseBuffer is called on the stream.
            os.releaseBuffer();
            return bytes;
        }

        public Any decode(byte[] data) throws FormatMismatch {
            try {
                return input(data).read_any();
            } catch (SystemException e) {
                if (ORBRas.isTrcLogging) {
                    Trc.info("decode failed: ", e, CLASS, "decode:85");
                }
                // Any SystemException while reading, including the BAD_PARAM input() raises for
                // null data, is reported as FormatMismatch.
                throw new FormatMismatch(e.toString());
            }
        }

        public byte[] encode_value(Any data) throws InvalidTypeForEncoding {
            checkEncodable(data);
            CDROutputStream os = new CDROutputStream(orb, major, minor);
            os.putEndian();
            // write_value writes the value without its TypeCode, which is why decode_value must be
            // given one.
            data.write_value(os);
            byte[] bytes = os.toByteArray();
            os.releaseBuffer();
            return bytes;
        }

        public Any decode_value(byte[] data, TypeCode tc) throws FormatMismatch, TypeMismatch {
            if (tc == null) {
                throw new TypeMismatch("null TypeCode");
            }
            try {
                CDRInputStream is = input(data);
                Any any = orb.create_any();
                any.read_value(is, tc);
                return any;
            } catch (BAD_TYPECODE e) {
                throw new TypeMismatch(e.toString());
            } catch (SystemException e) {
                if (ORBRas.isTrcLogging) {
                    Trc.info("decode_value failed: ", e, CLASS, "decode_value:113");
                }
                throw new FormatMismatch(e.toString());
            }
        }

        /** An input stream over the encapsulation, past its byte order octet. */
        private CDRInputStream input(byte[] data) {
            if (data == null) {
                throw new BAD_PARAM("null encapsulation", com.ibm.CORBA.MinorCodes.NULL_SC_DATA,
                                    org.omg.CORBA.CompletionStatus.COMPLETED_NO);
            }
            // The version is set before consumeEndian, so the whole encapsulation is read under
            // this codec's GIOP version.
            CDRInputStream is = new CDRInputStream(orb, data, data.length);
            is.setGIOPVersion(major, minor);
            is.consumeEndian();
            return is;
        }

        /** GIOP 1.0 CDR has no wide characters, fixed, valuetypes or abstract interfaces. */
        private void checkEncodable(Any data) throws InvalidTypeForEncoding {
            // The check runs only for GIOP 1.0, with a fresh identity map and id set each call;
            // null data skips it.
            if (major == 1 && minor == 0 && data != null && notIn10(data.type(), new IdentityHashMap(), new HashSet())) {
                throw new InvalidTypeForEncoding("type not encodable in GIOP 1.0: " + data.type());
            }
        }

        private static boolean notIn10(TypeCode tc, Map seen, Set ids) {
            // The map is keyed by identity, so a TypeCode object reached a second time yields
            // false. This stops cycles and repeated work.
            if (tc == null || seen.put(tc, tc) != null) {
                return false;
            }
            try {
                switch (tc.kind().value()) {
                    case TCKind._tk_wchar:
                    case TCKind._tk_wstring:
                    case TCKind._tk_fixed:
                    case TCKind._tk_value:
                    case TCKind._tk_value_box:
                    case TCKind._tk_abstract_interface:
                        // These kinds make the type unencodable in GIOP 1.0, per the class
                        // comment.
                        return true;
                    case TCKind._tk_struct:
                    case TCKind._tk_except:
                    case TCKind._tk_union:
                        // a recursive type shows up again by repository id
                        if (!ids.add(tc.id())) {
                            return false;
                        }
                        for (int i = 0; i < tc.member_count(); i++) {
                            if (notIn10(tc.member_type(i), seen, ids)) {
                                return true;
                            }
                        }
                        // For a union the discriminator type is checked after the members. A
                        // struct or exception whose members all pass yields false.
                        return tc.kind().value() == TCKind._tk_union && notIn10(tc.discriminator_type(), seen, ids);
                    case TCKind._tk_sequence:
                    case TCKind._tk_array:
                    case TCKind._tk_alias:
                        // Sequences, arrays and aliases are judged by their content type;
                        // sequence<wstring> yields true because its content kind is tk_wstring.
                        return notIn10(tc.content_type(), seen, ids);
                    default:
                        return false;
                }
            } catch (BadKind e) {
                // A TypeCode that rejects a query with BadKind or Bounds is treated as encodable,
                // so encoding goes on.
                return false;
            } catch (Bounds e) {
                return false;
            }
        }
    }
}
