/*
 * Implements a two-argument sequence function that yields its first argument's items lazily,
 * skipping the single item whose 1-based position equals the first item of the second argument
 * read as an int; createIterator builds one RemoveResult per evaluation.
 */
package xDB.core;

public class RemoveNthFunction extends XQueryFunction {

     private static final SequenceType[] argTypes = new SequenceType[] {SequenceType.ANY_SEQUENCE, SequenceType.forCode((short) 305)};

    public boolean isBinary(int argc) { return argc == 2;}

    // Evaluation is done by the following iterator:
    private static class RemoveResult extends ItemSequence {

        private final ItemSequence source;
        private int position; // == the index to remove
        private int index; // current index in the iteration

        public RemoveResult(ExpressionInfo info, DynamicContext context, ItemSequence[] args) {

            super(info, context);
            source = args[0];
            position = args[1].first().asInt();
            index = 0;
        }

        @Override
        public Item nextItem() {

            Item result;
           
            // Example with position 2 over a, b, c: a gets index 1 and is returned; b gets index
            // 2, matches and is skipped, so c is returned; then null ends the sequence. A position
            // of 0, a negative one or one past the end removes nothing.
            do {
                result = source.nextItem();
            } while (result != null && ++index == position);
            
            return result;
        }

        @Override
        public int getProperties() { return source.getProperties();  }
    }

    public SequenceType getReturnType() {  return SequenceType.ANY_SEQUENCE;  }

    @Override
    public ItemSequence createIterator(ExpressionInfo info, DynamicContext context,
                                       boolean ordered, ItemSequence[] args) {
        return new RemoveResult(info, context, args);
    }
    
    @Override
    public SequenceType[]  getArgTypes(int argc){ return argTypes; }
}
