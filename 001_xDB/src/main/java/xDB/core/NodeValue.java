package xDB.core;

/** The node a predicate is evaluated on, as the value of the focus variable (BooleanPredicate). */
public final class NodeValue extends SingleItemSequence
{
    private final Item node;

    public NodeValue(Item node)
    {
        this.node = node;
    }

    @Override
    public Item getItem()
    {
        return node;
    }

    public Item getItem(int index)
    {
        return getItemAt(index);
    }

    public int getProperties()
    {
        return 8;
    }
}
