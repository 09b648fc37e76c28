package xDB.core;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;

/**
 * Implements the cdata constructor expression.
 *
 */
public class CdataConstructor extends Argument {

    private String text;

    public CdataConstructor(final ExpressionInfo info, final String text) {
        super(info);
        this.text = text;
    }

    /**
     * Returns the return type of the cdata constructor
     *
     * @return the sequence type of the constructed node
     */
    @Override
    public SequenceType getReturnType() {
        return SequenceType.of((short) 3, (short) 0);
    }

    @Override
    public ItemSequence createIterator(final DynamicContext context, final boolean ordered) {
        return new CdataConstructorResult(context);
    }

    private final class CdataConstructorResult extends ResultIterator {

        private CdataConstructorResult(final DynamicContext context) {
            super(CdataConstructor.this.info, context);
        }

        /**
         * Returns a new cdata node.
         *
         * @return new cdata node
         */
        @Override
        public Item createItem() {
            final Document document = context.getDocument();
            if (text.length() == 0) {
                // empty text yields no node
                return null;
            }
            // The node is created by the context document, and the cast requires that document's
            // CDATA nodes to implement Item.
            final CDATASection cdata = document.createCDATASection(text);
            return (Item) cdata;
        }

        @Override
        public boolean isSingleton() {
            // Reports a single-item result; with empty text, createItem returns null instead.
            return true;
        }
    }
}
