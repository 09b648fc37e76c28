package xDB.core;

/**
 * A sequence of one item computed when it is first read. A subclass computes the item in one of
 * materialize, createItem or first (or overrides nextItem itself); a null item makes the sequence
 * empty.
 */
public abstract class ResultIterator extends ItemSequence
{
    private static final ClassValue<String> ITEM = Aliases.of(ResultIterator.class,
            new String[] { "materialize", "createItem", "first" });

    private boolean done;

    public ResultIterator(ExpressionInfo info, DynamicContext context)
    {
        super(info, context);
    }

    @Override
    public Item nextItem()
    {
        if (done)
            return null;
        done = true;
        return compute("nextItem");
    }

    private Item compute(String caller)
    {
        String name = ITEM.get(getClass());
        if (!name.equals(caller))
        {
            switch (name)
            {
            case "materialize":
                return materialize();
            case "createItem":
                return createItem();
            case "first":
                return first();
            default:
                break;
            }
        }
        return null;
    }

    public Item materialize()
    {
        return compute("materialize");
    }

    public Item createItem()
    {
        return compute("createItem");
    }

    public boolean isSingleton()
    {
        return true;
    }

    public boolean isNodeResult()
    {
        return false;
    }

    @Override
    public int getProperties()
    {
        return isNodeResult() ? 11 : 15;
    }
}
