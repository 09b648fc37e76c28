/*
 * Arbitrary-precision integer atomic value that keeps the schema subtype it was built as, while
 * reporting the general integer type code 305 to anything that dispatches on type. The
 * constructors either wrap a ready BigInteger or parse a lexical form with the NumberParser
 * routine for the requested subtype, turning parse failures into FORG0001 errors. The arithmetic
 * methods switch on the other operand's type code to choose float, double, decimal or integer
 * arithmetic. Each newly made integer result is created as plain xs:integer, so subtypes are not
 * carried through arithmetic.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public class IntegerValue extends NumericValue {
    /**
     * Subtype code as given to the constructor, returned by getSubtype and getNodeType;
     * getTypeCode ignores it.
     */
    private final short type;
    private final BigInteger value;

    /**
     * Wraps the number as it is, with no check that it lies in the subtype's range, and passes no
     * schema type info to the superclass.
     */
    public IntegerValue(BigInteger number, short subtype) {
        this.value = number;
        this.type = subtype;
    }

    // 305 is the type code of xs:integer
    public IntegerValue(BigInteger number) {
        this(number, (short)305);
    }

    public IntegerValue(long number, short subtype) {
        this(BigInteger.valueOf(number), subtype);
    }

    public IntegerValue(long number) {
        this(number, (short)305);
    }

    /**
     * Parses with the xs:integer parser directly, so unlike the three-argument constructor a
     * failure here is not rewrapped as FORG0001.
     */
    public IntegerValue(String stringValue) {
        this(NumberParser.parseInteger(stringValue), (short)305);
    }

    public IntegerValue(String stringValue, short subtype) {
        this(null, stringValue, subtype);
    }

    /**
     * Dispatches on the subtype to a NumberParser routine; narrow subtypes parsed into primitives
     * are widened back with BigInteger.valueOf, so value is a BigInteger whatever the subtype.
     */
    public IntegerValue(TypeInfo schemaTypeInfo, String stringValue, short subtype) {
        super(schemaTypeInfo);
        try {
            switch (subtype) {
                case 305: {
                    this.value = NumberParser.parseInteger(stringValue);
                    break;
                }
                case 306: {
                    this.value = BigInteger.valueOf(NumberParser.parseLong(stringValue));
                    break;
                }
                case 307: {
                    this.value = BigInteger.valueOf(NumberParser.parseInt(stringValue));
                    break;
                }
                case 308: {
                    this.value = BigInteger.valueOf(NumberParser.parseShort(stringValue));
                    break;
                }
                case 309: {
                    this.value = BigInteger.valueOf(NumberParser.parseByte(stringValue));
                    break;
                }
                case 310: {
                    this.value = NumberParser.parseNonNegativeInteger(stringValue);
                    break;
                }
                case 311: {
                    this.value = NumberParser.parseUnsignedLong(stringValue);
                    break;
                }
                case 312: {
                    this.value = NumberParser.parseUnsignedInt(stringValue);
                    break;
                }
                case 313: {
                    this.value = BigInteger.valueOf(NumberParser.parseUnsignedShort(stringValue));
                    break;
                }
                case 314: {
                    this.value = BigInteger.valueOf(NumberParser.parseUnsignedByte(stringValue));
                    break;
                }
                case 315: {
                    this.value = NumberParser.parsePositiveInteger(stringValue);
                    break;
                }
                case 316: {
                    this.value = NumberParser.parseNonPositiveInteger(stringValue);
                    break;
                }
                case 317: {
                    this.value = NumberParser.parseNegativeInteger(stringValue);
                    break;
                }
                // Codes outside 305 to 317 are reported as an internal error rather than as
                // FORG0001.
                default: {
                    throw new MinetraXQueryInternalException("Unexpected Integer subtype: " + subtype);
                }
            }
        }
        catch (NumberFormatException ex) {
            // A NumberFormatException from any parser becomes FORG0001, naming the input and the
            // subtype's type name.
            throw new MinetraXQueryTypeException(null, "FORG0001", "'" + stringValue + "' is not a valid " + AtomicTypes.getTypeName(subtype));
        }
        // A parser may also reject input by returning null; that case gets the same FORG0001
        // error.
        if (this.value == null) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "'" + stringValue + "' is not a valid " + AtomicTypes.getTypeName(subtype));
        }
        this.type = subtype;
    }

    public IntegerValue(TypeInfo schemaTypeInfo, String stringValue) {
        this(schemaTypeInfo, stringValue, (short)305);
    }

    @Override
    public int compareValue(NumericValue other) {
        // Two integer-coded values compare exactly as BigIntegers; any other numeric kind goes
        // through the superclass comparison.
        if (other.getTypeCode() == 305) {
            return this.asInteger().compareTo(other.asInteger());
        }
        return super.compareValue(other);
    }

    public short getNodeType() {
        return this.type;
    }

    /**
     * Always 305 regardless of subtype, so an xs:byte and an xs:long take the same branches in
     * type switches.
     */
    public short getTypeCode() {
        return 305;
    }

    @Override
    public short getSubtype() {
        return this.type;
    }

    @Override
    public boolean asBoolean() {
        // Effective boolean value: true for every nonzero value, negative values included.
        return !this.value.equals(BigInteger.ZERO);
    }

    @Override
    public float asFloat() {
        return this.value.floatValue();
    }

    @Override
    public double asDouble() {
        return this.value.doubleValue();
    }

    @Override
    public BigDecimal asDecimal() {
        return new BigDecimal(this.value);
    }

    @Override
    public BigInteger asInteger() {
        return this.value;
    }

    @Override
    public long asLong() {
        // bitLength excludes the sign bit, so Long.MIN_VALUE (bitLength 63) passes, while 2^63
        // (bitLength 64) raises FOAR0002.
        if (this.value.bitLength() > 63) {
            throw new MinetraXQueryTypeException(null, "FOAR0002", "\"" + this.value.toString() + "\" does not fit a long");
        }
        return this.value.longValue();
    }

    @Override
    public int asInt() {
        // The same rule for int: -2^31 fits, while 2^31 has bitLength 32 and is rejected.
        if (this.value.bitLength() > 31) {
            throw new MinetraXQueryTypeException(null, "FOAR0002", "\"" + this.value.toString() + "\" does not fit an int");
        }
        return this.value.intValue();
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    /**
     * The slot, offset and count views all go through asInt, so they share its FOAR0002 error
     * outside the int range.
     */
    @Override
    public int asIntSlot() {
        return this.asInt();
    }

    @Override
    public int asIntOffset() {
        return this.asInt();
    }

    @Override
    public int asIntCount() {
        return this.asInt();
    }

    @Override
    public Item plus(ExpressionInfo info, Item arg) {
        // The result takes the wider operand's kind: an argument with code 302 gives a float, 303,
        // 347 and 349 give a double, 304 gives a decimal and 305 gives an integer. For example, 2
        // plus decimal 0.5 yields decimal 2.5. Any other argument type raises XPTY0004.
        switch (arg.getTypeCode()) {
            case 302: {
                return new FloatValue(this.asFloat() + arg.asFloat());
            }
            case 303:
            case 347:
            case 349: {
                return new DoubleValue(this.asDouble() + arg.asDouble());
            }
            case 304: {
                return new DecimalValue(this.asDecimal().add(arg.asDecimal()));
            }
            case 305: {
                return new IntegerValue(this.asInteger().add(arg.asInteger()));
            }
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on imcompatible types " + this.getXQueryTypeName() + " and " + arg.getXQueryTypeName());
    }

    @Override
    public Item minus(ExpressionInfo info, Item arg) {
        // Same type widening as plus; BigInteger subtraction cannot overflow.
        switch (arg.getTypeCode()) {
            case 302: {
                return new FloatValue(this.asFloat() - arg.asFloat());
            }
            case 303:
            case 347:
            case 349: {
                return new DoubleValue(this.asDouble() - arg.asDouble());
            }
            case 304: {
                return new DecimalValue(this.asDecimal().subtract(arg.asDecimal()));
            }
            case 305: {
                return new IntegerValue(this.asInteger().subtract(arg.asInteger()));
            }
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on imcompatible types " + this.getXQueryTypeName() + " and " + arg.getXQueryTypeName());
    }

    @Override
    public Item multiply(ExpressionInfo info, Item arg) {
        switch (arg.getTypeCode()) {
            case 302: {
                return new FloatValue(this.asFloat() * arg.asFloat());
            }
            case 303:
            case 347:
            case 349: {
                return new DoubleValue(this.asDouble() * arg.asDouble());
            }
            case 304: {
                return new DecimalValue(this.asDecimal().multiply(arg.asDecimal()));
            }
            case 305: {
                return new IntegerValue(this.asInteger().multiply(arg.asInteger()));
            }
            // For argument types 345 and 346 the operands are swapped, and the argument's own
            // multiply does the work with this integer as its operand.
            case 345:
            case 346: {
                return arg.multiply(info, this);
            }
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on imcompatible types " + this.getXQueryTypeName() + " and " + arg.getXQueryTypeName());
    }

    @Override
    public Item divide(ExpressionInfo info, Item arg) {
        switch (arg.getTypeCode()) {
            case 302: {
                return new FloatValue(this.asFloat() / arg.asFloat());
            }
            case 303:
            case 347:
            case 349: {
                return new DoubleValue(this.asDouble() / arg.asDouble());
            }
            case 304:
            case 305: {
                // A zero integer or decimal divisor raises FOAR0001; float and double divisors are
                // not checked and follow Java floating-point rules, giving infinity or NaN.
                if (arg.toNumeric().isZero()) {
                    throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
                }
                BigDecimal b = new BigDecimal(this.value);
                // Integer or decimal division always yields a decimal (7 div 2 gives 3.5); the
                // quotient is kept to scale 100 with BigDecimal rounding mode 4 (half up), so 1
                // div 3 gives 0.333... to 100 places.
                return new DecimalValue(b.divide(arg.asDecimal(), 100, 4));
            }
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on imcompatible types " + this.getXQueryTypeName() + " and " + arg.getXQueryTypeName());
    }

    @Override
    public Item mod(ExpressionInfo info, Item arg) {
        switch (arg.getTypeCode()) {
            case 302: {
                return new FloatValue(this.asFloat() % arg.asFloat());
            }
            case 303:
            case 347:
            case 349: {
                return new DoubleValue(this.asDouble() % arg.asDouble());
            }
            case 304: {
                if (arg.toNumeric().isZero()) {
                    throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
                }
                // The decimal remainder is a - trunc(a/b)*b, where dividing at scale 0 with mode 1
                // (round down) truncates toward zero; for example, 7 mod 2.5 gives 7 - 2*2.5 = 2.
                return new DecimalValue(this.asDecimal().subtract(this.asDecimal().divide(arg.asDecimal(), 0, 1).multiply(arg.asDecimal())));
            }
            case 305: {
                BigInteger divisor = arg.asInteger();
                if (divisor.signum() == 0) {
                    throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
                }
                // BigInteger.divide also truncates toward zero, so the remainder takes the sign of
                // the dividend: -7 mod 2 gives -7 - (-3*2) = -1.
                return new IntegerValue(this.asInteger().subtract(this.asInteger().divide(divisor).multiply(divisor)));
            }
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on imcompatible types " + this.getXQueryTypeName() + " and " + arg.getXQueryTypeName());
    }

    @Override
    public Item abs() {
        return new IntegerValue(this.value.abs());
    }

    /**
     * An integer is already whole, so floor, ceiling and the round methods all return this
     * instance unchanged, except roundTo with a negative precision, which rounds half to even to
     * that power of ten (1250 to -2 places gives 1200).
     */
    @Override
    public Item floor() {
        return this;
    }

    @Override
    public Item ceiling() {
        return this;
    }

    @Override
    public Item round() {
        return this;
    }

    @Override
    public Item roundHalfToEven() {
        return this;
    }

    @Override
    public Item roundTo(BigInteger precision) {
        if (precision.signum() != -1) {
            return this;
        }
        // setScale with the negative precision rounds, and toBigInteger then restores a whole
        // number; half to even means 1350 to -2 places gives 1400.
        return new IntegerValue(new BigDecimal(this.value).setScale(precision.intValue(), BigDecimal.ROUND_HALF_EVEN)
                .toBigInteger());
    }

    /**
     * Maps the stored subtype, not the type code, to its schema name; any code not listed falls
     * back to xs:integer.
     */
    public String getXQueryTypeName() {
        switch (this.type) {
            case 316: {
                return "xs:nonPositiveInteger";
            }
            case 317: {
                return "xs:negativeInteger";
            }
            case 309: {
                return "xs:byte";
            }
            case 307: {
                return "xs:int";
            }
            case 305: {
                return "xs:integer";
            }
            case 306: {
                return "xs:long";
            }
            case 315: {
                return "xs:positiveInteger";
            }
            case 308: {
                return "xs:short";
            }
            case 312: {
                return "xs:unsignedInt";
            }
            case 311: {
                return "xs:unsignedLong";
            }
            case 313: {
                return "xs:unsignedShort";
            }
            case 314: {
                return "xs:unsignedByte";
            }
            case 310: {
                return "xs:nonNegativeInteger";
            }
        }
        return "xs:integer";
    }

    @Override
    public boolean isZero() {
        return BigInteger.ZERO.equals(this.value);
    }

    @Override
    public int hashCode() {
        // Hashes only the numeric value, so values of different subtypes with equal numbers hash
        // alike.
        return this.value.hashCode();
    }
}
