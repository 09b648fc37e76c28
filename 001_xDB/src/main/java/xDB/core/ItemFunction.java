package xDB.core;

/**
 * A function of single items: each argument is one item or null (the empty sequence), the
 * result one item or null. The body comes under the name evaluate or invoke.
 */
public abstract class ItemFunction implements FunctionDefinition
{
    private static final ClassValue<String> BODY = Aliases.of(ItemFunction.class, new String[] { "evaluate", "invoke" },
            ExpressionInfo.class, DynamicContext.class, Item[].class);

    @Override
    public ItemSequence call(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args)
    {
        ItemSequence[] sequences = FunctionCalls.arguments(this, info, context, ordered, args);
        Item[] values = new Item[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = sequences[i].nextItem();
        return ResultFactory.single(info, evaluate(info, context, values));
    }

    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args)
    {
        if (BODY.get(getClass()).equals("invoke"))
            return invoke(info, context, args);
        throw FunctionDefinition.noBody(this);
    }

    public Item invoke(ExpressionInfo info, DynamicContext context, Item[] args)
    {
        if (BODY.get(getClass()).equals("evaluate"))
            return evaluate(info, context, args);
        throw FunctionDefinition.noBody(this);
    }
}
