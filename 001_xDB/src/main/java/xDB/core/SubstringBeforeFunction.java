/*
 * Substring-before function: both arguments get this expression's context, are evaluated to
 * strings, and the part of the first before the first match of the second is returned.
 */
package xDB.core;

public class SubstringBeforeFunction extends BaseFactory {

  public BaseFactory left, right;

  public SubstringBeforeFunction(BaseFactory left, BaseFactory right) throws XPathException {
    this.left = left;
    this.right = right;
  }

  @Override
  public ExecutionResult evaluate() throws XPathException {
    left.setContext(session, contextNode, contextPosition, contextSize, this.contextRoot);
    right.setContext(session, contextNode, contextPosition, contextSize, this.contextRoot);
    ExecutionResult left1 = left.evaluate();
    ExecutionResult right1 = right.evaluate();
    String s = left1.getStringValue();
    String t = right1.getStringValue();
    int pos;

    // No match gives "". For ("key=value", "=") pos is 3, giving "key", and an empty second string
    // matches at 0.
    pos = s.indexOf(t);
	if (pos == -1)
	  return new StringResult("");

    try {
      String result = s.substring(0, pos);
      return new StringResult(result);
    } catch(StringIndexOutOfBoundsException e) {
      throw new XPathException(3, "ERROR IN FUNCTION SUBSTRING");
    }
  }
}
