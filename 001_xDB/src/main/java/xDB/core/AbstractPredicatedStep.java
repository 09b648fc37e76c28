package xDB.core;

/**
 * Abstract <i>Step</i> implementation that evaluates its predicate when
 * one of its operands is present.
 */
abstract public class AbstractPredicatedStep extends ExprBase
{
	public AbstractPredicatedStep(short operation, boolean wrapsAs)
	{
		super(operation, wrapsAs);
	}

	@Override
	public boolean evaluate(DynamicContext dctx, PredicateValues[] predicateTree)
	{
		boolean peek = false;
		// With neither operand present, the predicate is skipped and false is returned.
		// getPredicateIndex must be a valid index into predicateTree.
		if( this.getLeftOperand() != null || this.getRightOperand() != null ) {
			peek |= predicateTree[this.getPredicateIndex()].evaluate(dctx, this);
		}
		return peek;
	}
}
