/*
 * Holds one XPath 1.0 value and decides comparisons between two values by the rules of section
 * 3.4. Every comparison, whichever overload is called, ends in the static compare: node sets are
 * searched for one node whose string value, number or the set's boolean satisfies the operator,
 * and two values that are not node sets go to compareAtoms. getType picks the branch: 1 node set,
 * 2 boolean, 4 number; other codes compare as strings under = and !=. The static toString,
 * toNumber and toBoolean carry the XPath number and string conversions.
 */
package xDB.core;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The value of an XPath 1.0 expression: a node set (type 1), boolean (2), string (3) or number
 * (4), with the conversions and comparisons of XPath 1.0 (sections 3.4 and 4).
 * <p>
 * A comparison a.op(b) is decided by compare(a, b, op). A subclass may dispatch on its operand's
 * class instead (b.op(a) then reaches op(T) with the original left operand as argument, which
 * calls op(arg, this)); the typed methods here do just that.
 */
public abstract class ExecutionResult {

    /**
     * Operator codes passed to compare; EQ and NE may compare as booleans, numbers or strings, the
     * other four always compare numbers.
     */
    static final int EQ = 0, NE = 1, LT = 2, LE = 3, GT = 4, GE = 5;

    /**
     * The XPath Number form with an optional leading minus: "12", "12.", ".5" and "-3.25" match,
     * while "+1", "1e3" and "" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");

    public abstract short getType();

    public abstract boolean getBooleanValue() throws XPathException;

    public abstract double getNumberValue() throws XPathException;

    public abstract String getStringValue() throws XPathException;

    /** The node set (a NodeSetResult); only a node set has one (else error 6). */
    public NodeSequence getNodeSetValue() throws XPathException {
        // Value types that are not node sets keep this default and raise error 6.
        throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }

    /** The nodes of a node set as an iterator (else error 6). */
    public NodeIterator2 getNodeSet() throws XPathException {
        throw new XPathException(6, "INVALID CONVERSION TO NODESET TYPE");
    }

    public NodeSequence asNodeSet() throws XPathException {
        return getNodeSetValue();
    }

    /* ------------------------------------------------------------------
     *  Conversions
     * ------------------------------------------------------------------ */

    /** A number as a string: integers without a fraction, no exponent, NaN and Infinity by name. */
    static String toString(double d) {
        if (Double.isNaN(d))
            return "NaN";
        if (Double.isInfinite(d))
            return d > 0 ? "Infinity" : "-Infinity";
        // Integral values below 1e15 in magnitude print through long, so 3.0 gives "3" and -0.0
        // gives "0".
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        // Other values go through BigDecimal to drop the exponent and trailing zeros: 1e20 becomes
        // "100000000000000000000" and 1.5e-7 becomes "0.00000015".
        return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }

    /** A string as a number: optional minus, digits with an optional point; else NaN. */
    static double toNumber(String s) {
        // Whitespace around the number is trimmed, so " 42 " gives 42.0; anything the pattern
        // rejects gives NaN rather than an exception.
        String t = s.trim();
        return NUMBER.matcher(t).matches() ? Double.parseDouble(t) : Double.NaN;
    }

    static boolean toBoolean(double d) {
        // Both zeros and NaN are false; every other number, infinities included, is true.
        return d != 0 && !Double.isNaN(d);
    }

    /* ------------------------------------------------------------------
     *  Comparisons
     * ------------------------------------------------------------------ */

    /** The = of the first commit's operators. */
    public boolean matches(ExecutionResult arg) throws XPathException {
        return equalTo(arg);
    }

    /** The != of the first commit's operators. */
    public boolean compareWith(ExecutionResult arg) throws XPathException {
        return notEqualTo(arg);
    }

    public boolean equalTo(ExecutionResult arg) throws XPathException {
        // Here this is the left operand; the typed overloads below swap the roles.
        return compare(this, arg, EQ);
    }

    public boolean notEqualTo(ExecutionResult arg) throws XPathException {
        return compare(this, arg, NE);
    }

    public boolean lessThan(ExecutionResult arg) throws XPathException {
        return compare(this, arg, LT);
    }

    public boolean lessThanOrEqual(ExecutionResult arg) throws XPathException {
        return compare(this, arg, LE);
    }

    public boolean greaterThan(ExecutionResult arg) throws XPathException {
        return compare(this, arg, GT);
    }

    public boolean greaterThanOrEqual(ExecutionResult arg) throws XPathException {
        return compare(this, arg, GE);
    }

    /**
     * Reached by double dispatch: arg is the original left operand, so this decides arg = this.
     */
    public boolean equalTo(BooleanValue arg) throws XPathException {
        return equalTo(arg, this);
    }

    public boolean equalTo(NodeSetResult arg) throws XPathException {
        return equalTo(arg, this);
    }

    public boolean equalTo(DoubleResult arg) throws XPathException {
        return equalTo(arg, this);
    }

    public boolean equalTo(StringResult arg) throws XPathException {
        return equalTo(arg, this);
    }

    public boolean lessThan(BooleanValue arg) throws XPathException {
        return lessThan(arg, this);
    }

    /**
     * As with equalTo, arg stands on the left: with arg a node set holding "2" and this the number
     * 3, the test is 2 < 3.
     */
    public boolean lessThan(NodeSetResult arg) throws XPathException {
        return lessThan(arg, this);
    }

    public boolean lessThan(DoubleResult arg) throws XPathException {
        return lessThan(arg, this);
    }

    public boolean lessThan(StringResult arg) throws XPathException {
        return lessThan(arg, this);
    }

    public boolean lessThanOrEqual(BooleanValue arg) throws XPathException {
        return lessThanOrEqual(arg, this);
    }

    public boolean lessThanOrEqual(NodeSetResult arg) throws XPathException {
        return lessThanOrEqual(arg, this);
    }

    public boolean lessThanOrEqual(DoubleResult arg) throws XPathException {
        return lessThanOrEqual(arg, this);
    }

    public boolean lessThanOrEqual(StringResult arg) throws XPathException {
        return lessThanOrEqual(arg, this);
    }

    public boolean greaterThan(BooleanValue arg) throws XPathException {
        return greaterThan(arg, this);
    }

    public boolean greaterThan(NodeSetResult arg) throws XPathException {
        return greaterThan(arg, this);
    }

    public boolean greaterThan(DoubleResult arg) throws XPathException {
        return greaterThan(arg, this);
    }

    public boolean greaterThan(StringResult arg) throws XPathException {
        return greaterThan(arg, this);
    }

    public boolean greaterThanOrEqual(BooleanValue arg) throws XPathException {
        return greaterThanOrEqual(arg, this);
    }

    public boolean greaterThanOrEqual(NodeSetResult arg) throws XPathException {
        return greaterThanOrEqual(arg, this);
    }

    public boolean greaterThanOrEqual(DoubleResult arg) throws XPathException {
        return greaterThanOrEqual(arg, this);
    }

    public boolean greaterThanOrEqual(StringResult arg) throws XPathException {
        return greaterThanOrEqual(arg, this);
    }

    /**
     * Taking left and right explicitly lets the typed overloads put arg on the left before compare
     * runs.
     */
    protected boolean equalTo(ExecutionResult left, ExecutionResult right) throws XPathException {
        return compare(left, right, EQ);
    }

    protected boolean lessThan(ExecutionResult left, ExecutionResult right) throws XPathException {
        return compare(left, right, LT);
    }

    protected boolean lessThanOrEqual(ExecutionResult left, ExecutionResult right) throws XPathException {
        return compare(left, right, LE);
    }

    protected boolean greaterThan(ExecutionResult left, ExecutionResult right) throws XPathException {
        return compare(left, right, GT);
    }

    protected boolean greaterThanOrEqual(ExecutionResult left, ExecutionResult right) throws XPathException {
        return compare(left, right, GE);
    }

    /** left op right by the rules of XPath 1.0 section 3.4. */
    static boolean compare(ExecutionResult left, ExecutionResult right, int op) throws XPathException {
        // Two node sets: true as soon as one pair of nodes, one from each set, has string values
        // that satisfy op; an empty set on either side gives false even for NE.
        if (left.getType() == 1 && right.getType() == 1) {
            for (DomNode l : ((NodeSetResult) left).nodes())
                for (DomNode r : ((NodeSetResult) right).nodes())
                    if (compareStrings(l.getStringValue(), r.getStringValue(), op))
                        return true;
            return false;
        }
        // Exactly one side is a node set; nodesLeft records which, so the operands keep their
        // order for the relational operators.
        if (left.getType() == 1 || right.getType() == 1) {
            boolean nodesLeft = left.getType() == 1;
            ExecutionResult other = nodesLeft ? right : left;
            // Against a boolean, both sides, the node set included, are converted with
            // getBooleanValue and compared as booleans.
            if (other.getType() == 2)
                return compareAtoms(new BooleanValue(left.getBooleanValue()), new BooleanValue(right.getBooleanValue()), op);
            List<DomNode> nodes = ((NodeSetResult) (nodesLeft ? left : right)).nodes();
            for (DomNode n : nodes) {
                // Against a number each node's string value is parsed by toNumber, otherwise it
                // stays a string; nodes "2" and "5" under LT against the number 3 test 2 < 3 first
                // and return true.
                ExecutionResult value = other.getType() == 4 ? new DoubleResult(toNumber(n.getStringValue()))
                        : new StringResult(n.getStringValue());
                if (nodesLeft ? compareAtoms(value, other, op) : compareAtoms(other, value, op))
                    return true;
            }
            // No node satisfied op; an empty node set always ends here with false.
            return false;
        }
        return compareAtoms(left, right, op);
    }

    private static boolean compareStrings(String l, String r, int op) {
        return compareAtoms(new StringResult(l), new StringResult(r), op);
    }

    /** Two values that are not node sets. */
    private static boolean compareAtoms(ExecutionResult left, ExecutionResult right, int op) throws XPathException {
        if (op == EQ || op == NE) {
            boolean equal;
            // For = and != the first of boolean, number and string that either side has decides
            // how both sides are converted and compared.
            if (left.getType() == 2 || right.getType() == 2)
                equal = left.getBooleanValue() == right.getBooleanValue();
            else if (left.getType() == 4 || right.getType() == 4)
                equal = left.getNumberValue() == right.getNumberValue();
            else
                equal = left.getStringValue().equals(right.getStringValue());
            // NaN never equals itself, so a NaN operand makes EQ false and NE true.
            return op == EQ ? equal : !equal;
        }
        // Relational operators always compare number values, so a NaN on either side makes all
        // four of them false.
        double l = left.getNumberValue(), r = right.getNumberValue();
        switch (op) {
        case LT: return l < r;
        case LE: return l <= r;
        case GT: return l > r;
        default: return l >= r;
        }
    }
}
