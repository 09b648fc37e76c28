package xDB.core;

/**
 * Expression that passes evaluation and its static type through to its argument.
 */
public class WrappedExpression extends AxisStep {

	/**
	 * Constructor for WrappedExpression.
	 */
	public WrappedExpression(ExpressionInfo ai, Argument e1) {
		super(ai, e1);
	}
	
	/**
	 * Evaluates the argument without requesting ordered results.
	 */
	@Override
	public ItemSequence evaluate(DynamicContext dc, boolean flag) {
		// The caller's ordered flag is dropped, and the argument is always evaluated unordered.
		return arg1.evaluate(dc, false);
	}

	@Override
	public long getFlags(DynamicContext context)
	{
		// Flags and static type pass through, so wrapping changes nothing for static analysis.
		return arg1.getFlags(context);
	}

	@Override
	public SequenceType getStaticType() {
		return arg1.getStaticType();
	}
}
