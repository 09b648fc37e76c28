/*
 * Evaluates a binary operator as a BooleanValue holding whether the left result matches the right.
 */
package xDB.core;

public class BinaryValueOperation extends Operator {

	public BinaryValueOperation() {
	}

	@Override
	public ExecutionResult apply(ExecutionResult left, ExecutionResult right)
			throws XPathException {
		return new BooleanValue(left.matches(right));
	}
}
