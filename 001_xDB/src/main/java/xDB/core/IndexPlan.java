package xDB.core;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An index lookup of a query plan: the nodes an index holds under the keys a comparison of the
 * walk root's predicate asks for (or under the walk root's element name), each once. As walk tops
 * (nextWalkTop) only the nodes the filters (Target) keep and the path reaches are given: those that
 * pass the walk root's node test and predicate, lie below the top the path is evaluated from, and
 * whose ancestors pass the steps before it. The index only has to find every node for which
 * the comparison holds: each node is checked.
 * <p>
 * Keys: equality looks up the key of each value; a range (numbers only) reads the keys from its
 * lower bound up to its upper one, which a second comparison on the same values may give.
 */
public class IndexPlan
{
    private final MinetraIndexIf index;
    private final IndexedValue value;
    private final Comparison comparison;
    private final Comparison bound;
    private final ExprParent walkRoot;
    private final ContextNode top;
    private final List<Target> targets = new ArrayList<Target>();

    private Iterator<Object> keys;
    private Iterator<? extends MinetraNodeIf> nodes = Collections.<MinetraNodeIf>emptyList().iterator();
    private final Set<NodeKey> seen = new HashSet<NodeKey>();
    private int candidates;
    private int tops;

    /**
     * @param comparison the comparison whose values give the keys; null for an element name lookup
     * @param bound a comparison giving the other bound of comparison's range, or null
     * @param top the library or document the path is evaluated from
     */
    public IndexPlan(MinetraIndexIf index, IndexedValue value, Comparison comparison, Comparison bound, ExprParent walkRoot,
            ContextNode top)
    {
        this.index = index;
        this.value = value;
        this.comparison = comparison;
        this.bound = bound;
        this.walkRoot = walkRoot;
        this.top = top;
    }

    public void addTarget(Target target)
    {
        targets.add(target);
    }

    public ExprParent getWalkRoot()
    {
        return walkRoot;
    }

    /** A new lookup of the same keys (for another evaluation). */
    public IndexPlan copyLookup()
    {
        IndexPlan copy = new IndexPlan(index, value, comparison, bound, walkRoot, top);
        for (Target target : targets)
            copy.addTarget(target.copy(true));
        return copy;
    }

    /** The next node the path reaches from the index, with its score; null at the end. */
    public Item nextWalkTop(IndexedPathIterator result, boolean last)
    {
        return nextItem(result, true);
    }

    /**
     * The next node of the index under the keys, once each; with check, only those the path
     * reaches and the filters keep. Null at the end.
     */
    public Item nextItem(IndexedPathIterator result, boolean check)
    {
        if (keys == null)
            keys = keys(result.getPredicates());
        while (true) {
            while (!nodes.hasNext()) {
                if (!keys.hasNext())
                    return null;
                Object key = keys.next();
                if (check)
                    result.reportIndexKey(key, 1);
                nodes = index.getNodesByKey(key);
            }
            Item node = (Item) nodes.next();
            if (!seen.add(node.getKey()))
                continue;
            candidates++;
            if (!check)
                return node;
            double score = 1;
            for (int i = 0; i < targets.size() && score != -1; i++) {
                double s = targets.get(i).score(result, node, null);
                score = s == -1 ? -1 : result.context.isScoring() ? score * s : 1;
            }
            if (score != -1) {
                double s = result.getPathExpr().scoreTop(result, walkRoot, node, top);
                score = s == -1 ? -1 : result.context.isScoring() ? score * s : 1;
            }
            if (score != -1) {
                tops++;
                return node.withScore(score);
            }
        }
    }

    private Iterator<Object> keys(PredicateValues[] predicates)
    {
        if (comparison == null)
            return Collections.<Object>singletonList(value.nameKey(walkRoot.getQName())).iterator();
        List<Item> values = values(predicates[comparison.getPredicateIndex()]);
        List<Item> others = bound == null ? null : values(predicates[bound.getPredicateIndex()]);
        if (values.isEmpty() || others != null && others.isEmpty())
            return Collections.emptyList().iterator();
        if (comparison.isEqualsKind()) {
            List<Object> keys = new ArrayList<Object>();
            for (Item item : values)
                keys.add(value.toKey(item));
            return keys.iterator();
        }
        boolean lower = comparison.isGreaterKind() || comparison.isGreaterEqualKind();
        Double limit = limit(values, lower);
        Double other = others == null ? null : limit(others, !lower);
        return lower ? range(limit, other) : range(other, limit);
    }

    private static List<Item> values(PredicateValues predicate)
    {
        if (predicate.getValues() != null)
            return predicate.getValues();
        return predicate.getValue() == null ? Collections.<Item>emptyList() : Collections.singletonList(predicate.getValue());
    }

    /** The bound a general comparison with the values sets: the least of them below, the greatest above. */
    private static Double limit(List<Item> values, boolean lower)
    {
        Double limit = null;
        for (Item item : values) {
            double d = item.asDouble();
            if (limit == null || (lower ? d < limit : d > limit))
                limit = d;
        }
        return limit;
    }

    /** The keys from low to high (inclusive; null for no bound) in the index's order. */
    private Iterator<Object> range(final Double low, final Double high)
    {
        final Iterator<Object> all = low == null ? index.getKeys() : index.getKeysFrom(low);
        return new Iterator<Object>() {
            private Object next = advance();

            private Object advance()
            {
                if (!all.hasNext())
                    return null;
                Object key = all.next();
                return high != null && ((Number) key).doubleValue() > high ? null : key;
            }

            public boolean hasNext()
            {
                return next != null;
            }

            public Object next()
            {
                if (next == null)
                    throw new NoSuchElementException();
                Object key = next;
                next = advance();
                return key;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** The comparisons whose values the lookup reads. */
    public Set<ExprBase> getVariables()
    {
        Set<ExprBase> variables = new HashSet<ExprBase>();
        if (comparison != null)
            variables.add(comparison);
        if (bound != null)
            variables.add(bound);
        return variables;
    }

    public void print(PrintWriter out, boolean fromStep)
    {
        out.print("index " + index.getName() + " (" + value + ") for " + lookup());
    }

    private String lookup()
    {
        if (comparison == null)
            return walkRoot.getQName().toString();
        return comparison + (bound == null ? "" : " and " + bound);
    }

    /** An iindex element with the lookup, the walk root, its filters and the counts so far. */
    public void writeXml(Document document, Element parent)
    {
        Element element = document.createElement("iindex");
        parent.appendChild(element);
        element.setAttribute("name", index.getName());
        element.setAttribute("value", value.toString());
        element.setAttribute("lookup", lookup());
        element.setAttribute("walkroot", walkRoot.isRoot() ? "root" : walkRoot.getTypeAsString() + "::" + walkRoot.getQName());
        element.setAttribute("candidates", Integer.toString(candidates));
        element.setAttribute("tops", Integer.toString(tops));
        for (Target target : targets)
            target.writeXml(document, element);
    }
}
