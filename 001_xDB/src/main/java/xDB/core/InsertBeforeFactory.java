/*
 * Implements a three-argument insert-before function as a lazily pulled sequence: first the source
 * items before the position, then the items to insert, then the rest of the source. The source and
 * position arguments are evaluated when the result is created. The insert argument is evaluated
 * only when its turn comes. nextItem drives this with a four-state machine over the sequences.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class InsertBeforeFactory implements FunctionDefinition {
    //
    // PUBLIC
    //
    public ItemSequence createResult(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
        return new InsertResult(info, context, ordered, args);
    }
    
    public boolean acceptsArgumentCount(int argc) {
        return argc == 3;
    }

    //
    // PRIVATE
    //
    private final class InsertResult extends ItemSequence {
        private Argument insertArg;
        private final ItemSequence sourceSeq;
        private final ItemSequence positionSeq;
        private ItemSequence insertSeq;
        private int position;
        private int state;

        public InsertResult(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
            super(info, context);
            this.insertArg = args[2];
            this.sourceSeq = args[0].evaluate(context, ordered);
            this.positionSeq = args[1].evaluate(context, true);
            Item positionVal = positionSeq.first();
            if (positionVal == null)
                throw new MinetraXQueryErrorException(info, "XPTY0004", "Illegal parameter #2 to function fn:insert-before - required at least one item in typed expression, but found none");
            this.position = positionVal.asInt();
            this.state = 0;
        }

        @Override
        public Item nextItem() {
            switch (state) {
            // State 0 copies source items, lowering position until it reaches 1. For source (a, b,
            // c), position 2 and insert (x), it yields a, then x in state 1, then b and c in state
            // 2. A position of 1 or less inserts before the first item.
            case 0:
                if (position <= 1) {
                    state = 1;
                    insertSeq = insertArg.evaluate(context, true);
                    return nextItem();
                } else {
                    position--;
                    Item value = sourceSeq.nextItem();
                    if (value == null) {
                        // The source ran out before the position was reached, so state 3 emits the
                        // inserted items last: position 5 over (a, b) yields a, b, then the
                        // inserts.
                        state = 3;
                        insertSeq = insertArg.evaluate(context, true);
                        return insertSeq.nextItem();
                    }
                    return value;
                }
            case 1:
                Item value = insertSeq.nextItem();
                if (value == null) {
                    // Once the inserts run out, state 2 streams the rest of the source, starting
                    // with the item returned here.
                    state = 2;
                    return sourceSeq.nextItem();
                }
                return value;
            case 2:
                return sourceSeq.nextItem();
            case 3:
                return insertSeq.nextItem();
            default:
                return null;
            }
        }

        @Override
        public int getProperties() {
            return 0;
        }
    }
    public SequenceType getReturnType() {
        return SequenceType.ANY;
    }

    public boolean isContextDependent() {
        return false;
    }
}
