/*
 * Holds a fixed double and returns it wrapped in a new DoubleResult on each evaluate call.
 */
package xDB.core;

public class DoubleLiteral extends Expression {

    private double value;

    public DoubleLiteral(double arg) throws XPathException {
        value = arg;
    }

    @Override
    public ExecutionResult evaluate() throws XPathException {
        return new DoubleResult(value);
    }

}
