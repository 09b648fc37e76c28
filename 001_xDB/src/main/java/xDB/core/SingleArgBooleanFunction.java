/*
 * Accepts exactly one argument. It passes the argument's string value to the dynamic context's
 * resolver, with both flags true, and returns the resolved item.
 */
package xDB.core;

public class SingleArgBooleanFunction extends ItemFunction {

   public boolean acceptsArgumentCount(int nargs) {
      return nargs == 1;
   }

   @Override
   public Item invoke(ExpressionInfo info, DynamicContext context, Item[] args) {
      return context.getResolver().resolve(args[0].getStringValue(), true, true);
   }

   public SequenceType getReturnType() {
      return SequenceType.RESULT_ITEM_TYPE;
   }

   @Override
   public SequenceType[] getArgumentTypes(int argc) {
      return new SequenceType[]{SequenceType.withOccurrence((short)502, (short)3)};
   }
}
