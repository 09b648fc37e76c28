package xDB.core;

/**
 * LastExpr ::= "last()"
 */
public class LastExpression
    extends AxisStep
{
    public LastExpression(ExpressionInfo info, Argument e1)
    {
        super(info, e1);
    }

    /**
     * @param context the dynamic context
     * @return ItemSequence as result of this expression
     */
    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered /* not used! */)
    {
        // The ordered flag is ignored, and the argument is evaluated only when first() is called.
        return new LastPredicateResult(info, context);
    }

    /** The final item of the argument: its item type, zero or one of it. */
    @Override
    public SequenceType getStaticType()
    {
        return left.getStaticType().withOccurrence(SequenceType.ZERO_OR_ONE);
    }

    /**
     * Computes last() from the sequence of the argument.
     */
    private class LastPredicateResult
        extends ResultIterator
    {
        public LastPredicateResult(ExpressionInfo info, DynamicContext context)
        {
            super(info, context);
        }

        @Override
        public Item first()
        {
            // The argument is evaluated in order on every call to first(), and the result is its
            // final item.
            ItemSequence result = LastExpression.this.left.evaluate(context, true);
            return result.last();
        }
    }
}
