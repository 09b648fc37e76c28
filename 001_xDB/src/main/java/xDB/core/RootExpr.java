package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Collections;

import org.w3c.dom.Node;

/**
 * The root of the focus ("/"): the top of the node's tree, or, when the focus is a library (the
 * context a query gets from a library), all documents below it, as NodeIterExpr gives them.
 */
final class RootExpr extends Argument {
    private final Argument input;

    RootExpr(ExpressionInfo info, Argument input) {
        super(info);
        this.input = input;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        Item item = input.evaluate(context, ordered).nextItem();
        if (item == null || !item.isNode())
            throw new MinetraXQueryTypeException(info, "XPDY0050", "The root of the context item is not a node");
        if (item.getNodeType() == 201)
            return new DocumentOrderIterator2(info, context, (ContextNode) item);
        Node node = (Node) item;
        for (Node parent = AxisStepExpr.parentOf(node); parent != null && parent.getNodeType() != 201; parent = AxisStepExpr.parentOf(parent))
            node = parent;
        return new ValueSequence(info, context, Collections.singletonList((Item) node));
    }
}
