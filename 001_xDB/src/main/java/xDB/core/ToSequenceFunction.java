/*
 * Defines a two-argument, non-updating function whose call builds a
 * SequenceConversion.ToSequenceResult from both argument expressions and leaves their evaluation
 * to that result.
 */
package xDB.core;

public class ToSequenceFunction implements FunctionDefinition {
  public ItemSequence call(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
    return new SequenceConversion.ToSequenceResult(info, context, args[0], args[1]);
  }

  public boolean isValidArgumentCount(int argc) {
    return argc == 2 ;
  }

  public SequenceType getStaticType() {
    return SequenceType.of((short) 305, (short) 2 );
  }

  public boolean isUpdating() {
    return false;
  }


}
