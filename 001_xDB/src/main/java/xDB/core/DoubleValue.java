/*
 * Holds one double as a numeric item with node type 303 and converts it to the other numeric,
 * boolean and string forms. Arithmetic accepts any numeric operand, or one of type code 347, read
 * through asDouble, and always returns a new DoubleValue. Multiplication hands codes 345 and 346
 * to the other operand instead. The static format method is also used to build the string form of
 * the value.
 */
package xDB.core;

import java.math.BigDecimal;

/**
 * An xs:double value (303).
 */
public class DoubleValue extends NumericValue
{
    private final double value;

    public DoubleValue(double value)
    {
        this.value = value;
    }

    @Override
    public short getNodeType()
    {
        return 303;
    }

    @Override
    public double asDouble()
    {
        return value;
    }

    @Override
    public float asFloat()
    {
        return (float) value;
    }

    @Override
    public BigDecimal asDecimal()
    {
        // The BigDecimal is the exact binary expansion, so 0.1 becomes
        // 0.1000000000000000055511151231257827... rather than 0.1.
        return new BigDecimal(value);
    }

    @Override
    public boolean asBoolean()
    {
        // Both zeros and NaN are false, and every other value, including the infinities, is true.
        return value != 0 && !Double.isNaN(value);
    }

    @Override
    public String asString()
    {
        return format(value);
    }

    /**
     * The xs:string form of a double: NaN, INF, -INF, plain decimal notation for magnitudes from
     * 1.0E-6 up to 1.0E6 (no ".0" for whole numbers) and E notation otherwise.
     */
    static String format(double d)
    {
        if (Double.isNaN(d))
            return "NaN";
        if (Double.isInfinite(d))
            return d > 0 ? "INF" : "-INF";
        if (d == 0)
            return (1 / d < 0) ? "-0" : "0";
        double abs = Math.abs(d);
        if (abs >= 1.0E-6 && abs < 1.0E6)
        {
            // Double.toString gives the shortest form, and BigDecimal removes the exponent and
            // trailing zeros: 12.0 gives "12", and 1.5E-5 gives "0.000015".
            String s = new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
            return s;
        }
        String s = Double.toString(d);
        int e = s.indexOf('E');
        // Double.toString writes no exponent below 1.0E7, so 2500000.0 is rebuilt by hand:
        // stripped to unscaled 25 with scale -5, exp = 2 - 1 + 5 = 6, giving "2.5E6".
        if (e < 0)
        {
            BigDecimal b = new BigDecimal(s).stripTrailingZeros();
            String digits = b.unscaledValue().abs().toString();
            int exp = digits.length() - 1 - b.scale();
            s = (d < 0 ? "-" : "") + digits.charAt(0) + "." + (digits.length() > 1 ? digits.substring(1) : "0") + "E" + exp;
            e = s.indexOf('E');
        }
        String mantissa = s.substring(0, e);
        if (mantissa.indexOf('.') < 0)
            mantissa += ".0";
        return mantissa + s.substring(e);
    }

    @Override
    public boolean isZero()
    {
        return value == 0;
    }

    @Override
    public boolean isNaN()
    {
        return Double.isNaN(value);
    }

    @Override
    public Item plus(ExpressionInfo info, Item v)
    {
        if (!v.isNumber() && v.getTypeCode() != 347)
            throw unsupported("Plus", info, v);
        return new DoubleValue(value + v.asDouble());
    }

    @Override
    public Item minus(ExpressionInfo info, Item v)
    {
        if (!v.isNumber() && v.getTypeCode() != 347)
            throw unsupported("Minus", info, v);
        return new DoubleValue(value - v.asDouble());
    }

    @Override
    public Item multiply(ExpressionInfo info, Item v)
    {
        short t = v.getTypeCode();
        // Those operand types do the multiplication themselves, with this double passed as their
        // argument.
        if (t == 345 || t == 346)
            return v.multiply(info, this);
        if (!v.isNumber() && t != 347)
            throw unsupported("Multiply", info, v);
        return new DoubleValue(value * v.asDouble());
    }

    @Override
    public Item divide(ExpressionInfo info, Item v)
    {
        if (!v.isNumber() && v.getTypeCode() != 347)
            throw unsupported("Divide", info, v);
        // IEEE division: a zero divisor gives an infinity or NaN and never throws.
        return new DoubleValue(value / v.asDouble());
    }

    @Override
    public Item mod(ExpressionInfo info, Item v)
    {
        if (!v.isNumber() && v.getTypeCode() != 347)
            throw unsupported("Mod", info, v);
        // Java's % keeps the sign of the dividend: -5 % 3 gives -2.
        return new DoubleValue(value % v.asDouble());
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value);
    }
}
