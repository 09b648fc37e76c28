package xDB.core;

/**
 * Superclass for boolean-valued expressions. The result of the expression is exposed directly through the
 * boolean value of the result object.
 */
public abstract class BooleanExpression
    extends Argument
{
    public BooleanExpression(ExpressionInfo info)
    {
        super(info);
    }

    /**
     * Evaluate the expression, wrapping its boolean value in a result object.
     */
    @Override
    public final ItemSequence evaluate(DynamicContext context, boolean ordered)
    {
        // The value is computed lazily. evaluateBoolean runs on every getBooleanValue call, not
        // when evaluate is called, so repeated reads evaluate repeatedly.
        return new ResultBase(info, context)
        {
            @Override
            public boolean getBooleanValue()
            {
                return BooleanExpression.this.evaluateBoolean(context);
            }
        };
    }

    /**
     * Determine the static type of the expression, which is always boolean.
     */
    @Override
    public final SequenceType getStaticType()
    {
        return SequenceType.BOOLEAN;
    }
}
