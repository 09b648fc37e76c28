/*
 * Builds the nodes of the index-pattern tree, each tagged with a numeric type: the root (0), child
 * steps, descendant (2) and descendant-or-self (3) steps, predicates (4), boolean and and/or
 * nodes, comparisons (8 to 19 and 21) and existence tests (20). Most factories construct a node
 * and then fill it through setters. Two factories build anonymous subclasses whose scoring runs at
 * evaluation time: each takes an item and its position and answers 1 when the node matches, -1
 * otherwise.
 */
package xDB.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Creates the nodes of the index-pattern tree for QueryNodeBuilder (types as ExprBase lists them).
 */
public final class PNodeFactory
{
    private PNodeFactory()
    {
    }

    /** The top the walk starts from; expr gives the context item whose root it is. */
    public static ExprParent createRoot(ExprParent next, ExprBase pred, Argument expr, boolean negated)
    {
        // Type 0; expr becomes the operand and is evaluated later, not here.
        ExprParent root = new ExprParent((short) 0, next, pred, negated);
        root.setOperand(expr);
        return root;
    }

    public static ExprParent createChild(ExprParent next, ExprBase pred, boolean negated, short subtype, QName qName,
            int orderSpecIndex, boolean ascending)
    {
        // Only child steps get their own class and carry an order-spec index and direction; the
        // descendant steps go through step().
        return new ChildStep(next, pred, negated, subtype, qName, orderSpecIndex, ascending);
    }

    public static ExprParent createDescendant(ExprParent next, ExprBase pred, short subtype, QName qName)
    {
        return step((short) 2, next, pred, subtype, qName);
    }

    public static ExprParent createDescendantOrSelf(ExprParent next, ExprBase pred, short subtype, QName qName)
    {
        return step((short) 3, next, pred, subtype, qName);
    }

    private static ExprParent step(short type, ExprParent next, ExprBase pred, short subtype, QName qName)
    {
        // Descendant steps are never negated: the flag is fixed to false here.
        ExprParent step = new ExprParent(type, next, pred, false);
        step.setSubtype(subtype);
        step.setQName(qName);
        return step;
    }

    /**
     * A predicate as XPath takes it: a number holds when it is the node's position, any other
     * value by its effective boolean value.
     */
    public static ExprBase createPredicate(Argument expr, boolean negated, short subtype, int nodeVar, int positionVar)
    {
        PredicateBase predicate = new PredicateBase((short) 4, negated, nodeVar, positionVar, -1) {
            @Override
            public double evaluatePredicate(EvalContext result, Item node, ExecutionStep step, int contextPosition)
            {
                // A child context keeps the node and position bindings from leaking into the
                // caller's context.
                DynamicContext context = result.getDynamicContext().createChildContext();
                // With an execution step, the position comes from the step; without one, the
                // caller's contextPosition is used.
                int position = step == null ? contextPosition : step.getPosition(node);
                // A negative variable index means nothing is bound for it.
                if (getNodeVar() >= 0)
                    context.setVariable(getNodeVar(), new NodeValue(node));
                if (getPositionVar() >= 0)
                    context.setVariable(getPositionVar(), new PositionValue(position));
                List<Item> value = ValueSequence.toList(getExpression().evaluate(context, false));
                // A single number that is not a node is a positional test, as in XPath: [2] on the
                // node at position 3 compares 3 with 2 and gives -1.
                if (value.size() == 1 && !value.get(0).isNode() && value.get(0).isNumber())
                    return value.get(0).asDouble() == position ? 1 : -1;
                // Otherwise the value already evaluated is reused for its effective boolean value,
                // so the expression runs only once per node.
                return new ValueSequence(getExpression().getInfo(), context, value).getBooleanValue() ? 1 : -1;
            }
        };
        predicate.setSubtype(subtype);
        predicate.setOperand(expr);
        return predicate;
    }

    public static ExprBase createBoolean(Argument expr, boolean negated, int nodeVar, int positionVar, int scoreVar)
    {
        BooleanPredicate predicate = new BooleanPredicate(negated, nodeVar, positionVar, scoreVar);
        predicate.setOperand(expr);
        return predicate;
    }

    public static ExprBase createAnd(ExprBase left, ExprBase right, boolean negated)
    {
        return new AndExpression(left, right, negated);
    }

    public static ExprBase createOr(ExprBase left, ExprBase right, boolean negated)
    {
        return new OrExpression(left, right, negated);
    }

    /** A comparison (types 8 to 17) of what subtype names with the values of expr. */
    public static ExprBase createOperation(short type, Argument expr, short subtype, QName qName, boolean negated,
            String metadataKey, int orderSpecIndex, boolean ascending)
    {
        // The type is passed through unchecked; the caller chooses the comparison code.
        return comparison(type, expr, subtype, qName, negated, metadataKey, orderSpecIndex, ascending);
    }

    public static ExprBase createStartsWith(Argument expr, short subtype, QName qName, boolean negated, String metadataKey,
            int orderSpecIndex, boolean ascending)
    {
        return comparison((short) 18, expr, subtype, qName, negated, metadataKey, orderSpecIndex, ascending);
    }

    public static ExprBase createFullTextSearch(Argument expr, boolean negated, short subtype, QName qName,
            String metadataKey, Argument ftsOptions)
    {
        // Full-text search takes no order spec (index -1, not ascending); its options are attached
        // afterwards.
        Comparison fts = comparison((short) 19, expr, subtype, qName, negated, metadataKey, -1, false);
        fts.setFtsOptions(ftsOptions);
        return fts;
    }

    /** `contains text` with the selection: its value is the selection bound to the evaluation. */
    public static ExprBase createXQueryFullTextSearch(boolean negated, short subtype, QName qName, String metadataKey,
            final FTSelection selection, int orderSpecIndex, boolean ascending)
    {
        // The operand ignores the ordered flag and yields a one-item sequence that wraps the
        // selection together with the current dynamic context, with no expression info.
        Argument value = new Argument(null) {
            @Override
            public ItemSequence evaluate(DynamicContext context, boolean ordered)
            {
                return new ValueSequence(null, context,
                        Collections.<Item>singletonList(new XqftSelectionValue(context, selection)));
            }
        };
        return comparison((short) 21, value, subtype, qName, negated, metadataKey, orderSpecIndex, ascending);
    }

    private static Comparison comparison(short type, Argument expr, short subtype, QName qName, boolean negated,
            String metadataKey, int orderSpecIndex, boolean ascending)
    {
        // Every comparison kind shares this setup; only the type code and, for full text, the
        // options differ.
        Comparison comparison = new Comparison(type, negated, metadataKey);
        comparison.setOperand(expr);
        comparison.setSubtype(subtype);
        comparison.setQName(qName);
        comparison.setOrderSpecIndex(orderSpecIndex);
        comparison.setAscending(ascending);
        return comparison;
    }

    /**
     * Whether what subtype names exists (type 20): an attribute of that name (7; any with no
     * name), a text child (6), the document's metadata key (10, the name's local part), the node (5).
     */
    public static ExprBase createExists(short subtype, int orderSpecIndex, boolean ascending, QName qName, boolean negated)
    {
        ExprBase exists = new ExprBase((short) 20, negated) {
            @Override
            public double scoreNode(EvalContext result, Item node, ExecutionStep step, int contextPosition)
            {
                switch (getSubtype()) {
                case 7:
                    // Only elements have attributes, so any other node fails at once.
                    if (node.getNodeType() != Node.ELEMENT_NODE)
                        return -1;
                    // The matcher is built from the step's name and bound to the node. The
                    // attributes are then walked in their linked order, and the first match ends
                    // the scan.
                    AttrMatcher matcher = new AttrMatcher(getQName());
                    matcher.setNode(node);
                    for (AttributeNode attr = ((ElementNode) node.getNodeObject()).getFirstAttribute(); attr != null; attr = attr
                            .getNextAttribute())
                        if (matcher.matches(attr))
                            return 1;
                    return -1;
                case 6:
                    // Only direct text and CDATA children count: an element whose only child is a
                    // comment or an element gives -1.
                    for (Node child = ((Node) node).getFirstChild(); child != null; child = child.getNextSibling())
                        if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                            return 1;
                    return -1;
                case 10:
                    if (node.getNodeType() != Node.DOCUMENT_NODE)
                        return -1;
                    // Only document nodes are checked for metadata; a null map, or no value under
                    // the name's local part, fails.
                    Map<String, String> metadata = ((ContextNode) node).getMetadata();
                    return metadata != null && metadata.get(getQName().getLocalPart()) != null ? 1 : -1;
                default:
                    // Any other subtype, 5 included, holds for every node.
                    return 1;
                }
            }
        };
        exists.setSubtype(subtype);
        exists.setQName(qName);
        exists.setOrderSpecIndex(orderSpecIndex);
        exists.setAscending(ascending);
        return exists;
    }
}
