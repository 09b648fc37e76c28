package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * Base of the runtime expressions. Evaluation gives a pull sequence (ItemSequence). A subclass
 * implements evaluation under one of the names evaluate, iterate, createResult, createIterator
 * or evaluateSequence, and its static type under one of getStaticType, getReturnType,
 * getResultType, getItemType or getTestType; a call under any of the names reaches the one the
 * subclass wrote.
 */
public abstract class Argument
{
    private static final String[] EVALUATE = { "evaluate", "iterate", "createResult", "createIterator",
            "evaluateSequence" };
    private static final String[] STATIC_TYPE = { "getStaticType", "getReturnType", "getResultType", "getItemType",
            "getTestType" };
    private static final ClassValue<String> EVALUATOR = Aliases.of(Argument.class, EVALUATE, DynamicContext.class,
            boolean.class);
    private static final ClassValue<String> TYPER = Aliases.of(Argument.class, STATIC_TYPE);

    protected final ExpressionInfo info;
    protected final ExpressionInfo expressionInfo;

    public Argument(ExpressionInfo info)
    {
        this.info = info;
        this.expressionInfo = info;
    }

    public ExpressionInfo getInfo()
    {
        return info;
    }

    // ---- evaluation

    private ItemSequence dispatch(String caller, DynamicContext context, boolean ordered)
    {
        String name = EVALUATOR.get(getClass());
        if (!name.equals(caller))
        {
            switch (name)
            {
            case "evaluate":
                return evaluate(context, ordered);
            case "iterate":
                return iterate(context, ordered);
            case "createResult":
                return createResult(context, ordered);
            case "createIterator":
                return createIterator(context, ordered);
            case "evaluateSequence":
                return evaluateSequence(context, ordered);
            default:
                break;
            }
        }
        throw new MinetraXQueryInternalException(info, getClass().getName() + " cannot be evaluated");
    }

    /**
     * Evaluates the expression.
     *
     * @param ordered false when the order of the result does not matter
     */
    public ItemSequence evaluate(DynamicContext context, boolean ordered)
    {
        return dispatch("evaluate", context, ordered);
    }

    public ItemSequence iterate(DynamicContext context, boolean ordered)
    {
        return dispatch("iterate", context, ordered);
    }

    public ItemSequence createResult(DynamicContext context, boolean ordered)
    {
        return dispatch("createResult", context, ordered);
    }

    public ItemSequence createIterator(DynamicContext context, boolean ordered)
    {
        return dispatch("createIterator", context, ordered);
    }

    public ItemSequence evaluateSequence(DynamicContext context, boolean ordered)
    {
        return dispatch("evaluateSequence", context, ordered);
    }

    /** The effective boolean value of the result. */
    public boolean evaluateBoolean(DynamicContext context)
    {
        return evaluate(context, false).getBooleanValue();
    }

    /** The number of items of the result. */
    public long evaluateCount(DynamicContext context)
    {
        return evaluate(context, false).getCount();
    }

    /** The result as a number (its single item as an integer). */
    public long evaluateAsLong(DynamicContext context)
    {
        Item item = evaluate(context, false).nextItem();
        return item == null ? 0 : item.asLong();
    }

    /** Evaluation flags (none by default). */
    public long getFlags(DynamicContext context)
    {
        return 0;
    }

    // ---- static type

    private SequenceType staticType(String caller)
    {
        String name = TYPER.get(getClass());
        if (!name.equals(caller))
        {
            switch (name)
            {
            case "getStaticType":
                return getStaticType();
            case "getReturnType":
                return getReturnType();
            case "getResultType":
                return getResultType();
            case "getItemType":
                return getItemType();
            case "getTestType":
                return getTestType();
            default:
                break;
            }
        }
        return SequenceType.ANY_SEQUENCE;
    }

    public SequenceType getStaticType()
    {
        return staticType("getStaticType");
    }

    public SequenceType getReturnType()
    {
        return staticType("getReturnType");
    }

    public SequenceType getResultType()
    {
        return staticType("getResultType");
    }

    public SequenceType getItemType()
    {
        return staticType("getItemType");
    }

    public SequenceType getTestType()
    {
        return staticType("getTestType");
    }
}
