/*
 * Casting is a single dispatch on the target code: convert unwraps a node to its raw value,
 * returns it as is when no conversion applies, then picks a branch by target, using the value's
 * type code and whether it counts as text. The helpers toString, finite and parseDouble do the
 * string normalising, the number checks and the lexical parsing. Any NumberFormatException from a
 * helper or a value constructor turns into FORG0001. A branch that leaves the switch with break
 * falls back to a derivation check before XPTY0004 is raised.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.namespace.NamespaceContext;

/**
 * Casts an atomic value to an atomic type (cast as, the xs: constructor functions, the
 * conversion of untyped arguments). A lexical form the type does not accept gives FORG0001, a
 * cast that the type pair does not allow XPTY0004, a number out of range FOCA0002/FORG0001.
 */
public final class ValueConverter
{
    /**
     * Only static methods; no instances.
     */
    private ValueConverter()
    {
    }

    public static Item convert(Item value, short target, NamespaceContext namespaces, ExpressionInfo info)
    {
        // A node is cast through its raw stored value, so every later test sees an atomic item
        // rather than the node.
        Item v = value.isNode() ? (Item) value.getRawValue() : value;
        short source = v.getNodeType();
        // Matching codes skip all conversion, and the original item, not a copy, is returned.
        if (source == target || target == 348 || target == 349 || target == 350 || target == 507)
            return v;
        short primitive = v.getTypeCode();
        // Only these two primitive codes count as text, so only they reach the lexical parsers in
        // the branches below.
        boolean fromString = primitive == 318 || primitive == 347;
        try
        {
            switch (target)
            {
            case 318:
            case 319:
            case 320:
            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 327:
            case 329:
                return toString(v, target, info);
            case 347:
                return new UntypedAtomic(v.asString());
            // Numbers give false for zero and NaN and true otherwise, so 0.0 gives false and -2
            // gives true.
            case 301:
                if (fromString)
                    return BooleanItem.valueOf(BooleanParsing.parseBoolean(v.asString()));
                if (v.isNumber())
                    return BooleanItem.valueOf(!v.asAtomicValue().isZero() && !Double.isNaN(v.asDouble()));
                break;
            case 302:
            case 303:
            {
                double d;
                if (fromString)
                    d = parseDouble(v.asString());
                else if (v.isNumber())
                    d = v.asDouble();
                else if (primitive == 301)
                    d = v.asBoolean() ? 1 : 0;
                else
                    break;
                // Both targets are parsed as a double; for 302 the result is then narrowed to
                // float, so "1e40" becomes float infinity rather than an error.
                return target == 303 ? new DoubleValue(d) : new FloatValue((float) d);
            }
            case 304:
                if (fromString)
                    return new DecimalValue(v.asString());
                if (v.isNumber())
                    return new DecimalValue(finite(v, info));
                if (primitive == 301)
                    return new DecimalValue(v.asBoolean() ? BigDecimal.ONE : BigDecimal.ZERO);
                break;
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            case 310:
            case 311:
            case 312:
            case 313:
            case 314:
            case 315:
            case 316:
            case 317:
                if (fromString)
                    return new IntegerValue(v.asString().trim(), target);
                if (v.isNumber())
                    return new IntegerValue(finite(v, info).setScale(0, RoundingMode.DOWN).toPlainString(), target);
                if (primitive == 301)
                    return new IntegerValue(v.asBoolean() ? 1 : 0, target);
                break;
            case 331:
                if (fromString)
                    return new AnyUriValue(v.asString());
                break;
            case 332:
                if (fromString)
                    return QNameValue.parse(v.asString().trim(), namespaces, info);
                break;
            case 335:
                if (fromString)
                    return new HexBinary(v.asString().trim());
                break;
            case 336:
            case 345:
            case 346:
                if (fromString)
                {
                    String s = v.asString();
                    return target == 336 ? new DurationValue(s) : target == 345 ? new YearMonthDurationValue(s)
                            : new DayTimeDurationValue(s);
                }
                // Only a DurationValue whose isDefined is true is converted; any other value
                // leaves through break to the derivation check.
                if (v instanceof DurationValue && ((DurationValue) v).isDefined())
                {
                    DurationValue d = (DurationValue) v;
                    return target == 336 ? new DurationValue(d.getMonths(), d.getTotalSeconds(), d.getNanos())
                            : target == 345 ? d.asYearMonthDuration() : d.asDayTimeDuration();
                }
                break;
            case 337:
                if (fromString)
                    return new DateTimeValue(v.asString());
                if (primitive == 339)
                    return ((AbstractDateTimeValue) v).toDateTimeValue();
                break;
            case 338:
                if (fromString)
                    return new TimeValue(v.asString());
                // The time is built from the clock fields, the nanoseconds and the zone of the 337
                // value; only that primitive code takes this path.
                if (primitive == 337)
                {
                    AbstractDateTimeValue t = (AbstractDateTimeValue) v;
                    return new TimeValue(t.getHour(), t.getMinute(), t.getSecond(), t.getNanos(),
                            t.getTimeZoneOffset(), t.isTimeZoneSpecified(), t.getTimeZoneOffset() == 0);
                }
                break;
            case 339:
                if (fromString)
                    return new DateValue(v.asString());
                if (primitive == 337)
                    return ((AbstractDateTimeValue) v).asDateValue();
                break;
            case 340:
            case 341:
            case 342:
            case 343:
            case 344:
                if (fromString)
                {
                    String s = v.asString();
                    switch (target)
                    {
                    case 340:
                        return new GYearMonthValue(s);
                    case 341:
                        return new GYearValue(s);
                    case 342:
                        return new GMonthDayValue(s);
                    case 343:
                        return new GDayValue(s);
                    default:
                        return new GMonthValue(s);
                    }
                }
                // Both 337 and 339 values can give the partial date types, through their own
                // conversion methods.
                if (primitive == 337 || primitive == 339)
                {
                    AbstractDateTimeValue d = (AbstractDateTimeValue) v;
                    switch (target)
                    {
                    case 340:
                        return d.toGYearMonthValue();
                    case 341:
                        return d.toGYearValue();
                    case 342:
                        return d.toGMonthDayValue();
                    case 343:
                        return d.toGDayValue();
                    default:
                        return d.toGMonthValue();
                    }
                }
                break;
            default:
                break;
            }
        }
        catch (NumberFormatException e)
        {
            // Only NumberFormatException is mapped here; any other exception from a constructor
            // reaches the caller unchanged.
            throw new MinetraXQueryTypeException(info, "FORG0001", "'" + v.asString() + "' is not a valid "
                    + AtomicTypes.getTypeName(target));
        }
        // A break lands here: a value whose type derives from the target is returned unchanged,
        // and every other pair fails with XPTY0004.
        if (AtomicTypes.isDerivedFrom(source, target))
            return v;
        throw new MinetraXQueryTypeException(info, "XPTY0004", "Cannot cast " + v.getXQueryTypeName() + " to "
                + AtomicTypes.getTypeName(target));
    }

    private static Item toString(Item v, short target, ExpressionInfo info)
    {
        String s = v.asString();
        if (target == 318)
            return new StringValue(s);
        // Apart from 318, every target collapses whitespace, so "  a   b " becomes "a b".
        s = s.trim().replaceAll("\\s+", " ");
        // For 322 each colon is swapped for an underscore before the NCName test, so "p:x" is
        // checked as "p_x" and passes, while a space still fails; 319 to 321 and 329 get no name
        // check.
        if ((target == 322 || target >= 323 && target <= 327) && !QNameValue.isNCName(target == 322 ? s.replace(':', '_') : s))
            throw new MinetraXQueryTypeException(info, "FORG0001", "'" + s + "' is not a valid " + AtomicTypes.getTypeName(target));
        return new StringValue(s, target);
    }

    /**
     * Codes 302 and 303 are tested for NaN and infinity, which have no decimal form; other numbers
     * come straight from asDecimal.
     */
    private static BigDecimal finite(Item v, ExpressionInfo info)
    {
        short t = v.getTypeCode();
        if (t == 302 || t == 303)
        {
            double d = v.asDouble();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new MinetraXQueryErrorException(info, "FOCA0002", "Cannot convert " + v.asString() + " to a decimal");
            // new BigDecimal(double) takes the exact binary value, so 0.1 gives a long expansion
            // rather than 0.1.
            return new BigDecimal(d);
        }
        return v.asDecimal();
    }

    /** The xs:double lexical forms, INF, -INF and NaN included. */
    static double parseDouble(String s)
    {
        // Trimming happens before the special words are matched, so " INF " is positive infinity,
        // but "inf" and "+INF" fall through to the pattern and fail.
        String t = s.trim();
        if (t.equals("INF"))
            return Double.POSITIVE_INFINITY;
        if (t.equals("-INF"))
            return Double.NEGATIVE_INFINITY;
        if (t.equals("NaN"))
            return Double.NaN;
        // The pattern needs digits on at least one side of the point and allows an optional
        // exponent: " 1.5e3 " gives 1500.0, while "1e" or "0x1p3" throw, and convert reports that
        // as FORG0001.
        if (!t.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?"))
            throw new NumberFormatException(s);
        return Double.parseDouble(t);
    }
}
