package xDB.core;

public class OperatorChainExpression extends BaseFactory {

   /**
    * Operands and operators alternate as operand, operator, operand, and so on. The list must
    * start and end with an operand.
    */
   private IntList operands;
   private ListSequenceIterator operandEnumerator;

   /**
     * Creates the chain from a list of operands separated by operators.
     */
   public OperatorChainExpression(IntList aList) throws XPathException {
      operands = aList;
      operandEnumerator = operands.elements();
   }

   /**
     * Evaluates the operands from left to right, combining each one with the
     * previous result through the operator in front of it.
     */
   @Override
   public ExecutionResult compute() throws XPathException{
      BaseFactory next;
      ExecutionResult aOperand;
      ExecutionResult aResult;
      Operator aOperator;

      // Resets first so compute can run again. Because the enumerator is shared, nested calls on
      // one instance interfere.
      operandEnumerator.reset();

      if (operands.size() == 0)
      {
         return null;
      }

      // get first operand
      next = ((BaseFactory) operandEnumerator.nextElement());
      next.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);
      aResult = next.compute();

      if (!operandEnumerator.hasMoreElements())
      {
         return aResult;
      }

      while (operandEnumerator.hasMoreElements())
      {
         aOperator = (Operator) operandEnumerator.nextElement();

         // get last result
         aOperand = aResult;
         // get new result
         next = ((BaseFactory) operandEnumerator.nextElement());
         next.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);
         aResult = next.compute();

         // Folds left to right, so a op b op c evaluates as (a op b) op c. Every operand is
         // computed in the same context.
         aResult = aOperator.apply(aOperand, aResult);
      }

      return aResult;
   }
}
