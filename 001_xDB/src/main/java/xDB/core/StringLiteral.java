/*
 * Evaluates to the same string on every call, wrapping the constructor's value in a StringResult.
 */
package xDB.core;

/**
 * A constant string.
 */
public class StringLiteral extends Expression {

    private final String value;

    public StringLiteral(String value) {
        this.value = value;
    }

    @Override
    public ExecutionResult evaluate() throws XPathException {
        return new StringResult(value);
    }
}
