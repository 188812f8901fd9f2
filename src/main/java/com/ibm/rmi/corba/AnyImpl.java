/*
 * Holds an Any's TypeCode together with its value in one of three forms. The form is a boxed Java
 * object in value, a CDR copy in stream for struct, union, exception, sequence and array kinds, or
 * an inserted Streamable. Every insert and read_value goes through set, which replaces the type
 * and clears the other forms, so stream and streamable are never both non-null. Extraction goes
 * through get, which checks the kind before returning the box. write_value and create_input_stream
 * are the encoding path that equal and get also rely on to compare or re-read values.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.io.ValueUtility;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;
import org.omg.CORBA.portable.StreamableValue;

/**
 * The ORB's Any. Values of basic kinds, strings, references, TypeCodes, Anys, values and fixed are
 * kept as Java objects (enums as Integer); structs, unions, exceptions, sequences and arrays are
 * kept in CDR form and copied through their TypeCode; an inserted Streamable is kept as it is.
 */
public class AnyImpl extends Any
{

    /**
     * Passed to every CDROutputStream and TypeCodeImpl.convert this Any creates; transient, so it
     * is not serialized with the Any.
     */
    private final transient org.omg.CORBA.ORB orb;

    /**
     * Starts as the null TypeCode; the kind of its realType() decides how value, stream or
     * streamable are read and written.
     */
    private TypeCodeImpl typeCode;

    /**
     * The boxed value for non-streamed kinds, with enums as Integer and unsigned kinds in the
     * signed box of the same width (ushort as Short, ulong as Integer); null while stream or
     * streamable holds the value.
     */
    private Object value;

    /**
     * The CDR encoding of a streamed-kind value, filled only by read_value and replayed through
     * typeCode.copyValue; transient like orb.
     */
    private transient CDROutputStream stream;

    /**
     * An inserted Streamable, kept as the object itself, so write_value encodes its state at write
     * time rather than at insert time.
     */
    private Streamable streamable;

    /**
     * False only after type(tc) with a kind other than null or void; until a value is inserted or
     * read, get and write_value throw BAD_OPERATION.
     */
    private boolean initialized;

    public AnyImpl(org.omg.CORBA.ORB orb)
    {
        this.orb = orb;
        // A new Any is of kind null and counts as holding a value, so writing it encodes nothing
        // instead of failing.
        typeCode = TypeCodeImpl.get_primitive_tc(TCKind._tk_null);
        initialized = true;
    }

    /**
     * Kinds whose values are kept as CDR bytes rather than decoded into Java objects.
     */
    private static boolean isStreamed(int kind)
    {
        return kind == TCKind._tk_struct || kind == TCKind._tk_union || kind == TCKind._tk_except
               || kind == TCKind._tk_sequence || kind == TCKind._tk_array;
    }

    /**
     * Every change of type and value passes here; clearing stream and streamable matters because
     * write_value checks them before value and would otherwise write a stale value.
     */
    private void set(TypeCodeImpl tc, Object v)
    {
        typeCode = tc;
        value = v;
        stream = null;
        streamable = null;
        initialized = true;
    }

    private void set(int kind, Object v)
    {
        set(TypeCodeImpl.get_primitive_tc(kind), v);
    }

    /** The stored value when the type's kind is the one asked for; BAD_OPERATION otherwise. */
    private Object get(int kind, int minor)
    {
        // The kind is checked first, so insert_long followed by extract_short fails here with the
        // short minor code even though a value exists.
        if (typeCode.realType().kindValue() != kind)
            throw new BAD_OPERATION("Any of kind " + typeCode.realType().kindValue() + " holds no kind " + kind,
                                    minor, CompletionStatus.COMPLETED_NO);
        // A Streamable is read back through its own encoding: create_input_stream writes it, and
        // read_value decodes it into a fresh Any whose box is returned.
        if (streamable != null)
        {
            AnyImpl copy = new AnyImpl(orb);
            copy.read_value(create_input_stream(), typeCode);
            return copy.value;
        }
        if (!initialized)
            throw new BAD_OPERATION("Any has no value", MinorCodes.BAD_OPERATION_EMPTY_ANY,
                                    CompletionStatus.COMPLETED_NO);
        return value;
    }

    //------------------------------------------------------------------
    // Type, streams and equality
    //------------------------------------------------------------------

    public TypeCode type()
    {
        return typeCode;
    }

    /** Sets the type and clears the value. */
    public void type(TypeCode tc)
    {
        set(TypeCodeImpl.convert(orb, tc), null);
        // After type(tc) only null and void count as holding a value, since they encode nothing;
        // other kinds need an insert or read_value first.
        int k = typeCode.realType().kindValue();
        initialized = k == TCKind._tk_null || k == TCKind._tk_void;
    }

    public void read_value(InputStream in, TypeCode tc) throws MARSHAL
    {
        // The stored TypeCode is the converted one the caller gave, while decisions use the kind
        // of its realType().
        TypeCodeImpl t = TypeCodeImpl.convert(orb, tc);
        TypeCodeImpl real = t.realType();
        if (isStreamed(real.kindValue()))
        {
            // Streamed kinds are copied byte for byte into a new buffer owned by this Any, so the
            // caller's stream can move on.
            CDROutputStream out = new CDROutputStream(orb);
            t.copyValue(in, out);
            set(t, null);
            stream = out;
        }
        else
        {
            set(t, readBasic(in, real));
        }
    }

    /**
     * Decodes one non-streamed value by kind into the box write_value expects; unsigned kinds come
     * back in signed boxes, so a ulong of 4294967295 is stored as Integer -1.
     */
    private Object readBasic(InputStream in, TypeCodeImpl real)
    {
        switch (real.kindValue())
        {
            case TCKind._tk_null:
            case TCKind._tk_void:
                return null;
            case TCKind._tk_short:
                return Short.valueOf(in.read_short());
            case TCKind._tk_ushort:
                return Short.valueOf(in.read_ushort());
            case TCKind._tk_long:
                return Integer.valueOf(in.read_long());
            case TCKind._tk_ulong:
                return Integer.valueOf(in.read_ulong());
            // An enum is read as its ordinal long, which is why write_value writes both kinds
            // through the same Integer cast.
            case TCKind._tk_enum:
                return Integer.valueOf(in.read_long());
            case TCKind._tk_longlong:
                return Long.valueOf(in.read_longlong());
            case TCKind._tk_ulonglong:
                return Long.valueOf(in.read_ulonglong());
            case TCKind._tk_float:
                return Float.valueOf(in.read_float());
            case TCKind._tk_double:
                return Double.valueOf(in.read_double());
            case TCKind._tk_boolean:
                return Boolean.valueOf(in.read_boolean());
            case TCKind._tk_char:
                return Character.valueOf(in.read_char());
            case TCKind._tk_wchar:
                return Character.valueOf(in.read_wchar());
            case TCKind._tk_octet:
                return Byte.valueOf(in.read_octet());
            case TCKind._tk_string:
                return in.read_string();
            case TCKind._tk_wstring:
                return in.read_wstring();
            case TCKind._tk_any:
                return in.read_any();
            case TCKind._tk_TypeCode:
                return in.read_TypeCode();
            case TCKind._tk_Principal:
                return in.read_Principal();
            case TCKind._tk_objref:
                return in.read_Object();
            case TCKind._tk_fixed:
                return TypeCodeImpl.readFixed(in, real.digits(), real.scale());
            case TCKind._tk_value:
            case TCKind._tk_value_box:
                return TypeCodeImpl.readValue(in, real);
            case TCKind._tk_abstract_interface:
                return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
            // Any kind not listed ends in MARSHAL; streamed kinds never reach here because
            // read_value copies them instead.
            default:
                throw new MARSHAL("Cannot read a value of TypeCode kind " + real.kindValue(),
                                  MinorCodes.TYPECODEIMPL_NATIVE_2, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Order matters: a Streamable is written even when initialized is false, then the empty check,
     * then the CDR copy, and only then the boxed value.
     */
    public void write_value(OutputStream out)
    {
        if (streamable != null)
        {
            streamable._write(out);
            return;
        }
        if (!initialized)
            throw new BAD_OPERATION("Any has no value", MinorCodes.BAD_OPERATION_EMPTY_ANY,
                                    CompletionStatus.COMPLETED_MAYBE);
        // A fresh input stream is taken on each call, so the same Any can be written any number of
        // times.
        if (stream != null)
        {
            typeCode.copyValue(stream.create_input_stream(), out);
            return;
        }
        TypeCodeImpl real = typeCode.realType();
        // Each cast must match the box type stored by readBasic and by the matching insert method.
        switch (real.kindValue())
        {
            case TCKind._tk_null:
            case TCKind._tk_void:
                break;
            case TCKind._tk_short:
                out.write_short(((Short) value).shortValue());
                break;
            case TCKind._tk_ushort:
                out.write_ushort(((Short) value).shortValue());
                break;
            case TCKind._tk_long:
            case TCKind._tk_enum:
                out.write_long(((Integer) value).intValue());
                break;
            case TCKind._tk_ulong:
                out.write_ulong(((Integer) value).intValue());
                break;
            case TCKind._tk_longlong:
                out.write_longlong(((Long) value).longValue());
                break;
            case TCKind._tk_ulonglong:
                out.write_ulonglong(((Long) value).longValue());
                break;
            case TCKind._tk_float:
                out.write_float(((Float) value).floatValue());
                break;
            case TCKind._tk_double:
                out.write_double(((Double) value).doubleValue());
                break;
            case TCKind._tk_boolean:
                out.write_boolean(((Boolean) value).booleanValue());
                break;
            case TCKind._tk_char:
                out.write_char(((Character) value).charValue());
                break;
            case TCKind._tk_wchar:
                out.write_wchar(((Character) value).charValue());
                break;
            case TCKind._tk_octet:
                out.write_octet(((Byte) value).byteValue());
                break;
            case TCKind._tk_string:
                out.write_string((String) value);
                break;
            case TCKind._tk_wstring:
                out.write_wstring((String) value);
                break;
            case TCKind._tk_any:
                out.write_any((Any) value);
                break;
            case TCKind._tk_TypeCode:
                out.write_TypeCode((TypeCode) value);
                break;
            case TCKind._tk_Principal:
                out.write_Principal((Principal) value);
                break;
            case TCKind._tk_objref:
                out.write_Object((org.omg.CORBA.Object) value);
                break;
            case TCKind._tk_fixed:
                TypeCodeImpl.writeFixed(out, (BigDecimal) value, real.digits(), real.scale());
                break;
            case TCKind._tk_value:
            case TCKind._tk_value_box:
                TypeCodeImpl.writeValue(out, real, (Serializable) value);
                break;
            case TCKind._tk_abstract_interface:
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(value);
                break;
            default:
                throw new MARSHAL("Cannot write a value of TypeCode kind " + real.kindValue(),
                                  MinorCodes.TYPECODEIMPL_NATIVE_3, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Returns an empty stream unrelated to this Any's current value.
     */
    public OutputStream create_output_stream()
    {
        return new CDROutputStream(orb);
    }

    public InputStream create_input_stream()
    {
        // A streamed value is read back from its buffer directly; otherwise the value is encoded
        // anew, which for a Streamable reflects its current state.
        if (stream != null && streamable == null)
            return stream.create_input_stream();
        CDROutputStream out = new CDROutputStream(orb);
        write_value(out);
        return out.create_input_stream();
    }

    /** Same type, and the same value: equivalent references, else the same CDR encoding. */
    public boolean equal(Any other)
    {
        if (other == this)
            return true;
        // Values of different types are never equal, even if they would encode to the same bytes.
        if (other == null || !typeCode.equal(other.type()))
            return false;
        try
        {
            // Object references compare by identity or by _is_equivalent, not by their encoding.
            if (typeCode.realType().kindValue() == TCKind._tk_objref)
            {
                org.omg.CORBA.Object a = extract_Object(), b = other.extract_Object();
                return a == b || (a != null && b != null && a._is_equivalent(b));
            }
            // Both Anys are encoded into separate buffers and compared byte for byte; for example
            // two long Anys holding 5 give equal 4-byte encodings.
            CDROutputStream mine = new CDROutputStream(orb);
            CDROutputStream theirs = new CDROutputStream(orb);
            write_value(mine);
            other.write_value(theirs);
            return Arrays.equals(mine.toByteArray(), theirs.toByteArray());
        }
        catch (BAD_OPERATION e)
        {
            // at least one of them has no value
            return false;
        }
    }

    //------------------------------------------------------------------
    // Insertion and extraction
    //------------------------------------------------------------------

    public short extract_short() throws BAD_OPERATION
    {
        // Each extract method casts the box get returns; a failed kind check throws BAD_OPERATION
        // with that method's minor code.
        return ((Short) get(TCKind._tk_short, MinorCodes.BAD_OPERATION_EXTRACT_SHORT)).shortValue();
    }

    public void insert_short(short s)
    {
        set(TCKind._tk_short, Short.valueOf(s));
    }

    public int extract_long() throws BAD_OPERATION
    {
        return ((Integer) get(TCKind._tk_long, MinorCodes.BAD_OPERATION_EXTRACT_LONG)).intValue();
    }

    public void insert_long(int l)
    {
        set(TCKind._tk_long, Integer.valueOf(l));
    }

    public long extract_longlong() throws BAD_OPERATION
    {
        return ((Long) get(TCKind._tk_longlong, MinorCodes.BAD_OPERATION_EXTRACT_LONGLONG)).longValue();
    }

    public void insert_longlong(long l)
    {
        set(TCKind._tk_longlong, Long.valueOf(l));
    }

    public short extract_ushort() throws BAD_OPERATION
    {
        return ((Short) get(TCKind._tk_ushort, MinorCodes.BAD_OPERATION_EXTRACT_USHORT)).shortValue();
    }

    public void insert_ushort(short s)
    {
        set(TCKind._tk_ushort, Short.valueOf(s));
    }

    /**
     * The ulong box is signed, so 4294967295 comes back as -1.
     */
    public int extract_ulong() throws BAD_OPERATION
    {
        return ((Integer) get(TCKind._tk_ulong, MinorCodes.BAD_OPERATION_EXTRACT_ULONG)).intValue();
    }

    public void insert_ulong(int l)
    {
        set(TCKind._tk_ulong, Integer.valueOf(l));
    }

    public long extract_ulonglong() throws BAD_OPERATION
    {
        return ((Long) get(TCKind._tk_ulonglong, MinorCodes.BAD_OPERATION_EXTRACT_ULONGLONG)).longValue();
    }

    public void insert_ulonglong(long l)
    {
        set(TCKind._tk_ulonglong, Long.valueOf(l));
    }

    public float extract_float() throws BAD_OPERATION
    {
        return ((Float) get(TCKind._tk_float, MinorCodes.BAD_OPERATION_EXTRACT_FLOAT)).floatValue();
    }

    public void insert_float(float f)
    {
        set(TCKind._tk_float, Float.valueOf(f));
    }

    public double extract_double() throws BAD_OPERATION
    {
        return ((Double) get(TCKind._tk_double, MinorCodes.BAD_OPERATION_EXTRACT_DOUBLE)).doubleValue();
    }

    public void insert_double(double d)
    {
        set(TCKind._tk_double, Double.valueOf(d));
    }

    public boolean extract_boolean() throws BAD_OPERATION
    {
        return ((Boolean) get(TCKind._tk_boolean, MinorCodes.BAD_OPERATION_EXTRACT_BOOLEAN)).booleanValue();
    }

    public void insert_boolean(boolean b)
    {
        set(TCKind._tk_boolean, Boolean.valueOf(b));
    }

    public char extract_char() throws BAD_OPERATION
    {
        return ((Character) get(TCKind._tk_char, MinorCodes.BAD_OPERATION_EXTRACT_CHAR)).charValue();
    }

    public void insert_char(char c)
    {
        set(TCKind._tk_char, Character.valueOf(c));
    }

    public char extract_wchar() throws BAD_OPERATION
    {
        return ((Character) get(TCKind._tk_wchar, MinorCodes.BAD_OPERATION_EXTRACT_WCHAR)).charValue();
    }

    public void insert_wchar(char c)
    {
        set(TCKind._tk_wchar, Character.valueOf(c));
    }

    public byte extract_octet() throws BAD_OPERATION
    {
        return ((Byte) get(TCKind._tk_octet, MinorCodes.BAD_OPERATION_EXTRACT_OCTET)).byteValue();
    }

    public void insert_octet(byte b)
    {
        set(TCKind._tk_octet, Byte.valueOf(b));
    }

    public String extract_string() throws BAD_OPERATION
    {
        return (String) get(TCKind._tk_string, MinorCodes.BAD_OPERATION_EXTRACT_STRING);
    }

    public void insert_string(String s)
    {
        set(TCKind._tk_string, s);
    }

    public String extract_wstring() throws BAD_OPERATION
    {
        return (String) get(TCKind._tk_wstring, MinorCodes.BAD_OPERATION_EXTRACT_WSTRING);
    }

    public void insert_wstring(String s)
    {
        set(TCKind._tk_wstring, s);
    }

    public Any extract_any() throws BAD_OPERATION
    {
        return (Any) get(TCKind._tk_any, MinorCodes.BAD_OPERATION_EXTRACT_ANY);
    }

    public void insert_any(Any a)
    {
        set(TCKind._tk_any, a);
    }

    public TypeCode extract_TypeCode() throws BAD_OPERATION
    {
        return (TypeCode) get(TCKind._tk_TypeCode, MinorCodes.BAD_OPERATION_EXTRACT_TYPECODE);
    }

    public void insert_TypeCode(TypeCode tc)
    {
        set(TCKind._tk_TypeCode, tc);
    }

    public Principal extract_Principal() throws BAD_OPERATION
    {
        return (Principal) get(TCKind._tk_Principal, MinorCodes.BAD_OPERATION_EXTRACT_PRINCIPAL);
    }

    public void insert_Principal(Principal p)
    {
        set(TCKind._tk_Principal, p);
    }

    public org.omg.CORBA.Object extract_Object() throws BAD_OPERATION
    {
        return (org.omg.CORBA.Object) get(TCKind._tk_objref, MinorCodes.BAD_OPERATION_EXTRACT_OBJECT_1);
    }

    public void insert_Object(org.omg.CORBA.Object o)
    {
        set(TCKind._tk_objref, o);
    }

    /**
     * Keeps the caller's TypeCode, for example one naming a specific interface, but rejects any
     * kind other than object reference.
     */
    public void insert_Object(org.omg.CORBA.Object o, TypeCode tc) throws BAD_PARAM
    {
        TypeCodeImpl t = TypeCodeImpl.convert(orb, tc);
        if (t.realType().kindValue() != TCKind._tk_objref)
            throw new BAD_PARAM("insert_Object needs an object reference TypeCode",
                                MinorCodes.BAD_OPERATION_INSERT_OBJECT_2, CompletionStatus.COMPLETED_NO);
        set(t, o);
    }

    public Serializable extract_Value() throws BAD_OPERATION
    {
        // value_box and abstract_interface kinds pass through as they are; every other kind is
        // mapped to value, so get succeeds only when the type really is a value.
        int k = typeCode.realType().kindValue();
        if (k != TCKind._tk_value_box && k != TCKind._tk_abstract_interface)
            k = TCKind._tk_value;
        return (Serializable) get(k, MinorCodes.BAD_OPERATION_EXTRACT_VALUE);
    }

    /** The TypeCode comes from the value: an IDL value's own, else the one built for its class. */
    public void insert_Value(Serializable v)
    {
        // A null value gets the plain value TypeCode; a StreamableValue supplies its own; other
        // objects get the TypeCode ValueUtility builds for their class.
        TypeCode tc;
        if (v == null)
            tc = TypeCodeImpl.get_primitive_tc(TCKind._tk_value);
        else if (v instanceof StreamableValue)
            tc = ((StreamableValue) v)._type();
        else
            tc = ValueUtility.getTypeCode(orb, v, null);
        set(TypeCodeImpl.convert(orb, tc), v);
    }

    /**
     * The TypeCode is taken as given, with no check that it is a value kind.
     */
    public void insert_Value(Serializable v, TypeCode tc) throws MARSHAL
    {
        set(TypeCodeImpl.convert(orb, tc), v);
    }

    public Streamable extract_Streamable() throws BAD_INV_ORDER
    {
        // Only an inserted Streamable is returned; an Any filled by read_value or another insert
        // method throws BAD_INV_ORDER here.
        if (streamable == null)
            throw new BAD_INV_ORDER("Any holds no Streamable", MinorCodes.BAD_OPERATION_EXTRACT_VALUE,
                                    CompletionStatus.COMPLETED_NO);
        return streamable;
    }

    public void insert_Streamable(Streamable s)
    {
        set(TypeCodeImpl.convert(orb, s._type()), null);
        // Set after set() because set clears streamable; value stays null, so get re-reads the
        // Streamable's encoding.
        streamable = s;
    }

    public BigDecimal extract_fixed()
    {
        return (BigDecimal) get(TCKind._tk_fixed, MinorCodes.BAD_OPERATION_EXTRACT_VALUE);
    }

    /** The TypeCode is fixed<digits,scale> with the value's own digits and scale. */
    public void insert_fixed(BigDecimal v)
    {
        // A negative scale is normalised first, for example 1.2E+3 (unscaled 12, scale -2) becomes
        // 1200 with scale 0 and 4 digits.
        if (v.scale() < 0)
            v = v.setScale(0);
        // Digits cover at least the scale, for example 0.05 has unscaled 5 and scale 2, giving
        // fixed<2,2>, while 12.345 gives fixed<5,3>.
        int digits = Math.max(v.unscaledValue().abs().toString().length(), v.scale());
        set(new TypeCodeImpl(orb, TCKind._tk_fixed, (short) digits, (short) v.scale()), v);
    }

    public void insert_fixed(BigDecimal v, TypeCode tc) throws BAD_INV_ORDER
    {
        // The caller's digits and scale are kept without checking them against the value.
        TypeCodeImpl t = TypeCodeImpl.convert(orb, tc);
        if (t.realType().kindValue() != TCKind._tk_fixed)
            throw new BAD_INV_ORDER("insert_fixed needs a fixed TypeCode", MinorCodes.BAD_OPERATION_EXTRACT_VALUE,
                                    CompletionStatus.COMPLETED_NO);
        set(t, v);
    }

    public String toString()
    {
        // Only a boxed value is shown; streamed and Streamable contents show the type alone.
        return "Any[" + typeCode + (value != null ? " " + value : "") + "]";
    }
}
