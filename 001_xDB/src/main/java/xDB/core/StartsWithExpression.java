/*
 * Evaluates to true when the string value of the left operand begins with that of the right
 * operand, and false otherwise. Both operands are prepared with this expression's own info,
 * context, arguments, focus and flags before being evaluated.
 */
package xDB.core;

public class StartsWithExpression extends BaseFactory {

    public BaseFactory left, right;

    public StartsWithExpression(BaseFactory left, BaseFactory right) throws XPathException {
        this.left = left;
        this.right = right;
    }

    @Override
    public ExecutionResult evaluate() throws XPathException {
        left.prepare(info, context, args, focus, flags);
        right.prepare(info, context, args, focus, flags);

        ExecutionResult result1 = left.evaluate();
        ExecutionResult result2 = right.evaluate();

        String string1 = result1.getStringValue();
        String string2 = result2.getStringValue();

        // An empty right string always gives true.
        if(string1.startsWith(string2)) {
            return new BooleanValue(true);
        }
        return new BooleanValue(false);
    }
}
