/*
 * Holds an xs:float and supplies its numeric conversions, its string form and the five arithmetic
 * operators, all of which route through one helper that hands a multiplication to the other
 * operand, widens to DoubleValue, or computes in float.
 */
package xDB.core;

import java.math.BigDecimal;

/**
 * An xs:float value (302). With a double operand the result is a double.
 */
public class FloatValue extends NumericValue
{
    private final float value;

    public FloatValue(float value)
    {
        this.value = value;
    }

    /** The float nearest to the double (a score). */
    public FloatValue(double value)
    {
        // The narrowing cast rounds to the nearest float, and a double beyond the float range
        // becomes an infinity.
        this((float) value);
    }

    @Override
    public short getNodeType()
    {
        return 302;
    }

    @Override
    public float asFloat()
    {
        return value;
    }

    @Override
    public double asDouble()
    {
        return value;
    }

    @Override
    public BigDecimal asDecimal()
    {
        // Going through Float.toString keeps the float's shortest digits: 0.1f gives 0.1, where
        // new BigDecimal(0.1f) would give 0.100000001490116119384765625.
        return new BigDecimal(Float.toString(value));
    }

    @Override
    public boolean asBoolean()
    {
        return value != 0 && !Float.isNaN(value);
    }

    @Override
    public String asString()
    {
        if (Float.isNaN(value) || Float.isInfinite(value) || value == 0)
            return DoubleValue.format(value);
        // The round trip avoids widening noise: 0.1f cast to double is 0.10000000149011612, but
        // parsing "0.1" gives 0.1, so DoubleValue.format sees the float's own digits.
        return DoubleValue.format(Double.parseDouble(Float.toString(value)));
    }

    @Override
    public boolean isZero()
    {
        return value == 0;
    }

    private Item arithmetic(char op, ExpressionInfo info, Item v)
    {
        short t = v.getTypeCode();
        // For these two type codes the other operand computes the product with this float as its
        // argument, so the operand order is swapped.
        if (op == '*' && (t == 345 || t == 346))
            return v.multiply(info, this);
        if (!v.isNumber() && t != 347)
            throw unsupported(String.valueOf(op), info, v);
        // These codes widen this value to a DoubleValue and let it do the operation, so the result
        // has double precision.
        if (t == 303 || t == 347)
        {
            DoubleValue d = new DoubleValue(value);
            switch (op)
            {
            case '+':
                return d.plus(info, v);
            case '-':
                return d.minus(info, v);
            case '*':
                return d.multiply(info, v);
            case '/':
                return d.divide(info, v);
            default:
                return d.mod(info, v);
            }
        }
        // Float math raises no error on zero: 1f / 0 gives Infinity and 0f / 0 gives NaN.
        float f = v.asFloat();
        switch (op)
        {
        case '+':
            return new FloatValue(value + f);
        case '-':
            return new FloatValue(value - f);
        case '*':
            return new FloatValue(value * f);
        case '/':
            return new FloatValue(value / f);
        default:
            return new FloatValue(value % f);
        }
    }

    @Override
    public Item plus(ExpressionInfo info, Item v)
    {
        return arithmetic('+', info, v);
    }

    @Override
    public Item minus(ExpressionInfo info, Item v)
    {
        return arithmetic('-', info, v);
    }

    @Override
    public Item multiply(ExpressionInfo info, Item v)
    {
        return arithmetic('*', info, v);
    }

    @Override
    public Item divide(ExpressionInfo info, Item v)
    {
        return arithmetic('/', info, v);
    }

    @Override
    public Item mod(ExpressionInfo info, Item v)
    {
        return arithmetic('%', info, v);
    }

    @Override
    public int hashCode()
    {
        return Float.hashCode(value);
    }
}
