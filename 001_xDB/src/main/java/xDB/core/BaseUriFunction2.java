/*
 * Implements a function that takes no arguments and returns, as a string item, the base URI that
 * the static context resolves for the current dynamic context.
 */
package xDB.core;

/**
 * Function implementation returning a string with the base-uri in effect for
 * the query.
 */
public class BaseUriFunction2
    extends ItemFunction
{
    /**
     * A single shared empty array serves every getParamTypes call, since only zero arguments are
     * accepted.
     */
    private static final SequenceType NO_PARAMS[] = new SequenceType[0];

    @Override
    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 0;
    }

    @Override
    public SequenceType getStaticType()
    {
        return SequenceType.atomicType((short) 346, (short) 3);
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args)
    {
        String s = info.getStaticContext().getBaseUri(context);
        return new StringItem(s);
    }

    @Override
    public SequenceType[] getParamTypes(int argc)
    {
        return NO_PARAMS;
    }
}
