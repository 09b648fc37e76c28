/*
 * Passes a sequence through when it has at most one item and raises FORG0003 otherwise.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * Function to check that a sequence contains at most one item.
 */
public class ZeroOrOneFunction implements FunctionDefinition
{
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, Argument [] args)
    {
        ItemSequence result = args[0].evaluate(context, false);
        Item value;
        // Only two items are pulled, so longer input is not fully read; an empty input leaves
        // value null for ResultFactory.ofItem.
        if ((value = result.nextItem()) != null && result.nextItem() != null)
            throw new MinetraXQueryErrorException(info, "FORG0003", "fn:zero-or-one called with a sequence containing more than one item");
        return ResultFactory.ofItem(info, value);
    }

    public boolean acceptsArity(int argc)
    {
        // Exactly one argument is accepted, read as args[0] above.
        return argc == 1;
    }

    public SequenceType getResultType()
    {
        return SequenceType.create((short) 507, null, (short) 350, (short) 3);
    }

    public boolean isUpdating()
    {
        return false;
    }

}
