package xDB.core;

/**
 * Sequences of at most one item.
 */
public final class ResultFactory
{
    private ResultFactory()
    {
    }

    /** The item as a sequence; null gives the empty sequence. */
    public static SingleResult single(ExpressionInfo info, Item item)
    {
        return new SingleResult(info, item);
    }

    public static SingleResult fromItem(ExpressionInfo info, Item item)
    {
        return new SingleResult(info, item);
    }

    public static SingleResult ofItem(ExpressionInfo info, Item item)
    {
        return new SingleResult(info, item);
    }

    public static SingleResult fromNode(ExpressionInfo info, DocumentNode node)
    {
        return new SingleResult(info, node);
    }

    /**
     * A sequence of one item (or none).
     */
    public static final class SingleResult extends ItemSequence
    {
        private Item item;

        SingleResult(ExpressionInfo info, Item item)
        {
            super(info, null);
            this.item = item;
        }

        @Override
        public Item nextItem()
        {
            Item result = item;
            item = null;
            return result;
        }

        @Override
        public int getProperties()
        {
            return item == null || !item.isNode() ? 15 : 11;
        }

        /**
         * The item cast to the atomic type of the sequence type (when it is not of that type
         * already), as a sequence.
         */
        public ItemSequence convertTo(ExpressionInfo info, String message, SequenceType type, boolean promote)
        {
            Item value = nextItem();
            if (value != null && !type.matches(value))
                value = ValueConverter.convert(value, type.getAtomicType(), null, info);
            return new SingleResult(info, value);
        }
    }
}
