package xDB.core;

/**
 * fn:unordered: its argument, whose items may come in any order; it is evaluated without
 * ordering.
 */
public class UnorderedFunction implements FunctionDefinition
{
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args)
    {
        return args[0].evaluate(context, false);
    }

    public boolean acceptsArity(int argc)
    {
        return argc == 1;
    }

    public SequenceType getResultType()
    {
        return SequenceType.ANY_ITEMS;
    }

    public boolean isUpdating()
    {
        return false;
    }
}
