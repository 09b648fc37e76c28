/*
 * Runs a query extension function by handing its inputs to the highlighter registered on the query
 * context and returning what it gives back. createResult builds a HighlightResult, and its
 * constructor does all the work at once: it checks for a highlighter, evaluates every argument,
 * puts an iterator over the context's highlight tokens in front of them, calls the highlighter
 * with that array and wraps the returned objects as the result sequence. The function accepts any
 * argument count, is not updating and declares a result of any items.
 */
package xDB.core;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.util.Iterator;
import java.util.List;

public class HighlightFunction implements FunctionDefinition {
    public boolean acceptsArgCount(int argc) {
        return true;
    }

    public ItemSequence createResult(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
        return new HighlightResult(info, context, args);
    }

    private static final class HighlightResult extends TypedSequence {
        private ResultArrayIterator highlights;

        /**
         * The highlighter check comes before any argument is evaluated, so a missing highlighter
         * fails without running the arguments.
         */
        private HighlightResult(ExpressionInfo info, DynamicContext context, Argument[] args) {
            super(info, context, "class \"{0}\" not a legal result in minetra:highlight call");
            MinetraXQueryExtensionFunctionIf highlighter = context.getQueryContext().getHighlighter();
            if (highlighter == null) {
                throw new MinetraXQueryErrorException(getInfo(), null, "No highlighter set in minetra:highlight call");
            }

            // Slot 0 holds the token iterator and each argument follows in order, hence
            // args.length + 1; two arguments give a three-element array.
            List<Iterator<Item>> userResult = Lists.newArrayListWithExpectedSize(args.length + 1);
            final Iterator<String> tokens = context.getHighlightTokens().iterator();
            // Iterators.transform is lazy, so a token becomes a StringValue only when the
            // highlighter pulls it.
            userResult.add(Iterators.transform(tokens, new Function<String, Item>() {
                public Item apply(String from) {
                    return new StringValue(from);
                }
            }));
            for (Argument arg : args) {
                ItemSequence result = arg.evaluate(context, true);
                userResult.add(new ItemSequenceIterator(result));
            }

            // Java cannot create an array of a generic type directly, so a raw Iterator array is
            // cast to satisfy toArray.
            @SuppressWarnings({"unchecked", "RedundantCast"})
            Object[] callResult = highlighter.call(userResult.toArray((Iterator<Item>[]) new Iterator[userResult.size()]));
            highlights = new ResultArrayIterator(callResult);
        }

        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        public Iterator<?> getSequence() {
            // Each call returns the same iterator instance built in the constructor.
            return highlights;
        }
    }

    public SequenceType getResultType() {
        return SequenceType.ANY_ITEMS;
    }

    public boolean isUpdating() {
        return false;
    }
}
