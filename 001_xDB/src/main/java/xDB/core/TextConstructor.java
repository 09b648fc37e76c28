/*
 * Builds at most one text node for a query. It atomizes the values of its expression, joins them
 * with single spaces, and creates the node through the context's document.
 */
package xDB.core;

import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class TextConstructor
    extends AxisStep
{
    public TextConstructor(ExpressionInfo info, Argument e1)
    {
        super(info, e1);
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered)
    {
        return new TextConstructorResult(context);
    }

    @Override
    public SequenceType getStaticType()
    {
        return SequenceType.nodeType((short) 3, (short) 0);
    }

    private class TextConstructorResult
        extends ResultIterator
    {
        private ItemSequence cursor;
        private boolean done;

        public TextConstructorResult(DynamicContext context)
        {
            super(TextConstructor.this.info, context);
        }

        @Override
        public Item nextItem()
        {
            StringBuilder s = new StringBuilder();

            // The done flag makes the expression evaluate only once, so every later call returns
            // null.
            if (TextConstructor.this.expression != null && !done)
            {  //TODO Why is it checked here if expression not null?
                // The expression is evaluated once: the result holds at most one text node.
                done = true;
                // Atomizing turns nodes into their typed values before each value is turned into a
                // string.
                cursor = TextConstructor.this.expression.evaluate(context, true).atomize();

                Item value = cursor.nextValue();
                // An empty sequence yields no text node at all, rather than an empty one.
                if (value == null)
                    return null;  //end of iterator
                s.append(value.asString());

                // For example, values 1, "a" and 2 join into "1 a 2".
                for (value = cursor.nextValue(); value != null; value = cursor.nextValue())
                {
                    s.append(' ').append(value.asString());
                }
                Document document = context.getDocument();
                Text text = document.createTextNode(s.toString());
                
                // The cast relies on the document's Text nodes also implementing Item.
                return (Item) text;
            }
            
            return null;  //end of iterator
        }
    }
}
