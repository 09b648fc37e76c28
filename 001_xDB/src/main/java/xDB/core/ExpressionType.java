package xDB.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A compiled index-pattern tree (ExprBase.compile): the links of its nodes are set (a predicate's
 * parent is its step, a step's the step before it), each comparison has its place in the
 * PredicateValues array of an evaluation (comparisons that look at the same thing share a path id), each
 * comparison on an attribute its AttrMatcher, and the predicate tree of each step its conditions:
 * the conjuncts of its root (what must hold together), which a disjunction passes on to its operands.
 */
public final class ExpressionType
{
    private final ExprParent root;
    private final List<Integer> pathIds = new ArrayList<Integer>();
    private final List<QName> matcherNames = new ArrayList<QName>();
    private final Map<String, Integer> paths = new HashMap<String, Integer>();

    ExpressionType(ExprParent root)
    {
        this.root = root;
        root.setParent(null);
        number(root);
        for (ExprParent step = root; step != null; step = step.getParentExpr()) {
            ExprBase predicate = step.getRootExpression();
            if (predicate != null) {
                conjuncts(predicate, predicate.getConditions());
                inherit(predicate);
            }
        }
        finish(root);
    }

    private void number(ExprBase node)
    {
        if (node instanceof AbstractPredicatedStep) {
            String path = node.getComparisonType() + " " + node.getQName() + " " + ((Comparison) node).getMetadataKey();
            Integer id = paths.get(path);
            if (id == null)
                paths.put(path, id = paths.size());
            node.setPredicateIndex(pathIds.size());
            pathIds.add(id);
            if (node.getComparisonType() == 7) {
                node.setMatcherId(matcherNames.size());
                matcherNames.add(node.getAttrName());
            }
        }
        for (ExprBase child : node.getChildList())
            number(child);
    }

    private static void conjuncts(ExprBase node, List<ExprBase> result)
    {
        if (node instanceof AndExpression && !node.isNegated()) {
            conjuncts(((AndExpression) node).getLeftChild(), result);
            conjuncts(((AndExpression) node).getRightChild(), result);
        } else {
            result.add(node);
        }
    }

    private static void inherit(ExprBase node)
    {
        node.inheritParentConditions();
        if (!(node instanceof ExprParent))
            for (ExprBase child : node.getChildList())
                inherit(child);
    }

    private static void finish(ExprBase node)
    {
        node.finish();
        for (ExprBase child : node.getChildList())
            finish(child);
    }

    public ExprParent getRoot()
    {
        return root;
    }

    /** The array of comparison values for one evaluation. */
    public PredicateValues[] createPredicates()
    {
        PredicateValues[] predicates = new PredicateValues[pathIds.size()];
        for (int i = 0; i < predicates.length; i++)
            predicates[i] = new PredicateValues(pathIds.get(i));
        return predicates;
    }

    /** The attribute matchers for one evaluation. */
    public AttrMatcher[] createMatchers()
    {
        AttrMatcher[] matchers = new AttrMatcher[matcherNames.size()];
        for (int i = 0; i < matchers.length; i++)
            matchers[i] = new AttrMatcher(matcherNames.get(i));
        return matchers;
    }
}
