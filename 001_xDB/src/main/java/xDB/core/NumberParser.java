/*
 * Checks an integer lexical form once in parseInteger, then passes it through range, which tests
 * inclusive bounds before the narrowing cast so the cast never wraps. A null bound leaves that
 * side open.
 */
package xDB.core;

import java.math.BigInteger;

/**
 * Parses the lexical forms of xs:integer and its subtypes. A form that is not an integer or lies
 * outside the type's range gives NumberFormatException (IntegerValue turns it into FORG0001).
 */
public final class NumberParser
{
    /**
     * Inclusive upper bound for parseUnsignedLong. It exceeds Long.MAX_VALUE, so it is kept as a
     * BigInteger and that method returns a BigInteger too.
     */
    private static final BigInteger ULONG_MAX = new BigInteger("18446744073709551615");

    private NumberParser()
    {
    }

    public static BigInteger parseInteger(String s)
    {
        String t = s.trim();
        // One leading plus is dropped, but not one before a minus: " +42 " becomes "42". The next
        // check rejects "+-3" (its plus is kept), "++5", a lone "+" (now empty) and a lone "-".
        if (t.startsWith("+") && !t.startsWith("+-"))
            t = t.substring(1);
        if (t.length() == 0 || t.startsWith("+") || t.startsWith("-") && t.length() == 1)
            throw new NumberFormatException(s);
        // After an optional minus, only ASCII digits pass, so BigInteger, which would also accept
        // other Unicode digits, sees nothing else. "-0" gives zero.
        for (int i = t.startsWith("-") ? 1 : 0; i < t.length(); i++)
        {
            if (t.charAt(i) < '0' || t.charAt(i) > '9')
                throw new NumberFormatException(s);
        }
        return new BigInteger(t);
    }

    private static BigInteger range(String s, BigInteger min, BigInteger max)
    {
        BigInteger v = parseInteger(s);
        if ((min != null && v.compareTo(min) < 0) || (max != null && v.compareTo(max) > 0))
            throw new NumberFormatException(s);
        return v;
    }

    public static long parseLong(String s)
    {
        return range(s, BigInteger.valueOf(Long.MIN_VALUE), BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    public static int parseInt(String s)
    {
        return range(s, BigInteger.valueOf(Integer.MIN_VALUE), BigInteger.valueOf(Integer.MAX_VALUE)).intValue();
    }

    public static short parseShort(String s)
    {
        return range(s, BigInteger.valueOf(Short.MIN_VALUE), BigInteger.valueOf(Short.MAX_VALUE)).shortValue();
    }

    public static byte parseByte(String s)
    {
        return range(s, BigInteger.valueOf(Byte.MIN_VALUE), BigInteger.valueOf(Byte.MAX_VALUE)).byteValue();
    }

    public static BigInteger parseNonNegativeInteger(String s)
    {
        return range(s, BigInteger.ZERO, null);
    }

    public static BigInteger parseUnsignedLong(String s)
    {
        return range(s, BigInteger.ZERO, ULONG_MAX);
    }

    public static BigInteger parseUnsignedInt(String s)
    {
        return range(s, BigInteger.ZERO, BigInteger.valueOf(4294967295L));
    }

    /**
     * This returns int, and parseUnsignedByte returns short, because 65535 and 255 do not fit the
     * signed types of the same width.
     */
    public static int parseUnsignedShort(String s)
    {
        return range(s, BigInteger.ZERO, BigInteger.valueOf(65535)).intValue();
    }

    public static short parseUnsignedByte(String s)
    {
        return range(s, BigInteger.ZERO, BigInteger.valueOf(255)).shortValue();
    }

    public static BigInteger parsePositiveInteger(String s)
    {
        return range(s, BigInteger.ONE, null);
    }

    public static BigInteger parseNonPositiveInteger(String s)
    {
        return range(s, null, BigInteger.ZERO);
    }

    public static BigInteger parseNegativeInteger(String s)
    {
        return range(s, null, BigInteger.ONE.negate());
    }
}
