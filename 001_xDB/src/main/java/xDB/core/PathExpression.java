package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A path the index-pattern optimizer answers (the compiler makes one of a path from the root of
 * the focus with child and descendant steps, name tests and predicates that are not positional):
 * its compiled tree (ExpressionType). From a library or document it is evaluated through an index
 * where one holds the nodes a step's comparison (or its element name) asks for, else by walking
 * each document (RootSequenceIterator, IndexedPathIterator, ScoredPathIterator). The items come in
 * document order without duplicates, as a path's do.
 * <p>
 * Options: minetra:ignore-indexes walks; minetra:optimizer-debug prints the optimizer's decisions,
 * minetra:queryplan-debug those and the plan of each top.
 */
public final class PathExpression extends Argument
{
    private final ExpressionType pattern;

    public PathExpression(ExpressionInfo info, ExpressionType pattern)
    {
        super(info);
        this.pattern = pattern;
    }

    public ExpressionType getPattern()
    {
        return pattern;
    }

    /** The root step. */
    public ExprParent getStep()
    {
        return pattern.getRoot();
    }

    public ExpressionInfo.Options getOptions()
    {
        return info.getOptions();
    }

    /** The iterators give their items in index or walk order; evaluate sorts them. */
    public boolean isLocallyOrdered()
    {
        return false;
    }

    /** Whether the library's blobs count as tops besides its documents (option return-blobs). */
    public boolean isLiveResult()
    {
        String value = getOptions().getOption(null, QueryOptions.Setting.RETURN_BLOBS);
        return value != null && BooleanParsing.parseBoolean(value);
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered)
    {
        ExprParent root = getStep();
        PredicateValues[] predicates = pattern.createPredicates();
        root.reset();
        root.evaluate(context, predicates);
        Item item = root.getExpression().evaluate(context, ordered).nextItem();
        if (item == null || !item.isNode())
            throw new MinetraXQueryTypeException(info, "XPDY0050", "The root of the context item is not a node");
        Item top = item;
        if (item.getNodeType() != 201)
            for (Node parent = AxisStepExpr.parentOf((Node) item); parent != null && parent.getNodeType() != 201; parent = AxisStepExpr
                    .parentOf(parent))
                top = (Item) parent;
        ItemSequence items = new RootSequenceIterator(info, this, context, Collections.singletonList(top), predicates,
                ordered, debugWriter(context, QueryOptions.Setting.OPTIMIZER_DEBUG),
                debugWriter(context, QueryOptions.Setting.QUERYPLAN_DEBUG));
        return AxisStepExpr.documentOrder(ValueSequence.toList(items), info, context);
    }

    private PrintWriter debugWriter(DynamicContext context, int option)
    {
        return info.getSetting() == null ? null : info.getSetting().getWriter(context, option);
    }

    /**
     * The items of the path from a library (from each of its documents) or a document: through an
     * index when one fits and withoutIndexes is false, else by walking. Indexes are not used when the
     * query filters the documents (MinetraXQueryFilterIf) or asks so (minetra:ignore-indexes).
     */
    public ItemSequence evaluateLibraryRoot(final DynamicContext context, ContextNode root, final PredicateValues[] predicates,
            boolean ordered, TupleKeyTracker listener, boolean withoutIndexes, PrintWriter optimizerDebug,
            PrintWriter queryPlanDebug)
    {
        String ignore = getOptions().getOption(context, QueryOptions.Setting.IGNORE_INDEXES);
        final IndexPlan lookup = withoutIndexes || ignore != null && BooleanParsing.parseBoolean(ignore)
                || context.getStaticContext().isFilterEnabled() || root.getNodeType() != 201 && root.getNodeType() != Node.DOCUMENT_NODE ? null
                : choose(context, root, predicates, new PolnDebugInfo(optimizerDebug), new QueryPlanDebugInfo(queryPlanDebug));
        final QueryPlanDebugInfo plan = queryPlanDebug == null ? null : new QueryPlanDebugInfo(queryPlanDebug);
        final String top = ((MinetraLibraryChildIf) root).getFullPath();
        if (lookup != null) {
            final IndexedPathIterator items = new IndexedPathIterator(context, this, predicates,
                    new IndexWalkPlan(lookup, lookup.getWalkRoot()), listener);
            if (plan == null)
                return items;
            // the plan, with its counts, once the lookup is done
            return new ItemSequence(info, context) {
                @Override
                public Item nextItem()
                {
                    Item item = items.nextItem();
                    if (item == null)
                        plan.writePlan(getStep(), top, lookup);
                    return item;
                }

                @Override
                public int getProperties()
                {
                    return items.getProperties();
                }
            };
        }
        if (plan != null)
            plan.writePlan(getStep(), top, null);
        final ItemSequence tops = root.getNodeType() == 201 ? new DocumentOrderIterator2(info, context, root)
                : new ValueSequence(info, context, Collections.singletonList((Item) root));
        return new ItemSequence(info, context) {
            private ItemSequence current;

            @Override
            public Item nextItem()
            {
                while (true) {
                    Item item = current == null ? null : current.nextItem();
                    if (item != null)
                        return item;
                    Item next = tops.nextItem();
                    if (next == null)
                        return null;
                    current = createTopResult(context, predicates, next, 0);
                }
            }

            @Override
            public int getProperties()
            {
                return 0;
            }
        };
    }

    /** The items of the path from one top (a document, or the root of a node's tree), walking. */
    public ItemSequence createTopResult(DynamicContext context, PredicateValues[] predicates, Item top, int topPosition)
    {
        return new ScoredPathIterator(context, this, predicates, top, topPosition);
    }

    /**
     * The index lookup for the path from the top: the first step (from the root down) with a
     * comparison among the conjuncts of its predicate that an index of the top's library or of a
     * library above it can answer; failing that, the first step whose elements an element name
     * index finds. The other conjuncts of that step an index answers become filters (NodeIntersect).
     */
    private IndexPlan choose(DynamicContext context, ContextNode top, PredicateValues[] predicates, PolnDebugInfo polnDebug,
            QueryPlanDebugInfo queryPlanDebug)
    {
        List<MinetraIndexIf> indexes = new ArrayList<MinetraIndexIf>();
        for (LibraryNode library = top.getNodeType() == 201 ? (LibraryNode) top : top.getOwnerLibrary(); library != null; library = library
                .getOwnerLibrary())
            for (MinetraIndexIf index : library.getIndexList())
                indexes.add(index);
        Map<MinetraIndexIf, IndexedValue> values = new IdentityHashMap<MinetraIndexIf, IndexedValue>();
        IndexPlan byName = null;
        List<ExprParent> steps = new ArrayList<ExprParent>();
        for (ExprParent step = getStep(); step != null; step = step.getParentExpr()) {
            if (!step.isRoot())
                steps.add(step);
            for (MinetraIndexIf index : indexes) {
                IndexedValue value = valueOf(index, values);
                if (value == null || !value.covers(steps))
                    continue;
                if (value.isName()) {
                    if (byName == null)
                        byName = new IndexPlan(index, value, null, null, step, top);
                    continue;
                }
                List<Comparison> used = new ArrayList<Comparison>();
                Comparison comparison = match(context, step, used, index, value, predicates, polnDebug, queryPlanDebug);
                if (comparison == null)
                    continue;
                used.add(comparison);
                Comparison bound = bound(step, comparison, predicates);
                used.add(bound);
                IndexPlan lookup = new IndexPlan(index, value, comparison, bound, step, top);
                for (MinetraIndexIf other : indexes) {
                    IndexedValue otherValue = valueOf(other, values);
                    Comparison filter = otherValue == null || otherValue.isName() || !otherValue.covers(steps) ? null : match(
                            context, step, used, other, otherValue, predicates, polnDebug, queryPlanDebug);
                    if (filter != null)
                        lookup.addTarget(new NodeIntersect(false, new IndexPlan(other, otherValue, filter, null, step, top)));
                }
                return lookup;
            }
        }
        return byName;
    }

    /** IndexedValue.of(index), made once for each index of a choose. */
    private static IndexedValue valueOf(MinetraIndexIf index, Map<MinetraIndexIf, IndexedValue> values)
    {
        if (!values.containsKey(index))
            values.put(index, IndexedValue.of(index));
        return values.get(index);
    }

    /**
     * A general comparison among the conjuncts of the step's predicate (but those used) that the
     * index answers: equality, or a range of numbers.
     */
    private static Comparison match(DynamicContext context, ExprParent step, List<Comparison> used, MinetraIndexIf index,
            IndexedValue value, PredicateValues[] predicates, PolnDebugInfo polnDebug, QueryPlanDebugInfo queryPlanDebug)
    {
        if (step.getRootExpression() == null || !(index instanceof Index))
            return null;
        for (ExprBase condition : step.getRootExpression().getConditions()) {
            if (condition.isNegated() || used.contains(condition))
                continue;
            ExprBase match = condition.matchIndex(context, value, (Index) index, value.getValueType(), value.isFullText(),
                    predicates, step.getAxisKind() >= 3, polnDebug, queryPlanDebug);
            Comparison comparison = match == null ? null : match.toComparison();
            if (comparison != null && comparison.isGeneralComparison()
                    && (comparison.isEqualsKind() || value.getValueType() == MinetraIndexIf.VALUE_TYPE_DOUBLE))
                return comparison;
        }
        return null;
    }

    /** A conjunct that bounds the range of the comparison from the other side, or null. */
    private static Comparison bound(ExprParent step, Comparison comparison, PredicateValues[] predicates)
    {
        if (comparison.isEqualsKind())
            return null;
        boolean lower = comparison.isGreaterKind() || comparison.isGreaterEqualKind();
        for (ExprBase condition : step.getRootExpression().getConditions()) {
            Comparison other = condition.toComparison();
            if (other != null && other != comparison && !other.isNegated() && other.isGeneralComparison()
                    && (lower ? other.isLessKind() || other.isLessEqualKind() : other.isGreaterKind() || other.isGreaterEqualKind())
                    && comparison.canMergeWith(other, false, predicates))
                return other;
        }
        return null;
    }

    /**
     * The node's score as a walk top at the step (-1 when the path does not reach it): it passes
     * the step's node test and predicate, lies in a document the path is evaluated on below the
     * top, and its ancestors pass the steps before.
     */
    double scoreTop(PathIterator iterator, ExprParent step, Item node, ContextNode top)
    {
        Node n = (Node) node;
        if (step.isRoot() ? n.getNodeType() != Node.DOCUMENT_NODE && !(n.getNodeType() == 203 && isLiveResult()) : !step.matchesNode(n))
            return -1;
        if (!isBelow(n, top))
            return -1;
        double score = step.getPredicate() == null ? 1 : iterator.evaluatePredicate(step.getPredicate(), node, null, 0);
        return score != -1 && reached(iterator, step, n) ? score : -1;
    }

    /** Whether the node's document is one the path walks from the top (as DocumentOrderIterator2 gives them). */
    private static boolean isBelow(Node node, ContextNode top)
    {
        Node document = node.getNodeType() == Node.DOCUMENT_NODE || node.getNodeType() == 203 ? node : node.getOwnerDocument();
        if (top.getNodeType() != 201)
            return top.equals(document);
        MinetraLibraryChildIf child = (MinetraLibraryChildIf) document;
        if (child == null || !child.getAuthority().isReadable())
            return false;
        for (LibraryNode library = ((ContextNode) child).getOwnerLibrary(); library != null; library = library.getOwnerLibrary()) {
            if (!library.getAuthority().isReadable() || library.getNonSearchable())
                return false;
            if (library.equals(top))
                return true;
        }
        return false;
    }

    /** Whether the path reaches the node at the step: a node the step's axis leaves from passes the step before. */
    private static boolean reached(PathIterator iterator, ExprParent step, Node node)
    {
        ExprParent previous = step.getParent();
        if (previous == null)
            return true;
        Node from = step.getAxisKind() == 4 ? node : AxisStepExpr.parentOf(node);
        for (; from != null && from.getNodeType() != 201; from = step.getAxisKind() == 2 ? null : AxisStepExpr.parentOf(from)) {
            boolean passes = previous.isRoot() ? from.getNodeType() == Node.DOCUMENT_NODE : previous.matchesNode(from);
            if (passes && (previous.getPredicate() == null
                    || iterator.evaluatePredicate(previous.getPredicate(), (Item) from, null, 0) != -1)
                    && reached(iterator, previous, from))
                return true;
        }
        return false;
    }
}
