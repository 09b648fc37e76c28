package xDB.core;

import com.minetra.index.interfaces.MinetraIndexIf;

import java.util.List;

/**
 * The values one comparison of a path (an AbstractPredicatedStep) compares with, in one evaluation
 * of the path: its operand evaluated and atomized once. One value is kept as the value, more as
 * the values; none leaves both null.
 */
public final class PredicateValues
{
    private final int pathId;
    private Item value;
    private List<Item> values;

    /** @param pathId equal for the comparisons that look at the same thing (ExpressionType) */
    public PredicateValues(int pathId)
    {
        this.pathId = pathId;
    }

    public int getPathId()
    {
        return pathId;
    }

    /** Evaluates the step's operand; true when it gave no value, so that the comparison cannot hold. */
    public boolean evaluate(DynamicContext context, AbstractPredicatedStep step)
    {
        List<Item> items = ValueSequence.toList(step.getLeftOperand().evaluate(context, false).atomize());
        value = items.size() == 1 ? items.get(0) : null;
        values = items.size() > 1 ? items : null;
        step.setSearchValue(this);
        return items.isEmpty();
    }

    public Item getValue()
    {
        return value;
    }

    public List<Item> getValues()
    {
        return values;
    }

    /**
     * Whether an index whose keys have the type (MinetraIndexIf.VALUE_TYPE_*, 0 for strings) finds
     * every node that compares true with these values: strings, untyped values and URIs compare as
     * strings, so with string keys; numbers compare as doubles, so with double keys.
     */
    public boolean isIndexTypeAllowed(int indexValueType)
    {
        if (value == null && values == null)
            return false;
        for (Item item : values != null ? values : java.util.Collections.singletonList(value)) {
            short type = item.getNodeType();
            boolean ok = indexValueType == 0 ? AtomicTypes.isStringLike(type)
                    : indexValueType == MinetraIndexIf.VALUE_TYPE_DOUBLE && item.isNumber();
            if (!ok)
                return false;
        }
        return true;
    }

    /** The values as text, for the optimizer's output: "a" or ("a", "b"). */
    public String getValueString()
    {
        if (values == null)
            return value == null ? "()" : quote(value);
        StringBuilder text = new StringBuilder("(");
        for (Item item : values)
            text.append(text.length() > 1 ? ", " : "").append(quote(item));
        return text.append(')').toString();
    }

    private static String quote(Item item)
    {
        return item.isNumber() ? item.asString() : '"' + item.asString() + '"';
    }
}
