/*
 * Wraps another expression and always yields a boolean value: the wrapped expression gets this
 * expression's current context, is evaluated, and its result is converted with getBooleanValue.
 */
package xDB.core;

public class BooleanResultExpression extends BaseFactory {
    private BaseFactory delegate;

    public BooleanResultExpression(BaseFactory expression) throws XPathException {
        this.delegate = expression;
    }

    @Override
    public ExecutionResult evaluate() throws XPathException {
        delegate.setContext(this.environment, this.bindings, this.contextItem, this.contextPosition, this.contextSize);
        ExecutionResult result = delegate.evaluate();

        return new BooleanValue(result.getBooleanValue());
    }
}
