/*
 * Gives the items that are not nodes default conversions, arithmetic and comparison. Conversions
 * to boolean, numeric, date and duration types go through ValueConverter with a target type code
 * and unwrap the result; conversions with no route throw XPTY0004. Arithmetic and comparison each
 * offer pairs of alternative method names. Static per-class tables hold one name per class, and a
 * method forwards to its partner only when the table names that partner; otherwise it raises an
 * error or uses the general ValueComparison rules.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * Base of the values that are not nodes. Conversions that a value does not support raise
 * XPTY0004 (FORG0001 for a bad lexical form); each arithmetic and comparison operation reaches
 * whichever of its names the subclass overrides.
 */
public abstract class AbstractValue implements Item
{
    /**
     * The parameter types shared by every binary arithmetic method whose names the tables below
     * look up.
     */
    private static final Class<?>[] ARITH = { ExpressionInfo.class, Item.class };
    /**
     * Each table maps a value class to one name string; the methods below compare that string with
     * a method name to decide whether to forward.
     */
    private static final ClassValue<String> LEXICAL = Aliases.of(AbstractValue.class, new String[] { "toString" });
    private static final ClassValue<String> ADD = Aliases.of(AbstractValue.class, new String[] { "add", "plus" }, ARITH);
    private static final ClassValue<String> SUBTRACT = Aliases.of(AbstractValue.class,
            new String[] { "subtract", "minus" }, ARITH);
    private static final ClassValue<String> MULTIPLY = Aliases.of(AbstractValue.class,
            new String[] { "multiply", "multiply2" }, ARITH);
    private static final ClassValue<String> MODULO = Aliases.of(AbstractValue.class, new String[] { "modulo", "mod" },
            ARITH);
    private static final ClassValue<String> COMPARE = Aliases.of(AbstractValue.class,
            new String[] { "compareValue", "compare" }, Item.class, StringCollator.class);
    private static final ClassValue<String> COMPARABLE = Aliases.of(AbstractValue.class,
            new String[] { "isComparable", "isComparableWith", "isOperatorSupported" }, short.class, short.class);

    /**
     * Final and set once by the constructor; null when the value was not validated against a
     * schema.
     */
    private final TypeInfo schemaTypeInfo;

    public AbstractValue()
    {
        this(null);
    }

    public AbstractValue(TypeInfo schemaTypeInfo)
    {
        this.schemaTypeInfo = schemaTypeInfo;
    }

    /** The schema type the value was validated against, or null. */
    public TypeInfo getTypeInfo()
    {
        return schemaTypeInfo;
    }

    /**
     * Converts a Java object to an item: items stay as they are, strings, numbers, booleans,
     * QNames and dates become the matching atomic values. Other objects give null.
     */
    public static Item fromObject(Object o, DynamicContext context)
    {
        // Null and existing items come back unchanged, and an object of any type not listed gives
        // null, so callers must check the result.
        if (o == null || o instanceof Item)
            return (Item) o;
        if (o instanceof String)
            return new StringValue((String) o);
        if (o instanceof Boolean)
            return BooleanItem.valueOf((Boolean) o);
        // Each boxed integer type gets its own type code, so the width of the Java type is kept in
        // the value.
        if (o instanceof Integer)
            return new IntegerValue(((Integer) o).longValue(), (short) 307);
        if (o instanceof Long)
            return new IntegerValue(((Long) o).longValue(), (short) 306);
        if (o instanceof Short)
            return new IntegerValue(((Short) o).longValue(), (short) 308);
        if (o instanceof Byte)
            return new IntegerValue(((Byte) o).longValue(), (short) 309);
        if (o instanceof BigInteger)
            return new IntegerValue((BigInteger) o);
        if (o instanceof BigDecimal)
            return new DecimalValue((BigDecimal) o);
        if (o instanceof Double)
            return new DoubleValue((Double) o);
        if (o instanceof Float)
            return new FloatValue((Float) o);
        if (o instanceof QName)
            return new QNameValue((QName) o);
        if (o instanceof Calendar)
            return DateTimeValue.fromCalendar((Calendar) o);
        if (o instanceof Date)
        {
            // A java.util.Date goes through a calendar in the JVM default time zone.
            GregorianCalendar c = new GregorianCalendar();
            c.setTime((Date) o);
            return DateTimeValue.fromCalendar(c);
        }
        return null;
    }

    public static boolean isDerivedFrom(short type, short base)
    {
        return AtomicTypes.isDerivedFrom(type, base);
    }

    @Override
    public boolean isNode()
    {
        return false;
    }

    @Override
    public String getXQueryTypeName()
    {
        return AtomicTypes.getTypeName(getNodeType());
    }

    @Override
    public Object getRawValue()
    {
        return this;
    }

    /** The lexical form; a value class gives it under either name, asString or toString. */
    @Override
    public String asString()
    {
        // A non-empty LEXICAL entry sends asString to toString; otherwise the type name stands in,
        // and toString below then returns it too.
        if (!LEXICAL.get(getClass()).isEmpty())
            return toString();
        return getXQueryTypeName();
    }

    @Override
    public String toString()
    {
        return asString();
    }

    /** Values of one class are equal when their lexical forms are. */
    @Override
    public boolean equals(Object obj)
    {
        // Values of different classes are never equal, even when their lexical forms match.
        return obj != null && obj.getClass() == getClass() && asString().equals(((AbstractValue) obj).asString());
    }

    @Override
    public int hashCode()
    {
        return asString().hashCode();
    }

    // ---- conversions

    protected MinetraXQueryTypeException cannotConvert(String target)
    {
        return new MinetraXQueryTypeException(null, "XPTY0004", "Cannot convert a value of type "
                + getXQueryTypeName() + " to " + target);
    }

    @Override
    public boolean asBoolean()
    {
        return ValueConverter.convert(this, (short) 301, null, null).asBoolean();
    }

    @Override
    public double asDouble()
    {
        return ValueConverter.convert(this, (short) 303, null, null).asDouble();
    }

    @Override
    public float asFloat()
    {
        return (float) asDouble();
    }

    @Override
    public BigDecimal asDecimal()
    {
        return ValueConverter.convert(this, (short) 304, null, null).asDecimal();
    }

    @Override
    public BigInteger asInteger()
    {
        return ValueConverter.convert(this, (short) 305, null, null).asInteger();
    }

    @Override
    public long asLong()
    {
        // Values beyond the range of long keep only their low 64 bits, as BigInteger.longValue
        // does; asInt keeps the low 32 bits.
        return asInteger().longValue();
    }

    @Override
    public int asInt()
    {
        return asInteger().intValue();
    }

    @Override
    public QName asQName()
    {
        throw cannotConvert("xs:QName");
    }

    @Override
    public QNameValue asQName(NamespaceContext namespaces)
    {
        // For type code 332 this delegates to asQName(), which throws in this class unless a
        // subclass overrides it; string-like types parse their trimmed text with the given
        // namespaces.
        if (getTypeCode() == 332)
            return new QNameValue(asQName());
        if (AtomicTypes.isStringLike(getNodeType()))
            return QNameValue.parse(asString().trim(), namespaces, null);
        throw cannotConvert("xs:QName");
    }

    @Override
    public Calendar asCalendar()
    {
        throw cannotConvert("a date");
    }

    @Override
    public AtomicValue asAtomicValue()
    {
        if (this instanceof AtomicValue)
            return (AtomicValue) this;
        throw cannotConvert("an atomic value");
    }

    @Override
    public AtomicValue asNumeric()
    {
        // Numbers are returned as they are; anything else is converted to a double, which throws
        // when no conversion exists.
        if (isNumber())
            return asAtomicValue();
        return new DoubleValue(asDouble());
    }

    @Override
    public NumericValue getNumericValue()
    {
        if (this instanceof NumericValue)
            return (NumericValue) this;
        return new DoubleValue(asDouble());
    }

    @Override
    public DateValue asDate()
    {
        return (DateValue) ValueConverter.convert(this, (short) 339, null, null);
    }

    @Override
    public DateTimeValue asDateTime()
    {
        return (DateTimeValue) ValueConverter.convert(this, (short) 337, null, null);
    }

    @Override
    public DurationValue asDuration()
    {
        throw cannotConvert("xs:duration");
    }

    @Override
    public DayTimeDurationValue asDayTimeDuration()
    {
        return (DayTimeDurationValue) ValueConverter.convert(this, (short) 346, null, null);
    }

    @Override
    public YearMonthDurationValue asYearMonthDuration()
    {
        return (YearMonthDurationValue) ValueConverter.convert(this, (short) 345, null, null);
    }

    public AnyUriValue asAnyUriValue()
    {
        // Wraps the lexical form as it is, without converting it through ValueConverter.
        return new AnyUriValue(asString());
    }

    @Override
    public AnyUriValue toAnyUri()
    {
        return asAnyUriValue();
    }

    // ---- arithmetic

    private boolean has(ClassValue<String> operation, String name)
    {
        // Because each table entry holds a single name, each pair forwards at most one step and
        // cannot call back and forth.
        return operation.get(getClass()).equals(name);
    }

    protected MinetraXQueryTypeException unsupported(String operation, ExpressionInfo info, Item other)
    {
        return new MinetraXQueryTypeException(info, "XPTY0004", operation + " on incompatible types "
                + getXQueryTypeName() + " and " + other.getXQueryTypeName());
    }

    @Override
    public Item add(ExpressionInfo info, Item other)
    {
        // Forwards to plus only when the table entry for this class names plus; otherwise addition
        // is not supported.
        if (has(ADD, "plus"))
            return plus(info, other);
        throw unsupported("Plus", info, other);
    }

    @Override
    public Item plus(ExpressionInfo info, Item other)
    {
        if (has(ADD, "add"))
            return add(info, other);
        throw unsupported("Plus", info, other);
    }

    @Override
    public Item subtract(ExpressionInfo info, Item other)
    {
        if (has(SUBTRACT, "minus"))
            return minus(info, other);
        throw unsupported("Minus", info, other);
    }

    @Override
    public Item minus(ExpressionInfo info, Item other)
    {
        if (has(SUBTRACT, "subtract"))
            return subtract(info, other);
        throw unsupported("Minus", info, other);
    }

    @Override
    public Item multiply(ExpressionInfo info, Item other)
    {
        if (has(MULTIPLY, "multiply2"))
            return multiply2(info, other);
        throw unsupported("Multiply", info, other);
    }

    @Override
    public Item multiply2(ExpressionInfo info, Item other)
    {
        if (has(MULTIPLY, "multiply"))
            return multiply(info, other);
        throw unsupported("Multiply", info, other);
    }

    @Override
    public Item divide(ExpressionInfo info, Item other)
    {
        // Division has no alternative name, so every value class that supports it must override
        // this method.
        throw unsupported("Divide", info, other);
    }

    @Override
    public Item modulo(ExpressionInfo info, Item other)
    {
        if (has(MODULO, "mod"))
            return mod(info, other);
        throw unsupported("Mod", info, other);
    }

    @Override
    public Item mod(ExpressionInfo info, Item other)
    {
        if (has(MODULO, "modulo"))
            return modulo(info, other);
        throw unsupported("Mod", info, other);
    }

    /** idiv: the quotient truncated towards zero. */
    @Override
    public Item integerDivide(ExpressionInfo info, Item other)
    {
        // Both operands must be numbers, whatever their types.
        if (!isNumber() || !other.isNumber())
            throw unsupported("Integer divide", info, other);
        short t1 = getTypeCode();
        short t2 = other.getTypeCode();
        // If either type code is 302 or 303, the division is done in double precision: a zero
        // divisor gives FOAR0001, and a NaN or infinite quotient gives FOAR0002.
        // BigDecimal.toBigInteger truncates towards zero, so 7.5 idiv 2 = 3.75 gives 3, and -3.75
        // gives -3.
        if (t1 == 302 || t1 == 303 || t2 == 302 || t2 == 303)
        {
            double d = asDouble() / other.asDouble();
            if (other.asDouble() == 0)
                throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new MinetraXQueryErrorException(info, "FOAR0002", "Numeric operation overflow/underflow");
            return new IntegerValue(new BigDecimal(d).toBigInteger());
        }
        BigDecimal divisor = other.asDecimal();
        if (divisor.signum() == 0)
            throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
        // divideToIntegralValue also truncates towards zero: -7 idiv 2 gives -3.
        return new IntegerValue(asDecimal().divideToIntegralValue(divisor).toBigInteger());
    }

    @Override
    public Item combine(ExpressionInfo info, Item other)
    {
        throw unsupported("Adding a duration", info, other);
    }

    @Override
    public Item combineWith(ExpressionInfo info, Item other)
    {
        // Goes through combine, which throws here unless a subclass overrides it.
        return combine(info, other);
    }

    // ---- comparison

    @Override
    public int compareValue(Item other, StringCollator collator)
    {
        // With no forwarding, both compare methods fall back to the general atomic comparison with
        // the given collator.
        if (has(COMPARE, "compare"))
            return compare(other, collator);
        return ValueComparison.compareAtomic(this, other, collator, null);
    }

    public int compare(Item other, StringCollator collator)
    {
        if (has(COMPARE, "compareValue"))
            return compareValue(other, collator);
        return ValueComparison.compareAtomic(this, other, collator, null);
    }

    public int compareTo(Item other, StringCollator collator)
    {
        // compareTo always enters through compareValue, so it follows the same forwarding.
        return compareValue(other, collator);
    }

    @Override
    public boolean isComparable(short operator, short otherType)
    {
        return comparable("isComparable", operator, otherType);
    }

    public boolean isComparableWith(short operator, short otherType)
    {
        return comparable("isComparableWith", operator, otherType);
    }

    public boolean isOperatorSupported(short operator, short otherType)
    {
        return comparable("isOperatorSupported", operator, otherType);
    }

    /**
     * Forwards to whichever comparability method the table names for this class. When that name is
     * the caller itself, meaning the override has called up to here, it uses ValueComparison
     * instead of looping.
     */
    private boolean comparable(String caller, short operator, short otherType)
    {
        String name = COMPARABLE.get(getClass());
        if (!name.equals(caller))
        {
            switch (name)
            {
            case "isComparable":
                return isComparable(operator, otherType);
            case "isComparableWith":
                return isComparableWith(operator, otherType);
            case "isOperatorSupported":
                return isOperatorSupported(operator, otherType);
            default:
                // A name outside the three known methods falls through to the general rule.
                break;
            }
        }
        return ValueComparison.isComparable(operator, getTypeCode(), otherType);
    }
}
