/*
 * Holds an XML Schema duration as a month count plus a seconds count with a nanosecond part, and
 * also carries a date or time value's time zone. Lexical text goes through parse, which checks it
 * against the full form or a subtype's form, into the public constructor. Arithmetic first checks
 * the operand's type code. It works on months and on secondsValue, a decimal of seconds. It then
 * rebuilds a value of this node type through create. Comparison and equality order months first
 * and then that same decimal of seconds.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An xs:duration value (336): a signed number of months and of seconds (with nanoseconds).
 * YearMonthDurationValue and DayTimeDurationValue are its two ordered subtypes. A date or time
 * also hands out its time zone as a DurationValue (asDuration); there getTotalSeconds counts the
 * offset in minutes and isDefined tells whether the value has a time zone.
 */
public class DurationValue extends AtomicValue
{
    /**
     * Every component is optional, so the text "P" or "P1YT" also matches; parse rejects those
     * separately.
     */
    private static final Pattern LEXICAL = Pattern.compile(
            "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.(\\d+))?S)?)?");

    protected final int months;
    /**
     * Days, hours and minutes are folded into whole seconds here; in a time-zone value this holds
     * the offset in minutes instead.
     */
    protected final long seconds;
    /**
     * Parsing gives this the same sign as months and seconds, for example -700000000 for
     * "-PT6.7S".
     */
    protected final int nanos;
    /**
     * Only the time-zone factory can set this to false; the other constructors set true.
     */
    private final boolean defined;

    public DurationValue(int months, long seconds, int nanos)
    {
        this.months = months;
        this.seconds = seconds;
        this.nanos = nanos;
        this.defined = true;
    }

    public DurationValue(String lexical)
    {
        this(parse(lexical, (short) 336));
    }

    protected DurationValue(DurationValue parsed)
    {
        this(parsed.months, parsed.seconds, parsed.nanos);
    }

    /**
     * Only timeZone calls this, so an undefined zone still reports 0 months and the offset given.
     */
    private DurationValue(boolean defined, long offsetMinutes)
    {
        this.months = 0;
        this.seconds = offsetMinutes;
        this.nanos = 0;
        this.defined = defined;
    }

    /** The time zone of a date or time value. */
    static DurationValue timeZone(boolean specified, int offsetMinutes)
    {
        return new DurationValue(specified, offsetMinutes);
    }

    /** Parses "PnYnMnDTnHnMn.nS" with an optional sign; FORG0001 when the form is wrong. */
    protected static DurationValue parse(String lexical, short type)
    {
        // Trimming lets surrounding whitespace pass the whole-string match.
        String s = lexical.trim();
        Matcher m = LEXICAL.matcher(s);
        // The endsWith checks reject a form with no component. Type 345 refuses days and any T
        // part. Type 346 refuses years and months.
        if (!m.matches() || s.endsWith("P") || s.endsWith("T")
                || (type == 345 && (m.group(4) != null || s.indexOf('T') >= 0))
                || (type == 346 && (m.group(2) != null || m.group(3) != null)))
            throw new MinetraXQueryTypeException(null, "FORG0001", "'" + lexical + "' is not a valid "
                    + AtomicTypes.getTypeName(type));
        int sign = m.group(1) != null ? -1 : 1;
        // For "-P1Y2M3DT4H5M6.7S": months 1*12+2=14, secs 3*86400+4*3600+5*60+6=273906, both
        // negated by the sign.
        long months = number(m.group(2)) * 12 + number(m.group(3));
        long secs = number(m.group(4)) * 86400 + number(m.group(5)) * 3600 + number(m.group(6)) * 60
                + number(m.group(7));
        // The digits are right-padded and cut to nine, so "7" gives 700000000 and longer fractions
        // are truncated.
        int nanos = m.group(8) == null ? 0 : Integer.parseInt((m.group(8) + "000000000").substring(0, 9));
        return new DurationValue((int) (sign * months), sign * secs, sign * nanos);
    }

    private static long number(String digits)
    {
        return digits == null ? 0 : Long.parseLong(digits);
    }

    public boolean isDefined()
    {
        return defined;
    }

    public int getMonths()
    {
        return months;
    }

    public long getTotalSeconds()
    {
        return seconds;
    }

    public int getNanos()
    {
        return nanos;
    }

    /** The hours of the day-time part (fn:hours-from-duration). */
    public int getHour()
    {
        // For 90061 seconds: 90061/3600=25, and 25%24 gives 1. Negative seconds give a negative
        // hour, since Java's % keeps the dividend's sign.
        return (int) (seconds / 3600 % 24);
    }

    public int getMinute()
    {
        // For 3725 seconds: 3725/60=62, and 62%60 gives 2.
        return (int) (seconds / 60 % 60);
    }

    @Override
    public short getNodeType()
    {
        return 336;
    }

    /** The day-time part as an xs:dayTimeDuration. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAtomicValue()
    {
        return (T) new StringItem(seconds, nanos);
    }

    @Override
    public DurationValue asDuration()
    {
        return this;
    }

    @Override
    public YearMonthDurationValue asYearMonthDuration()
    {
        // Keeps only the month part; the seconds are dropped.
        return new YearMonthDurationValue(months);
    }

    @Override
    public DayTimeDurationValue asDayTimeDuration()
    {
        // Keeps only the seconds and nanos; the months are dropped.
        return new DayTimeDurationValue(seconds, nanos);
    }

    public DurationValue negate()
    {
        return new DurationValue(-months, -seconds, -nanos);
    }

    public YearMonthDurationValue toYearMonthDuration()
    {
        return asYearMonthDuration();
    }

    public DayTimeDurationValue toDayTimeDuration()
    {
        return asDayTimeDuration();
    }

    @Override
    public boolean isZero()
    {
        return months == 0 && seconds == 0 && nanos == 0;
    }

    /** The canonical form, e.g. "P1Y2M", "PT1H30M", "-P3DT0.5S", "PT0S". */
    @Override
    public String asString()
    {
        // The sign is printed once and the parts as absolute values, so the output assumes all
        // parts share one sign.
        boolean negative = months < 0 || seconds < 0 || nanos < 0;
        long m = Math.abs((long) months);
        long s = Math.abs(seconds);
        int n = Math.abs(nanos);
        StringBuilder sb = new StringBuilder(negative ? "-P" : "P");
        if (m / 12 != 0)
            sb.append(m / 12).append('Y');
        if (m % 12 != 0)
            sb.append(m % 12).append('M');
        if (s / 86400 != 0)
            sb.append(s / 86400).append('D');
        long rest = s % 86400;
        if (rest != 0 || n != 0)
        {
            sb.append('T');
            if (rest / 3600 != 0)
                sb.append(rest / 3600).append('H');
            if (rest / 60 % 60 != 0)
                sb.append(rest / 60 % 60).append('M');
            if (rest % 60 != 0 || n != 0)
            {
                sb.append(rest % 60);
                if (n != 0)
                {
                    // Adding 1000000000 keeps the leading zeros: 5000 nanos become "000005000",
                    // and stripping trailing zeros gives ".000005".
                    String fraction = String.valueOf(1000000000 + n).substring(1).replaceAll("0+$", "");
                    sb.append('.').append(fraction);
                }
                sb.append('S');
            }
        }
        // Only the prefix was written, so the value is zero; type 345 prints "P0M", and every
        // other type prints "PT0S".
        if (sb.length() == (negative ? 2 : 1))
            sb.append(getNodeType() == 345 ? "0M" : "T0S");
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return asString();
    }

    /** Total nanoseconds of the day-time part. */
    protected BigDecimal secondsValue()
    {
        // For seconds 3 and nanos 500000000 this gives 3.500000000.
        return BigDecimal.valueOf(seconds).add(BigDecimal.valueOf(nanos, 9));
    }

    protected Item create(int months, BigDecimal secs)
    {
        // Rounding DOWN truncates toward zero, so -1.5 splits into -1 and -500000000, keeping both
        // parts' signs equal.
        BigDecimal whole = secs.setScale(0, RoundingMode.DOWN);
        int n = secs.subtract(whole).movePointRight(9).intValue();
        switch (getNodeType())
        {
        case 345:
            return new YearMonthDurationValue(months);
        case 346:
            return new DayTimeDurationValue(whole.longValue(), n);
        default:
            return new DurationValue(months, whole.longValue(), n);
        }
    }

    @Override
    public Item plus(ExpressionInfo info, Item v)
    {
        // Both operands must have the same type code, and it must be a subtype's. Operands with
        // codes 337 to 339 get the call turned round to v.add(info, this).
        if (v.getTypeCode() != getTypeCode() || getTypeCode() == 336)
        {
            if (v.getTypeCode() >= 337 && v.getTypeCode() <= 339)
                return v.add(info, this);
            throw unsupported("Plus", info, v);
        }
        DurationValue d = (DurationValue) v.asAtomicValue();
        return create(months + d.months, secondsValue().add(d.secondsValue()));
    }

    @Override
    public Item minus(ExpressionInfo info, Item v)
    {
        if (v.getTypeCode() != getTypeCode() || getTypeCode() == 336)
            throw unsupported("Minus", info, v);
        DurationValue d = (DurationValue) v.asAtomicValue();
        return create(months - d.months, secondsValue().subtract(d.secondsValue()));
    }

    @Override
    public Item multiply(ExpressionInfo info, Item v)
    {
        if (!v.isNumber() || getTypeCode() == 336)
            throw unsupported("Multiply", info, v);
        double f = v.asDouble();
        if (Double.isNaN(f))
            throw new MinetraXQueryErrorException(info, "FOCA0005", "NaN supplied as float/double value");
        if (Double.isInfinite(f))
            throw new MinetraXQueryErrorException(info, "FODT0002", "Overflow in duration arithmetic");
        BigDecimal factor = new BigDecimal(f);
        // Months round with Math.round, so 12*1.5 gives 18. The seconds use the exact binary value
        // of f and round half up to nine places.
        return create((int) Math.round(months * f), secondsValue().multiply(factor).setScale(9, RoundingMode.HALF_UP));
    }

    @Override
    public Item divide(ExpressionInfo info, Item v)
    {
        // Dividing a duration by one of the same subtype yields a decimal ratio. Type 345 divides
        // months, and the other subtype divides the seconds decimal. For example 12 months by 5
        // months gives 2.4, with 18 places and trailing zeros stripped.
        if (v.getTypeCode() == getTypeCode() && getTypeCode() != 336)
        {
            DurationValue d = (DurationValue) v.asAtomicValue();
            BigDecimal divisor = getTypeCode() == 345 ? BigDecimal.valueOf(d.months) : d.secondsValue();
            if (divisor.signum() == 0)
                throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
            BigDecimal dividend = getTypeCode() == 345 ? BigDecimal.valueOf(months) : secondsValue();
            return new DecimalValue(dividend.divide(divisor, 18, RoundingMode.HALF_EVEN).stripTrailingZeros());
        }
        if (!v.isNumber() || getTypeCode() == 336)
            throw unsupported("Divide", info, v);
        double f = v.asDouble();
        // Zero is checked before NaN, so zero reports FODT0002. An infinite divisor yields a zero
        // duration.
        if (f == 0)
            throw new MinetraXQueryErrorException(info, "FODT0002", "Overflow in duration arithmetic");
        if (Double.isNaN(f))
            throw new MinetraXQueryErrorException(info, "FOCA0005", "NaN supplied as float/double value");
        if (Double.isInfinite(f))
            return create(0, BigDecimal.ZERO);
        return create((int) Math.round(months / f), secondsValue().divide(new BigDecimal(f), 9, RoundingMode.HALF_UP));
    }

    @Override
    public int compareTo2(AtomicValue other)
    {
        if (!(other instanceof DurationValue))
            return super.compareTo2(other);
        DurationValue d = (DurationValue) other;
        // Months decide first, so P1M ranks above P40D whatever the seconds.
        int c = Integer.compare(months, d.months);
        return c != 0 ? c : secondsValue().compareTo(d.secondsValue());
    }

    @Override
    public boolean equals(Object obj)
    {
        // BigDecimal compareTo ignores scale, so the same seconds and nanos held at different
        // scales still count as equal.
        return obj instanceof DurationValue && ((DurationValue) obj).months == months
                && ((DurationValue) obj).secondsValue().compareTo(secondsValue()) == 0;
    }

    @Override
    public int hashCode()
    {
        // The nanos are not hashed, so values that differ only in nanos share a hash.
        return months * 31 + Long.hashCode(seconds);
    }
}
