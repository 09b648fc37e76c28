package xDB.core;

public class NegateExpression extends BaseFactory {
  private BaseFactory operand;

  /**
   * Constructs the negation of the given operand.
   *
   * @param operand the operand of the expression
   */
  public NegateExpression(BaseFactory operand) throws XPathException {
    this.operand = operand;
  }

  @Override
  public ExecutionResult evaluate() throws XPathException {
    operand.setContext(evaluationContext, variables, functions, namespaces, contextNode);
    ExecutionResult operandResult = operand.evaluate();

    double aValue = operandResult.getNumberValue();
    // NaN stays NaN, and 0 becomes -0.0.
    return new DoubleResult(-1 * aValue);
  }
}
