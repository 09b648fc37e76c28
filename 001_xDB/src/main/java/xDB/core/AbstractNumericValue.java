/*
 * Gives numeric values one ordering and one set of integer conversions: comparisons go through
 * asDouble, and asInteger, asLong and asInt all come from asDecimal, cut by toBigInteger (so -2.7
 * becomes -2) and then narrowed.
 */
package xDB.core;

import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public abstract class AbstractNumericValue extends AbstractComparableValue {

    public AbstractNumericValue(TypeInfo schemaTypeInfo) {
        super(schemaTypeInfo);
    }

    public AbstractNumericValue() {
        super();
    }

    @Override
    public int compareTo3(AbstractComparableValue other) {
        double d1 = this.asDouble();
        double d2 = other.asDouble();
        // Two NaNs return 1, not the 0 that Double.compare gives them, so this method never
        // returns 0 when either side is NaN.
        if (Double.isNaN(d1) && Double.isNaN(d2)) {
            return 1;
        }
        return Double.compare(d1, d2);
    }

    @Override
    public BigInteger asInteger() {
        return asDecimal().toBigInteger();
    }

    @Override
    public long asLong() {
        return asInteger().longValue();
    }

    @Override
    public int asInt() {
        return asInteger().intValue();
    }

}
