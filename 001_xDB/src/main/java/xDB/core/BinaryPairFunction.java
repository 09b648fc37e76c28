/*
 * Two-argument item function whose result is the first argument's combine() applied to the second,
 * passing the expression info along; its argument and return types are fixed type codes.
 */
package xDB.core;

public class BinaryPairFunction extends ItemFunction {
  private static final SequenceType[] argTypes = {
      SequenceType.ofType((short) 337),
      SequenceType.ofType((short) 346)
  };

  public boolean acceptsArgCount(int nargs) {
    return nargs == 2;
  }

  @Override
  public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
    return args[0].combine(info, args[1]);
  }

  public SequenceType getReturnType() {
    return SequenceType.ofType((short) 337);
  }

  @Override
  public SequenceType[] getArgTypes(int argc) {
    return BinaryPairFunction.argTypes;
  }
}
