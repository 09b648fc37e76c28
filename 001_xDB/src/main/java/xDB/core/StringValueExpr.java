package xDB.core;

public class StringValueExpr extends BaseFactory{


    private BaseFactory operand;

    public StringValueExpr(BaseFactory op) throws XPathException {
        operand= op;  // it can be null, as there might be no parameters passed to the function.
    }


    public ExecutionResult execute() throws XPathException {


          ExecutionResult er;

          if (operand==null) {
              er = new StringResult(contextNode.getStringValue());

          } else {
        	  // The operand is evaluated with this expression's own context node, position, size
        	  // and variables, and its result is then reduced to a string.
        	  operand.setContext(context, contextNode, contextPosition, contextSize, contextVariables);
        	  er = operand.execute();

              er = new StringResult(er.getStringValue() );
          }


          // it can be null, as there might be no parameters passed to the function.
          // Then we take the current node object;
          return er;
     }


}
