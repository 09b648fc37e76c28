package xDB.core;

/**
 * An expression that delegates its evaluation to its operand,
 * always requesting ordered results.
 */
public class ForwardingExpr extends AxisStep {

  public ForwardingExpr(ExpressionInfo info, Argument e1) {
    super(info, e1);
  }

  public ItemSequence evaluateSequence(DynamicContext context, boolean retainPosition) {
    // The retainPosition flag is ignored; true is always passed so the operand's result stays
    // ordered.
    return ChildExpression.evaluateSequence(context, true);
  }

  public long evaluateAsLong(DynamicContext context) {
    return ChildExpression.evaluateAsLong(context);
  }

  public SequenceType getReturnType() {
    return ChildExpression.getReturnType();
  }

}
