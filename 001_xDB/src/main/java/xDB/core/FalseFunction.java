/*
 * A zero-argument function that always evaluates to BooleanFactory's false item and ignores its
 * context and arguments.
 */
package xDB.core;

public class FalseFunction extends ItemFunction {

    private static final SequenceType[] EMPTY_SIGNATURES = new SequenceType[0];

    public SequenceType getSignature() {
        return SequenceType.create((short) 301);
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
        return BooleanFactory.of(false);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same shared empty array comes back whatever argc is.
        return EMPTY_SIGNATURES;
    }

}
