/*
 * Lets a subclass write its function body under any one of four names that take argument sequences
 * already converted. call converts the argument expressions through FunctionCalls.arguments and
 * hands the values to the ItemSequence[] evaluate. Each of the four default bodies goes to body,
 * which looks up the name the subclass chose and calls the method of that name.
 */
package xDB.core;

/**
 * A function of sequences: the arguments come as sequences (converted to the argument types),
 * and the body, under one of the names evaluate, createResult, createIterator or compute, gives
 * the result sequence.
 */
public abstract class FunctionBase implements FunctionDefinition
{
    /**
     * Holds, for each runtime class, the body name chosen from these four; ClassValue computes it
     * once per class and then reuses it.
     */
    private static final ClassValue<String> BODY = Aliases.of(FunctionBase.class,
            new String[] { "evaluate", "createResult", "createIterator", "compute" }, ExpressionInfo.class,
            DynamicContext.class, boolean.class, ItemSequence[].class);

    @Override
    public ItemSequence call(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args)
    {
        return evaluate(info, context, ordered, FunctionCalls.arguments(this, info, context, ordered, args));
    }

    private ItemSequence body(String caller, ExpressionInfo info, DynamicContext context, boolean ordered,
            ItemSequence[] args)
    {
        String name = BODY.get(getClass());
        // When the chosen name is the caller's own, calling it would re-enter this same default
        // and loop, so the switch is skipped and noBody is thrown. An unknown name also falls
        // through to that throw.
        if (!name.equals(caller))
        {
            switch (name)
            {
            case "evaluate":
                return evaluate(info, context, ordered, args);
            case "createResult":
                return createResult(info, context, ordered, args);
            case "createIterator":
                return createIterator(info, context, ordered, args);
            case "compute":
                return compute(info, context, ordered, args);
            default:
                break;
            }
        }
        throw FunctionDefinition.noBody(this);
    }

    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args)
    {
        return body("evaluate", info, context, ordered, args);
    }

    public ItemSequence createResult(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args)
    {
        return body("createResult", info, context, ordered, args);
    }

    public ItemSequence createIterator(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args)
    {
        return body("createIterator", info, context, ordered, args);
    }

    public ItemSequence compute(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args)
    {
        return body("compute", info, context, ordered, args);
    }
}
