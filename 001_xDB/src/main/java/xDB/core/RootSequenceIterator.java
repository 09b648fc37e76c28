package xDB.core;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Evaluates a PathExpr at every library root in turn. The items of one root are returned
 * until they are exhausted, then the next root is evaluated. Results are only ordered
 * per root; global orderedness is not guaranteed.
 */
public class RootSequenceIterator extends ItemSequence
{
    private final Iterator<? extends Item> rootIterator;
    private final PredicateValues predicates[];
    private final boolean ordered;
    private final PathExpression pathExpr;
    private ItemSequence current;
    private final PrintWriter optimizerDebug;
    private final PrintWriter queryPlanDebug;

    public RootSequenceIterator(ExpressionInfo info, PathExpression expr, DynamicContext context,
            List<? extends Item> libraryRoots, PredicateValues preds[], boolean ordered,
            PrintWriter optimizerDebug, PrintWriter queryPlanDebug)
    {
        super(info, context);
        this.pathExpr = expr;
        this.rootIterator = libraryRoots.iterator();
        predicates = preds;
        this.ordered = ordered;
        this.optimizerDebug = optimizerDebug;
        this.queryPlanDebug = queryPlanDebug;
        // libraryRoots must hold at least one root, because the first one is opened here without a
        // hasNext check. An empty list makes Iterator.next throw NoSuchElementException.
        openRoot(rootIterator.next());
    }

    /**
     * Moves to the next root, or ends the iteration when no root is left.
     */
    private void advanceRoot()
    {
        if (!rootIterator.hasNext())
        {
            // A null current marks the end. nextItem then keeps returning null on every later
            // call.
            current = null;
            return;
        }
        openRoot(rootIterator.next());
    }

    /**
     * Set current to do the evaluation at root firstLib.
     */
    private void openRoot(Item firstLib)
    {
        // ContextNode roots go through library-root evaluation. Any other item is evaluated as a
        // top-level result.
        if (firstLib instanceof ContextNode)
        {
            current = pathExpr.evaluateLibraryRoot(context, (ContextNode) firstLib, predicates, ordered, null, false,
                    optimizerDebug, queryPlanDebug);
        }
        else
        {
            current = pathExpr.createTopResult(context, predicates, firstLib, 0);
        }
    }


    @Override
    public Item nextItem()
    {
        // Roots that yield no items are skipped until one yields an item or no root is left. So
        // null means every root is exhausted.
        while (current != null)
        {
            Item result = current.nextItem();
            if (result != null)
            {
                return result;
            }
            advanceRoot();
        }
        return null;
    }

    @Override
    public int getProperties()
    {
        // Reports flag 4 only when the path expression is locally ordered. Ordering across roots
        // is never claimed.
        return pathExpr.isLocallyOrdered() ? 4 : 0;
    }

}
