package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A node of the index-pattern tree of a path expression, which QueryNodeBuilder builds through
 * PNodeFactory: a step (ExprParent), a predicate (Comparison, BooleanPredicate, ...) or a
 * combination of predicates (AndExpression, OrExpression). The types are QueryNodeBuilder's: 0
 * root, 1 child, 2 descendant, 3 descendant-or-self, 4 predicate, 5 boolean, 6 and, 7 or, 8 to 17
 * comparisons (8 eq, 9 =, 10 lt, 11 &lt;, 12 le, 13 &lt;=, 14 gt, 15 &gt;, 16 ge, 17 &gt;=: the
 * odd ones general comparisons), 18 starts-with, 19 minetra:fts, 20 exists, 21 contains text.
 * The subtype of a step is the node type it selects (-1 any); that of a comparison says what it
 * compares: 5 the node itself, 6 its text children, 7 an attribute, 10 the document's metadata.
 * <p>
 * A predicate scores a node (evaluate(EvalContext, ...)): -1 when it does not hold, else its
 * score (1 when scores are not computed). EvalContext.evaluateScore applies the negation.
 */
public abstract class ExprBase
{
    private final short type;
    private final boolean negated;
    private short subtype = -1;
    private QName qName;
    private int orderSpecIndex = -1;
    private boolean ascending;
    private final List<ExprBase> childList = new ArrayList<ExprBase>(2);
    private ExprParent parent;
    private final List<ExprBase> conditions = new ArrayList<ExprBase>();
    private final List<ExprBase> secondaryConditions = new ArrayList<ExprBase>();
    /** The value a comparison compares with, the expression of a predicate, the input of the root. */
    private Argument operand;
    private int predicateIndex = -1;
    private int matcherId = -1;
    private PredicateValues searchValue;

    public ExprBase(short type, boolean negated)
    {
        this.type = type;
        this.negated = negated;
    }

    public short getType()
    {
        return type;
    }

    public short getOpcode()
    {
        return type;
    }

    public boolean isNegated()
    {
        return negated;
    }

    public short getSubtype()
    {
        return subtype;
    }

    public void setSubtype(short subtype)
    {
        this.subtype = subtype;
    }

    public QName getQName()
    {
        return qName;
    }

    public void setQName(QName qName)
    {
        this.qName = qName;
    }

    public int getOrderSpecIndex()
    {
        return orderSpecIndex;
    }

    public void setOrderSpecIndex(int orderSpecIndex)
    {
        this.orderSpecIndex = orderSpecIndex;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    /** The operands of a combination, the predicate and next step of a step. */
    public List<ExprBase> getChildList()
    {
        return childList;
    }

    public int getArity()
    {
        return childList.size();
    }

    /** A predicate's parent is the step it belongs to, a step's the step before it. */
    public void setParent(ExprParent forParent)
    {
        this.parent = forParent;
    }

    public ExprParent getParent()
    {
        return parent;
    }

    /** The step whose predicate tree holds this predicate. */
    public ExprParent getOwner()
    {
        return parent;
    }

    /** What must hold besides this node for its step to match: see ExpressionType. */
    public List<ExprBase> getConditions()
    {
        return conditions;
    }

    public List<ExprBase> getSecondaryConditions()
    {
        return secondaryConditions;
    }

    /** Takes over the conditions of the predicate tree's root; only a disjunction has to. */
    public void inheritParentConditions()
    {
    }

    public Argument getLeftOperand()
    {
        return operand;
    }

    public Argument getRightOperand()
    {
        return null;
    }

    public Argument getExpression()
    {
        return operand;
    }

    void setOperand(Argument operand)
    {
        this.operand = operand;
    }

    /** Where the values of this comparison are kept in an evaluation's PredicateValues array. */
    public int getPredicateIndex()
    {
        return predicateIndex;
    }

    void setPredicateIndex(int predicateIndex)
    {
        this.predicateIndex = predicateIndex;
    }

    /** Where the AttrMatcher of this comparison on an attribute is kept (EvalContext.getMatcher). */
    public int getMatcherId()
    {
        return matcherId;
    }

    void setMatcherId(int matcherId)
    {
        this.matcherId = matcherId;
    }

    /** The values this comparison was last evaluated with. */
    public PredicateValues getSearchValue()
    {
        return searchValue;
    }

    void setSearchValue(PredicateValues searchValue)
    {
        this.searchValue = searchValue;
    }

    // ---- kinds

    public int getComparisonType()
    {
        return subtype;
    }

    public QName getAttrName()
    {
        return qName;
    }

    public short getPredicateType()
    {
        return type;
    }

    public boolean isGeneralComparison()
    {
        return type >= 9 && type <= 17 && type % 2 == 1;
    }

    /** A general comparison: it compares each value it is given. */
    public boolean isCollatedCompare()
    {
        return isGeneralComparison();
    }

    /** A value comparison: one value. */
    public boolean isPlainCompare()
    {
        return type >= 8 && type <= 16 && type % 2 == 0;
    }

    public boolean isEqualsKind()
    {
        return type == 8 || type == 9;
    }

    public boolean isLessKind()
    {
        return type == 10 || type == 11;
    }

    public boolean isLessEqualKind()
    {
        return type == 12 || type == 13;
    }

    public boolean isGreaterKind()
    {
        return type == 14 || type == 15;
    }

    public boolean isGreaterEqualKind()
    {
        return type == 16 || type == 17;
    }

    public boolean isStartsWith()
    {
        return type == 18;
    }

    public boolean isFts()
    {
        return type == 19;
    }

    public boolean isFtContains()
    {
        return type == 21;
    }

    public boolean isIndexable()
    {
        return false;
    }

    public boolean isDisjunction()
    {
        return false;
    }

    public boolean isCombining()
    {
        return false;
    }

    public Comparison toComparison()
    {
        return null;
    }

    public OrExpression asOr()
    {
        return null;
    }

    // ---- compiling and evaluating

    /** Compiles the tree of which this is the root (the root step). */
    public ExpressionType compile()
    {
        return new ExpressionType((ExprParent) this);
    }

    /** Called once the tree is compiled. */
    public void finish()
    {
    }

    /** Forgets what an earlier evaluation left. */
    public void reset()
    {
    }

    /**
     * Evaluates the values the comparisons of this subtree compare with, for one evaluation of the
     * path (predicates). Returns true when a comparison got no value, so that it cannot hold.
     */
    public boolean evaluate(DynamicContext context, PredicateValues[] predicates)
    {
        return false;
    }

    /** The node's score for this predicate, without its negation: -1 when it does not hold. */
    public double evaluate(EvalContext result, Item node, ExecutionStep step, int contextPosition)
    {
        return scoreNode(result, node, step, contextPosition);
    }

    public double scoreNode(EvalContext result, Item node, ExecutionStep step, int contextPosition)
    {
        return evaluatePredicate(result, node, step, contextPosition);
    }

    public double evaluatePredicate(EvalContext result, Item node, ExecutionStep step, int contextPosition)
    {
        throw new MinetraXQueryInternalException(result.getExpressionInfo(), "Cannot evaluate " + getTypeAsString());
    }

    /**
     * This predicate if the index can find the nodes for which it holds (the indexed value being
     * value), else null.
     */
    public ExprBase matchIndex(DynamicContext context, IndexedValue value, Index index, int indexValueType,
            boolean indexIsFullText, PredicateValues[] preds, boolean fromSlashSlash, PolnDebugInfo polnDebug,
            QueryPlanDebugInfo queryPlanDebug)
    {
        return null;
    }

    // ---- printing

    private static final String[] TYPE_NAMES = { "root", "child", "descendant", "descendant-or-self", "predicate",
            "boolean", "and", "or", "eq", "=", "lt", "<", "le", "<=", "gt", ">", "ge", ">=", "starts-with",
            "minetra:fts", "exists", "contains text" };

    public String getTypeAsString()
    {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : Short.toString(type);
    }

    public void collectNames(List<QName> result)
    {
        if (qName != null)
            result.add(qName);
    }

    /** Prints the node, inside not(...) when negated. */
    public void printTo(PrintWriter printStream, boolean asStep)
    {
        if (negated)
            printStream.print("not(");
        writeTo(printStream, asStep);
        if (negated)
            printStream.print(')');
    }

    public void writeTo(PrintWriter printStream, boolean asStep)
    {
        describe(printStream, asStep);
    }

    public void describe(PrintWriter printStream, boolean fromStep)
    {
        printStream.print(getTypeAsString());
        if (qName != null)
            printStream.print(" " + qName);
    }

    @Override
    public String toString()
    {
        java.io.StringWriter text = new java.io.StringWriter();
        PrintWriter out = new PrintWriter(text);
        printTo(out, true);
        out.flush();
        return text.toString();
    }
}
