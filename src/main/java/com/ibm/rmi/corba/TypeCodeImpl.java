/*
 * Represents CORBA TypeCodes as a graph of TypeCodeImpl nodes, with the fields in use chosen by
 * kind. Nodes come from the per-kind constructors (which convert foreign parts and then bind
 * recursion), from fill when copying a foreign TypeCode, or from readTypeCode on a CDR stream.
 * Public accessors go through self(), so a bound placeholder acts as its enclosing type, and they
 * throw BadKind or Bounds for the wrong kind or index; the unchecked accessors skip those checks.
 * Writing keeps the enclosing TypeCodes in an identity map so that a cycle becomes an indirection,
 * and reading registers each TypeCode at its offset before its body so that indirections can
 * resolve. Kinds without parameters share the static instances in primitives.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.MinorCodes;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The ORB's TypeCode: every kind, CDR encoding with indirections (recursive and repeated
 * TypeCodes), and copying a value of the described type from one stream to another.
 *
 * <p>Recursion is kept as a cyclic graph: a member that refers back to an enclosing type is that
 * enclosing TypeCodeImpl. Placeholders from create_recursive_tc and sequences from
 * create_recursive_sequence_tc are bound when the enclosing struct, union, exception or value is
 * created.
 */
public class TypeCodeImpl extends TypeCode
{
    private static final String CLASS = TypeCodeImpl.class.getName();

    /** Kind of an unbound create_recursive_tc placeholder. */
    private static final int TK_PLACEHOLDER = -2;

    /** Kind value of an indirection in the CDR encoding. */
    private static final int TK_INDIRECTION = 0xffffffff;

    /**
     * Indexed by kind value up to tk_abstract_interface; slots for kinds that have parameters stay
     * null, and get_primitive_tc rejects them.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[TCKind._tk_abstract_interface + 1];

    static
    {
        // Kinds with no parameters beyond the kind; their string and wstring entries have bound 0,
        // which means unbounded.
        int[] simple = { TCKind._tk_null, TCKind._tk_void, TCKind._tk_short, TCKind._tk_long,
                         TCKind._tk_ushort, TCKind._tk_ulong, TCKind._tk_float, TCKind._tk_double,
                         TCKind._tk_boolean, TCKind._tk_char, TCKind._tk_octet, TCKind._tk_any,
                         TCKind._tk_TypeCode, TCKind._tk_Principal, TCKind._tk_string,
                         TCKind._tk_longlong, TCKind._tk_ulonglong, TCKind._tk_longdouble,
                         TCKind._tk_wchar, TCKind._tk_wstring };
        // These shared instances have no ORB.
        for (int i = 0; i < simple.length; i++)
            primitives[simple[i]] = new TypeCodeImpl(simple[i]);

        // Object, AbstractBase and ValueBase carry fixed ids; ValueBase has no members and a
        // null-kind concrete base.
        primitives[TCKind._tk_objref] = new TypeCodeImpl(null, TCKind._tk_objref,
                "IDL:omg.org/CORBA/Object:1.0", "Object");
        primitives[TCKind._tk_abstract_interface] = new TypeCodeImpl(null, TCKind._tk_abstract_interface,
                "IDL:omg.org/CORBA/AbstractBase:1.0", "AbstractBase");
        primitives[TCKind._tk_value] = new TypeCodeImpl(null, TCKind._tk_value,
                "IDL:omg.org/CORBA/ValueBase:1.0", "ValueBase", org.omg.CORBA.VM_NONE.value,
                primitives[TCKind._tk_null], new ValueMember[0]);
    }

    /**
     * Not serialized; the copies made by copy use this ORB.
     */
    private transient org.omg.CORBA.ORB orb;

    /**
     * May hold TK_PLACEHOLDER, which is not a TCKind value, so the public accessors read it
     * through self().
     */
    private int kind;

    /**
     * id and name are never null: str turns null into an empty string.
     */
    private String id = "";

    private String name = "";

    /**
     * Set for struct, except, union, enum and value; its length is the member count. memberTypes
     * runs parallel to it and stays null for enum.
     */
    private String[] memberNames;

    private TypeCodeImpl[] memberTypes;

    /**
     * One per union member; the default member's label is an octet.
     */
    private Any[] labels;

    /**
     * Filled in lazily by labelValue and then cached.
     */
    private long[] labelValues;

    private short[] visibilities;

    private TypeCodeImpl discriminator;

    /**
     * -1 when the union has no default member.
     */
    private int defaultIndex = -1;

    /** Bound of string, wstring and sequence; length of array. */
    private int length;

    /** Element type of sequence and array; original type of alias and value box. */
    private TypeCodeImpl content;

    /** create_recursive_sequence_tc: the enclosing level the element type refers to; 0 once bound. */
    private int recursiveOffset;

    private short digits;

    private short scale;

    private short typeModifier;

    /**
     * For a value, always set: the tk_null primitive stands in when there is no concrete base.
     */
    private TypeCodeImpl base;

    /** The enclosing type a create_recursive_tc placeholder stands for. */
    private TypeCodeImpl resolved;

    //------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------

    /** A TypeCode of a kind without parameters. */
    public TypeCodeImpl(int kind)
    {
        // Leaves orb null.
        this.kind = kind;
    }

    private TypeCodeImpl(org.omg.CORBA.ORB orb, int kind)
    {
        this.orb = orb;
        this.kind = kind;
    }

    /** create_recursive_tc: a placeholder for the enclosing type with this repository id. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, String id)
    {
        // The id is kept so that bind can match this placeholder to the enclosing type with the
        // same id.
        this(orb, TK_PLACEHOLDER);
        this.id = str(id);
    }

    /** A copy of a TypeCode of another implementation. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, TypeCode tc)
    {
        this.orb = orb;
        // A fresh identity map lets a cyclic source be copied as a cycle instead of recursing
        // without end.
        fill(tc, new IdentityHashMap<TypeCode, TypeCodeImpl>(), false);
    }

    /** objref, native and abstract_interface. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name)
    {
        this(orb, kind);
        this.id = str(id);
        this.name = str(name);
    }

    /** enum. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, String[] members)
    {
        this(orb, kind, id, name);
        memberNames = new String[members.length];
        for (int i = 0; i < members.length; i++)
            memberNames[i] = str(members[i]);
    }

    /** struct and exception. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, StructMember[] members)
    {
        this(orb, kind, id, name);
        memberNames = new String[members.length];
        memberTypes = new TypeCodeImpl[members.length];
        for (int i = 0; i < members.length; i++)
        {
            memberNames[i] = str(members[i].name);
            // convert keeps a TypeCodeImpl member as the same object, so bindRecursion can patch
            // the members in place.
            memberTypes[i] = convert(orb, members[i].type);
        }
        // Runs after every member is set, so all of them are searched for placeholders and
        // recursive sequences.
        bindRecursion();
    }

    /** alias and value box. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, TypeCode original)
    {
        this(orb, kind, id, name);
        content = convert(orb, original);
        // Only a value box binds recursion in its content here; an alias does not.
        if (kind == TCKind._tk_value_box)
            bindRecursion();
    }

    /** union; the member whose label is the octet 0 is the default member. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name,
                        TypeCode discriminator, UnionMember[] members)
    {
        this(orb, kind, id, name);
        this.discriminator = convert(orb, discriminator);
        memberNames = new String[members.length];
        memberTypes = new TypeCodeImpl[members.length];
        labels = new Any[members.length];
        for (int i = 0; i < members.length; i++)
        {
            memberNames[i] = str(members[i].name);
            memberTypes[i] = convert(orb, members[i].type);
            labels[i] = members[i].label;
            // An octet label marks the default member; if several labels are octets, the last one
            // wins.
            if (labels[i].type().kind().value() == TCKind._tk_octet)
                defaultIndex = i;
        }
        bindRecursion();
    }

    /** value. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, String id, String name, short typeModifier,
                        TypeCode base, ValueMember[] members)
    {
        this(orb, kind, id, name);
        this.typeModifier = typeModifier;
        // A null base becomes the tk_null primitive, so writeParameters can always write it.
        this.base = base == null ? primitives[TCKind._tk_null] : convert(orb, base);
        memberNames = new String[members.length];
        memberTypes = new TypeCodeImpl[members.length];
        visibilities = new short[members.length];
        for (int i = 0; i < members.length; i++)
        {
            memberNames[i] = str(members[i].name);
            memberTypes[i] = convert(orb, members[i].type);
            visibilities[i] = members[i].access;
        }
        bindRecursion();
    }

    /** string and wstring. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, int bound)
    {
        this(orb, kind);
        // A bound of 0 means unbounded.
        length = bound;
    }

    /** sequence and array. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, int bound, TypeCode elementType)
    {
        this(orb, kind);
        length = bound;
        content = convert(orb, elementType);
    }

    /** create_recursive_sequence_tc: the element type is the enclosing type offset levels up. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, int bound, int offset)
    {
        this(orb, kind);
        length = bound;
        // content stays null until bind sets it to the enclosing type offset levels up; until then
        // contentType throws.
        recursiveOffset = offset;
    }

    /** fixed. */
    public TypeCodeImpl(org.omg.CORBA.ORB orb, int kind, short digits, short scale)
    {
        this(orb, kind);
        this.digits = digits;
        this.scale = scale;
    }

    private static String str(String s)
    {
        return s == null ? "" : s;
    }

    /** Returns tc itself when it is a TypeCodeImpl, else a copy of it. */
    public static TypeCodeImpl convert(org.omg.CORBA.ORB orb, TypeCode tc)
    {
        // A null TypeCode is rejected with BAD_PARAM instead of being copied.
        if (tc == null)
            throw new BAD_PARAM("Null TypeCode", MinorCodes.TYPECODEIMPL_NULL_TYPECODE, CompletionStatus.COMPLETED_NO);
        // A TypeCodeImpl is returned as is, not copied, so sharing and cycles are kept.
        return tc instanceof TypeCodeImpl ? (TypeCodeImpl) tc : new TypeCodeImpl(orb, tc);
    }

    /** The shared TypeCode of a kind without parameters (string/wstring unbounded, Object, ValueBase, AbstractBase). */
    public static TypeCodeImpl get_primitive_tc(int kind)
    {
        // Both an out-of-range kind and a null slot end in BAD_OPERATION; for example, the struct
        // kind has no shared instance.
        TypeCodeImpl tc = kind >= 0 && kind < primitives.length ? primitives[kind] : null;
        if (tc == null)
            throw new BAD_OPERATION("Not a primitive TypeCode kind: " + kind,
                                    MinorCodes.BAD_OPERATION_GET_PRIMITIVE_TC_1, CompletionStatus.COMPLETED_NO);
        return tc;
    }

    public static TypeCodeImpl get_primitive_tc(TCKind kind)
    {
        return get_primitive_tc(kind.value());
    }

    //------------------------------------------------------------------
    // Recursion
    //------------------------------------------------------------------

    /** Follows a bound placeholder to its type. */
    private TypeCodeImpl self()
    {
        // Follows chains of placeholders; an unbound one throws BAD_TYPECODE, so an unbound
        // placeholder's kind, members and content are unreadable.
        TypeCodeImpl t = this;
        while (t.kind == TK_PLACEHOLDER)
        {
            if (t.resolved == null)
                throw new BAD_TYPECODE("Recursive TypeCode " + t.id + " is not embedded in its type",
                                       MinorCodes.TYPECODEIMPL_RECURSIVE_TYPECODES, CompletionStatus.COMPLETED_NO);
            t = t.resolved;
        }
        return t;
    }

    /**
     * These kinds each count as one nesting level when a recursive sequence's offset is matched.
     */
    private static boolean isScope(int kind)
    {
        return kind == TCKind._tk_struct || kind == TCKind._tk_union || kind == TCKind._tk_except
               || kind == TCKind._tk_value;
    }

    /** Binds placeholders with this id and recursive sequences reaching this level. */
    private void bindRecursion()
    {
        // One seen map for all members, so a type reachable twice is walked once and cycles end.
        IdentityHashMap<TypeCodeImpl, Boolean> seen = new IdentityHashMap<TypeCodeImpl, Boolean>();
        content = bind(content, 0, seen);
        if (memberTypes != null)
            for (int i = 0; i < memberTypes.length; i++)
                memberTypes[i] = bind(memberTypes[i], 0, seen);
    }

    private TypeCodeImpl bind(TypeCodeImpl c, int depth, IdentityHashMap<TypeCodeImpl, Boolean> seen)
    {
        // A reference to this type itself is already bound.
        if (c == null || c == this)
            return c;
        if (c.kind == TK_PLACEHOLDER)
        {
            // Only an unbound placeholder with this id is bound; once bound, it keeps its first
            // enclosing type.
            if (c.resolved == null && c.id.equals(id))
                c.resolved = this;
            // Returning the resolved type replaces the placeholder in its parent slot with a
            // direct reference, turning the graph into a real cycle; an unmatched placeholder is
            // left for an outer type.
            return c.resolved != null ? c.resolved : c;
        }
        // put returns the previous mapping, so a non-null result means this node was already
        // walked.
        if (seen.put(c, Boolean.TRUE) != null)
            return c;
        // Example: struct S holds struct T, which holds create_recursive_sequence_tc(0, 2).
        // Creating T walks the sequence at depth 0, and 2 is not 1, so it stays unbound. Creating
        // S walks T at depth 0 and then the sequence at depth 1, and 2 equals 1 + 1, so its
        // element becomes S.
        if (c.kind == TCKind._tk_sequence && c.content == null && c.recursiveOffset == depth + 1)
        {
            c.content = this;
            // Setting the offset to 0 means no later, outer type can rebind this sequence.
            c.recursiveOffset = 0;
        }
        // Sequences, arrays and aliases add no level; only scope kinds do.
        int inner = isScope(c.kind) ? depth + 1 : depth;
        c.content = bind(c.content, inner, seen);
        if (c.memberTypes != null)
            for (int i = 0; i < c.memberTypes.length; i++)
                c.memberTypes[i] = bind(c.memberTypes[i], inner, seen);
        return c;
    }

    //------------------------------------------------------------------
    // Copies (foreign TypeCodes, get_compact_typecode)
    //------------------------------------------------------------------

    private void fill(TypeCode src, IdentityHashMap<TypeCode, TypeCodeImpl> done, boolean compact)
    {
        // Registered before any member is copied, so a cycle that leads back to src resolves to
        // this node.
        done.put(src, this);
        try
        {
            kind = src.kind().value();
            if (hasId(kind))
            {
                id = str(src.id());
                // A compact copy drops names but keeps ids.
                name = compact ? "" : str(src.name());
            }
            switch (kind)
            {
                case TCKind._tk_string:
                case TCKind._tk_wstring:
                    length = src.length();
                    break;
                case TCKind._tk_fixed:
                    digits = src.fixed_digits();
                    scale = src.fixed_scale();
                    break;
                case TCKind._tk_sequence:
                case TCKind._tk_array:
                    length = src.length();
                    content = copy(src.content_type(), done, compact);
                    break;
                case TCKind._tk_alias:
                case TCKind._tk_value_box:
                    content = copy(src.content_type(), done, compact);
                    break;
                case TCKind._tk_struct:
                case TCKind._tk_except:
                case TCKind._tk_union:
                case TCKind._tk_enum:
                case TCKind._tk_value:
                    int n = src.member_count();
                    memberNames = new String[n];
                    // Enum members have names only, no types.
                    if (kind != TCKind._tk_enum)
                        memberTypes = new TypeCodeImpl[n];
                    if (kind == TCKind._tk_union)
                    {
                        discriminator = copy(src.discriminator_type(), done, compact);
                        defaultIndex = src.default_index();
                        labels = new Any[n];
                    }
                    if (kind == TCKind._tk_value)
                    {
                        typeModifier = src.type_modifier();
                        TypeCode b = src.concrete_base_type();
                        // A null concrete base becomes the tk_null primitive, as in the value
                        // constructor.
                        base = b == null ? primitives[TCKind._tk_null] : copy(b, done, compact);
                        visibilities = new short[n];
                    }
                    for (int i = 0; i < n; i++)
                    {
                        // A compact copy blanks member names too.
                        memberNames[i] = compact ? "" : str(src.member_name(i));
                        if (memberTypes != null)
                            memberTypes[i] = copy(src.member_type(i), done, compact);
                        if (labels != null)
                            labels[i] = src.member_label(i);
                        if (visibilities != null)
                            visibilities[i] = src.member_visibility(i);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (BadKind e)
        {
            // BadKind and Bounds from the source are turned into BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString(), MinorCodes.TYPECODEIMPL_CTOR_MISUSE_1, CompletionStatus.COMPLETED_NO);
        }
        catch (Bounds e)
        {
            throw new BAD_TYPECODE(e.toString(), MinorCodes.TYPECODEIMPL_CTOR_MISUSE_2, CompletionStatus.COMPLETED_NO);
        }
    }

    private TypeCodeImpl copy(TypeCode tc, IdentityHashMap<TypeCode, TypeCodeImpl> done, boolean compact)
    {
        // A non-compact copy shares TypeCodeImpl subgraphs as they are; a compact copy must copy
        // them to remove their names.
        if (!compact && tc instanceof TypeCodeImpl)
            return (TypeCodeImpl) tc;
        // Each source node is copied only once, so shared and cyclic structure in the source is
        // kept in the copy.
        TypeCodeImpl c = done.get(tc);
        if (c == null)
        {
            // The null kind is only a starting value; fill overwrites it.
            c = new TypeCodeImpl(orb, TCKind._tk_null);
            c.fill(tc, done, compact);
        }
        return c;
    }

    //------------------------------------------------------------------
    // org.omg.CORBA.TypeCode
    //------------------------------------------------------------------

    public boolean equal(TypeCode tc)
    {
        // equal compares ids, names and member names; equivalent drops names and aliases. Each
        // call starts with an empty list of pairs.
        return same(this, tc, false, new ArrayList<TypeCode>());
    }

    public boolean equivalent(TypeCode tc)
    {
        return same(this, tc, true, new ArrayList<TypeCode>());
    }

    /** Structural comparison; a pair already under comparison counts as equal (recursive types). */
    private static boolean same(TypeCode a, TypeCode b, boolean equivalent, ArrayList<TypeCode> pairs)
    {
        try
        {
            if (equivalent)
            {
                // Aliases are removed from both sides at every level of an equivalent comparison.
                a = unalias(a);
                b = unalias(b);
            }
            if (a == b)
                return true;
            if (a == null || b == null)
                return false;
            // Pairs are stored flat as a, b, a, b. A pair already being compared counts as equal,
            // which ends recursion through cyclic types.
            for (int i = 0; i < pairs.size(); i += 2)
                if (pairs.get(i) == a && pairs.get(i + 1) == b)
                    return true;
            int k = a.kind().value();
            if (k != b.kind().value())
                return false;
            if (hasId(k))
            {
                String ia = a.id(), ib = b.id();
                // With both ids non-empty, the ids alone decide: two structs with the same id but
                // different member names are equivalent. If either id is empty, the structure is
                // compared.
                if (equivalent && ia.length() > 0 && ib.length() > 0)
                    return ia.equals(ib);
                // For equal, matching id and name are required, and the structure is still
                // compared after them.
                if (!equivalent && (!ia.equals(ib) || !a.name().equals(b.name())))
                    return false;
            }
            // Recorded before descending into children, so a cycle back to this pair stops there.
            pairs.add(a);
            pairs.add(b);
            switch (k)
            {
                case TCKind._tk_string:
                case TCKind._tk_wstring:
                    return a.length() == b.length();
                case TCKind._tk_fixed:
                    return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
                case TCKind._tk_sequence:
                case TCKind._tk_array:
                    return a.length() == b.length() && same(a.content_type(), b.content_type(), equivalent, pairs);
                case TCKind._tk_alias:
                case TCKind._tk_value_box:
                    return same(a.content_type(), b.content_type(), equivalent, pairs);
                case TCKind._tk_struct:
                case TCKind._tk_except:
                case TCKind._tk_enum:
                case TCKind._tk_union:
                case TCKind._tk_value:
                    int n = a.member_count();
                    if (n != b.member_count())
                        return false;
                    // Unions must agree on the default index and the discriminator before their
                    // members are compared.
                    if (k == TCKind._tk_union
                        && (a.default_index() != b.default_index()
                            || !same(a.discriminator_type(), b.discriminator_type(), equivalent, pairs)))
                        return false;
                    if (k == TCKind._tk_value
                        && (a.type_modifier() != b.type_modifier()
                            || !same(a.concrete_base_type(), b.concrete_base_type(), equivalent, pairs)))
                        return false;
                    for (int i = 0; i < n; i++)
                    {
                        if (!equivalent && !a.member_name(i).equals(b.member_name(i)))
                            return false;
                        if (k != TCKind._tk_enum && !same(a.member_type(i), b.member_type(i), equivalent, pairs))
                            return false;
                        // Labels are compared with Any.equal.
                        if (k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i)))
                            return false;
                        if (k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i))
                            return false;
                    }
                    return true;
                default:
                    return true;
            }
        }
        catch (BadKind e)
        {
            // A foreign TypeCode that throws is reported as unequal, not as an error.
            return false;
        }
        catch (Bounds e)
        {
            return false;
        }
    }

    private static TypeCode unalias(TypeCode tc) throws BadKind
    {
        // Follows chains of aliases; a null TypeCode is returned unchanged.
        while (tc != null && tc.kind().value() == TCKind._tk_alias)
            tc = tc.content_type();
        return tc;
    }

    public TypeCode get_compact_typecode()
    {
        TypeCodeImpl c = new TypeCodeImpl(orb, TCKind._tk_null);
        // Copying from self() turns a bound placeholder into a copy of its enclosing type, with
        // names removed at every level.
        c.fill(self(), new IdentityHashMap<TypeCode, TypeCodeImpl>(), true);
        return c;
    }

    public TCKind kind()
    {
        // An unbound placeholder throws here, since its kind is not a TCKind.
        return TCKind.from_int(self().kind);
    }

    private static boolean hasId(int k)
    {
        switch (k)
        {
            case TCKind._tk_objref:
            case TCKind._tk_struct:
            case TCKind._tk_union:
            case TCKind._tk_enum:
            case TCKind._tk_alias:
            case TCKind._tk_except:
            case TCKind._tk_value:
            case TCKind._tk_value_box:
            case TCKind._tk_native:
            case TCKind._tk_abstract_interface:
                return true;
            default:
                return false;
        }
    }

    private static boolean hasMembers(int k)
    {
        return k == TCKind._tk_struct || k == TCKind._tk_union || k == TCKind._tk_enum
               || k == TCKind._tk_except || k == TCKind._tk_value;
    }

    private TypeCodeImpl member(int i, boolean typed) throws BadKind, Bounds
    {
        TypeCodeImpl t = self();
        // The typed accessors reject enum, which has member names but no member types.
        if (!hasMembers(t.kind) || (typed && t.kind == TCKind._tk_enum))
            throw new BadKind();
        if (i < 0 || i >= t.memberNames.length)
            throw new Bounds();
        // Returns the resolved type, whose arrays the callers index.
        return t;
    }

    /**
     * Accepts either of two kinds; callers needing a single kind pass it twice.
     */
    private TypeCodeImpl ofKind(int k1, int k2) throws BadKind
    {
        TypeCodeImpl t = self();
        if (t.kind != k1 && t.kind != k2)
            throw new BadKind();
        return t;
    }

    public String id() throws BadKind
    {
        // An unbound placeholder still knows the id it stands for.
        if (kind == TK_PLACEHOLDER && resolved == null)
            return id;
        // A bound placeholder reports the id of its enclosing type.
        TypeCodeImpl t = self();
        if (!hasId(t.kind))
            throw new BadKind();
        return t.id;
    }

    public String name() throws BadKind
    {
        TypeCodeImpl t = self();
        if (!hasId(t.kind))
            throw new BadKind();
        return t.name;
    }

    public int member_count() throws BadKind
    {
        TypeCodeImpl t = self();
        if (!hasMembers(t.kind))
            throw new BadKind();
        return t.memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds
    {
        return member(index, false).memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds
    {
        return member(index, true).memberTypes[index];
    }

    public Any member_label(int index) throws BadKind, Bounds
    {
        TypeCodeImpl t = member(index, true);
        if (t.kind != TCKind._tk_union)
            throw new BadKind();
        return t.labels[index];
    }

    public TypeCode discriminator_type() throws BadKind
    {
        return ofKind(TCKind._tk_union, TCKind._tk_union).discriminator;
    }

    public int default_index() throws BadKind
    {
        return ofKind(TCKind._tk_union, TCKind._tk_union).defaultIndex;
    }

    public int length() throws BadKind
    {
        // string and wstring are accepted directly; any other kind must be sequence or array, or
        // BadKind is thrown.
        TypeCodeImpl t = self();
        if (t.kind != TCKind._tk_string && t.kind != TCKind._tk_wstring)
            t = ofKind(TCKind._tk_sequence, TCKind._tk_array);
        return t.length;
    }

    public TypeCode content_type() throws BadKind
    {
        TypeCodeImpl t = self();
        if (t.kind != TCKind._tk_alias && t.kind != TCKind._tk_value_box)
            t = ofKind(TCKind._tk_sequence, TCKind._tk_array);
        // contentType throws BAD_TYPECODE for a recursive sequence that is not yet bound.
        return t.contentType();
    }

    public short fixed_digits() throws BadKind
    {
        return ofKind(TCKind._tk_fixed, TCKind._tk_fixed).digits;
    }

    public short fixed_scale() throws BadKind
    {
        return ofKind(TCKind._tk_fixed, TCKind._tk_fixed).scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds
    {
        TypeCodeImpl t = member(index, true);
        if (t.kind != TCKind._tk_value)
            throw new BadKind();
        return t.visibilities[index];
    }

    public short type_modifier() throws BadKind
    {
        return ofKind(TCKind._tk_value, TCKind._tk_value).typeModifier;
    }

    public TypeCode concrete_base_type() throws BadKind
    {
        return ofKind(TCKind._tk_value, TCKind._tk_value).base;
    }

    //------------------------------------------------------------------
    // Unchecked accessors for the ORB's own Any and DynAny code
    //------------------------------------------------------------------

    /** This type with aliases removed. */
    public TypeCodeImpl realType()
    {
        // Each step goes through self(), so aliases of placeholders are also followed.
        TypeCodeImpl t = self();
        while (t.kind == TCKind._tk_alias)
            t = t.content.self();
        return t;
    }

    public int kindValue()
    {
        return self().kind;
    }

    public String idString()
    {
        return self().id;
    }

    public int memberCount()
    {
        String[] n = self().memberNames;
        // Returns 0 for kinds without members instead of throwing BadKind.
        return n == null ? 0 : n.length;
    }

    public String memberName(int i)
    {
        // None of these unchecked accessors check the kind or the index.
        return self().memberNames[i];
    }

    public TypeCodeImpl memberType(int i)
    {
        return self().memberTypes[i];
    }

    /** Bound of string, wstring and sequence (0: unbounded), length of array. */
    public int bound()
    {
        return self().length;
    }

    public short digits()
    {
        return self().digits;
    }

    public short scale()
    {
        return self().scale;
    }

    public TypeCodeImpl discriminator()
    {
        return self().discriminator;
    }

    public int defaultIndex()
    {
        return self().defaultIndex;
    }

    public TypeCodeImpl baseType()
    {
        return self().base;
    }

    public TypeCodeImpl contentType()
    {
        TypeCodeImpl t = self();
        // content is null for a recursive sequence that is not yet bound, and also for kinds that
        // have no content.
        if (t.content == null)
            throw new BAD_TYPECODE("Recursive sequence is not embedded in its type",
                                   MinorCodes.TYPECODEIMPL_KIND_RECURSIVE_1, CompletionStatus.COMPLETED_NO);
        return t.content;
    }

    /** The discriminator value of union member i's label. */
    public long labelValue(int i)
    {
        TypeCodeImpl t = self();
        // Computed once and cached; the default member's slot stays 0, since its label is no
        // discriminator value.
        if (t.labelValues == null)
        {
            long[] v = new long[t.labels.length];
            for (int j = 0; j < v.length; j++)
                if (j != t.defaultIndex)
                    v[j] = readDiscriminator(t.labels[j].create_input_stream(), t.labels[j].type());
            t.labelValues = v;
        }
        return t.labelValues[i];
    }

    /** The union member whose explicit label is the discriminator value, or -1. */
    public int labelIndex(long disc)
    {
        TypeCodeImpl t = self();
        // The first explicit label that matches wins; the default member is never matched by
        // value.
        for (int i = 0; i < t.labels.length; i++)
            if (i != t.defaultIndex && t.labelValue(i) == disc)
                return i;
        return -1;
    }

    /** The union member selected by the discriminator value (the default member if no label matches), or -1. */
    public int memberIndex(long disc)
    {
        int i = labelIndex(disc);
        // Example: a union over long with labels 1 and 2 and a default member at index 2: disc 5
        // matches no label and yields 2; without a default, -1.
        return i >= 0 ? i : self().defaultIndex;
    }

    //------------------------------------------------------------------
    // Object
    //------------------------------------------------------------------

    public boolean equals(Object o)
    {
        // Uses the strict comparison, so it also works against TypeCodes of other implementations.
        return o instanceof TypeCode && equal((TypeCode) o);
    }

    public int hashCode()
    {
        // An unbound placeholder hashes and prints itself instead of calling self(), which would
        // throw; otherwise the hash is kind * 31 plus the id's hash for kinds with ids, or plus
        // the length.
        TypeCodeImpl t = kind == TK_PLACEHOLDER && resolved == null ? this : self();
        return t.kind * 31 + (hasId(t.kind) || t.kind == TK_PLACEHOLDER ? t.id.hashCode() : t.length);
    }

    public String toString()
    {
        TypeCodeImpl t = kind == TK_PLACEHOLDER && resolved == null ? this : self();
        return "TypeCode[" + t.kind + (t.id.length() > 0 ? " " + t.id : "") + "]";
    }

    //------------------------------------------------------------------
    // CDR encoding
    //------------------------------------------------------------------

    /**
     * Reads a TypeCode. Each TypeCode is remembered at the offset of its kind before its body is
     * read, so an indirection (kind 0xffffffff, then an offset relative to the offset field) can
     * refer to an enclosing TypeCode (recursion) or to one read earlier (repetition).
     *
     * @param orb the ORB for the TypeCode, or null for the stream's ORB.
     */
    public static TypeCodeImpl readTypeCode(CDRInputStream in, org.omg.CORBA.ORB orb)
    {
        // Without an ORB argument, the stream's ORB is used.
        if (orb == null)
            orb = in.getORB();

        int kind = in.read_long();
        // pos is the offset of the kind, 4 octets back; it is what indirections to this TypeCode
        // point at.
        int pos = in.get_offset() - 4;

        if (kind == TK_INDIRECTION)
        {
            // The offset is relative to the position of the offset field itself. Example: an
            // offset field at 100 holding -40 points at 60.
            int target = in.get_offset();
            target += in.read_long();
            // Only TypeCodes registered earlier on this stream can be found; an unknown target is
            // a MARSHAL error.
            TypeCodeImpl tc = in.getTypeAtPosition(target);
            if (tc == null)
            {
                if (ORBRas.isTrcLogging)
                    Trc.info("unresolved TypeCode indirection to " + target + " at " + pos, CLASS, "readTypeCode:859");
                throw new MARSHAL("TypeCode indirection to unknown offset " + target,
                                  MinorCodes.TYPECODEIMPL_INDIRECTION, CompletionStatus.COMPLETED_NO);
            }
            return tc;
        }

        TypeCodeImpl tc = new TypeCodeImpl(orb, kind);
        // Registered before its body is read, so an indirection inside the body to this enclosing
        // TypeCode returns this half-built object.
        in.addTypeAtPosition(tc, pos);
        switch (kind)
        {
            case TCKind._tk_null:
            case TCKind._tk_void:
            case TCKind._tk_short:
            case TCKind._tk_long:
            case TCKind._tk_ushort:
            case TCKind._tk_ulong:
            case TCKind._tk_float:
            case TCKind._tk_double:
            case TCKind._tk_boolean:
            case TCKind._tk_char:
            case TCKind._tk_octet:
            case TCKind._tk_any:
            case TCKind._tk_TypeCode:
            case TCKind._tk_Principal:
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
            case TCKind._tk_longdouble:
            case TCKind._tk_wchar:
                break;
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                // A bound of 0 means unbounded.
                tc.length = in.read_ulong();
                break;
            case TCKind._tk_fixed:
                tc.digits = in.read_ushort();
                tc.scale = in.read_short();
                break;
            case TCKind._tk_objref:
            case TCKind._tk_struct:
            case TCKind._tk_union:
            case TCKind._tk_enum:
            case TCKind._tk_sequence:
            case TCKind._tk_array:
            case TCKind._tk_alias:
            case TCKind._tk_except:
            case TCKind._tk_value:
            case TCKind._tk_value_box:
            case TCKind._tk_native:
            case TCKind._tk_abstract_interface:
                // The parameters form an encapsulation: a length, then that many octets read
                // through a nested stream, which starts with its own byte order and uses the outer
                // stream's code sets.
                int size = in.read_long();
                CDRInputStream enc = new CDRInputStream(in, size);
                enc.consumeEndian();
                enc.setCodeSets(in.getCharCodeSet(), in.getWCharCodeSet());
                tc.readParameters(enc);
                break;
            default:
                // Any other kind value ends in MARSHAL.
                throw new MARSHAL("Invalid TypeCode kind " + kind,
                                  MinorCodes.TYPECODEIMPL_KIND_INVALID_1, CompletionStatus.COMPLETED_NO);
        }
        return tc;
    }

    private void readParameters(CDRInputStream in)
    {
        // Kinds with ids start their parameters with the id and then the name.
        if (hasId(kind))
        {
            id = in.read_string();
            name = in.read_string();
        }
        int n;
        switch (kind)
        {
            case TCKind._tk_struct:
            case TCKind._tk_except:
                n = in.read_ulong();
                memberNames = new String[n];
                memberTypes = new TypeCodeImpl[n];
                for (int i = 0; i < n; i++)
                {
                    memberNames[i] = in.read_string();
                    memberTypes[i] = readTypeCode(in, orb);
                }
                break;
            case TCKind._tk_union:
                discriminator = readTypeCode(in, orb);
                // The default index comes before the members and is -1 when there is no default.
                defaultIndex = in.read_long();
                n = in.read_ulong();
                memberNames = new String[n];
                memberTypes = new TypeCodeImpl[n];
                labels = new Any[n];
                for (int i = 0; i < n; i++)
                {
                    AnyImpl label = new AnyImpl(orb);
                    // Each label is read with the discriminator type; the default member's label
                    // is then replaced by an octet 0, the same marker the union constructor uses.
                    label.read_value(in, discriminator);
                    if (i == defaultIndex)
                        label.insert_octet((byte) 0);
                    labels[i] = label;
                    memberNames[i] = in.read_string();
                    memberTypes[i] = readTypeCode(in, orb);
                }
                break;
            case TCKind._tk_enum:
                n = in.read_ulong();
                memberNames = new String[n];
                for (int i = 0; i < n; i++)
                    memberNames[i] = in.read_string();
                break;
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                // The element type comes before the bound.
                content = readTypeCode(in, orb);
                length = in.read_ulong();
                break;
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                content = readTypeCode(in, orb);
                break;
            case TCKind._tk_value:
                // Order: type modifier, concrete base, then each member as name, type and
                // visibility.
                typeModifier = in.read_short();
                base = readTypeCode(in, orb);
                n = in.read_ulong();
                memberNames = new String[n];
                memberTypes = new TypeCodeImpl[n];
                visibilities = new short[n];
                for (int i = 0; i < n; i++)
                {
                    memberNames[i] = in.read_string();
                    memberTypes[i] = readTypeCode(in, orb);
                    visibilities[i] = in.read_short();
                }
                break;
            default:
                break;
        }
    }

    /** Writes this TypeCode in full (recursive references as indirections). */
    public void write_value(CDROutputStream out)
    {
        // The offset returned by writeValueOpt is not needed here.
        writeValueOpt(out);
    }

    /**
     * Writes this TypeCode in full and returns the offset of its kind, which a later indirection
     * can refer to.
     */
    public int writeValueOpt(CDROutputStream out)
    {
        // A fresh active map per top-level write, so only types enclosing the current position
        // become indirections.
        return write(out, new IdentityHashMap<TypeCodeImpl, Integer>());
    }

    /** @param active TypeCodes whose encapsulation is being written, with the offsets of their kinds. */
    private int write(CDROutputStream out, IdentityHashMap<TypeCodeImpl, Integer> active)
    {
        // A bound placeholder is written as its enclosing type.
        TypeCodeImpl t = self();
        // If this type's encapsulation is still being written further up, this reference is
        // recursive and becomes an indirection to that type's kind offset.
        Integer enclosing = active.get(t);
        if (enclosing != null)
        {
            out.writeIndirection(enclosing.intValue());
            return enclosing.intValue();
        }

        out.write_long(t.kind);
        int pos = out.get_offset() - 4;
        // The offset is registered with the output stream.
        out.addTypePosition(t, pos);

        switch (t.kind)
        {
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                out.write_ulong(t.length);
                break;
            case TCKind._tk_fixed:
                out.write_ushort(t.digits);
                out.write_short(t.scale);
                break;
            case TCKind._tk_objref:
            case TCKind._tk_struct:
            case TCKind._tk_union:
            case TCKind._tk_enum:
            case TCKind._tk_sequence:
            case TCKind._tk_array:
            case TCKind._tk_alias:
            case TCKind._tk_except:
            case TCKind._tk_value:
            case TCKind._tk_value_box:
            case TCKind._tk_native:
            case TCKind._tk_abstract_interface:
                // In the active map only while its own parameters are written, so a later repeat
                // outside the encapsulation is written in full.
                active.put(t, Integer.valueOf(pos));
                // The parameters go to a separate stream first, because their length has to be
                // written before them.
                CDROutputStream enc = new CDROutputStream(out);
                enc.setCodeSets(out.getCharCodeSet(), out.getWCharCodeSet());
                // The encapsulation starts with its byte order.
                enc.putEndian();
                t.writeParameters(enc, active);
                // The length and then the octets are copied into the outer stream.
                out.write_long(enc.getSize());
                enc.writeOctetSequenceTo(out);
                active.remove(t);
                break;
            default:
                break;
        }
        return pos;
    }

    private void writeParameters(CDROutputStream out, IdentityHashMap<TypeCodeImpl, Integer> active)
    {
        if (hasId(kind))
        {
            out.write_string(id);
            out.write_string(name);
        }
        switch (kind)
        {
            case TCKind._tk_struct:
            case TCKind._tk_except:
                out.write_ulong(memberNames.length);
                for (int i = 0; i < memberNames.length; i++)
                {
                    out.write_string(memberNames[i]);
                    memberTypes[i].write(out, active);
                }
                break;
            case TCKind._tk_union:
                // Order: discriminator, default index, member count, then each member as label,
                // name and type.
                discriminator.write(out, active);
                out.write_long(defaultIndex);
                out.write_ulong(memberNames.length);
                for (int i = 0; i < memberNames.length; i++)
                {
                    // The default member's label is a zero of the discriminator type.
                    writeDiscriminator(out, discriminator, i == defaultIndex ? 0 : labelValue(i));
                    out.write_string(memberNames[i]);
                    memberTypes[i].write(out, active);
                }
                break;
            case TCKind._tk_enum:
                out.write_ulong(memberNames.length);
                for (int i = 0; i < memberNames.length; i++)
                    out.write_string(memberNames[i]);
                break;
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                // contentType throws BAD_TYPECODE when a recursive sequence was never bound.
                contentType().write(out, active);
                out.write_ulong(length);
                break;
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                content.write(out, active);
                break;
            case TCKind._tk_value:
                out.write_short(typeModifier);
                // base is never null for a value, since every path that builds a value sets it.
                base.write(out, active);
                out.write_ulong(memberNames.length);
                for (int i = 0; i < memberNames.length; i++)
                {
                    out.write_string(memberNames[i]);
                    memberTypes[i].write(out, active);
                    out.write_short(visibilities[i]);
                }
                break;
            default:
                break;
        }
    }

    //------------------------------------------------------------------
    // Values of this type
    //------------------------------------------------------------------

    /** Reads a union discriminator (or label) of the given type as a long. */
    public static long readDiscriminator(InputStream in, TypeCode type)
    {
        // A foreign type is copied without an ORB; realType removes aliases, so an alias of an
        // enum is read as an enum.
        int k = convert(null, type).realType().kind;
        switch (k)
        {
            case TCKind._tk_short:
                return in.read_short();
            case TCKind._tk_ushort:
                // Masking keeps the value unsigned: a ushort read as the short -1 becomes 65535.
                return in.read_ushort() & 0xffff;
            case TCKind._tk_long:
            case TCKind._tk_enum:
                return in.read_long();
            case TCKind._tk_ulong:
                // Masking keeps values in the range 0 to 2^32 - 1.
                return in.read_ulong() & 0xffffffffL;
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
                // A ulonglong above Long.MAX_VALUE comes back negative, but writeDiscriminator
                // writes the same 64 bits.
                return in.read_longlong();
            case TCKind._tk_boolean:
                return in.read_boolean() ? 1 : 0;
            case TCKind._tk_char:
                return in.read_char();
            case TCKind._tk_wchar:
                return in.read_wchar();
            case TCKind._tk_octet:
                // The octet is sign-extended, so 0xFF gives -1, and writeDiscriminator's byte cast
                // gives back 0xFF.
                return in.read_octet();
            default:
                throw new BAD_TYPECODE("Invalid discriminator kind " + k,
                                       MinorCodes.TYPECODEIMPL_KIND_INVALID_2, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Writes a union discriminator of the given type from a long. */
    public static void writeDiscriminator(OutputStream out, TypeCode type, long value)
    {
        int k = convert(null, type).realType().kind;
        switch (k)
        {
            case TCKind._tk_short:
                // The narrowing casts give back the original bits for values that came from
                // readDiscriminator.
                out.write_short((short) value);
                break;
            case TCKind._tk_ushort:
                out.write_ushort((short) value);
                break;
            case TCKind._tk_long:
            case TCKind._tk_enum:
                out.write_long((int) value);
                break;
            case TCKind._tk_ulong:
                out.write_ulong((int) value);
                break;
            case TCKind._tk_longlong:
                out.write_longlong(value);
                break;
            case TCKind._tk_ulonglong:
                out.write_ulonglong(value);
                break;
            case TCKind._tk_boolean:
                out.write_boolean(value != 0);
                break;
            case TCKind._tk_char:
                out.write_char((char) value);
                break;
            case TCKind._tk_wchar:
                out.write_wchar((char) value);
                break;
            case TCKind._tk_octet:
                out.write_octet((byte) value);
                break;
            default:
                throw new BAD_TYPECODE("Invalid discriminator kind " + k,
                                       MinorCodes.TYPECODEIMPL_KIND_INVALID_2, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Writes a fixed value as packed decimal digits with a sign half-octet (0xC plus, 0xD minus). */
    public static void writeFixed(OutputStream out, BigDecimal value, int digits, int scale)
    {
        // Excess fraction digits are truncated toward zero: 12.345 with scale 2 becomes 12.34,
        // unscaled 1234.
        BigInteger unscaled = value.setScale(scale, RoundingMode.DOWN).unscaledValue();
        String s = unscaled.abs().toString();
        // One nibble per digit plus one sign nibble, rounded up to whole octets: 4 digits give 3
        // octets and 5 nibbles for digits.
        int octets = (digits + 2) / 2;
        int nibbles = octets * 2 - 1;
        // A magnitude with more decimal digits than there are nibbles is rejected with
        // DATA_CONVERSION.
        if (s.length() > nibbles)
            throw new DATA_CONVERSION("Fixed value " + value + " exceeds " + digits + " digits",
                                      MinorCodes.COMPLEX_TYPES_NOT_IMPLEMENTED, CompletionStatus.COMPLETED_NO);
        StringBuilder b = new StringBuilder(nibbles + 1);
        // Zeros are padded on the left. Example: 1234 with 4 digits becomes "01234", written as
        // 0x01, 0x23, 0x4C.
        for (int i = s.length(); i < nibbles; i++)
            b.append('0');
        b.append(s);
        for (int i = 0; i < octets; i++)
        {
            int hi = b.charAt(2 * i) - '0';
            // Each octet holds two digits, high nibble first, except the last, whose low nibble is
            // the sign.
            int lo = i == octets - 1 ? (unscaled.signum() < 0 ? 0xD : 0xC) : b.charAt(2 * i + 1) - '0';
            out.write_octet((byte) (hi << 4 | lo));
        }
    }

    /**
     * Reads the same number of octets writeFixed writes; only a sign nibble of 0xD gives a
     * negative value, any other counts as positive.
     */
    public static BigDecimal readFixed(InputStream in, int digits, int scale)
    {
        int octets = (digits + 2) / 2;
        StringBuilder b = new StringBuilder(octets * 2);
        int sign = 0xC;
        for (int i = 0; i < octets; i++)
        {
            int o = in.read_octet() & 0xff;
            b.append((char) ('0' + (o >> 4)));
            if (i == octets - 1)
                sign = o & 0xf;
            else
                b.append((char) ('0' + (o & 0xf)));
        }
        BigInteger unscaled = new BigInteger(b.toString());
        return new BigDecimal(sign == 0xD ? unscaled.negate() : unscaled, scale);
    }

    /** The helper of a boxed value type, found by its repository id. */
    public static BoxedValueHelper boxHelper(TypeCodeImpl type)
    {
        // The helper is looked up by the box's repository id alone.
        return Utility.getHelper((Class) null, null, type.idString());
    }

    /**
     * Reads a value (an IDL value through the factory of its repository id, an RMI-IIOP value
     * through the value handler) or a boxed value (through its helper).
     */
    public static Serializable readValue(InputStream in, TypeCodeImpl type)
    {
        org.omg.CORBA_2_3.portable.InputStream in23 = (org.omg.CORBA_2_3.portable.InputStream) in;
        // realType lets aliases of value types be read like the types they name.
        TypeCodeImpl t = type.realType();
        if (t.kind == TCKind._tk_value_box)
            return in23.read_value(boxHelper(t));
        // A value with a non-RMI repository id is read by that id; an empty or RMI id uses the
        // no-argument read_value.
        return t.id.length() > 0 && !t.id.startsWith("RMI:") ? in23.read_value(t.id) : in23.read_value();
    }

    /** Writes a value, or a boxed value through its helper. */
    public static void writeValue(OutputStream out, TypeCodeImpl type, Serializable value)
    {
        org.omg.CORBA_2_3.portable.OutputStream out23 = (org.omg.CORBA_2_3.portable.OutputStream) out;
        TypeCodeImpl t = type.realType();
        // A value box goes through its helper; any other value uses the plain write_value.
        if (t.kind == TCKind._tk_value_box)
            out23.write_value(value, boxHelper(t));
        else
            out23.write_value(value);
    }

    /** Copies one value of this type from in to out. */
    public void copyValue(InputStream in, OutputStream out)
    {
        // A bound placeholder copies as its enclosing type.
        TypeCodeImpl t = self();
        switch (t.kind)
        {
            // Null and void carry no data.
            case TCKind._tk_null:
            case TCKind._tk_void:
                break;
            case TCKind._tk_short:
                out.write_short(in.read_short());
                break;
            case TCKind._tk_ushort:
                out.write_ushort(in.read_ushort());
                break;
            case TCKind._tk_long:
            // An enum is copied as a long.
            case TCKind._tk_enum:
                out.write_long(in.read_long());
                break;
            case TCKind._tk_ulong:
                out.write_ulong(in.read_ulong());
                break;
            case TCKind._tk_longlong:
                out.write_longlong(in.read_longlong());
                break;
            case TCKind._tk_ulonglong:
                out.write_ulonglong(in.read_ulonglong());
                break;
            case TCKind._tk_float:
                out.write_float(in.read_float());
                break;
            case TCKind._tk_double:
                out.write_double(in.read_double());
                break;
            case TCKind._tk_boolean:
                out.write_boolean(in.read_boolean());
                break;
            case TCKind._tk_char:
                out.write_char(in.read_char());
                break;
            case TCKind._tk_wchar:
                out.write_wchar(in.read_wchar());
                break;
            case TCKind._tk_octet:
                out.write_octet(in.read_octet());
                break;
            case TCKind._tk_string:
                out.write_string(in.read_string());
                break;
            case TCKind._tk_wstring:
                out.write_wstring(in.read_wstring());
                break;
            case TCKind._tk_any:
                // Nested anys, TypeCodes, Principals and object references go through the streams'
                // own readers and writers.
                out.write_any(in.read_any());
                break;
            case TCKind._tk_TypeCode:
                out.write_TypeCode(in.read_TypeCode());
                break;
            case TCKind._tk_Principal:
                out.write_Principal(in.read_Principal());
                break;
            case TCKind._tk_objref:
                out.write_Object(in.read_Object());
                break;
            case TCKind._tk_except:
                // An exception's value starts with its repository id; the case then falls through
                // to copy the members like a struct.
                out.write_string(in.read_string());
                // the members follow the repository id
            case TCKind._tk_struct:
                for (int i = 0; i < t.memberTypes.length; i++)
                    t.memberTypes[i].copyValue(in, out);
                break;
            case TCKind._tk_union:
                // The discriminator is copied first and selects the member; with no matching label
                // and no default, only the discriminator is copied.
                long disc = readDiscriminator(in, t.discriminator);
                writeDiscriminator(out, t.discriminator, disc);
                int m = t.memberIndex(disc);
                if (m >= 0)
                    t.memberTypes[m].copyValue(in, out);
                break;
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                // An array's length comes from the TypeCode, a sequence's from the stream.
                int n = t.length;
                if (t.kind == TCKind._tk_sequence)
                {
                    n = in.read_ulong();
                    out.write_ulong(n);
                }
                TypeCodeImpl element = t.contentType();
                // Octet elements, including aliases of octet, are copied in one block instead of
                // one at a time.
                if (element.realType().kind == TCKind._tk_octet)
                {
                    byte[] bytes = new byte[n];
                    in.read_octet_array(bytes, 0, n);
                    out.write_octet_array(bytes, 0, n);
                }
                else
                {
                    for (int i = 0; i < n; i++)
                        element.copyValue(in, out);
                }
                break;
            case TCKind._tk_alias:
                t.content.copyValue(in, out);
                break;
            case TCKind._tk_value:
            case TCKind._tk_value_box:
                // A value is read in full and written again, not copied octet by octet.
                writeValue(out, t, readValue(in, t));
                break;
            case TCKind._tk_abstract_interface:
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(
                        ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface());
                break;
            case TCKind._tk_fixed:
                // A fixed value is copied as its raw (digits + 2) / 2 octets.
                for (int i = (t.digits + 2) / 2; i > 0; i--)
                    out.write_octet(in.read_octet());
                break;
            default:
                // Native and any other kind cannot be copied and end in MARSHAL.
                throw new MARSHAL("Cannot marshal a value of TypeCode kind " + t.kind,
                                  MinorCodes.TYPECODEIMPL_NATIVE_1, CompletionStatus.COMPLETED_MAYBE);
        }
    }
}
