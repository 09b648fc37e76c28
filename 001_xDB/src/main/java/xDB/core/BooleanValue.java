/*
 * Wraps one boolean as an XPath result that converts to 1 or 0 and "true" or "false" but has no
 * node-set form. Comparisons use double dispatch: each generic method calls back into the argument
 * with this typed as a BooleanValue, and the typed overloads pass both operands to two-argument
 * helpers from ExecutionResult.
 */
package xDB.core;

public class BooleanValue extends ExecutionResult {

    private boolean value;

    public BooleanValue(boolean aBoolean) throws XPathException {
        value = aBoolean;
    }

    @Override
    public short getType() {
        return 2;
    }

    @Override
    public boolean getBooleanValue() throws XPathException {
        return value;
    }

    @Override
    public NodeIterator2 getNodeSetValue() throws XPathException {
        throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }

    @Override
    public double getNumberValue() throws XPathException {
        // XPath number conversion: true gives 1 and false gives 0.
        if (value) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public String getStringValue() throws XPathException {
        if (value) {
            return "true";
        }
        return "false";
    }

    @Override
    public boolean equalTo(ExecutionResult arg) throws XPathException {
        // Calling arg.equalTo(this) makes Java pick arg's equalTo(BooleanValue) overload, so the
        // concrete types of both operands are known before a helper runs.
        return arg.equalTo(this);
    }

    @Override
    public boolean lessThan(ExecutionResult arg) throws XPathException {
        // The roles swap here and swap back in the typed overload: with a and b both BooleanValue,
        // a.lessThan(b) calls b.lessThan(a), which runs lessThan(a, b), keeping a on the left.
        return arg.lessThan(this);
    }

    @Override
    public boolean lessThanOrEqual(ExecutionResult arg) throws XPathException {
        return arg.lessThanOrEqual(this);
    }

    @Override
    public boolean greaterThan(ExecutionResult arg) throws XPathException {
        return arg.greaterThan(this);
    }

    @Override
    public boolean greaterThanOrEqual(ExecutionResult arg) throws XPathException {
        return arg.greaterThanOrEqual(this);
    }

    @Override
    public boolean notEqualTo(ExecutionResult arg) throws XPathException {
        // Built as the negation of equalTo rather than its own dispatch, so for every argument
        // type it returns the opposite of equalTo.
        if (equalTo(arg)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean equalTo(BooleanValue arg) throws XPathException {
        // When reached through the generic dispatch, arg is the original left operand, so it goes
        // first in the helper call.
        return equalTo(arg, this);
    }

    @Override
    public boolean equalTo(NodeSetResult arg) throws XPathException {
        return equalTo(arg, this);
    }

    @Override
    public boolean equalTo(DoubleResult arg) throws XPathException {
        return equalTo(arg, this);
    }

    @Override
    public boolean equalTo(StringResult arg) throws XPathException {
        return equalTo(arg, this);
    }

    @Override
    public boolean lessThan(BooleanValue arg) throws XPathException {
        // Same order as the equalTo overloads: arg first, this second, in every typed overload
        // below.
        return lessThan(arg, this);
    }

    @Override
    public boolean lessThan(NodeSetResult arg) throws XPathException {
        return lessThan(arg, this);
    }

    @Override
    public boolean lessThan(DoubleResult arg) throws XPathException {
        return lessThan(arg, this);
    }

    @Override
    public boolean lessThan(StringResult arg) throws XPathException {
        return lessThan(arg, this);
    }

    @Override
    public boolean lessThanOrEqual(BooleanValue arg) throws XPathException {
        return lessThanOrEqual(arg, this);
    }

    @Override
    public boolean lessThanOrEqual(NodeSetResult arg) throws XPathException {
        return lessThanOrEqual(arg, this);
    }

    @Override
    public boolean lessThanOrEqual(DoubleResult arg) throws XPathException {
        return lessThanOrEqual(arg, this);
    }

    @Override
    public boolean lessThanOrEqual(StringResult arg) throws XPathException {
        return lessThanOrEqual(arg, this);
    }

    @Override
    public boolean greaterThan(BooleanValue arg) throws XPathException {
        return greaterThan(arg, this);
    }

    @Override
    public boolean greaterThan(NodeSetResult arg) throws XPathException {
        return greaterThan(arg, this);
    }

    @Override
    public boolean greaterThan(DoubleResult arg) throws XPathException {
        return greaterThan(arg, this);
    }

    @Override
    public boolean greaterThan(StringResult arg) throws XPathException {
        return greaterThan(arg, this);
    }

    @Override
    public boolean greaterThanOrEqual(BooleanValue arg) throws XPathException {
        return greaterThanOrEqual(arg, this);
    }

    @Override
    public boolean greaterThanOrEqual(NodeSetResult arg) throws XPathException {
        return greaterThanOrEqual(arg, this);
    }

    @Override
    public boolean greaterThanOrEqual(DoubleResult arg) throws XPathException {
        return greaterThanOrEqual(arg, this);
    }

    @Override
    public boolean greaterThanOrEqual(StringResult arg) throws XPathException {
        return greaterThanOrEqual(arg, this);
    }

}
