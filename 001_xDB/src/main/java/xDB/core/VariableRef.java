package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * A reference to a variable in the current frame, or, with slot -1, to the query's context item,
 * which function bodies see as well.
 */
final class VariableRef extends Argument {
    private final int slot;

    VariableRef(ExpressionInfo info, int slot) {
        super(info);
        this.slot = slot;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        if (slot >= 0)
            return ValueSequence.of(info, context, context.getVariable(slot));
        Object item = context.getContextNode();
        if (item == null)
            throw new MinetraXQueryErrorException(info, "XPDY0002", "The context item is undefined");
        return ValueSequence.of(info, context, item);
    }
}
