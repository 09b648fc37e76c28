/*
 * Returns first.compareWith(second) wrapped in a BooleanValue as the operator's result.
 */
package xDB.core;

public class NotEqualOperator extends Operator {

    @Override
    public ExecutionResult apply(ExecutionResult first, ExecutionResult second) throws XPathException {
        return new BooleanValue(first.compareWith(second));
    }
}
