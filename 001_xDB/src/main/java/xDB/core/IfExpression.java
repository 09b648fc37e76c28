package xDB.core;

/**
 * <p/>
 * If then expression; yields the empty sequence when the condition is false
 * <p/>
 */
public class IfExpression extends BinaryExpression {
	/**
	 * Construct a new XQuery If expression.
	 *
	 * @param info      information about the query
	 * @param condition   the condition for the if expression.
	 * @param expression   the expression evaluated when the condition holds
	 */
	public IfExpression(ExpressionInfo info, Argument condition, Argument expression) {
		super(info, condition, expression);
	}

	/**
	 * Execute the If statement
	 *
	 * @param context the context for the calculation
	 * @param ordered true if the result should be in document order
	 * @return the result of the if statement
	 */
	@Override
	public ItemSequence evaluate(DynamicContext context, boolean ordered) {
		// The condition is evaluated unordered because only its boolean value is used.
		ItemSequence conditionRes = leftOperand.evaluate(context, false);
		boolean condition = conditionRes.getBooleanValue();

		if (condition) {
			// The then-branch is always evaluated ordered, whatever the caller passed.
			return rightOperand.evaluate(context, true);
		} else {
			return new EmptySequence(info);
		}
	}

	/**
	 * Execute the If statement for batch evaluation
	 *
	 * @param context the context for the calculation
	 * @return if condition true, number of elements returned else zero
	 */
	@Override
	public long evaluateCount(DynamicContext context) {
		ItemSequence conditionRes = leftOperand.evaluate(context, false);
		boolean condition = conditionRes.getBooleanValue();
		if (condition) {
			return rightOperand.evaluateCount(context);
		} else {
			return 0;
		}
	}

    @Override
    public SequenceType getResultType() {
        SequenceType t = rightOperand.getResultType();
        // A false condition yields the empty sequence, so the branch type must allow empty.
        return t.allowEmpty(true);
    }
}
