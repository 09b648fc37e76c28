/*
 * Passes its single argument sequence through item by item, but fails with FORG0004 when that
 * sequence is empty. OneOrMoreResult reads one item ahead in its constructor, so the error is
 * raised when the result is created, and nextItem then returns the held item and fetches the next
 * one.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class OneOrMoreFunction implements FunctionDefinition {

    public ItemSequence createResult(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
        return new OneOrMoreResult(info, context, ordered, args);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    private static class OneOrMoreResult extends ItemSequence {

        private ItemSequence argIterator;
        private Item currentItem;

        public OneOrMoreResult(ExpressionInfo info, DynamicContext context, boolean ordering, Argument[] args) {
            super(info, context);
            argIterator = args[0].evaluate(context, ordering);
            currentItem = argIterator.nextItem();
            if (currentItem == null) {
                throw new MinetraXQueryErrorException(info, "FORG0004", "fn:one-or-more called with a sequence containing zero items");
            }
        }

        @Override
        public Item nextItem() {
            Item resultValue = currentItem;
            // Once the source returns null, currentItem stays null, the source is not asked again,
            // and every later call returns null.
            if (currentItem != null) {
                currentItem = argIterator.nextItem();
            }
            return resultValue;
        }

        @Override
        public int getProperties() {
            return argIterator.getProperties();
        }

    }

    public SequenceType getSignature() {
        return SequenceType.create((short) 507, null, (short) 350, (short) 2);
    }

    public boolean isUpdating() {
        return false;
    }

}
