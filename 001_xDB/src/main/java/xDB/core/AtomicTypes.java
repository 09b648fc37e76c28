package xDB.core;

/**
 * The type codes of the query engine: the atomic types 301-351 of MinetraXQueryValueIf, the node
 * kinds (the DOM numbers, 201 library, 202 namespace, 203 blob) and the item kinds 450 (numeric),
 * 502 node(), 507 item(), 401 Java object and 402 tail call. Gives names and derivation.
 */
public final class AtomicTypes
{
    private static final String[] NAMES = {
        "boolean", "float", "double", "decimal", "integer", "long", "int", "short", "byte",
        "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte",
        "positiveInteger", "nonPositiveInteger", "negativeInteger", "string", "normalizedString",
        "token", "language", "Name", "NCName", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES",
        "NMTOKEN", "NMTOKENS", "anyURI", "QName", "NOTATION", "base64Binary", "hexBinary",
        "duration", "dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay",
        "gMonth", "yearMonthDuration", "dayTimeDuration", "untypedAtomic", "anyAtomicType",
        "anySimpleType", "anyType", "untyped" };

    /** The base type of each of the codes 301-351. */
    private static final short[] PARENT = new short[52];

    static
    {
        for (int code = 301; code <= 347; code++)
            PARENT[code - 300] = 348;
        setParent(305, 304);
        setParent(306, 305);
        setParent(307, 306);
        setParent(308, 307);
        setParent(309, 308);
        setParent(310, 305);
        setParent(311, 310);
        setParent(312, 311);
        setParent(313, 312);
        setParent(314, 313);
        setParent(315, 310);
        setParent(316, 305);
        setParent(317, 316);
        setParent(319, 318);
        setParent(320, 319);
        setParent(321, 320);
        setParent(322, 320);
        setParent(323, 322);
        setParent(324, 323);
        setParent(325, 323);
        setParent(327, 323);
        setParent(329, 320);
        setParent(326, 349);
        setParent(328, 349);
        setParent(330, 349);
        setParent(345, 336);
        setParent(346, 336);
        setParent(348, 349);
        setParent(349, 350);
        setParent(350, 0);
        setParent(351, 350);
    }

    private static void setParent(int code, int parent)
    {
        PARENT[code - 300] = (short) parent;
    }

    private AtomicTypes()
    {
    }

    public static boolean isAtomic(short code)
    {
        return code >= 301 && code <= 349;
    }

    public static boolean isNumeric(short code)
    {
        return code >= 302 && code <= 317;
    }

    public static boolean isIntegerType(short code)
    {
        return code >= 305 && code <= 317;
    }

    /**
     * True for xs:string, its subtypes, xs:anyURI, xs:untypedAtomic and constructor text (400),
     * which compare as strings.
     */
    public static boolean isStringLike(short code)
    {
        return isDerivedFrom(code, (short) 318) || code == 331 || code == 347 || code == 400;
    }

    /**
     * Whether the type code equals the other or derives from it. 450 stands for the numeric types,
     * 507 for any item; node kinds only match themselves (3 also matches CDATA, 4).
     */
    public static boolean isDerivedFrom(short code, short base)
    {
        if (code == base || base == 507)
            return true;
        if (base == 450)
            return isNumeric(code);
        if (code == 4 && base == 3)
            return true;
        if (code < 301 || code > 351)
            return base == 350 || (base == 502 && code < 300);
        for (short c = code; c >= 301; c = PARENT[c - 300])
        {
            if (c == base)
                return true;
        }
        return false;
    }

    /**
     * The type that operations treat the value as: integer subtypes give 305, string subtypes 318,
     * the duration subtypes and every other code stay as they are.
     */
    public static short getPrimitiveType(short code)
    {
        if (isIntegerType(code))
            return 305;
        if (code >= 319 && code <= 330)
            return 318;
        return code;
    }

    public static String getTypeName(short code)
    {
        if (code >= 301 && code <= 351)
            return "xs:" + NAMES[code - 301];
        switch (code)
        {
        case 1:
            return "element()";
        case 2:
            return "attribute()";
        case 3:
        case 4:
            return "text()";
        case 7:
            return "processing-instruction()";
        case 8:
            return "comment()";
        case 9:
            return "document-node()";
        case 201:
            return "library()";
        case 202:
            return "namespace()";
        case 203:
            return "blob()";
        case 401:
            return "java-object()";
        case 450:
            return "numeric()";
        case 502:
            return "node()";
        case 507:
            return "item()";
        default:
            return "type(" + code + ")";
        }
    }

    /** The code of an xs: local name, or -1. */
    public static short getTypeCode(String localName)
    {
        for (int i = 0; i < NAMES.length; i++)
        {
            if (NAMES[i].equals(localName))
                return (short) (301 + i);
        }
        return -1;
    }
}
