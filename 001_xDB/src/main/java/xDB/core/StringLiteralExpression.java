/*
 * Holds a fixed string. Each evaluation returns it as one DecimalValue built from that string, and
 * the static type is reported as code 304.
 */
package xDB.core;

public class StringLiteralExpression extends Argument {

   private String value;


   public StringLiteralExpression(ExpressionInfo ai, String s) {
      super(ai);
      this.value = s;
   }

   @Override
   public SequenceType getStaticType() {
      return SequenceType.of((short)304);
   }

   @Override
   public ItemSequence evaluate(DynamicContext context, boolean ordered) {
      return ResultFactory.single(this.expressionInfo, new DecimalValue(this.value));
   }
}
