/*
 * Evaluates one binary operator, chosen by the code given at construction, turning its operands
 * into booleans, comparison results or doubles.
 */
package xDB.core;

/**
 * A binary operator of an operator chain: or, and, the comparisons, the arithmetic operators.
 * The = and != of the first commit are BinaryValueOperation and NotEqualOperator.
 */
public class Operator {

    public static final int OR = 1, AND = 2, LT = 5, LE = 6, GT = 7, GE = 8, PLUS = 9, MINUS = 10,
            MULTIPLY = 11, DIV = 12, MOD = 13;

    private final int code;

    /**
     * Code 0 matches no case, so apply throws unless a subclass overrides it, as NotEqualOperator
     * does.
     */
    public Operator() {
        this(0);
    }

    public Operator(int code) {
        this.code = code;
    }

    public ExecutionResult apply(ExecutionResult left, ExecutionResult right) throws XPathException {
        switch (code) {
        // Both operands are already evaluated; || and && only skip converting the right one to a
        // boolean. Codes 3 and 4 fall to the default branch and throw.
        case OR: return new BooleanValue(left.getBooleanValue() || right.getBooleanValue());
        case AND: return new BooleanValue(left.getBooleanValue() && right.getBooleanValue());
        case LT: return new BooleanValue(left.lessThan(right));
        case LE: return new BooleanValue(left.lessThanOrEqual(right));
        case GT: return new BooleanValue(left.greaterThan(right));
        case GE: return new BooleanValue(left.greaterThanOrEqual(right));
        // Arithmetic is IEEE double: 1 div 0 gives Infinity and 0 div 0 gives NaN. Java % keeps
        // the dividend's sign, so -5 mod 3 is -2.
        case PLUS: return new DoubleResult(left.getNumberValue() + right.getNumberValue());
        case MINUS: return new DoubleResult(left.getNumberValue() - right.getNumberValue());
        case MULTIPLY: return new DoubleResult(left.getNumberValue() * right.getNumberValue());
        case DIV: return new DoubleResult(left.getNumberValue() / right.getNumberValue());
        case MOD: return new DoubleResult(left.getNumberValue() % right.getNumberValue());
        default: throw new XPathException(1, "UNKNOWN OPERATOR", String.valueOf(code));
        }
    }
}
