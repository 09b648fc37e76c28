/*
 * Axis step that lazily filters its argument's items, passing on only those the stored sequence
 * type matches.
 */
package xDB.core;

public class NodeTestExpression extends AxisStep {
    private final SequenceType testType;

    public NodeTestExpression(ExpressionInfo ei, SequenceType testType, Argument argument) {
        super(ei, argument);
        this.testType = testType;
    }

    @Override
    public SequenceType getTestType() {
        // Reports the stored type converted with toResultType(true), not the raw type given to the
        // constructor.
        return testType.toResultType(true);
    }

    @Override
    public ItemSequence createResult(final DynamicContext dc, boolean distinct) {
        return new NameTestResult(dc, distinct);
    }

    private class NameTestResult extends ItemSequence {
        private ItemSequence delegate;

        public NameTestResult(DynamicContext dc, boolean distinct) {
            super(expressionInfo, dc);
            delegate = argument.createResult(dc, distinct);
        }

        private boolean isExcluded(Item value) {
            return !testType.matches(value);
        }

        @Override
        public Item nextItem() {
            Item value;
            // A null from the delegate ends the loop and is returned, so exhaustion passes
            // straight through the filter.
            do {
                value = delegate.nextItem();
                // Return the first item that isn't excluded
            } while (value != null && isExcluded(value));
            return value;
        }

        @Override
        public int getProperties() {
            // Filtering only drops items, so the delegate's properties are reported unchanged.
            return delegate.getProperties();
        }

    }

}
