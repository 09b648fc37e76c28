package xDB.core;

/**
 * A sequence of one boolean item whose value a subclass gives in getBooleanValue.
 */
public abstract class ResultBase extends ItemSequence
{
    private boolean done;

    public ResultBase(ExpressionInfo info, DynamicContext context)
    {
        super(info, context);
    }

    @Override
    public Item nextItem()
    {
        if (done)
            return null;
        done = true;
        return BooleanItem.valueOf(getBooleanValue());
    }

    @Override
    public int getProperties()
    {
        return 15;
    }
}
