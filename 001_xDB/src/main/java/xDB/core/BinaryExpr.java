/*
 * Base for expression nodes with exactly two operands, fixed at construction and added to the
 * inherited child list left first, then right. Setting the parent and resetting are both passed
 * down to the two operands. Evaluation reports empty if either side does, and printing wraps the
 * pair in parentheses around the type's string form.
 */
package xDB.core;

import java.io.PrintWriter;
import java.util.List;

import javax.xml.namespace.QName;

/** Abstract base class for binary expressions. */
public abstract class BinaryExpr extends ExprBase
{
  private final ExprBase leftChild;
  private final ExprBase rightChild;

  public BinaryExpr(short type, ExprBase leftChild, ExprBase rightChild, boolean negated)
  {
    super(type, negated);

    this.leftChild = leftChild;
    this.rightChild = rightChild;

    getChildList().add(leftChild);
    getChildList().add(rightChild);
  }

  public ExprBase getLeftChild()
  {
    return leftChild;
  }

  public ExprBase getRightChild()
  {
    return rightChild;
  }

  @Override
  public void setParent(ExprParent forParent)
  {
    super.setParent(forParent);

    // forward the parent to our children
    leftChild.setParent(forParent);
    rightChild.setParent(forParent);
  }

  @Override
  public void reset()
  {
    super.reset();
    leftChild.reset();
    rightChild.reset();
  }

  @Override
  public short getOpcode()
  {
    // With assertions enabled, calling this base version fails; without them it returns -1.
    assert false;
    return -1;
  }

  @Override
  public void finish()
  {
    super.finish();
  }

  public boolean hasNegatedOperand()
  {
    return leftChild.isNegated() || rightChild.isNegated();
  }

  public boolean bothNegated()
  {
    return leftChild.isNegated() && rightChild.isNegated();
  }

  @Override
  public boolean evaluate(DynamicContext context, PredicateValues[] preds)
  {
    boolean empty = false;

    // first check all the left and right nodes. If they contain an empty result, then
    // this combination is also empty.
    empty |= leftChild.evaluate(context, preds);
    // The OR does not short-circuit: the right operand is still evaluated when the left one
    // already reported empty.
    empty |= rightChild.evaluate(context, preds);

    return empty;

  }

  @Override
  public int getArity()
  {
    return 2;
  }

  @Override
  public void collectNames(List<QName> result)
  {
    this.leftChild.collectNames(result);
    this.rightChild.collectNames(result);
  }

  @Override
  public void writeTo(PrintWriter printStream, boolean asStep)
  {
    printStream.print('(');
    this.leftChild.printTo(printStream, false);
    printStream.print(" " + getTypeAsString() + " ");
    this.rightChild.printTo(printStream, false);
    printStream.print(')');
  }
}
