/*
 * Holds a fixed string as an XPath result, reporting type 3 and converting to boolean and number
 * from that string.
 */
package xDB.core;

/**
 * An XPath string (type 3).
 */
public class StringResult extends ExecutionResult {

    private final String value;

    public StringResult(String value) {
        this.value = value;
    }

    @Override
    public short getType() {
        return 3;
    }

    @Override
    public boolean getBooleanValue() {
        // Only the empty string is false; any other text, even "0" or "false", is true.
        return !value.isEmpty();
    }

    @Override
    public double getNumberValue() {
        return toNumber(value);
    }

    @Override
    public String getStringValue() {
        return value;
    }
}
