/*
 * Wraps a double as an execution result with type code 4, deriving its boolean and string forms
 * through the inherited toBoolean and toString helpers.
 */
package xDB.core;

/**
 * An XPath number (type 4).
 */
public class DoubleResult extends ExecutionResult {

    private final double value;

    public DoubleResult(double value) {
        this.value = value;
    }

    public DoubleResult(Double value) {
        // Unboxing a null Double throws NullPointerException.
        this(value.doubleValue());
    }

    @Override
    public short getType() {
        return 4;
    }

    @Override
    public boolean getBooleanValue() {
        return toBoolean(value);
    }

    @Override
    public double getNumberValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return toString(value);
    }
}
