package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Lexical helpers of the values and options: xs:decimal and xs:boolean forms, option integers,
 * and the collation of a function argument.
 */
public final class BooleanParsing
{
    /** The default collation: Unicode code points. */
    public static final String CODEPOINT_COLLATION = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private BooleanParsing()
    {
    }

    /** An xs:decimal lexical form (no exponent); FORG0001 otherwise. */
    public static BigDecimal parseDecimal(String s)
    {
        String t = s.trim();
        if (!DECIMAL.matcher(t).matches())
            throw new MinetraXQueryTypeException(null, "FORG0001", "'" + s + "' is not a valid xs:decimal");
        return new BigDecimal(t.startsWith("+") ? t.substring(1) : t);
    }

    /** Drops trailing zeros of the fraction. */
    public static BigDecimal normalize(BigDecimal d)
    {
        if (d.scale() <= 0)
            return d;
        BigDecimal n = d.stripTrailingZeros();
        return n.scale() < 0 ? n.setScale(0) : n;
    }

    /** Plain notation, without exponent. */
    public static String format(BigDecimal d)
    {
        return d.toPlainString();
    }

    /** "true"/"1" and "false"/"0" (surrounding blanks allowed); FORG0001 otherwise. */
    public static boolean parseBoolean(String s)
    {
        String t = s.trim();
        if (t.equals("true") || t.equals("1"))
            return true;
        if (t.equals("false") || t.equals("0"))
            return false;
        throw new MinetraXQueryTypeException(null, "FORG0001", "'" + s + "' is not a valid xs:boolean");
    }

    /** An xs:int; XPTY0004 (a type error) when the text is not one. */
    public static int parseInt(String s)
    {
        try
        {
            return NumberParser.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            throw new MinetraXQueryTypeException(null, "XPTY0004", "'" + s + "' is not a valid xs:int");
        }
    }

    /**
     * The collator for a collation argument: the code point collator for null, the codepoint URI
     * or the default; otherwise Collation.getInstance with the URI's last part (e.g. "en_US/2").
     */
    public static StringCollator resolveCollator(ExpressionInfo info, Item collation, DynamicContext context)
    {
        String uri = collation == null ? context.getStaticContext().getDefaultCollation() : collation.asString();
        if (uri == null || uri.length() == 0 || uri.equals(CODEPOINT_COLLATION))
            return CodePointCollator.getInstance();
        String name = uri;
        int marker = name.indexOf("collation/");
        if (marker >= 0)
            name = name.substring(marker + "collation/".length());
        return Collation.getInstance(info, name);
    }
}
