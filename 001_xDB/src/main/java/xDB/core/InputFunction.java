package xDB.core;

/**
 * minetra:input(): the query's input, the documents of the library the query runs on, as
 * doc('.') gives them.
 */
public class InputFunction implements FunctionDefinition
{
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args)
    {
        return new DocumentOrderIterator2(info, context, DocFunction.resolveDocPath(".", context, info, true));
    }

    public boolean acceptsArity(int argc)
    {
        return argc == 0;
    }

    public SequenceType getSignature()
    {
        return SequenceType.makeNodeType((short) 9, (short) 1);
    }

    public boolean isUpdating()
    {
        return false;
    }
}
