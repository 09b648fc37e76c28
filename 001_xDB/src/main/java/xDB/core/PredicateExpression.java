package xDB.core;

public class PredicateExpression extends BaseFactory
{

    private BaseFactory left;
    private BaseFactory right;
    private short       predicateType;
    private boolean     predicateConstant;

    /**
     * Creates a predicate expression.
     *
     * @param left -
     *               expression the predicate is applied to
     * @param right -
     *               query that yields the node set to filter
     * @param predicateType -
     *               kind of predicate
     * @param predicateConstant -
     *               whether the predicate is constant
     */
    public PredicateExpression( BaseFactory left, BaseFactory right, short predicateType, boolean predicateConstant ) {
        this.left = left;
        this.right = right;
        this.predicateType = predicateType;
        this.predicateConstant = predicateConstant;
    }

    @Override
    public ExecutionResult evaluate(  ) {

        NodeIterator2 resultNodeSet;
        // The right side is evaluated in this expression's context, and its node set is then
        // wrapped according to the predicate kind.
        right.setContext(queryContext,contextNode,contextPosition,contextSize,environment);
        ExecutionResult nodeSetResult = right.evaluate(  );
        // laboriously check for all kinds of predicates..............
        NodeIterator2 ns=nodeSetResult.getNodeSet();
        
        // The order of the tests matters. Type 4 is decided by constancy. Every other constant
        // type goes to PositionalNodeSet. So LastNodeSet is reached only for a non-constant type
        // 5, and the remaining non-constant types get NegatedNodeSet.
        if (predicateType==4 && predicateConstant) {
            resultNodeSet=new ConstantTrueNodeSet(left, ns);        
        } else if (predicateType==4 && !predicateConstant) {
            resultNodeSet=new FilteredNodeSet(left, ns);
        } else if (predicateType!=4 && predicateConstant) {
            resultNodeSet=new PositionalNodeSet(left, ns, predicateConstant);
        } else if (predicateType==5) {
            resultNodeSet=new LastNodeSet(left, ns);
        } else {
            resultNodeSet=new NegatedNodeSet(left, ns, predicateConstant);
        }
    
        resultNodeSet.setContext(queryContext,contextNode,contextPosition,contextSize,environment);
        return new NodeSetResult( resultNodeSet );
    }
}
