/*
 * Implements a two-argument item function that returns the first argument combined with the
 * second, through the first item's combineWith.
 */
package xDB.core;

public class TwoArgFunction extends ItemFunction {

    private static final SequenceType[] argumentTypes = {
            SequenceType.forType((short) 339),
            SequenceType.forType((short) 345) };

    /**
     * Only exactly two arguments are accepted, and getArgumentTypes returns the same shared array
     * for any argc.
     */
    public boolean accepts(final int nargs) {
        return nargs == 2;
    }

    @Override
    public Item evaluate(final ExpressionInfo info,
            final DynamicContext context,
            final Item[] args) {
        return args[0].combineWith(info, args[1]);
    }

    public SequenceType getSignature() {
        return SequenceType.forType((short) 339);
    }

    @Override
    public SequenceType[] getArgumentTypes(final int argc) {
        return argumentTypes;
    }
}
