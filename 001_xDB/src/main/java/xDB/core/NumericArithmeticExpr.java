package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * An arithmetic expression on numbers
 *
 */
public class NumericArithmeticExpr extends ItemFunction {

  /** Operator that indicates which arithmetic operation will be performed **/
  private short operator;

  /** Type indicating with what type the operation should be executed **/
  private final short type;

  /**
   * Constructor.
   * @param operator The arithmetic operation to perform.
   * @param type The type of both operands and of the result.
   */
  public NumericArithmeticExpr(short operator, short type) {
    // Operator codes 0 to 5 select add, subtract, multiply, divide, modulo and integer divide. Any
    // other code is only rejected when evaluate runs.
    this.operator = operator;
    this.type = type;
  }

  /**
   * Check whether the given argument count is valid.
   * @param nargs The number of arguments
   * @return True if nargs is 2.
   */
  public boolean isValidArgCount(int nargs) {
    return nargs == 2;
  }

  /**
   * Evaluate the numeric argument
   */
  public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
    // Operand order matters: args[0] is the left operand for subtract, divide, modulo and integer
    // divide.
    Item value1 = args[0];
    Item value2 = args[1];

    switch (operator) {
    case 0:
      return value1.add(info, value2);
    case 1:
      return value1.subtract(info, value2);
    case 2:
      return value1.multiply(info, value2);
    case 3:
      return value1.divide(info, value2);
    case 4:
      return value1.modulo(info, value2);
    case 5:
      return value1.integerDivide(info, value2);
    default:
      throw new MinetraXQueryInternalException(info, "Unexpected numeric arithmetic operator " + operator);
    }
  }

  /**
   * The return type is the type given in the constructor.
   */
  public SequenceType getReturnType() {
    return SequenceType.single(type);
  }

  /**
   * Find out what kind of argument types can be expected; 'type' as defined in constructor.
   */
  public SequenceType[] getArgumentTypes(int argc) {
    // Both operands are declared with the same type as the result, and a fresh array is returned
    // on each call.
    return new SequenceType[] { SequenceType.single(type),
                                SequenceType.single(type) };
  }

}
