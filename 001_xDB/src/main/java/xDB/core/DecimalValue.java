/*
 * Wraps an immutable BigDecimal as an atomic value that reports type code 304 and the XQuery name
 * xs:decimal. Each arithmetic method switches on the right operand's type code: some codes widen
 * both sides to float or double, the decimal-like codes stay exact in BigDecimal, and the rest
 * raise XPTY0004. The floor, ceiling and round variants all go through roundWithMode. Every
 * operation returns a new DecimalValue instead of changing this one.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public class DecimalValue extends AtomicValue {
	/**
	 * Final and set once by a constructor, so each arithmetic or rounding result must be a fresh
	 * instance.
	 */
	private final BigDecimal value;

	public DecimalValue(BigDecimal v) {
		value = v;
	}

	/**
	 * Both string constructors hand parsing to BooleanParsing.parseDecimal; the schema-typed one
	 * also passes its TypeInfo to the superclass.
	 */
	public DecimalValue(String v) {
		value = BooleanParsing.parseDecimal(v);
	}

	public DecimalValue(TypeInfo schemaTypeInfo, String v) {
		super(schemaTypeInfo);
		value = BooleanParsing.parseDecimal(v);
	}

	@Override
	public int compareTo2(AtomicValue other) {
		// Only a peer that reports the same code 304 is compared with BigDecimal.compareTo, which
		// ignores scale, so 1.0 and 1.00 compare equal; other types fall back to the superclass.
		if (other.getTypeCode() == 304)
			return asDecimal().compareTo(other.asDecimal());
		return super.compareTo2(other);
	}

	public short getNodeType() {
		return 304;
	}

	public short getTypeCode() {
		return 304;
	}

	@Override
	public boolean asBoolean() {
		// True for any nonzero value, including negatives and small fractions such as -0.5.
		return value.signum() != 0;
	}

	@Override
	public BigDecimal asDecimal() {
		return value;
	}

	@Override
	public BigInteger asInteger() {
		// toBigInteger truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; asLong and asInt
		// reuse this and leave range handling to IntegerValue.
		return value.toBigInteger();
	}

	@Override
	public long asLong() {
		return new IntegerValue(asInteger()).asLong();
	}

	@Override
	public int asInt() {
		return new IntegerValue(asInteger()).asInt();
	}

	@Override
	public float asFloat() {
		return value.floatValue();
	}

	@Override
	public double asDouble() {
		return value.doubleValue();
	}

	@Override
	public String toString() {
		BigDecimal outVal = value;
		// Zero of any scale, such as 0.000, prints as plain "0" before any normalization runs.
		if (value.compareTo(new BigDecimal(0.0)) == 0)
			return "0";

		// Scales above 20 are rounded half-up to 20 fractional digits, so a 100-digit quotient
		// from divide prints with at most 20 digits after the point.
		if (outVal.scale() > 20)
			outVal = outVal.setScale(20, BigDecimal.ROUND_HALF_UP);
		outVal = BooleanParsing.normalize(outVal);
		return BooleanParsing.format(outVal);
	}

	@Override
	public int roundToInt() {
		try {
			BigInteger i = value.setScale(0).unscaledValue();
			// bitLength excludes the sign bit, so 31 bits or fewer fit in an int: 2147483647
			// passes, while 2147483648 needs 32 bits and yields 0.
			if (i.bitLength() >= 32)
				return 0;
			return i.intValue();
		} catch (ArithmeticException e) {
			return 0;
		}

	}

	@Override
	public int ceilingToInt() {
		try {
			// Rounds toward positive infinity before the same 31-bit test: 2.1 becomes 3 and -2.1
			// becomes -2.
			BigInteger i = value.setScale(0, BigDecimal.ROUND_CEILING)
					.unscaledValue();
			if (i.bitLength() >= 32)
				return 0;
			return i.intValue();
		} catch (ArithmeticException e) {
			return 0;
		}
	}

	@Override
	public int floorToInt() {
		try {
			// Rounds toward negative infinity: 2.9 becomes 2 and -2.1 becomes -3.
			BigInteger i = value.setScale(0, BigDecimal.ROUND_FLOOR)
					.unscaledValue();
			if (i.bitLength() >= 32)
				return 0;
			return i.intValue();
		} catch (ArithmeticException e) {
			return 0;
		}
	}

	@Override
	public Item plus(ExpressionInfo info, Item v) {
		// Code 302 gives a FloatValue, 303, 347 and 349 give a DoubleValue, and 304 and 305 keep
		// exact BigDecimal addition; minus, multiply2, divide and mod use the same table.
		switch (v.getTypeCode()) {
		case 302:
			return new FloatValue(asFloat() + v.asFloat());
		case 303:
		case 347:
		case 349:
			return new DoubleValue(asDouble() + v.asDouble());
		case 304:
		case 305:
			return new DecimalValue(asDecimal().add(v.asDecimal()));
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004",
					"Plus on imcompatible types " + getXQueryTypeName()
							+ " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public Item minus(ExpressionInfo info, Item v) {
		switch (v.getTypeCode()) {
		case 302:
			return new FloatValue(asFloat() - v.asFloat());
		case 303:
		case 347:
		case 349:
			return new DoubleValue(asDouble() - v.asDouble());
		case 304:
		case 305:
			return new DecimalValue(asDecimal().subtract(v.asDecimal()));
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004",
					"Minus on imcompatible types " + getXQueryTypeName()
							+ " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public Item multiply2(ExpressionInfo info, Item v) {
		switch (v.getTypeCode()) {
		case 302:
			return new FloatValue(asFloat() * v.asFloat());
		case 303:
		case 347:
		case 349:
			return new DoubleValue(asDouble() * v.asDouble());
		case 304:
		case 305:
			return new DecimalValue(asDecimal().multiply(v.asDecimal()));
		case 345:
		case 346:
			// The operands are swapped, so the right operand's own multiply2 computes the product
			// with this decimal as its argument.
			return v.multiply2(info, this);
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004",
					"Multiply on imcompatible types " + getXQueryTypeName()
							+ " and " + v.getXQueryTypeName());
		}

	}

	@Override
	public Item divide(ExpressionInfo info, Item v) {
		switch (v.getTypeCode()) {
		case 302:
			return new FloatValue(asFloat() / v.asFloat());
		case 303:
		case 347:
		case 349:
			return new DoubleValue(asDouble() / v.asDouble());
		case 304:
		case 305:
			// A zero divisor is rejected with FOAR0001 before BigDecimal.divide could throw
			// ArithmeticException; the float and double branches have no such check and follow
			// Java floating-point division.
			if (v.asAtomicValue().isZero())
				throw new MinetraXQueryErrorException(info, "FOAR0001",
						"Division by zero");
			// The quotient is rounded half-up to 100 fractional digits, so 1/3 holds 0.333… with
			// 100 threes, and toString later shows only 20 of them.
			return new DecimalValue(value.divide(v.asDecimal(), 100,
					BigDecimal.ROUND_HALF_UP));
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004",
					"Divide on imcompatible types " + getXQueryTypeName()
							+ " and " + v.getXQueryTypeName());
		}
	}

	@Override
	public Item mod(ExpressionInfo info, Item v) {
		switch (v.getTypeCode()) {
		case 302:
			return new FloatValue(asFloat() % v.asFloat());
		case 303:
		case 347:
		case 349:
			return new DoubleValue(asDouble() % v.asDouble());
		case 304:
		case 305:
			BigDecimal divisor = v.asDecimal();
			if (divisor.signum() == 0)
				throw new MinetraXQueryErrorException(info, "FOAR0001",
						"Division by zero");
			// Truncating remainder: for -7 mod 2, -7/2 = -3.5, ROUND_DOWN gives -3, -3*2 = -6, and
			// -7 - (-6) = -1, so the result takes the sign of the dividend.
			return new DecimalValue(value.subtract(value.divide(divisor, 0,
					BigDecimal.ROUND_DOWN).multiply(divisor)));
		default:
			throw new MinetraXQueryTypeException(info, "XPTY0004",
					"Mod on imcompatible types " + getXQueryTypeName() + " and "
							+ v.getXQueryTypeName());
		}
	}

	@Override
	public Item abs() {
		return new DecimalValue(value.abs());
	}

	@Override
	public Item floor() {
		return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
	}

	@Override
	public Item ceiling() {
		return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
	}

	@Override
	public Item round() {
		// Negative values use half-down so that ties move toward positive infinity: -2.5 becomes
		// -2, while 2.5 with half-up becomes 3.
		if (value.signum() == -1) {
			return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
		}
		return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
	}

	@Override
	public Item roundHalfEven() {
		return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
	}

	@Override
	public Item roundTo(BigInteger precision) {
		return roundWithMode(precision, BigDecimal.ROUND_HALF_EVEN);
	}

	/**
	 * A non-negative precision is the number of fractional digits to keep; a negative precision
	 * rounds to tens, hundreds and so on, to the left of the point.
	 */
	private Item roundWithMode(BigInteger precision, int roundingMode) {
		BigDecimal bigDecimal = value;

		if (precision.signum() != -1) {
			bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
			return new DecimalValue(bigDecimal);
		} else {
			// For precision -2 this divisor is 100: 1250/100 = 12.5, half-even gives 12, and
			// 12*100 = 1200. Division by a power of ten always terminates, so the exact
			// divide(BigDecimal) does not throw here.
			BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10L).pow(-1 * precision.intValue()));

			bigDecimal = bigDecimal.divide(tenPowReqZeros);
			bigDecimal = bigDecimal.setScale(0, roundingMode);
			bigDecimal = bigDecimal.multiply(tenPowReqZeros);
			return new DecimalValue(bigDecimal);
		}
	}

	public String getXQueryTypeName() {
		return "xs:decimal";
	}

	@Override
	public boolean isZero() {
		return value.signum() == 0;
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

}
