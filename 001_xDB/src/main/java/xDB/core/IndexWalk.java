package xDB.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Walks a path from a top node: the nodes on the step's axis that pass its node test and its
 * predicate, from each of them the next step, and so on; the nodes of the last step are the
 * items. Without a step the top is the only item. Items come depth-first, each carrying its score
 * (the product of the predicates' scores when scores are computed, else 1).
 */
public final class IndexWalk
{
    private final PathIterator iterator;
    private Item single;
    private final Deque<Frame> stack = new ArrayDeque<Frame>();

    /** One step below one context node. */
    private static final class Frame
    {
        final ExprParent step;
        final Iterator<Node> nodes;
        final ExecutionStep position;
        final double score;

        Frame(ExprParent step, Node context, double score)
        {
            this.step = step;
            this.nodes = step.axis(context);
            this.position = new ExecutionStep(step);
            this.score = score;
        }
    }

    public IndexWalk(PathIterator iterator, ExprParent step, Item top, double score)
    {
        this.iterator = iterator;
        if (step == null)
            single = top.withScore(score);
        else
            stack.push(new Frame(step, (Node) top, score));
    }

    public Item next()
    {
        if (single != null) {
            Item item = single;
            single = null;
            return item;
        }
        while (!stack.isEmpty()) {
            Frame frame = stack.peek();
            if (!frame.nodes.hasNext()) {
                stack.pop();
                continue;
            }
            Node node = frame.nodes.next();
            if (!frame.step.matchesNode(node))
                continue;
            Item item = (Item) node;
            frame.position.advance(item);
            double score = frame.score;
            ExprBase predicate = frame.step.getPredicate();
            if (predicate != null) {
                double s = iterator.evaluatePredicate(predicate, item, frame.position, frame.position.getPosition(item));
                if (s == -1)
                    continue;
                if (iterator.context.isScoring())
                    score *= s;
            }
            ExprParent next = frame.step.getParentExpr();
            if (next == null)
                return item.withScore(score);
            stack.push(new Frame(next, node, score));
        }
        return null;
    }
}
