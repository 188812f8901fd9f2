package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynFixed;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynFixed: a decimal with the TypeCode's digits and scale, initially zero.
 */
class DynFixedImpl extends DynAnyImpl implements DynFixed
{
    private BigDecimal value;

    DynFixedImpl(DynAnyFactoryImpl factory, TypeCodeImpl type)
    {
        super(factory, type);
        // Zero carries the TypeCode's scale, so with scale 2 get_value returns "0.00".
        value = BigDecimal.ZERO.setScale(real.scale());
    }

    void readValue(InputStream in)
    {
        value = TypeCodeImpl.readFixed(in, real.digits(), real.scale());
    }

    void writeValue(OutputStream out)
    {
        TypeCodeImpl.writeFixed(out, value, real.digits(), real.scale());
    }

    public String get_value()
    {
        check();
        // Plain notation, never an exponent.
        return value.toPlainString();
    }

    /**
     * Sets the value from an IDL fixed literal (a trailing d or D is allowed). Returns false when
     * fraction digits beyond the scale were dropped; InvalidValue when the integer part has too
     * many digits.
     */
    public boolean set_value(String s) throws TypeMismatch, InvalidValue
    {
        check();
        String t = s.trim();
        // Strips the IDL fixed suffix, which BigDecimal does not accept.
        if (t.endsWith("d") || t.endsWith("D"))
            t = t.substring(0, t.length() - 1);
        BigDecimal v;
        try
        {
            v = new BigDecimal(t);
        }
        catch (NumberFormatException e)
        {
            throw new TypeMismatch(s + " is not a fixed value");
        }
        int scale = real.scale();
        // DOWN truncates toward zero and pads short fractions: with scale 2, 1.239 becomes 1.23,
        // -1.239 becomes -1.23 and 1.5 becomes 1.50.
        BigDecimal scaled = v.setScale(scale, RoundingMode.DOWN);
        // Integer digits are precision minus scale; with digits 5 and scale 2, 1234.5 becomes
        // 1234.50 with 6 - 2 = 4 integer digits, above the 3 allowed. A zero result always fits.
        if (scaled.precision() - scaled.scale() > real.digits() - scale && scaled.signum() != 0)
            throw new InvalidValue(s + " has more than " + (real.digits() - scale) + " integer digits");
        value = scaled;
        // compareTo ignores scale, so 1.5 against 1.50 counts as exact; only dropped nonzero
        // digits return false.
        return scaled.compareTo(v) == 0;
    }
}
