/*
 * Evaluates its operand under this expression's context, state, options, depth and trace, and
 * returns the inverse of the operand's boolean value.
 */
package xDB.core;

/**
 * implements a not() function
 *
 */

public class NotExpression extends BaseFactory {
    
    private BaseFactory operand;

    public NotExpression(BaseFactory arg) throws XPathException {
        operand = arg;
    }
    
    @Override
    public ExecutionResult evaluateNot() throws XPathException {
        // The operand must be initialized first so that it evaluates against the current context.
        operand.initialize(context,state,options,depth,trace);
        ExecutionResult result =operand.evaluateNot();
        return new BooleanValue(!result.getBooleanValue());
    }
    
    
    
}
