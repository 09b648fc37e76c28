/*
 * Implements a one-argument function that removes leading and trailing whitespace and collapses
 * each inner run of whitespace into one space. An absent argument gives an empty string.
 */
package xDB.core;

public class NormalizeSpaceFunction
    extends ItemFunction
{
    private static final SequenceType ARG_TYPES[] = {
        SequenceType.atomicType((short) 318, (short) 3),
        SequenceType.OPTIONAL_STRING
    };

    public boolean acceptsArgCount(int nargs)
    {
        // Only one argument is accepted, although ARG_TYPES lists two entries.
        return nargs == 1;
    }

    @Override public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args)
    {
        // get value for argument 1;
        if (args[0] == null)
            return new StringValue("");// return empty string for null input string
        String inval = args[0].asString();

        int inlen = inval.length();
        StringBuilder outval = new StringBuilder();

        boolean atStart = true;
        // Starting with space set to true means leading whitespace is treated like any other run;
        // atStart keeps it from adding a separator.
        boolean space = true;

        for (int i = 0; i < inlen; i++)
        {
            char c = inval.charAt(i);
            // Character.isWhitespace also counts characters such as form feed, besides space, tab,
            // CR and LF.
            if (Character.isWhitespace(c))
            {
                space = true;
            }
            else
            {
                // A separator is written only just before the next non-space character, so
                // trailing whitespace is dropped: "  a \t b  " becomes "a b".
                if (space && !atStart)
                {
                    outval.append(' ');
                }
                outval.append(c);
                atStart = false;
                space = false;
            }
        }
        return new StringValue(outval.toString());
    }

    /*
     * Returns false: this function is not cacheable.
     */
    @Override public boolean isCacheable()
    {
        return false;
    }

    @Override public SequenceType getStaticType()
    {
        return SequenceType.atomicType((short) 318);
    }

    @Override public SequenceType[] getParamTypes(int argc)
    {
        return ARG_TYPES;
    }
}
